/*
 * Restores the bottom navigation selection from the fragment's selectedTabIndex, ignoring an index
 * outside the menu. It then notifies pages with isTabRestored set true for just that call, and
 * updates the action bar. A missing navigation view skips only the menu step.
 */
package app.pages;

import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class MenuSelectRunnable implements Runnable {

    public final MainTabsFragment owner;

    public MenuSelectRunnable(MainTabsFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final void run() {
        MainTabsFragment fragment = this.owner;
        BottomNavigationView navView = fragment.getNavigationView();
        if (navView != null) {
            Menu menu = navView.getMenu();
            int menuCount = menu.size();
            int index = fragment.selectedTabIndex;
            if (index >= 0 && index < menuCount) {
                menu.getItem(index).setChecked(true);
            }
        }
        fragment.isTabRestored = true;
        fragment.notifyPagesUpdated();
        fragment.isTabRestored = false;
        fragment.updateActionBar();
    }
}
