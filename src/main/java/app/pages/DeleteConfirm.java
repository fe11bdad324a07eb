package app.pages;

import android.content.DialogInterface;

import app.control.Album;
import app.control.Network2;
import app.util.Log2;
import app.util.UiUtils;

/**
 * OK on "really remove this photo?": the photo leaves its network, the photos after it move up
 * one place, and the photo's image is released. A big-photo page showing it closes.
 */
public final class DeleteConfirm implements DialogInterface.OnClickListener {
    public final PhotoView view;

    public DeleteConfirm(PhotoView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PhotoView view = this.view;
        Album album = view.album;
        if (album == null) {
            return;
        }
        Network2 network = album.network;
        Log2.debug(view + " remove photo " + album);
        boolean removed;
        synchronized (network.photos) {
            removed = network.photos.remove(album);
            int position = 0;
            for (Album other : network.photos) {
                if (other.position != position) {
                    other.setPosition(position, false);
                }
                position++;
            }
        }
        if (!removed) {
            return;
        }
        if (album.image != null) {
            album.image.release();
        }
        network.dispatch(5, album);
        network.notifyChanged();
        BigPhotoFragment host = view.parentHost;
        if (host != null && host.photo == album) {
            UiUtils.closePage(view.activity, host.parentPopover, host);
        }
    }
}
