package app.pages;

/**
 * Fills the count badge of a nearby or root cell shortly after the cell is bound: the redraw
 * works out the cell's level and hands it to updateNearCount.
 */
public final class NearCountRunnable implements Runnable {
    public final UnitView view;

    public NearCountRunnable(UnitView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.refreshView(false);
    }
}
