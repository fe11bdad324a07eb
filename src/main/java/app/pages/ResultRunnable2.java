/*
 * Runnable that acts on a site save result. ResultOk closes the site page from its parent popover.
 * Any other code keeps the page open and shows a create-failed alert for a new site or a
 * modify-failed alert for an existing one.
 */
package app.pages;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.cloud.request.ResultCode;

import app.util.UiUtils;

import java.util.Objects;

public final class ResultRunnable2 implements Runnable {

    public final SitePage owner;
    public final ResultCode result;

    @Override
    public void run() {
        final SitePage owner = this.owner;
        final ResultCode result = this.result;
        Objects.requireNonNull(owner);
        if (result == ResultCode.ResultOk) {
            UiUtils.closePage(Casa.instance, owner.parentPopover, owner);
        } else
            owner.showPageAlert(owner.isNewSite ? R.string.site_create_failed : R.string.site_modify_failed);
    }

    public ResultRunnable2(final SitePage owner, final ResultCode result) {
        this.owner = owner;
        this.result = result;
    }
}
