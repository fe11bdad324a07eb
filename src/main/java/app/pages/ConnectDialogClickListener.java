/*
 * Starts a direct Bluetooth connection to the unit shown on a UnitView when the dialog button is
 * clicked; ResultRefreshCallback receives the outcome.
 */
package app.pages;

import android.content.DialogInterface;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

/**
 * Performs a direct connection to a unit when triggered through the UnitView dialog.
 */
public final class ConnectDialogClickListener implements DialogInterface.OnClickListener {
    public final UnitView page;

    public ConnectDialogClickListener(UnitView unitView) {
        this.page = unitView;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        UnitView unitView = this.page;
        BluetoothConnector bluetoothConnector = unitView.app.bluetoothConnector;
        // Does nothing if the page has no root view or unit, the unit yields no device, or the app
        // has no connector.
        if (unitView.rootView != null && unitView.unit != null && unitView.unit.getOrCreateDevice() != null && bluetoothConnector != null) {
            BluetoothConnector.tryDirectConnect(unitView.unit.getOrCreateDevice(), new ResultRefreshCallback(unitView));
        }
    }
}
