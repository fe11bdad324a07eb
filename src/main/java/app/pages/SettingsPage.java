/*
 * The page has two parts. createChildView inflates the rows and sends their taps to onClick, and
 * onPopupLayout sets the remember switch and the diagnostics row from the Domain. Login,
 * diagnostics and reset each open a dialog, and that dialog's listener class does the work with
 * what was entered. The remember switch writes straight to the Domain in onCheckedChanged.
 */
package app.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

/**
 * App settings (More tab): feedback, logging in with an email account, whether the last network
 * opens at start, loading a diagnostics snapshot (developer mode) and resetting the app.
 */
public class SettingsPage extends Popover implements CompoundButton.OnCheckedChangeListener {
    /**
     * Null until the view is created; onPopupLayout checks for it.
     */
    public View rootView;

    /**
     * Enables or disables a settings row together with its views down to the given number of
     * levels; a disabled row is dimmed and takes no taps.
     */
    public static void setRowEnabled(View row, boolean enabled, int levels) {
        // A null row is ignored.
        if (row == null) {
            return;
        }
        // levels limits how deep the change goes: 0 changes only the row, 1 the row and its direct
        // children.
        enableTree(row, enabled, levels);
        row.setClickable(enabled);
        row.setAlpha(enabled ? 1.0f : 0.4f);
    }

    /**
     * Each level down costs one from levels; with levels 2 a row, its children and their children
     * change, and deeper views keep their state.
     */
    public static void enableTree(View view, boolean enabled, int levels) {
        view.setEnabled(enabled);
        if (levels > 0 && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                enableTree(group.getChildAt(i), enabled, levels - 1);
            }
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");
        // Four rows get taps here; the remember row is a switch, wired in onPopupLayout instead.
        rootView = inflater.inflate(R.layout.settings_page, container, false);
        rootView.findViewById(R.id.settings_feedback).setOnClickListener(this);
        rootView.findViewById(R.id.settings_login).setOnClickListener(this);
        rootView.findViewById(R.id.settings_diagnostics).setOnClickListener(this);
        rootView.findViewById(R.id.settings_reset).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onPopupLayout() {
        if (rootView == null) {
            return;
        }
        Domain domain = Casa.instance.domain;
        CompoundButton remember = rootView.findViewById(R.id.settings_remember_switch);
        // The listener is removed while the switch takes the stored value, so this setChecked does
        // not reach onCheckedChanged.
        remember.setOnCheckedChangeListener(null);
        remember.setChecked(domain.rememberLastNetwork);
        remember.setOnCheckedChangeListener(this);
        // Loading a snapshot replaces all local data, so it is offered in developer mode only.
        MoreFragment.setRowVisible(rootView.findViewById(R.id.settings_diagnostics), domain.developerMode, 0);
        // The five row labels are handed to the UI filter together.
        View[] icons = {rootView.findViewById(R.id.settings_feedback_label), rootView.findViewById(R.id.settings_login_label),
                rootView.findViewById(R.id.settings_remember_label), rootView.findViewById(R.id.settings_diagnostics_label),
                rootView.findViewById(R.id.settings_reset_label)};
        Casa.instance.ui.applyFilterToViews(icons, true, false);
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        if (!super.updateNavigation(completed)) {
            return false;
        }
        ActionBarHelper bar = getActionBarController();
        if (bar != null) {
            bar.resetActions(false, this);
            bar.setTitle(R.string.label_more_app_settings);
            if (!Casa.instance.isTablet()) {
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                        UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // This matches the "back" literal given to setLeftText, compared by reference.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
            return;
        }
        int id = view.getId();
        if (id == R.id.settings_feedback) {
            // On tablets the feedback page opens with this page as its parent; on phones it gets
            // none.
            Popover page = Popover.newPopover(FeedbackFragment.class.getName(), Casa.instance.isTablet() ? this : null, null, null);
            UI.openPage(page, "FeedbackPage", true, true);
        } else if (id == R.id.settings_login) {
            showLoginDialog();
        } else if (id == R.id.settings_diagnostics) {
            showDiagnosticsDialog();
        } else if (id == R.id.settings_reset) {
            // Nothing happens until the user confirms; ResetAppClickListener handles the confirm
            // button, and cancel only closes the alert.
            UiUtils.showAlert(Casa.instance, "ResetApp", R.string.settings_resetApp, R.string.settings_resetAppMessage,
                    R.string.settings_resetApp, new ResetAppClickListener(this), R.string.btn_cancel, null);
        }
    }

    /** Asks for email and password; LoginDialogListener sends the login. */
    public void showLoginDialog() {
        View content = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_email_password, null);
        EditText email = content.findViewById(R.id.email);
        EditText password = content.findViewById(R.id.epassword);
        // The email field starts with the stored address; the password field starts empty.
        email.setText(Casa.instance.domain.email);
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, R.string.msg_loginWithEmail, null, -1, null,
                R.string.btn_login, new LoginDialogListener(this, email, password), R.string.btn_cancel, null);
        builder.setView(content);
        UiUtils.showDialog(Casa.instance, "Login", builder, true);
    }

    /** Asks for the number of a feedback report; its Load button is the neutral one. */
    public void showDiagnosticsDialog() {
        View content = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_enter, null);
        EditText number = content.findViewById(R.id.enter_number);
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, R.string.settings_loadDiagnostics, null,
                -1, null, -1, null, R.string.btn_cancel, null);
        // DiagnosticIdDialogListener reads the entered number when Load is pressed.
        builder.setNeutralButton(R.string.btn_load, new DiagnosticIdDialogListener(this, number));
        builder.setView(content);
        UiUtils.showDialog(Casa.instance, "DiagnosticId", builder, true);
    }

    public void showError(String message) {
        // Shows the text in a plain alert with only an OK button.
        UiUtils.showAlert(Casa.instance, "SettingsError", message, R.string.btn_ok, null, -1, null);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (button.getId() == R.id.settings_remember_switch) {
            Domain domain = Casa.instance.domain;
            // The Domain is saved only when the value really changes, so repeated calls with the
            // same state write nothing.
            if (domain.rememberLastNetwork != checked) {
                domain.rememberLastNetwork = checked;
                domain.save();
            }
        }
    }
}
