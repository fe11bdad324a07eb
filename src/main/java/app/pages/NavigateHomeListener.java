package app.pages;

import android.content.DialogInterface;

import veldenia.ambi.pages.UI;

public final class NavigateHomeListener
   implements DialogInterface.OnClickListener {
   public final SitesPage page;

   public NavigateHomeListener(SitesPage sitesPage) {
      this.page = sitesPage;
   }

   /**
    * Opens the user page, where the login is, from the sites page's parent popover, whichever
    * button was pressed.
    */
   @Override
   public final void onClick(DialogInterface dialogInterface, int i) {
      SitesPage page = this.page;
      UI.openUserPage(page.parentPopover, true, null);
   }
}
