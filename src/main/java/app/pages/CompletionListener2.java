/*
 * Receives the event chosen from a schedule page. A non-null event is applied and the page is
 * flagged for a pending refresh, while null changes nothing.
 */
package app.pages;

import app.control.Event;

import java.util.Objects;

public final class CompletionListener2 implements SchedulePage.EventCallback {

    public final SchedulePage owner;

    @Override
    public void onEventPicked(final Event event) {
        final SchedulePage owner = this.owner;
        Objects.requireNonNull(owner);
        if (event != null) {
            event.apply();
            owner.pendingRefresh = true;
        }
    }

    public CompletionListener2(final SchedulePage owner) {
        this.owner = owner;
    }
}
