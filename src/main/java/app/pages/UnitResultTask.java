package app.pages;

import app.cloud.request.ResultCode;
import app.control.Network2;
import app.control.Site;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Result of taking a network out of its site from the site's grid (delete button of the network's
 * cell), on the UI thread. Once the cloud has done it, the network leaves the site and the grid
 * is built again; otherwise the cloud failure message is shown.
 */
public final class UnitResultTask implements Runnable {
    public final UnitView view;
    public final ResultCode resultCode;
    public final Site site;

    public UnitResultTask(UnitView view, ResultCode resultCode, Site site) {
        this.view = view;
        this.resultCode = resultCode;
        this.site = site;
    }

    @Override
    public final void run() {
        UnitView view = this.view;
        if (resultCode != ResultCode.ResultOk) {
            UiUtils.dialogShown = false;
            UiUtils.showAlert(Casa.instance, "siteNetworkRemove", R.string.msg_failedToUpdateWithCloud, R.string.btn_ok, null, -1, null);
            return;
        }
        Network2 network = view.cell != null ? view.cell.network : null;
        if (network != null && site != null) {
            synchronized (site.networks) {
                site.networks.remove(network);
            }
            if (network.site == site) {
                network.site = null;
            }
            network.notifyChanged();
        }
        if (view.gridPage != null) {
            view.gridPage.reloadContent();
        }
    }
}
