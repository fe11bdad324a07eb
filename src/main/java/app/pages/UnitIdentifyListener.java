/*
 * Identify callback that, on every result, clears the page's pending flag and hides the status
 * banner feedback. When both unit and type are given and the page shows that unit, it opens a lamp
 * page for the unit as a child of the page's parent popover.
 */
package app.pages;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.IdentifyListener;
import app.bluetooth.device.IdentifyType;
import app.control.Unit;
import app.util.Log2;

public class UnitIdentifyListener implements IdentifyListener {

    public final PageHost page;

    public UnitIdentifyListener(PageHost page) { this.page = page; }

    @Override
    public void onIdentified(Unit unit, IdentifyType device) {
        PageHost _page = page;
        _page.identifyPending = false;
        SyncFeedback feedback = Casa.instance.ui.getStatusBanner();
        feedback.feedbackCount = 1;
        feedback.hideFeedback(0, null);
        
        if ((unit == null) || (device == null))
            return;

        Log2.debug(this + "identify " + unit + " type=" + device);
        PageHost page = _page;
        // Units not shown on this page are ignored.
        if (!page.shownUnits.contains(unit))
            return;

        Popover parent = page.parentPopover;
        String tag = Log2.TAG;
        Popover popover = Popover.newPopover(LampPage.class.getName(), parent, null, null);
        UI.openPage(popover, "UnitPage", true, true);
        LampPage lampPage = (LampPage)popover;
        // configure runs after openPage and receives the unit and the identify type.
        lampPage.configure(unit, 2, device);
    }

}
