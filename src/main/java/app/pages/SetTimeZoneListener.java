package app.pages;

import android.content.DialogInterface;

import java.util.Objects;
import java.util.TimeZone;

/**
 * "Yes" of the time zone question on the network page: takes the device's current zone as the
 * network's time zone (applied on save).
 */
public final class SetTimeZoneListener implements DialogInterface.OnClickListener {
    public final NetworkPage page;
    public final TimeZone timeZone;

    public SetTimeZoneListener(NetworkPage page, TimeZone timeZone) {
        this.page = page;
        this.timeZone = timeZone;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NetworkPage page = this.page;
        if (!Objects.equals(page.timeZone, this.timeZone)) {
            page.timeZone = this.timeZone;
            page.hasChanges = true;
            page.updateTimeZoneText();
            page.updateButtons();
        }
    }
}
