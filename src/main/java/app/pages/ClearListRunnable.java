/*
 * Runnable that empties a GatewayPage2's gateway list by giving its adapter an empty item list.
 */
package app.pages;

import java.util.Collections;

public final class ClearListRunnable implements Runnable {

    public final GatewayPage2 owner;

    @Override
    public void run() {
        owner.gatewayAdapter.setItems(Collections.emptyList());
    }

    public ClearListRunnable(final GatewayPage2 owner) {
        this.owner = owner;
    }
}
