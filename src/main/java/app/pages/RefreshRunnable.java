/*
 * When run, clears a StatusPage's busy state and then updates its views, in that order.
 */
package app.pages;

public final class RefreshRunnable implements Runnable {
   public final StatusPage page;

   @Override
   public final void run() {
      StatusPage page = this.page;
      page.setBusy(false);
      page.updateViews();
   }

   public RefreshRunnable(StatusPage page) {
      this.page = page;
   }
}
