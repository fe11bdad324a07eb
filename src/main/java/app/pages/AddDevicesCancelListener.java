package app.pages;

import android.content.DialogInterface;

import java.util.List;

/**
 * Cancel on NetworkSetupPage's "adding devices" dialog. It empties the list that
 * NetworkSetupPage.applyToDevices is working through, so the device being added is the last one
 * and the page then closes.
 */
public final class AddDevicesCancelListener implements DialogInterface.OnClickListener {
    public final List<?> list;

    public AddDevicesCancelListener(List<?> list) {
        this.list = list;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        synchronized (list) {
            list.clear();
        }
    }
}
