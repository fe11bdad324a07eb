/*
 * Event picker callback for a schedule page: a picked event with copyIndex 0 is applied directly,
 * any other picked event replaces the event this handler was built for, and either way the page is
 * marked for refresh; a null pick changes nothing.
 */
package app.pages;

import app.control.Event;

import java.util.Objects;

public final class NetworkResultHandler implements SchedulePage.EventCallback {
    public final SchedulePage owner;
    public final Event network;

    public NetworkResultHandler(SchedulePage schedulePage, Event event) {
        this.owner = schedulePage;
        this.network = event;
    }

    @Override
    public final void onEventPicked(Event event) {
        SchedulePage schedulePage = this.owner;
        Event event2 = this.network;
        Objects.requireNonNull(schedulePage);
        if (event != null) {
            if (event.copyIndex == 0) {
                event.apply();
                schedulePage.pendingRefresh = true;
                return;
            }
            event2.replaceWith(event);
            schedulePage.pendingRefresh = true;
        }
    }
}
