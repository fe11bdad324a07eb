/*
 * Runnable that turns off embedded tabs on the activity's action bar by calling its
 * setHasEmbeddedTabs method through reflection, then sets the tabbed page's embeddedTabs flag and
 * refreshes that page's fragment.
 */
package app.pages;

import android.app.ActionBar;

import app.util.UiUtils;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.lang.reflect.Method;
import java.util.Objects;

import app.util.ErrorLog;

public final class EmbeddedTabsEnabler implements Runnable {
    public final TabbedPage page;

    public EmbeddedTabsEnabler(TabbedPage tabbedPage) {
        this.page = tabbedPage;
    }

    @Override
    public final void run() {
        Objects.requireNonNull(this.page);
        ActionBar actionBar = Casa.instance.getActionBar();
        String str = UI.previousNetworkName;
        try {
            // getDeclaredMethod only searches the action bar's own runtime class; if it is missing
            // or the call fails, the error is logged and the flag and refresh below still run.
            Method declaredMethod = actionBar.getClass().getDeclaredMethod("setHasEmbeddedTabs", Boolean.TYPE);
            declaredMethod.setAccessible(true);
            declaredMethod.invoke(actionBar, Boolean.FALSE);
        } catch (Exception e) {
            ErrorLog.logError("Error marking actionbar embedded throws ", e, e);
        }
        this.page.embeddedTabs = true;
        UiUtils.refreshFragment(this.page);
    }
}
