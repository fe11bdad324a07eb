/*
 * Moves a cloud request result onto the UI thread. The result code, source and site are wrapped
 * with the sites page in a SiteFillTask, which is posted through Casa.instance.
 */
package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

import veldenia.ambi.ui.Casa;

public final class UiThreadResultListener implements ResultCallback
{
    public final SitesPage owner;
    public final app.control.Site item;

    public UiThreadResultListener(SitesPage owner, app.control.Site item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object source)
    {
        SitesPage owner = this.owner;
        app.control.Site item = this.item;
        Casa.instance.runOnUiThread(new SiteFillTask(owner, resultCode, source, item));
    }
}
