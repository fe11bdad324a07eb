/*
 * Answers a yes/no result for the More page. True opens the About page as a popover; false gives
 * focus back to the host.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

public final class AboutListener implements BooleanCallback
{
    public final MoreFragment host;

    public AboutListener(MoreFragment host)
    {
        this.host = host;
    }

    @Override
    public final void onResult(boolean result)
    {
        MoreFragment host = this.host;
        if (result)
        {
            // Phones get the alternative animation and no parent popover. On a tablet the page is
            // parented to the host instead.
            boolean alternativeAnimation = !Casa.instance.isTablet();
            MoreFragment parent = Casa.instance.isTablet() ? host : null;
            Popover page = Popover.newPopover(AboutPage.class.getName(), parent, null, null);
            UI.openPage(page, "AboutPage", alternativeAnimation, true);
        }
        else
        {
            host.restoreFocus();
        }
    }
}
