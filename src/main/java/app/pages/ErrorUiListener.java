/*
 * Moves a cloud request result onto the owner's UI thread by wrapping the owner, the result code
 * and the site in a UnitResultTask. The source object is not passed on.
 */
package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

public final class ErrorUiListener implements ResultCallback
{
    public final UnitView owner;
    public final app.control.Site item;

    public ErrorUiListener(UnitView owner, app.control.Site item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object source)
    {
        UnitView owner = this.owner;
        owner.app.runOnUiThread(new UnitResultTask(owner, resultCode, this.item));
    }
}
