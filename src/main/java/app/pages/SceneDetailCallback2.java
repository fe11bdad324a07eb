/*
 * Result callback for a scene level change on the event page. It compares the level captured at
 * construction with the scene's current level. If they differ, it refreshes the row's detail
 * label, marks the page dirty and updates the done button. The boolean result is not consulted.
 */
package app.pages;

import android.view.View;
import android.widget.TextView;

import veldenia.sylvania.R;

import app.bluetooth.device.BooleanCallback;
import app.control.SceneEntry;

public final class SceneDetailCallback2 implements BooleanCallback {
    
    public final EventPage owner;
    public final float value;
    public final SceneEntry scene;
    public final View view;
    
    public SceneDetailCallback2(EventPage _owner, float _value, SceneEntry _scene, View _view) {
        owner = _owner;
        value = _value;
        scene = _scene;
        view = _view;
    }

    @Override
    public final void onResult(boolean _val) {
        EventPage owner = this.owner;
        float value = this.value;
        SceneEntry scene = this.scene;
        View view = this.view;
        // Exact float comparison: any difference, however small, counts as a change.
        if (value != scene.level) {
            owner.updateLevelLabel(scene, (TextView) view.findViewById(R.id.scene_list_item_detail));
            owner.dirty = true;
            owner.updateDoneButton();
        }
    }

}
