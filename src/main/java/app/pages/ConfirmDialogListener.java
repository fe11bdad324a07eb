/*
 * Dialog click handler that reloads the page's content only for the positive button; any other
 * button does nothing.
 */
package app.pages;

import android.content.DialogInterface;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener
{
    public final FullScreenPage page;

    public ConfirmDialogListener(FullScreenPage page)
    {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        FullScreenPage page = this.page;

        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            page.reloadContent();
        }
    }
}
