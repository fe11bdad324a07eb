package app.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import app.control.Cell;
import app.control.CellType;
import veldenia.ambi.ui.Launcher;
import veldenia.sylvania.R;

/**
 * The lamp grid's drag reorder, from the start: a saved network with two lamps. A drag needs a
 * window surface, which Robolectric's legacy graphics give; the drag events, which the window
 * manager sends on a phone, the test sends through the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LampGridReorderTest {

    /** What the running drag carries, as the app started it. */
    static Object localState;

    /** A drag event of the running drag at the given window point. */
    static DragEvent drag(int action, float x, float y, boolean result) {
        return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                .setLocalState(localState).setResult(result).build();
    }

    /** The start with a saved network holding the lamps Lamp and Desk. */
    static Launcher startWithTwoLamps() throws Exception {
        return LampScreensTest.startWithLamp(network -> network.addUnitFromAddress("DeskID87654321OOBk2", 0, null, false));
    }

    /** The names of the lamps of the network's lamp grid, in the grid's order. */
    static String order(FullScreenPage page) {
        StringBuilder names = new StringBuilder();
        for (UnitView view : page.adapter.getItems()) {
            names.append(view.unit != null ? view.unit.name() + " " : "");
        }
        return names.toString().trim();
    }

    /**
     * A finger moves on the cell at from, which in edit mode starts its drag, and lets it go on
     * the cell at to, at the given part of its width.
     */
    static void dragOnto(Launcher app, FullScreenPage page, int from, int to, float part) {
        UnitView dragged = (UnitView) page.adapter.getItem(from);
        UnitView target = (UnitView) page.adapter.getItem(to);
        long now = SystemClock.uptimeMillis();
        View cell = dragged.rootView;
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 60, 10, 0));
        localState = page.gridView.getTag();
        assertSame(dragged.cell, localState);
        int[] at = new int[2];
        target.rootView.getLocationInWindow(at);
        float x = at[0] + target.rootView.getWidth() * part;
        float y = at[1] + target.rootView.getHeight() / 2f;
        View window = app.casa.getWindow().getDecorView();
        window.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, x, y, false));
        window.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION, x, y, false));
        boolean dropped = window.dispatchDragEvent(drag(DragEvent.ACTION_DROP, x, y, false));
        window.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, x, y, dropped));
    }

    /** The lamps tab of a saved network with the lamps Lamp and Desk, in edit mode. */
    static FullScreenPage editLamps(Launcher app) throws InterruptedException {
        FullScreenPage page = LampScreensTest.lampsTab(app);
        assertEquals("Lamp Desk", order(page));
        app.casa.getSupportActionBar().getCustomView().findViewWithTag("edit").performClick();
        app.run(1);
        assertEquals(ViewMode.UnitViewModeEdit, page.viewMode);
        return page;
    }

    @Test
    public void dragPutsTheSecondLampFirstAndTheOrderIsKept() throws Exception {
        Launcher app = startWithTwoLamps();
        FullScreenPage page = editLamps(app);
        // Desk is let go on the left edge of Lamp, outside the middle that would make a group.
        dragOnto(app, page, 1, 0, 0.1f);
        app.run(1);
        assertEquals("Desk Lamp", order(page));
        app.casa.getSupportActionBar().getCustomView().findViewWithTag("done").performClick();
        app.run(1);
        // The next start shows the new order.
        app.controller.pause().stop().destroy();
        Launcher again = new Launcher(app.cloud);
        again.runUntil(20, () -> again.casa.ui.getMainPage() != null);
        again.run(1);
        assertEquals("Desk Lamp", order(LampScreensTest.lampsTab(again)));
    }

    @Test
    public void dragIntoTheMiddleOfALampMakesAGroupOfBoth() throws Exception {
        Launcher app = startWithTwoLamps();
        FullScreenPage page = editLamps(app);
        dragOnto(app, page, 1, 0, 0.5f);
        app.run(1);
        Cell group = app.casa.domain.currentNetwork.grid.getChildren().get(0);
        assertEquals(CellType.CellTypeGroup, group.type);
        assertEquals(app.casa.getString(R.string.lamps_newGroup), group.label);
        assertEquals(2, group.getChildCount());
        assertEquals("", order(page));
        assertEquals(CellType.CellTypeGroup, ((UnitView) page.adapter.getItem(0)).cellType);
    }
}
