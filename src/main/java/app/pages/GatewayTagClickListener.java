/*
 * Click handler for the network select page that closes the page and, when the clicked view's tag
 * is a Network2, keeps it as the selection.
 */
package app.pages;

import android.view.View;

import veldenia.ambi.ui.Casa;

import app.control.Network2;
import app.util.UiUtils;

public final class GatewayTagClickListener implements View.OnClickListener {

    public final NetworkSelectPage page;

    public GatewayTagClickListener(NetworkSelectPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(View v) {
        UiUtils.closePage(Casa.instance, page.parentPopover, page);
        // Closing happens first, so the page also closes when the tag is null or not a Network2;
        // only then is the selection left unchanged.
        if (v.getTag() instanceof Network2) {
            page.selectedNetwork = (Network2) v.getTag();
            page.updateViews();
        }
    }
}
