package app.control;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Something the user picks and controls as a set of lights: a scene, a group, a unit's mode, or
 * a single setting shown with a control row (a startup level, a gain) whose subclass supplies
 * getLevel and setLevel. It holds no units and no picture of its own; subclasses add them.
 */
public class Action implements ColorSource2, BitmapSource {

    @Override
    public List<? extends Unit> getUnits() {
        return new ArrayList<>();
    }

    @Override
    public String name() {
        return null;
    }

    /**
     * The number of units.
     */
    @Override
    public int getCount() {
        return getUnits().size();
    }

    @Override
    public String getIconPath() {
        return null;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public String getSubtitle() {
        return null;
    }
}
