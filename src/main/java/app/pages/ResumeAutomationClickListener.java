/*
 * Shows the resume-automation alert on click. One ResumeAutomationDialogListener serves both Yes
 * and Cancel, so any difference between the two buttons is up to that listener and the index it
 * receives.
 */
package app.pages;

import android.view.View;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.UiUtils;

public final class ResumeAutomationClickListener implements View.OnClickListener {
    public final FullScreenPage page;

    public ResumeAutomationClickListener(FullScreenPage fullScreenPage) {
        this.page = fullScreenPage;
    }

    @Override
    public final void onClick(View view) {
        ResumeAutomationDialogListener listener = new ResumeAutomationDialogListener(this.page);
        UiUtils.showAlert(Casa.instance, "ResumeHint", R.string.lamps_resumeAutomation,
                R.string.lamps_resumeAutomationMessage, R.string.btn_yes, listener, R.string.btn_cancel, listener);
    }
}
