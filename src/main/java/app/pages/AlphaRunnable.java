/*
 * Makes a DeviceInfoFragment's sync icon fully opaque (255) while its syncing flag is set and
 * fully transparent (0) otherwise, reading the flag when run.
 */
package app.pages;

public final class AlphaRunnable implements Runnable {
   public final DeviceInfoFragment page;

   @Override
   public final void run() {
      DeviceInfoFragment page = this.page;
      boolean syncing = page.syncing;
      page.syncIcon.setAlpha(syncing ? 255 : 0);
   }

   public AlphaRunnable(DeviceInfoFragment page) {
      this.page = page;
   }
}
