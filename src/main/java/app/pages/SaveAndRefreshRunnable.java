/*
 * Saves the page's site when it has one, then resets the page content from its network and site
 * and refreshes the view; a null site skips only the save.
 */
package app.pages;

import app.control.Site;

public final class SaveAndRefreshRunnable implements Runnable {
   public final FullScreenPage owner;

   public SaveAndRefreshRunnable(FullScreenPage page) {
      this.owner = page;
   }

   @Override
   public final void run() {
      FullScreenPage page = this.owner;
      Site session = page.site;
      if(session != null) {
         session.save();
      }

      page.setContent(page.network, page.site, null);
      page.refreshView();
   }
}
