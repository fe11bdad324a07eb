/*
 * Once the awaited operation reports back, re-binds one scene row's detail text. It finds the
 * detail TextView in the captured row view and lets the page fill it from the scene entry. The
 * boolean result is not checked.
 */
package app.pages;

import android.view.View;
import android.widget.TextView;

import app.bluetooth.device.BooleanCallback;
import app.control.SceneEntry;
import veldenia.sylvania.R;

public final class SceneDetailCallback implements BooleanCallback {

    public final SceneEntry fixture;
    public final ScrollablePage owner;
    public final View view;

    public SceneDetailCallback(ScrollablePage page, SceneEntry fixture, View view2) {
        owner = page;
        this.fixture = fixture;
        view = view2;
    }

    @Override
    public final void onResult(boolean result) {
        ScrollablePage page = owner;
        SceneEntry e = fixture;
        View v = view;
        TextView detail = (TextView) v.findViewById(R.id.scene_list_item_detail);
        page.bindStepDetail(e, detail);
    }
}
