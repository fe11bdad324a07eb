package app.pages;

import android.view.View;

/**
 * Scrolls the view to the saved scroll position of the {@linkplain #page}
 */
public final class ScrollRunnable implements Runnable {
    public final Popover page;
    
    public final View view;

    public ScrollRunnable(Popover page, View view) {
        
        this.page = page;
        this.view = view;
    }

    @Override
    public final void run() {
        // Reads page.scrollY when run, not when constructed, and always resets x to 0.
        view.scrollTo(0, page.scrollY);
    }
}
