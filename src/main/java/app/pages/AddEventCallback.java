package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.Event;
import app.control.Network2;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Adds an event to SchedulePage's network or site once the manager role is granted: a new event
 * opens on EventPage, and CompletionListener2 adds it when it is done. A site's event starts in
 * the site's first network with a site id, so apply hands it to the other networks too.
 */
public final class AddEventCallback implements BooleanCallback {
    public final SchedulePage page;

    public AddEventCallback(SchedulePage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        SchedulePage page = this.page;
        if (!granted) {
            Log2.log(page + " add event: no manager access");
            return;
        }
        Network2 network = page.site;
        boolean siteEvent = false;
        if (network == null && page.siteGroup != null && !page.siteGroup.getNetworks().isEmpty()) {
            network = page.siteGroup.getNetworks().get(0);
            siteEvent = true;
        }
        if (network == null) {
            return;
        }
        Event event = new Event(network);
        if (siteEvent) {
            event.siteId = 1;
        }
        Popover fragment = Popover.newPopover(EventPage.class.getName(), page.parentPopover, null, null);
        UI.openPage(fragment, "EventPage", true, true);
        ((EventPage) fragment).setData(UiUtils.getString(Casa.instance, R.string.event_new), event,
                new CompletionListener2(page));
    }
}
