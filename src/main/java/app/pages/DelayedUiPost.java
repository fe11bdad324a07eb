package app.pages;

import veldenia.ambi.ui.Casa;

/**
 * Waits briefly, then posts the menu selection of the {@link #target} to the UI thread
 */
public final class DelayedUiPost implements Runnable {

    public final MainTabsFragment target;

    public DelayedUiPost(MainTabsFragment target) {

        this.target = target;
    }

    @Override
    public final void run() {

        try {

            // The sleep blocks this thread, so it must not run on the UI thread. An interrupt only
            // shortens the wait; the post still happens.
            Thread.sleep(100);
        }
        catch (InterruptedException e) {
        }

        Casa.instance.runOnUiThread(new MenuSelectRunnable(target));
    }
}
