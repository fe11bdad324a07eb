package app.pages;

import android.content.DialogInterface;

import veldenia.ambi.ui.Casa;

/**
 * OK of the "network will be removed from the cloud" alert shown when a cloud network is made
 * private. The network is removed from the cloud; SyncResultListener then detaches it from its
 * cloud identity and saves it as a private network.
 */
public final class RemoveNetworkListener implements DialogInterface.OnClickListener {
    public final NetworkPage page;

    public RemoveNetworkListener(NetworkPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Casa.instance.cloudConnector.restoreNetwork(this.page.network, new SyncResultListener(this.page));
    }
}
