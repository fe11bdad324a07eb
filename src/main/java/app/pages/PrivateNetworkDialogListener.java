/*
 * A dialog button handler that closes the network type page inside its parent popover. It then
 * sets the private network type on that page's networkPage, which stays reachable through the
 * owner reference after the page closes.
 */
package app.pages;

import android.content.DialogInterface;

import app.control.NetworkType;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;

public final class PrivateNetworkDialogListener implements DialogInterface.OnClickListener
{
    public final NetworkTypePage owner;

    public PrivateNetworkDialogListener(NetworkTypePage owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        NetworkTypePage owner = this.owner;
        UiUtils.closePage(Casa.instance, owner.parentPopover, owner);
        owner.networkPage.setNetworkType(NetworkType.NetworkTypePrivate);
    }
}
