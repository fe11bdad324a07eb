/*
 * A user account form with three states, chosen by user and createMode: login when no user is set,
 * editing an existing profile, and creating a new profile. createChildView picks the user and
 * inflates the layout. onPopupLayout then binds and fills the text fields the first time and sets
 * which sections are visible. Text edits set edited and refresh the action bar button. A click on
 * that button reads the fields and starts a create, update or login request through the cloud
 * connector. clearState resets all form state and runs from both setUser and onDestroy.
 */
package app.pages;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.control.Profile;
import app.cloud.request.CreateUserTask;
import app.cloud.request.LoginAction;
import app.cloud.request.PasswordResetAction;
import app.cloud.request.ResultCode;
import app.cloud.request.UpdateUserTask;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

public class UserPage extends Popover implements FormListener
{
    public static final int DEFAULT = 0;

    /**
     * These fields are bound in onPopupLayout and stay null until then. updateSaveButton and
     * validateNoEmoji check for null before using them.
     */
    public EditText emailField;
    public EditText passwordField;
    public EditText firstNameField;
    public EditText lastNameField;
    public EditText companyField;
    public EditText mobileField;
    public View rootView;
    /**
     * Null means the login form. Otherwise this is the profile being edited, or the profile being
     * created when createMode is set.
     */
    public Profile user;
    public boolean createMode;
    /**
     * Set by any text change and cleared when saving; the action button stays disabled while it is
     * false.
     */
    public boolean edited;

    /**
     * Wipes every view reference and flag before assigning, so the next layout binds fresh views
     * and fills them from the new user.
     */
    public final void setUser(Profile user, boolean createMode)
    {
        clearState();
        this.user = user;
        this.createMode = createMode;
    }

    @Override
    public void onPopupLayout()
    {
        View v = getView();
        // Returns early until the fragment has a view.
        if(v == null)
        {
            return;
        }
        // A null emailField means the views are unbound, which is the case on first layout or
        // after clearState.
        if(emailField == null)
        {
            // Each field starts with the optional hint. The switch then keeps the reference, fills
            // the field from the user and overrides the hint where needed.
            int[] editTextIds = new int[]{ R.id.user_page_email, R.id.user_page_password, R.id.user_page_first,
                R.id.user_page_last, R.id.user_page_company, R.id.user_page_mobile };

            for(int id : editTextIds)
            {
                EditText editText = (EditText) v.findViewById(id);
                editText.setHint(R.string.placeholder_optional);
                UiUtils.styleEditText(Casa.instance, editText);
                editText.setText("");
                switch(id)
                {
                    case R.id.user_page_email:
                        emailField = editText;
                        if(user != null)
                        {
                            editText.setText(user.email);
                        }
                        emailField.setHint(R.string.placeholder_required);
                        break;
                    case R.id.user_page_password:
                        passwordField = editText;
                        // The password is optional only when editing an existing user; login and
                        // create both show it as required.
                        editText.setHint(user != null && !createMode ? R.string.placeholder_optional : R.string.placeholder_required);
                        break;
                    case R.id.user_page_first:
                        firstNameField = editText;
                        if(user != null)
                        {
                            editText.setText(user.firstName);
                        }
                        break;
                    case R.id.user_page_last:
                        lastNameField = editText;
                        if(user != null)
                        {
                            editText.setText(user.lastName);
                        }
                        break;
                    case R.id.user_page_company:
                        companyField = editText;
                        if(user != null)
                        {
                            editText.setText(user.company);
                        }
                        break;
                    case R.id.user_page_mobile:
                        mobileField = editText;
                        if(user != null)
                        {
                            editText.setText(user.mobile);
                        }
                        break;
                }
                // Listeners are attached after the field is filled, so loading the user's values
                // does not set edited.
                editText.addTextChangedListener(this);
                editText.setOnEditorActionListener(this);
            }
            // Every button routes to onClick, which tells them apart by view id.
            int[] buttonIds = new int[]{ R.id.user_page_privileges, R.id.user_page_delete, R.id.user_page_logout,
                R.id.user_page_forgot, R.id.user_page_create };

            for(int id : buttonIds)
            {
                TextView button = (TextView) v.findViewById(id);
                button.setOnClickListener(this);
                Casa.instance.ui.applyFilterTo(button, true, false);
            }
        }

        // Info shows whenever a user is set. The privileges, delete and logout buttons show only
        // when editing an existing user. The login entry shows only when no user is set.
        v.findViewById(R.id.user_page_info).setVisibility(user != null ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.user_page_buttons).setVisibility(user == null || createMode ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.user_page_entry).setVisibility(user != null ? View.GONE : View.VISIBLE);
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {
        Log2.debug(this + "onCreateView");
        // Outside create mode the domain's current profile is reloaded, and it may be null for the
        // login form. In create mode the new profile is kept. The arguments are read before
        // setUser clears createMode, so the flag survives.
        setUser(createMode ? this.user : Casa.instance.domain.profile, createMode);
        // Inflates again when the view was cleared or is still attached to a parent, because an
        // Android view cannot be added to a second parent.
        if(rootView == null || rootView.getParent() != null)
        {
            rootView = inflater.inflate(R.layout.user_page, group, false);
            UiUtils.setupView(Casa.instance, rootView, this);
        }
        return rootView;
    }

    @Override
    public void restoreNavigation()
    {
        // Dropping rootView makes the next createChildView inflate a fresh layout instead of
        // reusing the old one.
        rootView = null;
        UiUtils.refreshFragment(this);
    }

    @Override
    public void onClick(View v)
    {
        // Passed straight to the result handlers when a login or reset cannot be started, so a
        // failure reports through the normal callback path.
        ResultCode failed = ResultCode.ResultFailed;
        UiUtils.hideKeyboard(getView(), Casa.instance, parentPopover);
        // The action bar buttons carry the tags "back" and "save" given in updateNavigation and
        // updateSaveButton. All other views are told apart by id.
        if(v.getTag() == "back") // Back button
        {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        }
        else if(v.getTag() == "save") // Save button
        {
            // Clearing edited disables the button right away, and it stays disabled until the next
            // text change.
            edited = false;
            updateSaveButton();
            // With a user set this is a create or an update. The profile is overwritten from every
            // field before the request, including an empty password.
            if(user != null && emailField != null)
            {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                String firstName = firstNameField.getText().toString();
                String lastName = lastNameField.getText().toString();
                String company = companyField.getText().toString();
                String mobile = mobileField.getText().toString();
                // Nothing is sent, and the profile is left untouched, when the email is blank.
                if(UiUtils.hasText(email))
                {
                    user.email = email;
                    user.password = password;
                    user.lastName = lastName;
                    user.firstName = firstName;
                    user.company = company;
                    user.mobile = mobile;
                    if(createMode)
                    {
                        CloudConnector connector = Casa.instance.cloudConnector;
                        connector.checkConnection(new CreateUserTask(connector, user, new UserCreateCallback(this)));
                    }
                    else
                    {
                        CloudConnector connector = Casa.instance.cloudConnector;
                        connector.checkConnection(new UpdateUserTask(connector, user, new UserModifyCallback(this)));
                    }
                }
            }
            else if(emailField != null)
            {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                if(UiUtils.hasText(email) && UiUtils.hasText(password))
                {
                    CloudConnector connector = Casa.instance.cloudConnector;
                    LoginCallback callback = new LoginCallback(this);
                    if(email != null && password != null)
                    {
                        connector.checkConnection(new LoginAction(connector, password, email, callback));
                    }
                    else
                    {
                        callback.onResult(failed, null);
                    }
                }
            }
        }
        else if(v.getId() == R.id.user_page_create)
        {
            // Switches to create mode with a new profile for the domain, then rebuilds the view so
            // the empty create form shows.
            setUser(new Profile(Casa.instance.domain), true);
            restoreNavigation();
        }
        else if(v.getId() == R.id.user_page_logout)
        {
            // Logging out clears both this page and the domain profile. When an overlay page is
            // set only that reference is cleared; otherwise this page is rebuilt as the login
            // form.
            setUser(null, false);
            Casa.instance.domain.setProfile(null);
            if(Casa.instance.ui.overlayPage != null)
            {
                Casa.instance.ui.overlayPage = null;
            }
            else
            {
                restoreNavigation();
            }
        }
        else if(v.getId() == R.id.user_page_delete)
        {
            if(user != null)
            {
                // The password is asked for in a dialog. DeleteUserClickListener receives the
                // dialog's own field, not the form's passwordField.
                View contentView = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_password, null);
                EditText passwordField = (EditText) contentView.findViewById(R.id.password);
                UiUtils.styleEditText(Casa.instance, passwordField);
                passwordField.setHint(R.string.placeholder_requiredPassword);
                UiUtils.showDialog(Casa.instance, "DeleteUser", UiUtils.createDialogBuilder(Casa.instance, -1, UiUtils.formatString(Casa.instance, R.string.msg_deleteUser, user.email),
                    R.string.msg_enterUserPassword, null, R.string.btn_ok, new DeleteUserClickListener(this, passwordField), R.string.btn_cancel, null).setView(contentView),
                    true);
            }
        }
        else if(v.getId() == R.id.user_page_forgot)
        {
            if(emailField != null)
            {
                String email = emailField.getText().toString();
                if(UiUtils.hasText(email))
                {
                    CloudConnector connector = Casa.instance.cloudConnector;
                    PasswordResetResultHandler handler = new PasswordResetResultHandler(this);
                    if(email == null)
                    {
                        handler.onResult(failed, null);
                    }
                    else
                    {
                        connector.checkConnection(new PasswordResetAction(connector, email, handler));
                    }
                }
                else
                {
                    // A blank email shows an alert instead of requesting a reset.
                    showError(R.string.user_email_required);
                }
            }
        }
        else if(v.getId() == R.id.user_page_privileges)
        {
            UI.openPage(Popover.newPopover(UserPrivilegesPage.class.getName(), parentPopover, null, null), "UserPrivilegesPage", true, true);
        }
    }

    @Override
    public void showHelp()
    {
        HelpDialog dialog = HelpDialog.create(Casa.instance, parentPopover);
        // The first row names the action button the same way updateSaveButton labels it: Create,
        // Save or Login.
        if(createMode)
        {
            dialog.addTextRow(R.string.btn_create, R.string.help_user_create);
        }
        else if(user != null)
        {
            dialog.addTextRow(R.string.btn_save, R.string.help_user_save);
        }
        else
        {
            dialog.addTextRow(R.string.btn_login, R.string.help_user_login);
        }
        dialog.addIconRow(R.drawable.icon_email, R.string.help_user_email, UiUtils.highlightFilter);
        dialog.addIconRow(R.drawable.icon_password, R.string.help_user_password, UiUtils.highlightFilter);
        // The privileges, delete and logout rows match the buttons shown for an existing user; the
        // forgot-password and create rows match the login form.
        if(user != null)
        {
            if(!createMode)
            {
                dialog.addIconRow(R.drawable.icon_privileges, R.string.help_user_privileges, UiUtils.highlightFilter);
                dialog.addIconRow(R.drawable.icon_delete_round, R.string.help_user_delete, UiUtils.highlightFilter);
                dialog.addIconRow(R.drawable.icon_delete, R.string.help_user_logout, UiUtils.highlightFilter);
            }
        }
        else
        {
            dialog.addIconRow(R.drawable.icon_password, R.string.help_user_forgot_password, UiUtils.highlightFilter);
            dialog.addIconRow(R.drawable.icon_plus, R.string.help_user_create, UiUtils.highlightFilter);
        }
        dialog.show(Casa.instance.getSupportFragmentManager(), "UserPageHelp");
    }

    public final void updateSaveButton()
    {
        if(emailField == null)
        {
            return;
        }
        // Create mode gives Create; otherwise a set user gives Save and no user gives Login.
        int actionIcon = createMode ? R.string.btn_create : (user != null ? R.string.btn_save : R.string.btn_login);
        // Enabled only after an edit, with a non-empty email, a password unless a user is set, and
        // no emoji in any field. For example, a login with an email but an empty password stays
        // disabled. Evaluation stops at the first false, so at most one emoji alert appears.
        boolean enabled = edited && emailField.length() > 0 && (user != null || passwordField.length() > 0) && validateNoEmoji(emailField) &&
            validateNoEmoji(passwordField) && validateNoEmoji(firstNameField) && validateNoEmoji(lastNameField) &&
            validateNoEmoji(companyField) && validateNoEmoji(mobileField);
        ActionBarHelper helper = getActionBarController();
        if(helper != null)
        {
            // The "save" tag is what onClick matches to run create, update or login.
            helper.setRightText(UiUtils.getString(Casa.instance, actionIcon), "save", null, this, enabled);
        }
    }

    public final void showError(int messageRes)
    {
        UiUtils.dialogShown = false;
        UiUtils.showAlert(Casa.instance, "UserPageAlert", messageRes, R.string.btn_ok, null, -1, null);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        edited = true;
        updateSaveButton();
    }

    public final boolean validateNoEmoji(EditText view)
    {
        // onPopupLayout fills the fields one by one, and each setText checks them all: a field
        // not bound yet has nothing to check.
        if(view == null)
        {
            return true;
        }
        String text = view.getText().toString();
        // A field containing emoji raises an alert whose OK button is handled by
        // ResetTextClickListener, which gets the field and its current text.
        if(UiUtils.containsEmoji(text))
        {
            UiUtils.showAlert(Casa.instance, "EmojiAlert", R.string.emoji_alert_title, R.string.emoji_alert_message,
                R.string.btn_ok, new ResetTextClickListener(view, text), -1, null);
            return false;
        }
        return true;
    }

    @Override
    public boolean updateNavigation(boolean focus)
    {
        // The action bar title, Back button and action button are set only when the base class
        // accepts the navigation update.
        if(super.updateNavigation(focus))
        {
            ActionBarHelper helper = getActionBarController();
            if(helper != null)
            {
                helper.resetActions(false, this);
                helper.setTitle(createMode ? R.string.user_addTitle : R.string.tab_user_title); // Title
                helper.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                    UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
            }
            updateSaveButton();
            return true;
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Returning false leaves the editor action's default handling in place after the button
        // state is refreshed.
        updateSaveButton();
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Hides the keyboard whenever the page pauses, so it is not left open over the next
        // screen.
        UiUtils.hideKeyboard(getView(), Casa.instance, parentPopover);
    }

    public final void clearState()
    {
        user = null;
        rootView = null;
        emailField = null;
        passwordField = null;
        firstNameField = null;
        lastNameField = null;
        companyField = null;
        mobileField = null;
        edited = false;
        createMode = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops the view and field references once the fragment is destroyed, so a later
        // createChildView inflates a new layout.
        clearState();
    }

    @Override
    public String toString()
    {
        return super.toString() + "{user=" + user + "} ";
    }
}
