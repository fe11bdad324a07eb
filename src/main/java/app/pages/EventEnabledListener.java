package app.pages;

import android.view.View;
import android.widget.CompoundButton;

/**
 * The "enabled" toggle of EventPage. A change is forwarded as a click on the row, so the row's
 * handler flips the event's flag; a toggle that already matches the flag does nothing.
 */
public final class EventEnabledListener implements CompoundButton.OnCheckedChangeListener {
    public final EventPage page;
    public final View view;

    public EventEnabledListener(EventPage page, View view) {
        this.page = page;
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        EventPage page = this.page;
        if (page.event.enabled != isChecked) {
            page.onClick(view);
        }
    }
}
