/*
 * Page that, while resumed, routes every NFC tag to the running Casa activity. On creation it
 * opens the system NFC settings when the device has an adapter that is switched off. onResume
 * enables foreground dispatch and onPause disables it. The action bar title depends on sensorMode,
 * and the back control closes the page. onDetach clears the network, tag and mode, then calls
 * openNfcPage with nulls and the parent popover.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.control.Unit;
import app.control.Network2;

import app.util.Log2;
import app.util.UiUtils;

public class NfcSettingsFragment extends Popover {

    /**
     * These fields are reset in onDetach, so a reused instance starts with no network, no tag and
     * sensor mode off.
     */
    public Network2 domain;
    public Unit nfcTag;
    public boolean sensorMode;

    /**
     * Shows an alert under the tag DolphinError carrying errorCode. Its OK button is handled by an
     * ErrorDialogListener for this page.
     */
    public final void showError(int errorCode) {
        UiUtils.showAlert(Casa.instance, "DolphinError", errorCode, R.string.btn_ok, new ErrorDialogListener(this), -1, null);
    }

    /**
     * Undoes the foreground dispatch enabled in onResume, so tags stop going to this activity after the
     * page.
     */
    @Override
    public void onPause() {
        super.onPause();
        Casa casa = Casa.instance;
        NfcAdapter nfcAdapter = casa.nfcAdapter;
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(casa);
        }
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log2.debug(this + "onCreateView ");
        return layoutInflater.inflate(R.layout.dolphin_nfc_page, viewGroup, false);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onPopupLayout() {
        View view = getView();
        // getView is used without a null check, so this must run only after the view exists.
        view.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
    }

    @Override
    public void onResume() {
        super.onResume();
        Casa casa = Casa.instance;
        NfcAdapter nfcAdapter = casa.nfcAdapter;
        // Without an NFC adapter nothing is enabled, and onPause skips the same case.
        if (nfcAdapter != null) {
            // The intent targets the Casa activity's own class, so discovered tags come back to
            // the running activity.
            Intent intent = new Intent(Casa.instance, Casa.instance.getClass());
            // FLAG_ACTIVITY_SINGLE_TOP
            intent.addFlags(536870912);
            PendingIntent activity = PendingIntent.getActivity(casa, 0, intent, 0);
            // Null filters and null tech lists act as a wildcard, so every discovered tag is
            // dispatched to this activity.
            nfcAdapter.enableForegroundDispatch(Casa.instance, activity, null, null);
            Log2.debug("enabled foreground dispatch nfc");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(null);
        NfcAdapter nfcAdapter = Casa.instance.nfcAdapter;
        // Settings open only when an adapter exists but is off. A device without an adapter is
        // left alone.
        if (!(nfcAdapter == null || nfcAdapter.isEnabled())) {
            Intent intent = new Intent("android.settings.NFC_SETTINGS");
            startActivity(intent, null);
        }
    }

    @Override
    public String toString() {
        return super.toString() + "{sensor=" + this.sensorMode + "} ";
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        if (!super.updateNavigation(completed)) {
            return false;
        }
        ActionBarHelper actionBarController = getActionBarController();
        if (actionBarController != null) {
            // sensorMode chooses between the two add titles. The back text and icon go on the
            // left, tagged back for onClick.
            actionBarController.setTitle(this.sensorMode ? R.string.dolphin_sensor_add : R.string.dolphin_add);
            actionBarController.resetActions(false, this);
            Casa casa = Casa.instance;
            actionBarController.setLeftText(UiUtils.getString(casa, R.string.btn_back), "back", UiUtils.getDrawable(casa, R.drawable.icon_back), this, Boolean.TRUE);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // The identity comparison matches because the tag is the same interned literal given in
        // updateNavigation.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, this.parentPopover, this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.domain = null;
        this.nfcTag = null;
        this.sensorMode = false;
        Casa.instance.ui.openNfcPage(null, null, this.parentPopover, false);
    }
}
