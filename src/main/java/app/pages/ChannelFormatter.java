/*
 * Formats NumberPicker index i as 2403 + 2i with Locale.US digits; for example, 5 gives "2413
 * Mhz".
 */
package app.pages;

import android.widget.NumberPicker;

import java.util.Locale;

public final class ChannelFormatter implements NumberPicker.Formatter {

    public static final ChannelFormatter INSTANCE = new ChannelFormatter();

    @Override
    public final String format(int i) {
        return String.format(Locale.US, "%d Mhz", 2403 + i * 2);
    }
}
