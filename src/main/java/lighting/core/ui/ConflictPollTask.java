package lighting.core.ui;

import veldenia.ambi.ui.Casa;

import java.util.TimerTask;

/**
 * The conflict page's poll, every 500 ms on its timer: the check itself runs on the UI thread.
 */
public final class ConflictPollTask extends TimerTask {
    public final ConflictPage page;

    public ConflictPollTask(ConflictPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        ConflictPage page = this.page;
        Casa activity = page.getActivity();
        if (activity != null) {
            activity.runOnUiThread(page::poll);
        }
    }
}
