/*
 * The switch state is ignored. The domain's option flags are set to the opposite of whether it is
 * currently closed, unpairing is allowed when the domain is open or closed, and listeners are
 * notified.
 */
package app.pages;

import android.widget.CompoundButton;

import app.util.Log2;

public final class LoggingToggleListener implements CompoundButton.OnCheckedChangeListener {

    public LoggingToggleListener(GatewayPage page) {
        super();
        this.page = page;
    }

    @Override
    public final void onCheckedChanged(CompoundButton arg2, boolean isChecked) {
        Log2.debug("changeLoggingExtended ");
        boolean originalMode = page.domain.isClosed();
        page.domain.updateOptionFlags(!originalMode);
        page.domain.setAllowUnpair(page.domain.isOpen() || page.domain.isClosed());
        page.domain.notifyChanged();
    }

    public final GatewayPage page;
}
