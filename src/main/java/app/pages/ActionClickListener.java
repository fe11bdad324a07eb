/*
 * Dispatches a bound list item to one of the owning gateway selection page's actions. The page's
 * gatewayType decides which action runs.
 */
package app.pages;

import android.view.View;

import app.recycler.ItemBinder;
import app.reboot.schedule.PageOption;

public final class ActionClickListener implements ItemBinder {
    public final GatewaySelectionPage owner;

    public ActionClickListener(GatewaySelectionPage page) {
        this.owner = page;
    }

    @Override
    public final void bind(Object item, View view) {
        GatewaySelectionPage page = this.owner;
        PageOption option = (PageOption) item;
        // Subtracting one maps gatewayType 1 to case 0 (apply the change) and 3 to case 2 (refresh
        // the page). Types 2 and 4 both open the remove dialog, each with a different confirm
        // listener. A type of 0 or above 4 reaches default and does nothing.
        switch (page.gatewayType - 1) {
            case 0:
                page.applyGatewayChange();
                return;
            case 1:
                page.showRemoveDialog(new DialogConfirmListener(page));
                return;
            case 2:
                page.refreshPage();
                return;
            case 3:
                page.showRemoveDialog(new DialogClickListener(page));
                return;
            default:
                return;
        }
    }
}
