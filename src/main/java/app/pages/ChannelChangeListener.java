package app.pages;

import android.widget.NumberPicker;

/**
 * Keeps NetworkPage's two radio channel pickers on different channels: when one is moved onto
 * the other's channel, the other moves on by one (38 wraps to 0). The channels are read from the
 * pickers when the network is saved.
 */
public final class ChannelChangeListener implements NumberPicker.OnValueChangeListener {
    public final NetworkPage page;

    public ChannelChangeListener(NetworkPage page) {
        this.page = page;
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        NetworkPage page = this.page;
        NumberPicker other = picker == page.channel0Picker ? page.channel1Picker : page.channel0Picker;
        if (other != null && other.getValue() == newValue) {
            other.setValue(newValue >= other.getMaxValue() ? other.getMinValue() : newValue + 1);
        }
    }
}
