package app.pages;

import android.view.View;

import app.control.SceneCondition;

/**
 * Listener that stores the picked value in a scene condition and refreshes the view.
 */
public final class BrightnessSetter implements IntegerCallback {
    public final SceneCondition target;
    public final View view;

    public BrightnessSetter(SceneCondition sceneCondition, View view) {
        this.target = sceneCondition;
        this.view = view;
    }

    @Override
    public final void onValue(int i) {
        // The level is stored as given, with no range check, before the view is rebound, so the
        // refreshed view can show it.
        this.target.fadeTime = i;
        ScrollablePage.bindFadeValue(this.view);
    }
}
