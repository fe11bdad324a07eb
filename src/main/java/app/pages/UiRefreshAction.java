package app.pages;

/**
 * A redraw that UiTaskTimerTask runs on the UI thread at each tick of its timer.
 */
public interface UiRefreshAction extends Runnable {
}
