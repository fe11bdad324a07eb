/*
 * After a true result, looks the clicked view's unit up again in the page's network by device id
 * and, if it is found, opens a LampPage popover configured for it.
 */
package app.pages;

import android.view.View;

import app.bluetooth.device.BooleanCallback;
import app.control.Unit;
import veldenia.ambi.pages.UI;

public final class OpenUnitCallback implements BooleanCallback
{
    public final View view;
    public final PageHost page;

    public OpenUnitCallback(PageHost page, View view)
    {
        this.page = page;
        this.view = view;
    }

    @Override
    public final void onResult(boolean result)
    {
        PageHost page = this.page;
        View view = this.view;
        if (result)
        {
            // The view's tag holds a Unit. Only its deviceId is used.
            Unit u = (Unit) view.getTag();
            // Replaces the tagged unit with the network's current one; if none has that id the
            // result is null and nothing opens.
            u = page.network.findUnitById(u.deviceId);

            if (u != null)
            {
                Popover parent = page.parentPopover;
                String tag = UI.previousNetworkName;
                Popover popover = Popover.newPopover(LampPage.class.getName(), parent, null, null);
                UI.openPage(popover, "UnitPage", true, true);
                ((LampPage) popover).configure(u, 2, null);
            }
        }
    }
}
