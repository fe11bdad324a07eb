package app.pages;

import android.view.View;
import android.view.ViewGroup;

/**
 * Moves a status indicator's view into the container that now shows the pages, so it stays on top
 * after a page change. UI.relocateIndicators runs it on the view's thread.
 */
public final class OverlayMover implements Runnable {
    public final ScanIndicator indicator;
    public final ViewGroup group;
    public final View view;

    public OverlayMover(ScanIndicator indicator, ViewGroup group, View view) {
        this.indicator = indicator;
        this.group = group;
        this.view = view;
    }

    @Override
    public final void run() {
        synchronized (indicator) {
            ViewGroup parent = (ViewGroup) view.getParent();
            // A view hidden in the meantime has no parent and stays hidden.
            if (parent != null && parent != group) {
                parent.removeView(view);
                indicator.attach(group, view);
            }
        }
    }
}
