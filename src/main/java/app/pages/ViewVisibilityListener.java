package app.pages;

import android.view.View;

import app.bluetooth.device.BooleanCallback;

public final class ViewVisibilityListener implements BooleanCallback
{
    public final GalleryPage owner;
    public final View view;

    public ViewVisibilityListener(GalleryPage owner, View view)
    {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void onComplete(boolean result)
    {
        GalleryPage owner = this.owner;
        View view = this.view;
        // The add menu is shown, anchored at the view, only on a true result.
        if (result)
        {
            owner.showAddMenu(view);
        }
    }
}
