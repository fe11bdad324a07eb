/*
 * Asks for confirmation before an administrative unpair of the device in the page's selected item.
 * The confirm handler receives the page, that device and its view holder.
 */
package app.pages;

import android.view.View;

import app.core.bluetooth.Device;
import app.util.UiUtils;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

public final class AdminUnpairClickListener implements View.OnClickListener {

    public final DevicePage owner;

    public AdminUnpairClickListener(DevicePage page) {
        owner = page;
    }

    @Override
    public final void onClick(View view) {
        DevicePage page = owner;
        DeviceViewHolder n = page.selectedItem;
        Device d = null;
        // No alert is shown when nothing is selected or the selected holder carries no device.
        if (n != null) {
            d = n.device;
        }
        if (d != null) {
            UiUtils.showAlert(Casa.instance, "AdminUnpair", "Administrative unpair", "Perform administrative unpair using your admin account?\n\nInternet connection is required and operation will be recorded to cloud.", R.string.btn_ok, new AdminUnpairConfirm(page, d, n), R.string.btn_cancel, null);
        }
    }
}
