package app.pages;

import android.content.DialogInterface;

/**
 * Answer to "resume automation" on the lamp grid (the same listener gets Yes and Cancel). Yes
 * sends the network's schedule to the lamps again, so they leave manual control and follow it;
 * Cancel leaves them as they are.
 */
public final class ResumeAutomationDialogListener implements DialogInterface.OnClickListener {
    public final FullScreenPage page;

    public ResumeAutomationDialogListener(FullScreenPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && page.network != null) {
            page.network.controller.sync();
        }
    }
}
