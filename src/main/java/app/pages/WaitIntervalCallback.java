package app.pages;

import app.control.SceneEntry;
import app.control.SceneType;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;

/**
 * Takes the time picked for a new wait step of an animation scene: a step without a scene that
 * waits that many seconds (at least 1). The settings page is drawn again.
 */
public final class WaitIntervalCallback implements IntegerCallback {
    public final ScrollablePage page;

    public WaitIntervalCallback(ScrollablePage page) {
        this.page = page;
    }

    @Override
    public final void onValue(int seconds) {
        ScrollablePage page = this.page;
        SceneEntry step = new SceneEntry(Casa.instance, null);
        step.type = SceneType.SceneTypeAnimation;
        step.time = seconds == 0 ? 1 : seconds;
        page.scene.addStep(step);
        if (page.parentPage != null) {
            page.parentPage.updateActionBar(page.getActionBarController());
        }
        UiUtils.refreshFragment(page);
    }
}
