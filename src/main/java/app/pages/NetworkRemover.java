package app.pages;

import app.control.Network2;
import app.util.UiUtils;

/**
 * Runs after a network's settings and key list were saved: the password the network logs in
 * with is replaced by the admin password of the saved keys, so the next sync logs in with the
 * new password. An empty password removes the stored one.
 */
public final class NetworkRemover {
    public final Network2 network;

    public NetworkRemover(Network2 network) {
        this.network = network;
    }

    public void remove(String password) {
        network.setLoginPassword(UiUtils.hasText(password) ? password : null);
    }
}
