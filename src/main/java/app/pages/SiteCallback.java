package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

import veldenia.ambi.ui.Casa;

/**
 * Result of creating or saving a site on the site page; ResultRunnable2 closes the page or shows
 * the failure on the UI thread.
 */
public final class SiteCallback implements ResultCallback {
    public final SitePage page;

    public SiteCallback(SitePage page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object result) {
        Casa.instance.runOnUiThread(new ResultRunnable2(page, resultCode));
    }
}
