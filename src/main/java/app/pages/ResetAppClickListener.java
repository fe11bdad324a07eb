/*
 * Wipes all app state when the reset dialog button is clicked. Networks are deactivated first.
 * Then the network, fixture and site lists and the data directory are cleared, and the registry,
 * domain and Bluetooth connector are reset.
 */
package app.pages;

import android.content.DialogInterface;

import app.control.Network2;
import app.control.Registry;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import java.util.List;

public final class ResetAppClickListener implements DialogInterface.OnClickListener {

    public final SettingsPage owner;

    public ResetAppClickListener(SettingsPage owner) {
        this.owner = owner;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SettingsPage page = owner;
        Log2.log(page + "resetApp");
        Domain domain = Casa.instance.domain;

        List<Network2> networks = domain.getNetworks();

        // Deactivation runs before the lists are cleared, while the network objects are still
        // listed.
        for (Network2 network : networks) {
            network.deactivate();
        }

        synchronized (domain.networks) {
            domain.networks.clear();

            UiUtils.clearDirectory(domain.getDataDir());
            // Reset under the networks lock together with the data files, so ids restart at 1.
            domain.nextId = 1;
        }

        synchronized (domain.fixtures) {
            domain.fixtures.clear();
        }

        synchronized (domain.siteList) {
            domain.siteList.clear();
        }

        domain.currentNetwork = null;
        Registry.getInstance().clear();
        domain.reset();

        Casa.instance.bluetoothConnector.reset();
    }
}
