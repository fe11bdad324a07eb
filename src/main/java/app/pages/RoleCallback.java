package app.pages;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * After the role check for a gateway change on the gateway list: asks the user to confirm the
 * removal of the current gateway, and the confirmation runs the given listener.
 */
public final class RoleCallback implements BooleanCallback {
    public final GatewayListFragment page;
    public final DialogInterface.OnClickListener listener;

    public RoleCallback(GatewayListFragment page, DialogInterface.OnClickListener listener) {
        this.page = page;
        this.listener = listener;
    }

    @Override
    public final void onResult(boolean granted) {
        // Without the role nothing is asked.
        if (granted) {
            this.page.showConfirmDialog(UiUtils.getString(Casa.instance, R.string.rigado_remove_title),
                    UiUtils.getString(Casa.instance, R.string.rigado_remove_description), null, this.listener);
        }
    }
}
