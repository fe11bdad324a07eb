/*
 * A region of an album tied to a unit and a bounding rectangle. Removing it from its album
 * dispatches event 15 through the album's network; changing its bounds dispatches event 14 through
 * the controller; both then call notifyChanged.
 */
package app.control;

import android.graphics.RectF;

import java.util.List;

public class Region {

    public final Network2 controller;

    public Album container;
    public Unit unit;
    public RectF bounds;

    public Region(Network2 controller) {
        this.controller = controller;
    }

    public void removeFromContainer() {
        Album container = this.container;
        if (container != null) {
            List<Region> regions;

            // The contains check and the removal run under the list's lock, and the early return
            // keeps a region that is not in the list from dispatching event 15.
            synchronized (regions = container.regions) {
                if (container.regions.contains(this)) {
                    container.regions.remove(this);
                } else {
                    return;
                }
            }

            container.network.dispatch(15, this);
            container.network.notifyChanged();
        }
    }

    public void setBounds(RectF bounds) {
        RectF activeBounds = this.bounds;
        // Bounds are replaced unless the new rectangle is the same object or the two rectangles
        // contain each other, meaning they cover the same area.
        if (bounds != activeBounds && (activeBounds == null || !bounds.contains(activeBounds) || !this.bounds.contains(bounds))) {
            this.bounds = bounds;

            controller.dispatch(14, this);
            controller.notifyChanged();
        }
    }
}
