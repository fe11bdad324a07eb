package app.pages;

/**
 * Rebuilds NetworkListPage's rows on the UI thread.
 */
public final class ListUpdateRunnable implements Runnable {
    public final NetworkListPage page;

    public ListUpdateRunnable(NetworkListPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        page.refreshList();
    }
}
