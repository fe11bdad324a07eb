/*
 * Runnable that releases the view holder's connection and then clears the busy flag on the page's
 * Bluetooth connector, if the page has one. Only when closePopover was set does it also close the
 * page inside its parent popover.
 */
package app.pages;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.ui.Casa;
import app.util.UiUtils;

/**
 * Closes the connection and, if requested, the page
 */
public final class DisconnectTask implements Runnable {
    
    public final DevicePage page;
    
    public final DeviceViewHolder bluetoothConn;
    
    public final boolean closePopover;

    @Override
    public final void run() {
        bluetoothConn.release();

        // The connector can be null; the release and the optional close still run then.
        BluetoothConnector connector = page.bluetooth;

        if (connector != null) {
            connector.busy = false;
        }

        if (closePopover) {
            UiUtils.closePage(Casa.instance, page.parentPopover, page);
        }
    }

    public DisconnectTask(DevicePage page, DeviceViewHolder bluetoothConn, boolean closePopover) {
        this.page = page;
        this.bluetoothConn = bluetoothConn;
        this.closePopover = closePopover;
    }
}
