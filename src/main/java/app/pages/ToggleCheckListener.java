package app.pages;

import android.widget.CompoundButton;

/**
 * "Allow prototypes" switch of the network page. A change that differs from the page's value is
 * handed to the page's onClick, which stores it and enables saving.
 */
public final class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final NetworkPage page;

    public ToggleCheckListener(NetworkPage page) {
        this.page = page;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (this.page.allowPrototypes != isChecked) {
            this.page.onClick(button);
        }
    }
}
