package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;

/**
 * Puts SchedulePage into edit mode (reorder, add, delete) once the manager role is granted; the
 * page is rebuilt so the rows get their drag handles.
 */
public final class EditScheduleCallback implements BooleanCallback {
    public final SchedulePage page;

    public EditScheduleCallback(SchedulePage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        SchedulePage page = this.page;
        if (!granted) {
            Log2.log(page + " edit schedule: no manager access");
            return;
        }
        page.editing = true;
        page.updateActionBar();
        page.restoreNavigation();
    }
}
