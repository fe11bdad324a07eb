package app.pages;

import android.view.View;

import app.control.BitmapSource;
import app.control.Scene;
import app.control.SceneCondition;
import app.control.SceneEntry;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;

import java.util.List;

/**
 * Takes the scene picked for a condition of a conditional scene: it is added to the condition's
 * scenes at full level and the settings page is drawn again.
 */
public final class SceneAddCallback implements ListCallback {
    public final ScrollablePage page;
    public final SceneCondition condition;
    public final View view;

    public SceneAddCallback(ScrollablePage page, SceneCondition condition, View view) {
        this.page = page;
        this.condition = condition;
        this.view = view;
    }

    @Override
    public final void onSelected(List<? extends BitmapSource> selected) {
        if (selected == null || selected.isEmpty() || !(selected.get(0) instanceof Scene)) {
            return;
        }
        List<SceneEntry> entries = condition.getEntries();
        entries.add(new SceneEntry(Casa.instance, (Scene) selected.get(0)));
        condition.setEntries(entries);
        ScrollablePage page = this.page;
        if (page.parentPage != null) {
            page.parentPage.updateActionBar(page.getActionBarController());
        }
        UiUtils.refreshFragment(page);
    }
}
