package app.pages;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.control.FixtureInfo;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Holds the views of one fixture row of AppearancePage (layout appearance_item) and is stored as
 * the row's tag. bind shows the fixture's icon and name, with the subtitle on a second line when
 * one is set.
 */
public final class FixtureItemHolder {
    public final Casa activity;
    public final ViewGroup container;
    public final ImageView icon;
    public final TextView label;
    public FixtureInfo fixture;
    public String subtitle;

    public FixtureItemHolder(Casa casa, ViewGroup viewGroup) {
        this.activity = casa;
        this.container = viewGroup;
        this.icon = (ImageView) viewGroup.findViewById(R.id.lamp_icon);
        this.label = (TextView) viewGroup.findViewById(R.id.lamp_label);
        viewGroup.setTag(this);
    }

    /**
     * Returns null for a null view or for a view whose tag is not a fixture holder.
     */
    public static FixtureItemHolder fromView(View view) {
        if (view != null && view.getTag() instanceof FixtureItemHolder) {
            return (FixtureItemHolder) view.getTag();
        }
        return null;
    }

    /** Shows the fixture; its icon is requested from the cloud when it has none yet. */
    public void bind() {
        FixtureInfo fixture = this.fixture;
        if (fixture == null) {
            return;
        }
        fixture.loadIcon();
        Bitmap image = fixture.icon != null ? fixture.icon : fixture.getDefaultIcon();
        if (image != null) {
            icon.setImageBitmap(image);
        }
        String name = fixture.getLabel();
        label.setText(subtitle != null ? name + "\n" + subtitle : name);
    }

    @Override
    public String toString() {
        return "Fixture: " + fixture;
    }
}
