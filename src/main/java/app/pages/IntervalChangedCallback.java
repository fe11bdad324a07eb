package app.pages;

/**
 * Takes the task interval picked for a gateway network. The picker works in seconds, the network
 * keeps gwT1 in minutes; the list is rebuilt to show the new value.
 */
public final class IntervalChangedCallback implements IntegerCallback {
    public final GatewayListFragment page;

    public IntervalChangedCallback(GatewayListFragment page) {
        this.page = page;
    }

    @Override
    public final void onValue(int seconds) {
        GatewayListFragment page = this.page;
        // Example: 5400 s is stored as 90 minutes.
        int minutes = seconds / 60;
        if (page.domain != null && page.domain.gwT1 != minutes) {
            page.domain.gwT1 = minutes;
            page.domain.notifyChanged();
        }
        page.refreshContent();
    }
}
