package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.Event;

import veldenia.ambi.pages.UI;

/**
 * Opens a schedule event on EventPage once the manager role is granted. EventPage edits a copy;
 * NetworkResultHandler puts the edited event back into this one.
 */
public final class OpenEventCallback implements BooleanCallback {
    public final SchedulePage page;
    public final Event event;

    public OpenEventCallback(SchedulePage page, Event event) {
        this.page = page;
        this.event = event;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        SchedulePage page = this.page;
        Popover fragment = Popover.newPopover(EventPage.class.getName(), page.parentPopover, null, null);
        UI.openPage(fragment, "EventPage", true, true);
        ((EventPage) fragment).setData(event.name(), event, new NetworkResultHandler(page, event));
    }
}
