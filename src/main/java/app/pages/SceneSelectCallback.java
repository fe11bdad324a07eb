package app.pages;

import app.control.BitmapSource;
import app.control.Scene;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;

import java.util.List;

/**
 * Takes the scene picked for a new step of an animation scene: the step plays it for as long as
 * the last step did (60 s for the first one), and the settings page is drawn again.
 */
public final class SceneSelectCallback implements ListCallback {
    public final ScrollablePage page;

    public SceneSelectCallback(ScrollablePage page) {
        this.page = page;
    }

    @Override
    public final void onSelected(List<? extends BitmapSource> selected) {
        if (selected == null || selected.isEmpty() || !(selected.get(0) instanceof Scene)) {
            return;
        }
        ScrollablePage page = this.page;
        page.addAnimationStep((Scene) selected.get(0), page.getLastStepTime());
        UiUtils.refreshFragment(page);
    }
}
