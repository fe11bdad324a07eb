/*
 * Replaces the daylight page's items with the selected list and refreshes the page. A null or
 * empty selection just clears the items, and the refresh runs in either case.
 */
package app.pages;

import java.util.List;

public final class ListUpdateListener implements ListCallback {
    public final DaylightSettingsPage page;

    public ListUpdateListener(DaylightSettingsPage daylightSettingsPage) {
        this.page = daylightSettingsPage;
    }

    @Override
    public final void onSelected(List list) {
        DaylightSettingsPage page = this.page;
        page.items.clear();
        if (list != null && !list.isEmpty()) {
            page.items.addAll(list);
        }
        page.refreshContent();
    }
}
