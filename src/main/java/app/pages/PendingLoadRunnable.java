/*
 * Runnable that, when run, has the gallery fragment open the big photo for the album given at
 * construction, passing true.
 */
package app.pages;

import app.control.Album;

public final class PendingLoadRunnable implements Runnable {
   public final GalleryFragment owner;
   public final Album site;

   public PendingLoadRunnable(GalleryFragment page, Album site) {
      this.owner = page;
      this.site = site;
   }

   @Override
   public final void run() {
      this.owner.openBigPhoto(this.site, true);
   }
}
