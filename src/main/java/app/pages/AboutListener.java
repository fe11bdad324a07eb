package app.pages;

import app.gateway.cloud.ConfirmCallback;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

public final class AboutListener implements ConfirmCallback
{
    public final MorePage host;

    public AboutListener(MorePage host)
    {
        this.host = host;
    }

    @Override
    public final void onConfirm(boolean result)
    {
        MorePage host = this.host;
        if (result)
        {
            // Tablets open About as a child of the host with the normal animation; phones open it
            // without a parent and use the alternative animation.
            boolean alternativeAnimation = !Casa.instance.isTablet();
            MorePage parent = Casa.instance.isTablet() ? host : null;
            Popover page = Popover.newPopover(AboutPage.class.getName(), parent, null, null);
            UI.openPage(page, "AboutPage", alternativeAnimation, true);
        }
        else
        {
            // Declining only restores focus to the host.
            host.restoreFocus();
        }
    }
}
