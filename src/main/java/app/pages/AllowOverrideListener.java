package app.pages;

import android.view.View;
import android.widget.CompoundButton;

/**
 * The "allow override" toggle of EventPage. A change is forwarded as a click on the row, so the
 * row's handler flips the event's flag; a toggle that already matches the flag does nothing.
 */
public final class AllowOverrideListener implements CompoundButton.OnCheckedChangeListener {
    public final EventPage page;
    public final View view;

    public AllowOverrideListener(EventPage page, View view) {
        this.page = page;
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        EventPage page = this.page;
        if (page.event.overridePresence != isChecked) {
            page.onClick(view);
        }
    }
}
