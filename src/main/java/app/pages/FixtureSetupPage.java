package app.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.AccessRole;
import app.control.Network2;
import app.control.Site;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Adds networks to a site. It lists the networks that may join (NetworkSelectableFilter: online,
 * shareable and in no site yet); a tap asks for the manager role of the network
 * (AddNetworkCallback), has its keys checked (AddNetworkListener) and then links it to the site in
 * the cloud: POST site/&lt;siteId&gt;/network/&lt;networkId&gt;. Layout parameter_list; the hint row
 * on top is tagged with this class (ViewReplacer).
 */
public class FixtureSetupPage extends Popover implements ResultCallback {
    public Site site;
    /** The network being added, between the tap and the cloud's answer. */
    public Network2 pendingNetwork;
    public ViewGroup listView;

    public void bind(Site site) {
        this.site = site;
        refreshList();
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        View root = inflater.inflate(R.layout.parameter_list, container, false);
        listView = root.findViewById(R.id.parameter_list);
        return root;
    }

    @Override
    public void onPopupLayout() {
        View root = getView();
        if (root != null) {
            root.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        }
        refreshList();
    }

    public final void refreshList() {
        if (listView == null) {
            return;
        }
        LayoutInflater inflater = Casa.instance.getLayoutInflater();
        // Rows are rebuilt; the hint row is put back first by ViewReplacer.
        for (int i = listView.getChildCount() - 1; i >= 0; i--) {
            if (listView.getChildAt(i).getTag() instanceof Network2) {
                listView.removeViewAt(i);
            }
        }
        int count = 0;
        for (Network2 network : Casa.instance.domain.getNetworks()) {
            if (!NetworkSelectableFilter.INSTANCE.accept(network)) {
                continue;
            }
            View row = inflater.inflate(R.layout.setting_item, listView, false);
            ((TextView) row.findViewById(R.id.setting_label)).setText(network.name);
            ((TextView) row.findViewById(R.id.setting_value)).setText(network == pendingNetwork ? "…" : "");
            row.setTag(network);
            row.setOnClickListener(this);
            listView.addView(row);
            count++;
        }
        TextView hint = new TextView(Casa.instance);
        int pad = UiUtils.dpToPx(Casa.instance, 16);
        hint.setPadding(pad, pad, pad, pad);
        hint.setText(count > 0 ? R.string.site_addNetworkInfo : R.string.site_addNetworkNone);
        hint.setTag(FixtureSetupPage.class);
        Casa.instance.runOnUiThread(new ViewReplacer(listView, hint));
    }

    /** The network's keys are fine: it is linked to the site in the cloud. */
    public void linkPendingNetwork() {
        Network2 network = pendingNetwork;
        if (network == null || site == null || network.networkId == null) {
            onResult(ResultCode.ResultFailed, null);
            return;
        }
        CloudConnector connector = Casa.instance.cloudConnector;
        String path = "site/" + site.siteId + "/network/" + network.networkId;
        connector.sendRequest(path, "linkNetwork " + path + ": ", connector.domain.session, true, "POST",
                new JSONObject(), 2, this);
    }

    /** The cloud's answer to linking; the site and the list are updated on the UI thread. */
    @Override
    public void onResult(ResultCode code, Object result) {
        Casa.instance.runOnUiThread(() -> {
            Network2 network = pendingNetwork;
            pendingNetwork = null;
            if (code == ResultCode.ResultOk && network != null && site != null) {
                network.site = site;
                synchronized (site.networks) {
                    if (!site.networks.contains(network)) {
                        site.networks.add(network);
                    }
                }
                network.notifyChanged();
            } else {
                UiUtils.dialogShown = false;
                UiUtils.showAlert(Casa.instance, "SiteAddNetwork", R.string.site_modify_failed, R.string.btn_ok, null, -1, null);
            }
            refreshList();
        });
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        if (super.updateNavigation(completed)) {
            ActionBarHelper bar = getActionBarController();
            if (bar != null) {
                bar.resetActions(false, this);
                bar.setTitle(R.string.site_addNetwork);
                Drawable back = UiUtils.getDrawable(Casa.instance, R.drawable.icon_back);
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", back, this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (view.getTag() instanceof Network2 && pendingNetwork == null) {
            Network2 network = (Network2) view.getTag();
            pendingNetwork = network;
            refreshList();
            network.requestRole(AccessRole.RoleManager, new AddNetworkCallback(this, network));
        }
    }
}
