package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BooleanCallback;
import app.control.NoOpCallback;
import app.control.Profile;
import app.util.Log2;

/**
 * The connection check of CloudConnector.onStart. When the cloud is reachable: the cloud init
 * (public keys, firmware versions), a refresh of the signed-in profile, and a sync of the networks
 * with changes made while offline. Offline nothing happens.
 */
public final class StartSyncTask implements BooleanCallback {
    public static final StartSyncTask INSTANCE = new StartSyncTask();

    @Override
    public void onResult(boolean connected) {
        Casa casa = Casa.instance;
        if (!connected || casa == null || casa.domain == null) {
            Log2.info("start sync skipped, connected=" + connected);
            return;
        }
        Domain domain = casa.domain;
        domain.refresh(null);
        Profile profile = domain.profile;
        if (profile != null && domain.loggedIn && domain.cloudConnector != null) {
            domain.cloudConnector.getUser(profile, NoOpCallback.INSTANCE);
        }
        domain.exportAndSync();
    }
}
