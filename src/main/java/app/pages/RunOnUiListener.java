/*
 * Moves a boolean result onto the UI thread by posting a ShowViewRunnable built from the network
 * list page, the result and the stored view.
 */
package app.pages;

import android.view.View;

import app.bluetooth.device.BooleanCallback;

import veldenia.ambi.ui.Casa;

public final class RunOnUiListener implements BooleanCallback
{
    public final NetworkListPage host;
    public final View v;

    public RunOnUiListener(NetworkListPage host, View v)
    {
        this.host = host;
        this.v = v;
    }

    @Override
    public final void onResult(boolean report)
    {
        Casa.instance.runOnUiThread(new ShowViewRunnable(this.host, report, this.v));
    }
}
