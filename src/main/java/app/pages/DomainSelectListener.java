/*
 * A dialog button handler that stores its id as the domain's lastMotd and saves the domain.
 */
package app.pages;

import android.content.DialogInterface;

import veldenia.ambi.pages.UI;

public final class DomainSelectListener implements DialogInterface.OnClickListener
{
    public final UI page;
    public final long domainId;

    public DomainSelectListener(UI page, long domainId)
    {
        this.page = page;
        this.domainId = domainId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        UI page = this.page;
        // Saving is skipped when the id is already stored, so clicking again does not rewrite the
        // domain.
        if(this.domainId != page.domain.lastMotd)
        {
            page.domain.lastMotd = this.domainId;
            page.domain.save();
        }
    }
}
