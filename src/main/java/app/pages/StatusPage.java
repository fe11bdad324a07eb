package app.pages;

/**
 * A page that RefreshRunnable redraws on the UI thread: the busy state is cleared first, then the
 * views are brought up to date.
 */
public interface StatusPage {
    void setBusy(boolean busy);

    void updateViews();
}
