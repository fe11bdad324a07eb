/*
 * Each bind ignores the item and view and immediately asks the owner fragment to request the
 * manager role, with a GatewayPageOpener as the continuation.
 */
package app.pages;

import android.view.View;

import app.control.AccessRole;
import app.recycler.ItemBinder;

public final class ClickHandler implements ItemBinder {

    public ClickHandler(GatewayListFragment2 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void bind(Object item, View view) {
        owner.sendRequest(AccessRole.RoleManager, new GatewayPageOpener(owner));
    }

    public final GatewayListFragment2 owner;
}
