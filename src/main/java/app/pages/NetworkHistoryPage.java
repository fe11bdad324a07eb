/*
 * Popover page listing a network's cloud backups and snapshots. onPopupLayout builds the recycler
 * adapter with a progress placeholder, and onResume calls loadHistory, which either shows empty
 * sections for a demo network or asks the cloud connector for the network's history with a
 * HistoryResultCallback. The network field must be set before the page resumes, since loadHistory
 * reads it with no null check. restoreBackup sends a restore request for a chosen item, and
 * appendNames and hasEntries help build text from JSON arrays of named entries.
 */
package app.pages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.list.ListItem;
import app.ui.list.ProgressItem;
import app.ui.list.SectionFooter;
import app.core.list.more.network.history.NetworkHistoryItem;
import app.control.Network2;
import app.cloud.request.ResultCode;
import app.recycler.DividerDecoration;
import app.recycler.RawRendererAdapter;
import app.recycler.renderer.RendererRegistry;
import app.util.ErrorLog;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.ui.base.recyclerView.ProgressRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionFooterRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionHeaderRenderer;
import veldenia.ambi.ui.main.more.network.ItemRenderer;
import veldenia.sylvania.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkHistoryPage extends Popover {
    public static final int DEFAULT_MODE = 0;
    public RawRendererAdapter adapter;
    public Network2 network;

    public enum HistoryAction {
        ActionRestore,
        ActionResolveDevices
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log2.debug(this + "onCreateView");
        return layoutInflater.inflate(R.layout.network_history_page, viewGroup, false);
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        // When the base class declines, the action bar is left untouched and false is passed on.
        if (!super.updateNavigation(completed)) {
            return false;
        }
        ActionBarHelper actionbarController = getActionBarController();
        if (actionbarController != null) {
            actionbarController.resetActions(false, this);
            actionbarController.setTitleText(getString(R.string.networkHistory_title));
            // The left button gets the tag "back" and this page as listener, which onClick matches
            // to close the page.
            actionbarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
        }
        return true;
    }

    /** Appends the titled, comma separated names of the array's entries; nothing when it is empty. */
    public final void appendNames(StringBuilder builder, int titleRes, JSONArray array) {
        int index = 0;
        int count;
        if (array == null) {
            count = 0;
        } else {
            count = array.length();
        }
        if (count == 0) {
            return;
        }
        // A blank line separates this section from any text already in the builder.
        if (builder.length() > 0) {
            builder.append("\n\n");
        }
        builder.append(getResources().getString(titleRes));
        builder.append(": ");
        // start marks where the names begin, so a comma goes only between names: entries "A", ""
        // and "B" give "Title: A, B.".
        int start = builder.length();
        for (; index < count; index++) {
            JSONObject object = array.optJSONObject(index);
            if (object != null) {
                String name = object.optString("name");
                if (!TextUtils.isEmpty(name)) {
                    if (builder.length() > start) {
                        builder.append(", ");
                    }
                    builder.append(name);
                }
            }
        }
        // The period is added even when every entry lacked a name, giving "Title: .".
        builder.append('.');
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "back" || view.getTag() == "cancel") {
            UiUtils.closePage(Casa.instance, this.parentPopover, this);
        }
    }

    @Override
    public void onPopupLayout() {
        // Nothing is set up while the page has no view.
        View pageView = getView();
        if (pageView != null) {
            RecyclerView recyclerView = (RecyclerView) pageView.findViewById(R.id.network_history_list);
            Map map = new LinkedHashMap<>();
            map.put(ListItem.class, SectionHeaderRenderer.class);
            map.put(NetworkHistoryItem.class, ItemRenderer.class);
            map.put(ProgressItem.class, ProgressRenderer.class);
            map.put(SectionFooter.class, SectionFooterRenderer.class);
            // Each list item class is mapped to its renderer; the registry's view types also tell
            // the divider which rows are footers and progress rows.
            RendererRegistry rendererRegistry = new RendererRegistry<>(map, null);
            this.adapter = new RawRendererAdapter(rendererRegistry, createPlaceholders());
            // The decoration is added only once, so laying out again does not stack dividers.
            if (recyclerView.getItemDecorationCount() == 0) {
                recyclerView.addItemDecoration(new DividerDecoration(recyclerView.getContext(), 1, rendererRegistry.getViewType(SectionFooter.class), rendererRegistry.getViewType(ProgressItem.class)));
            }
            recyclerView.setAdapter(this.adapter);
            // The UI's current network and active group are aligned with the top page when there
            // is one.
            MainTabsFragment mainTabsFragment = Casa.instance.ui.getTopPageOrNull();
            if (mainTabsFragment != null) {
                Casa.instance.ui.setCurrentNetwork(mainTabsFragment.domain, false);
                Casa.instance.ui.setActiveGroup(mainTabsFragment.selectedNetwork);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded each time the page resumes.
        loadHistory();
    }

    public final List<?> createPlaceholders() {
        // A single progress row with the launch text shows until the history arrives.
        return Collections.singletonList(new ProgressItem(getString(R.string.networkHistory_launchInfo)));
    }

    public final void loadHistory() {
        // A demo network gets only the empty section headers and footers, with ids 100000 to
        // 100003, and no cloud request.
        if (this.network.isDemoNetwork()) {
            RawRendererAdapter rawRendererAdapter = this.adapter;
            LinkedList linkedList = new LinkedList<>();
            linkedList.add(new ListItem(100000 + linkedList.size(), getString(R.string.networkHistory_backup_header)));
            linkedList.add(new SectionFooter(100000 + linkedList.size(), getString(R.string.networkHistory_backupsInfo)));
            linkedList.add(new ListItem(100000 + linkedList.size(), getString(R.string.networkHistory_snapshot_header)));
            linkedList.add(new SectionFooter(100000 + linkedList.size(), getString(R.string.networkHistory_snapshotInfo)));
            rawRendererAdapter.setItems(linkedList);
            return;
        }
        fetchHistory(this.network);
    }

    public final void fetchHistory(Network2 network2) {
        CloudConnector cloudConnector = Casa.instance.cloudConnector;
        HistoryResultCallback callback = new HistoryResultCallback(this);
        Objects.requireNonNull(cloudConnector);
        // The request path is "network/" plus the network id plus "/history", sent as a GET with
        // the network's session.
        if (network2 != null && network2.networkId != null) {
            String str = ErrorLog.appendAndBuild(ErrorLog.newBuilder("network/"), network2.networkId, "/history");
            cloudConnector.sendRequest(str, ErrorLog.concat("retrieveNetworkHistory ", str, ": "), network2.session, true, "GET", null, 3, callback);
        } else {
            // Without a network or network id, the callback gets ResultFailed with no data right
            // away.
            callback.onResult(ResultCode.ResultFailed, null);
        }
    }

    public final void restoreBackup(Network2 network2, NetworkHistoryItem networkHistoryItem) {
        // The shared dialog flag is cleared before the restore request goes out.
        UiUtils.dialogShown = false;
        CloudConnector cloudConnector = Casa.instance.cloudConnector;
        int index = networkHistoryItem.index;
        HistoryAction action = HistoryAction.ActionRestore;
        // The item's index picks the backup; the outcome goes to a RestoreResultCallback on this
        // page.
        cloudConnector.networkRestoreResolve(network2, index, 0, new RestoreResultCallback(this));
    }

    /**
     * True only for a non-null array with at least one entry.
     */
    public static boolean hasEntries(JSONArray array) {
        return array != null && array.length() > 0;
    }
}
