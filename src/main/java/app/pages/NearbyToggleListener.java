package app.pages;

import android.widget.CompoundButton;

/**
 * "Show nearby lamps" switch of the network page. A change that differs from the page's value is
 * handed to the page's onClick, which stores it and enables saving.
 */
public final class NearbyToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final NetworkPage page;

    public NearbyToggleListener(NetworkPage page) {
        this.page = page;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // setChecked from the page itself (same value) is not a user change.
        if (this.page.showNearby != isChecked) {
            this.page.onClick(button);
        }
    }
}
