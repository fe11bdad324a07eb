package app.pages;

import veldenia.ambi.ui.Casa;

import app.control.Scene;

/**
 * Runs twice: the first run re-posts itself to the UI thread and sets posted. Any later run shows
 * the scene page again.
 */
public class DeferredReloadTask implements Runnable {
    public final Scene network;
    public boolean posted;
    /** The page the scene page opens over (its parent). */
    public final Popover owner;

    public DeferredReloadTask(Popover c, Scene n) {
        owner = c;
        network = n;
    }

    @Override
    public void run() {
        // The first run only re-posts itself to the UI thread; the second one opens the page.
        if(posted)
            SceneFragment.show(network, Casa.instance, owner.parentPopover);
        else {
            posted = true;
            Casa.instance.runOnUiThread(this);
        }
    }
}
