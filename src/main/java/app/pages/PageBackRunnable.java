/*
 * Runnable that closes the stored role page from its parent popover through the shared Casa
 * instance each time it runs.
 */
package app.pages;

import veldenia.ambi.ui.Casa;

import app.util.UiUtils;

public final class PageBackRunnable
   implements Runnable {
   public final RolePageFragment page;

   public PageBackRunnable(RolePageFragment rolePageFragment) {
      this.page = rolePageFragment;
   }

   @Override
   public final void run() {
      Popover page = this.page;
      UiUtils.closePage(Casa.instance, page.parentPopover, page);
   }
}
