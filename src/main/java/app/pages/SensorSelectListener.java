package app.pages;

import app.control.BitmapSource;
import app.control.Unit;

import java.util.List;

/**
 * Takes the sensor picked on SensorListPage as the lamp's linked sensor; an empty pick removes
 * the link.
 */
public final class SensorSelectListener implements ListCallback {
    public final LampPage page;

    public SensorSelectListener(LampPage page) {
        this.page = page;
    }

    @Override
    public final void onSelected(List<? extends BitmapSource> selected) {
        Object first = selected == null || selected.isEmpty() ? null : selected.get(0);
        page.unit.setLinkedSensor(first instanceof Unit ? (Unit) first : null);
        page.refresh();
    }
}
