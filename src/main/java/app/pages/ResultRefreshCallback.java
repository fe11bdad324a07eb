/*
 * Disposes the view's unit on a true result, but only while the view still has both a unit and a
 * root view; otherwise does nothing.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.Unit;

public final class ResultRefreshCallback implements BooleanCallback
{
    public final UnitView page;

    public ResultRefreshCallback(UnitView page)
    {
        this.page = page;
    }

    @Override
    public final void onResult(boolean result)
    {
        UnitView page = this.page;
        Unit u = page.unit;
        if (u != null && page.rootView != null && result)
        {
            u.dispose();
        }
    }
}
