/*
 * On a true result, calls the gallery fragment's showAddMenu with the stored view; a false result
 * does nothing.
 */
package app.pages;

import android.view.View;

import app.bluetooth.device.BooleanCallback;

public final class ViewVisibilityListener implements BooleanCallback
{
    public final GalleryFragment owner;
    public final View view;

    public ViewVisibilityListener(GalleryFragment owner, View view)
    {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void onResult(boolean result)
    {
        GalleryFragment owner = this.owner;
        View view = this.view;
        if (result)
        {
            owner.showAddMenu(view);
        }
    }
}
