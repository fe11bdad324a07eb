package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

import veldenia.ambi.ui.Casa;

/**
 * Receives a stored feedback diagnostic (GET feedback/<id>) for SettingsPage. The connector is
 * freed, and LoadResultRunnable loads the snapshot on the UI thread or shows the failure.
 */
public final class DiagnosticResponseCallback implements ResultCallback {
    public final SettingsPage page;

    public DiagnosticResponseCallback(SettingsPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode code, Object result) {
        Casa.instance.cloudConnector.busy = false;
        Casa.instance.runOnUiThread(new LoadResultRunnable(page, code, result));
    }
}
