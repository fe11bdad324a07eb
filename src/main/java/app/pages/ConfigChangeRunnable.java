/*
 * Tears down a BigPhotoFragment's photo view after a configuration change, keeping its selected
 * item on the page, then clears the pending view and restores navigation.
 */
package app.pages;

import app.util.Log2;

public final class ConfigChangeRunnable implements Runnable
{
    public final BigPhotoFragment page;

    public ConfigChangeRunnable(BigPhotoFragment page)
    {
        this.page = page;
    }

    @Override
    public final void run()
    {
        BigPhotoFragment page = this.page;

        Log2.debug(page + "onConfigurationChanged");

        PhotoView pv = page.photoView;
        if (pv != null)
        {
            // Read before the view is disposed and dropped.
            page.selectedItem = pv.selectedItem;
            pv.dispose();
            page.photoView = null;
        }

        page.pendingView = null;
        page.restoreNavigation();
    }
}
