package app.pages;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;

/**
 * Closes a popup: pops its whole back stack, refreshes the navigation, then goes back globally if
 * possible.
 */
public final class BackClickListener implements View.OnClickListener {
    public final Popover page;

    public BackClickListener(Popover page) {
        this.page = page;
    }

    @Override
    public final void onClick(View v) {
        Popover page = this.page;
        Log2.log(page + " onClick popup backcountglobal=" + Casa.instance.getSupportFragmentManager().getBackStackEntryCount() + " curcount=" + page.resolveFragmentManager().getBackStackEntryCount());
        FragmentManager manager = page.getTargetFragmentManager();
        UiUtils.logBackStack(manager);
        // Pop every entry of this popup's own back stack
        while (manager.getBackStackEntryCount() > 0) {
            // Set before each pop and never cleared here.
            Popover.navigationLocked = true;
            int index = manager.getBackStackEntryCount() - 1;
            FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(index);
            Log2.log(page + " popping " + entry + " id=" + entry.getId() + " name=" + entry.getName());
            manager.popBackStackImmediate();
        }
        page.inNavigation = true;
        page.updateNavigation(false);
        page.inNavigation = false;
        // Global back runs only when UI's own back handling (key 4, back) does not take the key
        // and the activity's back stack isn't empty.
        if (!Casa.instance.ui.handleBack(4) && Casa.instance.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            Log2.log("global back");
            UiUtils.closePage(Casa.instance, null, page);
        }
    }
}
