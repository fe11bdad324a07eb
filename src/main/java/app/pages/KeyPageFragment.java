/*
 * Edits a network key entry: its name, a password with a strength indicator, and an access role.
 * onPopupLayout fills both inputs from `keyEntry`, or leaves them empty, builds one row per role
 * except RoleDenied and marks the selected one; tapping a role row changes `role` and refreshes
 * the checkmarks. "done" checks the name and then, when `passwordRequired`, the password's
 * presence and strength, saves through `keyRepository` with 16 random bytes and the original
 * entry, and closes the page.
 */
package app.pages;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.control.AccessRole;
import app.control.KeyList;

import veldenia.ambi.pages.PasswordStrengthView;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

public class KeyPageFragment extends Popover
{

	/**
	 * Null means a new entry: the inputs start empty and the role defaults to RoleUser.
	 */
	public KeyList.KeyEntry keyEntry;
	public AccessRole role;
	/**
	 * When true, an empty or weak password blocks saving and the password hint says it is
	 * required.
	 */
	public boolean passwordRequired;
	public EditText nameInput;
	public EditText passwordInput;
	public PasswordStrengthView strengthView;
	public KeyList keyRepository;

	@Override
	public boolean updateNavigation(boolean forward)
	{
		// If the base class declines, the action bar is left untouched.
		if (!super.updateNavigation(forward)) { return (false); }
	
		ActionBarHelper bar = getActionBarController();
		if (bar != null)
		{
			bar.resetActions(false, this);
			bar.setTitle(R.string.network_managePassword);
			bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", null, this, true);
			bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, true);
		}

		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		View view = getView();
		UiUtils.hideKeyboard(view, Casa.instance, parentPopover);
	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		// The name field shares this listener, so only edits of the password field, matched by
		// identity, update the strength view.
		if (editable == passwordInput.getText())
		{
			strengthView.updateStrength(Casa.instance, passwordInput.getText().toString());
		}
	}

	@Override
	public void onPopupLayout()
	{
		View view = getView();
		if (view == null) { return; }
		
		int[] inputs = new int[] {R.id.key_page_name, R.id.key_page_password};
		for (int id : inputs)
		{
			EditText input = (EditText)view.findViewById(id);
			UiUtils.showKeyboard(Casa.instance, input);
			// Clearing first means each input ends with the entry's text, or is empty for a new
			// entry.
			input.setText("");
			
			if (id == R.id.key_page_name)
			{
				nameInput = input;
				input.setText(keyEntry != null ? keyEntry.name : "");
				input.setHint(R.string.placeholder_required);
			}
			else if (id == R.id.key_page_password)
			{
				passwordInput = input;
				input.setText(keyEntry != null ? keyEntry.password : "");
				if (passwordRequired) { input.setHint(R.string.placeholder_required); }
			}
			
			input.setOnEditorActionListener(this);
			input.addTextChangedListener(this);
		}
	
		strengthView = (PasswordStrengthView)view.findViewById(R.id.key_page_password_label);
		// Computes the strength of the starting password so the indicator is right before any
		// typing; this relies on the loop above having set `passwordInput`.
		strengthView.updateStrength(Casa.instance, passwordInput.getText().toString());

		role = keyEntry != null ? keyEntry.role : AccessRole.RoleUser;
		
		ViewGroup parent = (ViewGroup)view.findViewById(R.id.key_page_role_container);
		// Clearing the container stops repeated layout passes from duplicating role rows.
		parent.removeAllViews();
		
		for (AccessRole role : AccessRole.values())
		{
			if (role == AccessRole.RoleDenied) { continue; }

			View item = null;
			item = Casa.instance.getLayoutInflater().inflate(R.layout.network_item, null);
			item.findViewById(R.id.network_item_activity).setVisibility(View.GONE);
			// The role tag is what onClick and refreshRoleSelection use to tell the rows apart.
			item.setTag(role);
			item.setOnClickListener(this);

			ImageView icon = (ImageView)item.findViewById(R.id.network_item_icon);
			icon.setImageResource(R.drawable.icon_privileges);
			Casa.instance.ui.applyFilterTo(icon, true, false);

			TextView label = (TextView)item.findViewById(R.id.network_item_label);
			label.setText(AccessRole.getLabel(Casa.instance, role));
			TextView detail = (TextView)item.findViewById(R.id.network_item_detail);
			detail.setVisibility(View.GONE);
			ImageView image = (ImageView)item.findViewById(R.id.network_item_arrow);
			
			// Every row gets a checkmark; refreshRoleSelection shows only the selected one.
			image.setImageResource(R.drawable.icon_checked);
			image.setColorFilter(UiUtils.highlightColor);

			if (item != null)
			{
				parent.addView(item);
			}
		}
		
		refreshRoleSelection();
	}

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log2.debug(this + "onCreateView");

		View content = inflater.inflate(R.layout.key_page, container, false);
		UiUtils.setupView(Casa.instance, content, this);

		return (content);
	}

	@Override
	public void onClick(View view)
	{
		UiUtils.hideKeyboard(getView(), Casa.instance, parentPopover);

		if (view.getTag() == "cancel")
		{
			UiUtils.closePage(Casa.instance, parentPopover, this);
			return;
		}
		else if (view.getTag() == "done")
		{
			// Before onPopupLayout there are no inputs, so "done" does nothing.
			if (nameInput == null) { return; }

			String name = nameInput.getText().toString();
			String password = passwordInput.getText().toString();
			
			if (!UiUtils.hasText(name))
			{
				nameInput.setError(UiUtils.getString(Casa.instance, R.string.placeholder_required));
				nameInput.requestFocus();

				return;
			}
			else
			{
				nameInput.setError(null);

				// Checks run in order: name, then password presence, then strength; the first
				// failure sets an error, focuses that field and stops the save.
				if (!UiUtils.hasText(password) && passwordRequired)
				{
					passwordInput.setError(UiUtils.getString(Casa.instance, R.string.placeholder_requiredPassword));
					passwordInput.requestFocus();

					return;
				}
				else
				{
					passwordInput.setError(null);

					if (strengthView.isInvalid() && passwordRequired)
					{
						passwordInput.setError(UiUtils.getString(Casa.instance, R.string.msg_password_too_weak));
						passwordInput.requestFocus();

						return;
					}
				}
			}

			passwordInput.setError(null);
		
			byte[] setupUuid = UiUtils.randomBytes(16);

			keyRepository.save(setupUuid, password, role, name, keyEntry);

			UiUtils.closePage(Casa.instance, parentPopover, this);
		}
		else if (view.getTag() instanceof AccessRole)
		{
			this.role = (AccessRole)view.getTag();
			
			refreshRoleSelection();
		}
	}
	
	public final void refreshRoleSelection()
	{
		View parent = getView();
		if (parent == null) { return; }
		
		ViewGroup groupView = (ViewGroup)parent.findViewById(R.id.key_page_role_container);
		int count = groupView.getChildCount();
		for (int index = 0; index < count; index++)
		{
			View view = groupView.getChildAt(index);
			// Enum values compare safely by identity; unselected checkmarks turn INVISIBLE, so the
			// rows keep their layout space.
			boolean checked = view.getTag() == role;
			
			View arrow = view.findViewById(R.id.network_item_arrow);
			arrow.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
