/*
 * A create-or-edit form for a site's name and address, shown as a popover. bind stores the profile
 * and site, and a missing site selects create mode. onPopupLayout then wires the two fields and
 * the labels once, and each edit recomputes the Create or Save button through updateSaveButton.
 * onClick handles the action bar tags and the label ids: save sends a create or update request
 * with a SiteCallback, and delete opens a password dialog. What can be edited, saved or deleted
 * depends on the site's access role.
 */
package app.pages;

import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.cloud.request.CreateSiteRequest;
import app.cloud.request.ResultCode;
import app.cloud.request.UpdateSiteRequest;
import app.control.AccessRole;
import app.control.Profile;
import app.control.Site;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

public class SitePage extends Popover implements FormListener {
    public View rootView;

    public Profile user;
    public Site site;
    public EditText nameField;
    public EditText addressField;
    /**
     * Set by user edits and cleared on save. While it is false the save button stays disabled.
     */
    public boolean dirty;

    /**
     * True when the page is bound without a site. It switches the title, the button text, the help
     * rows and the request type over to creation.
     */
    public boolean isNewSite;

    @Override
    public boolean updateNavigation(boolean canNavigateBack) {
        if (super.updateNavigation(canNavigateBack)) {
            ActionBarHelper actions = getActionBarController();
            if (actions != null) {
                actions.resetActions(false, this);
                actions.setTitle(isNewSite ? R.string.site_addTitle : R.string.tab_site_title);
                actions.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                        UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
            }
            updateSaveButton();
            return true;
        }
        return false;
    }

    public final void showPageAlert(int stringId) {
        UiUtils.dialogShown = false;
        UiUtils.showAlert(Casa.instance, "SitePageAlert", stringId, R.string.btn_ok, null, -1, null);
    }

    /**
     * Returns false and raises an emoji alert when the field's text contains emoji. Because
     * updateSaveButton calls this, the alert can appear each time the button is recomputed while
     * the form is dirty.
     */
    public final boolean isTextValid(EditText field) {
        String text = field.getText().toString();
        if (UiUtils.containsEmoji(text)) {
            UiUtils.showAlert(Casa.instance, "EmojiAlert", R.string.emoji_alert_title, R.string.emoji_alert_message, R.string.btn_ok,
                    new SetTextClickListener(field, text), -1, null);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Does nothing while the activity is busy. Outside create mode, a role without manager rights
     * leaves the right button untouched.
     */
    public final void updateSaveButton() {
        if (Casa.instance.isBusy()) {
            return;
        }
        if (isNewSite || (site.getAccessRole().includes(AccessRole.RoleManager))) {
            int stringId = isNewSite ? R.string.btn_create : R.string.btn_save;
            // Example: an untouched existing site has dirty false, so the button is disabled and
            // the emoji checks never run. After an edit that leaves the name empty, the button is
            // still disabled.
            boolean enabled = dirty && nameField.length() > 0 && isTextValid(nameField) && isTextValid(addressField);
            ActionBarHelper actions = getActionBarController();
            if (actions != null) {
                String text = UiUtils.getString(Casa.instance, stringId);
                actions.setRightText(text, "save", null, this, enabled);
            }
        }
    }

    /**
     * Clears view references and the dirty flag from any earlier binding before storing the new
     * pair, so the next onPopupLayout rebuilds the fields for this site.
     */
    public void bind(Profile user2, Site site2) {
        user = null;
        rootView = null;
        nameField = null;
        addressField = null;
        dirty = false;
        isNewSite = false;
        user = user2;
        site = site2;
        isNewSite = site == null;
    }

    @Override
    public void onPause() {
        super.onPause();
        UiUtils.hideKeyboard(getView(), Casa.instance, parentPopover);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text watcher is attached only after the fields are filled in onPopupLayout, so only
        // user edits mark the form dirty.
        dirty = true;
        updateSaveButton();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        updateSaveButton();
        // Returning false leaves the editor action to the default handling.
        return false;
    }


    @Override
    public void onPopupLayout() {
        View view;
        view = getView();
        if (view == null) {
            return;
        }
        // The fields are built once per view. bind and onDestroyView clear nameField so that the
        // next layout pass builds them again.
        if (nameField == null) {
            for (int id : new int[]{R.id.site_page_name, R.id.site_page_address}) {
                EditText field = (EditText) view.findViewById(id);
                // Both fields start with the optional hint, and the name field then switches to
                // the required hint.
                field.setHint(R.string.placeholder_optional);
                UiUtils.styleEditText(Casa.instance, field);
                field.setText("");
                if (id == R.id.site_page_name) {
                    nameField = field;
                    if (site != null) {
                        field.setText(site.name);
                    }
                    nameField.setHint(R.string.placeholder_required);
                } else if (id == R.id.site_page_address) {
                    addressField = field;
                    addressField.setHint(R.string.placeholder_optional);
                    if (site != null) {
                        addressField.setText(site.address);
                    }
                }
                // A field is read-only unless the page is creating a site or the role includes
                // manager. Disabled fields get no listeners, so they never mark the form dirty.
                if (isNewSite || (site != null && site.getAccessRole().includes(AccessRole.RoleManager))) {
                    field.addTextChangedListener(this);
                    field.setOnEditorActionListener(this);
                } else {
                    field.setEnabled(false);
                }
            }
            for (int id : new int[]{R.id.site_page_delete, R.id.site_page_name_label, R.id.site_page_address_label}) {
                TextView label = (TextView) view.findViewById(id);
                // Tapping the name or address label focuses the matching field and opens the
                // keyboard, as handled in onClick.
                label.setOnClickListener(this);
                Casa.instance.ui.applyFilterTo(label, true, false);
                if (id == R.id.site_page_delete) {
                    // Deleting a site is only offered to admins of an existing site
                    boolean hide = isNewSite || site == null || !(site.getAccessRole().includes(AccessRole.RoleAdmin));
                    // 8 and 0 are View.GONE and View.VISIBLE. The siblings just before and after
                    // the delete label share its visibility, so the code expects one sibling on
                    // each side.
                    int visibility = hide ? 8 : 0;
                    ViewGroup parent = (ViewGroup) label.getParent();
                    int index = parent.indexOfChild(label);
                    label.setVisibility(visibility);
                    parent.getChildAt(index + 1).setVisibility(visibility);
                    parent.getChildAt(index - 1).setVisibility(visibility);
                }
            }
        }
    }

    @Override
    public String toString() {
        return super.toString() + "{user=" + user + ", site=" + site + "} ";
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");
        // The cached root is reused unless it is missing or still attached to a parent. In either
        // of those cases a fresh layout is inflated and set up.
        if (rootView == null || rootView.getParent() != null) {
            rootView = inflater.inflate(R.layout.site_page, container, false);
            UiUtils.setupView(Casa.instance, rootView, this);
        }
        return rootView;
    }


    @Override
    public void onDestroyView() {
        // Drops the view references so the next onPopupLayout builds the fields again. site and
        // the create mode are kept for rebinding.
        super.onDestroyView();
        user = null;
        rootView = null;
        nameField = null;
        addressField = null;
        dirty = false;
    }

    @Override
    public void showHelp() {
        // Help rows follow what the page offers: Create in create mode, Save for managers, name
        // and address always, and Delete only while the delete label is visible.
        HelpDialog dialog = HelpDialog.create(Casa.instance, parentPopover);

        if (isNewSite) {
            dialog.addTextRow(R.string.btn_create, R.string.help_site_create);
        } else if (site.getAccessRole().includes(AccessRole.RoleManager)) {
            dialog.addTextRow(R.string.btn_save, R.string.help_site_save);
        }
        LightingColorFilter filter = UiUtils.highlightFilter;
        dialog.addIconRow(R.drawable.icon_name, R.string.help_site_name, filter);
        dialog.addIconRow(R.drawable.icon_name, R.string.help_site_address, filter);
        if (!(getView() == null || getView().findViewById(R.id.site_page_delete).getVisibility() != View.VISIBLE)) {
            dialog.addIconRow(R.drawable.icon_delete_round, R.string.help_site_delete, filter);
        }
        dialog.show(Casa.instance.getSupportFragmentManager(), "SitePageHelp");
    }

    @Override
    public void onClick(View view) {
        UiUtils.hideKeyboard(getView(), Casa.instance, parentPopover);
        // Matches the "back" and "save" tags given to the action bar buttons.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (view.getTag() == "save") {
            // Clearing dirty before sending disables the button until the next edit, which blocks
            // a repeat tap while the request runs.
            dirty = false;
            updateSaveButton();
            ResultCode code = ResultCode.ResultFailed;
            String name = nameField.getText().toString();
            String address = addressField.getText().toString();
            // A name rejected by isValidName sends nothing, even though dirty has already been
            // cleared.
            if (UiUtils.isValidName(name)) {
                if (site == null || isNewSite) {
                    site = new Site(Casa.instance.domain);
                }
                site.name = name;
                site.address = address;
                SiteCallback callback = new SiteCallback(this);
                if (isNewSite) {
                    CloudConnector connector = Casa.instance.cloudConnector;
                    connector.checkConnection(new CreateSiteRequest(connector, callback, site));
                } else {
                    CloudConnector connector2 = Casa.instance.cloudConnector;
                    // Without a domain token no update is sent. ResultRunnable2 receives
                    // ResultFailed on the UI thread instead.
                    if (connector2.domain.token == null) {
                        Casa.instance.runOnUiThread(new ResultRunnable2(this, code));
                    } else {
                        connector2.checkConnection(new UpdateSiteRequest(connector2, site, callback));
                    }
                }
            }
        } else if (view.getId() == R.id.site_page_name_label) {
            nameField.requestFocus();
            UiUtils.showKeyboard(Casa.instance, nameField);
        } else if (view.getId() == R.id.site_page_address_label) {
            addressField.requestFocus();
            UiUtils.showKeyboard(Casa.instance, addressField);
        } else if (view.getId() == R.id.site_page_delete) {
            // Deletion asks for the user's password. PasswordDeleteListener receives this page and
            // the password field for the OK button.
            View layout = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_password, null);
            EditText passwordField = (EditText) layout.findViewById(R.id.password);
            UiUtils.styleEditText(Casa.instance, passwordField);
            passwordField.setHint(R.string.placeholder_requiredPassword);
            AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance,
                    -1, UiUtils.formatString(Casa.instance, R.string.msg_deleteSite, site.name),
                    R.string.msg_enterUserPassword, null, R.string.btn_ok,
                    new PasswordDeleteListener(this, passwordField), R.string.btn_cancel, null);
            builder.setView(layout);
            UiUtils.showDialog(Casa.instance, "DeleteSite", builder, true);
        }
    }

}
