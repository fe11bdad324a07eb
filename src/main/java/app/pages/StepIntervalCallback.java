package app.pages;

import android.view.View;
import android.widget.TextView;

import app.control.SceneEntry;

import veldenia.sylvania.R;

/**
 * Takes the time picked for an existing step of an animation scene (its fade-in time, or the
 * wait of a wait step; the picker sets the step's level itself). The step's row shows the new
 * values and the scene counts as changed.
 */
public final class StepIntervalCallback implements IntegerCallback {
    public final ScrollablePage page;
    public final SceneEntry step;
    public final View view;

    public StepIntervalCallback(ScrollablePage page, SceneEntry step, View view) {
        this.page = page;
        this.step = step;
        this.view = view;
    }

    @Override
    public final void onValue(int seconds) {
        ScrollablePage page = this.page;
        step.time = seconds == 0 ? 1 : seconds;
        page.scene.setSteps(page.scene.getSteps());
        page.bindStepDetail(step, (TextView) view.findViewById(R.id.scene_list_item_detail));
        if (page.parentPage != null) {
            page.parentPage.updateActionBar(page.getActionBarController());
        }
    }
}
