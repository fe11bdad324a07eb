package app.pages;

import app.cloud.request.ResultCode;
import app.control.Invitation;
import app.bluetooth.device.BooleanCallback;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the users list (ACL) of a site or network on the users page, on the UI thread. On success
 * the page gets the loaded roles and draws its rows again; a failure keeps the rows it has. A
 * message given with the request is shown afterwards either way. The first answer also goes to
 * the page's resultCallback (MoreFragment's PrivilegesCallback opens the page once its users are
 * loaded), which is then dropped.
 */
public final class ResultRunnable implements Runnable {
    public final UnitPage page;
    public final ResultCode resultCode;
    public final Object result;
    public final String message;

    public ResultRunnable(UnitPage page, ResultCode resultCode, Object result, String message) {
        this.page = page;
        this.resultCode = resultCode;
        this.result = result;
        this.message = message;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        UnitPage page = this.page;
        if (resultCode == ResultCode.ResultOk && result instanceof List) {
            page.roles = new ArrayList<>((List<Invitation>) result);
            if (page.isAdded()) {
                page.onPopupLayout();
            }
        } else {
            Log2.info(page + " loading the users failed " + resultCode);
        }
        app.bluetooth.device.BooleanCallback callback = page.resultCallback;
        if (callback != null) {
            page.resultCallback = null;
            callback.onResult(resultCode == ResultCode.ResultOk && result instanceof List);
        }
        if (message != null) {
            UiUtils.showAlert(Casa.instance, "SitePrivilegesPageAlert", message, R.string.btn_ok, null, -1, null);
        }
    }
}
