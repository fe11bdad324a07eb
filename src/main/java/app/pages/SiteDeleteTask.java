/*
 * Runs the page step after a site delete request. An OK result reports the deletion to the app,
 * and any other result shows a delete-failed alert on the page. In both cases the page is closed
 * afterwards.
 */
package app.pages;

import app.cloud.request.ResultCode;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;
import app.util.UiUtils;

public final class SiteDeleteTask implements Runnable {
    public final SitePage owner;
    public final ResultCode result;

    @Override
    public final void run() {
        SitePage sitePage = owner;
        ResultCode resultCode = result;
        if (resultCode == ResultCode.ResultOk) {
            Casa.instance.onSiteDeleted();
        } else {
            sitePage.showPageAlert(R.string.site_delete_failed);
        }
        UiUtils.closePage(Casa.instance, sitePage.parentPopover, sitePage);
    }

    public SiteDeleteTask(SitePage sitePage, ResultCode resultCode) {
        this.owner = sitePage;
        this.result = resultCode;
    }
}
