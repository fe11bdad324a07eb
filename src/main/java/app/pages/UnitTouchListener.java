/*
 * Intercepts touches on a unit page. Outside normal view mode with the design layout in use, a
 * finger-down is hit-tested in screen coordinates against each visible delete button, and the
 * first hit is clicked and the event consumed. For group cells the event is also passed to the
 * group's unit view, and only touches on the grid go on to normal handling.
 */
package app.pages;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import app.control.CellType;

import veldenia.ambi.ui.Casa;

public final class UnitTouchListener
implements View.OnTouchListener {
    public final FullScreenPage host;

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        FullScreenPage fullScreenPage = this.host;
        if (fullScreenPage.viewMode != ViewMode.UnitViewModeNormal && Casa.instance.ui.usesDesignLayout() && motionEvent.getAction() == 0) {
            Rect rect = new Rect();
            int n = (int)motionEvent.getRawX();
            int n2 = (int)motionEvent.getRawY();
            view.getGlobalVisibleRect(rect);
            for (UnitView unitView : fullScreenPage.adapter.getItems()) {
                View deleteButton = unitView.deleteButton;
                if (deleteButton == null || deleteButton.getVisibility() != View.VISIBLE) continue;
                deleteButton.getGlobalVisibleRect(rect, new Point());
                // Below API 23 the rect's top and right are recomputed from its bottom-left corner
                // and the button's full height and width.
                if (Build.VERSION.SDK_INT < 23) {
                    rect.top = rect.bottom - deleteButton.getHeight();
                    int n3 = rect.left;
                    rect.right = deleteButton.getWidth() + n3;
                }
                if (!rect.contains(n, n2)) continue;
                unitView.onClick(deleteButton);
                return true;
            }
        }
        if (fullScreenPage.cell.type == CellType.CellTypeGroup) {
            UnitView groupUnitView = fullScreenPage.groupUnitView;
            if (groupUnitView != null) {
                groupUnitView.onTouch(view, motionEvent);
            }
            // Group cells consume touches on any view except the grid view.
            if (view != fullScreenPage.gridView) {
                return true;
            }
        }
        return false;
    }

    public UnitTouchListener(FullScreenPage fullScreenPage) {
        this.host = fullScreenPage;
    }
}
