/*
 * Keeps a Hue bridge page in step with asynchronous connector replies. setGateway or onStart calls
 * start, which reads the lights of a paired bridge or just shows the network choice; pair and
 * loadLights set busy and error before and after each request. Every change ends in refresh, which
 * posts buildList to the UI thread. buildList rebuilds the whole list from gateway.state, busy,
 * lights, selection and error, and updates the action bar when the page is on top. onPopupLayout
 * must run first, because it creates the adapter that buildList fills; until then buildList
 * returns at once.
 */
package app.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.cloud.request.ResultCode;
import app.control.AccessRole;
import app.control.Network2;
import app.gateway.hue.GatewayState;
import app.gateway.hue.HueGateway;
import app.reboot.schedule.PageOption;
import app.reboot.schedule.TitledPageItem;
import app.recycler.DividerDecoration;
import app.recycler.RawRendererAdapter;
import app.recycler.renderer.RendererRegistry;
import app.ui.list.IconListItem;
import app.ui.list.ListItem;
import app.ui.list.ProgressItem;
import app.ui.list.SectionFooter;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.ui.base.recyclerView.ProgressRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionFooterRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionHeaderRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionHeaderWithIconRenderer;
import veldenia.ambi.ui.main.more.gateway.GatewaySelectionRenderer;
import veldenia.ambi.ui.main.more.gateway.WiFiRenderer;
import veldenia.sylvania.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A Hue bridge. Unpaired, the page lists the networks to pair it with; "Pair gateway" (after the
 * bridge's link button was pressed) asks the bridge for a user name that the chosen network keeps.
 * Paired, the page lists the bridge's lights and "Find new lights" starts the bridge's search.
 * Opened by UI for a newly found bridge and from the gateway rows of DevicePage.
 */
public class HueGatewayPage extends Popover {
    public HueGateway gateway;
    /** The network to pair with; null until one is picked. */
    public Network2 selection;
    /** Names of the bridge's lights, from the last read. */
    public List<String> lights = new ArrayList<>();
    public RawRendererAdapter adapter;
    /**
     * True while a pairing or light read is out; the list then shows a spinner and the pair action
     * is disabled.
     */
    public boolean busy;
    /** Why the last pairing or read failed; shown under the list. */
    public String error;

    /**
     * Clears lights and error left by an earlier bridge; a page not yet added waits for onStart to
     * call start.
     */
    public void setGateway(HueGateway gateway, Network2 selection) {
        this.gateway = gateway;
        this.selection = selection;
        this.lights = new ArrayList<>();
        this.error = null;
        if (isAdded()) {
            start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        start();
    }

    /** Picks the bridge's own network when none was given and reads the lights of a paired bridge. */
    public void start() {
        if (gateway == null) {
            return;
        }
        if (selection == null) {
            // A bridge without a network falls back to the network the app has open; while the
            // bridge is unpaired the user can still pick another row.
            selection = gateway.network != null ? gateway.network : Casa.instance.domain.currentNetwork;
        }
        if (gateway.state == GatewayState.GatewayPaired) {
            loadLights();
        } else {
            refresh();
        }
    }

    public void loadLights() {
        // busy is set and shown before the request, so the spinner appears while the bridge is
        // read.
        busy = true;
        refresh();
        Casa.instance.hueConnector.readLights(gateway, (code, result) -> {
            busy = false;
            if (code == ResultCode.ResultOk) {
                lights = (List<String>) result;
                error = null;
            } else {
                // On failure lights keeps its last names, and once busy clears they are listed
                // with this error footer under them.
                error = UiUtils.getString(Casa.instance, R.string.rigado_no_connection_error_description);
            }
            refresh();
        });
    }

    /** The admin role of the chosen network is needed before the bridge is asked. */
    public void pair() {
        // The network is captured now, so picking another row while the role request or pairing
        // runs does not change which network gets paired.
        final Network2 network = selection;
        // busy stops a second pairing from starting while one is out.
        if (network == null || busy) {
            return;
        }
        network.requestRole(AccessRole.RoleAdmin, granted -> {
            if (!granted) {
                return;
            }
            // A refused role returned above without touching busy or error.
            busy = true;
            refresh();
            Casa.instance.hueConnector.pair(gateway, network, (code, result) -> {
                busy = false;
                if (code == ResultCode.ResultOk) {
                    error = null;
                    // A successful pairing goes straight to reading the lights, which sets busy
                    // again and keeps the spinner up.
                    loadLights();
                } else {
                    // Mostly the link button was not pressed; the bridge's own text says so.
                    error = UiUtils.getString(Casa.instance, R.string.pairing_failed)
                            + (result != null ? ": " + result : "");
                    refresh();
                }
            });
        });
    }

    public void findNewLights() {
        // loadLights is handed to the connector as its callback so the lights are read again when
        // it answers; the toast shows at once.
        Casa.instance.hueConnector.findNewLights(gateway, this::loadLights);
        Toast.makeText(Casa.instance, R.string.devices_findingNewLights, Toast.LENGTH_LONG).show();
    }

    /** Rebuilds the list and the actions on the UI thread. */
    public void refresh() {
        Casa.instance.runOnUiThread(this::buildList);
    }

    public void buildList() {
        if (adapter == null || gateway == null) {
            return;
        }
        LinkedList items = new LinkedList();
        // Ids are the list position plus 100000: the bridge header gets 100000 and the next
        // section header 100001, so ids follow position, not content.
        items.add(new IconListItem(items.size() + 100000, gateway.name,
                UiUtils.getDrawable(Casa.instance, R.drawable.gateway_illustration)));
        // While busy only the header, the spinner and any error are shown.
        if (busy) {
            items.add(new ProgressItem());
        } else if (gateway.state == GatewayState.GatewayPaired) {
            items.add(new ListItem(items.size() + 100000, UiUtils.getString(Casa.instance, R.string.hue_lightsHeader)));
            for (String light : lights) {
                items.add(new TitledPageItem(Casa.instance.ui, -1, light, null, null));
            }
            if (lights.isEmpty()) {
                items.add(new SectionFooter(items.size() + 100000, UiUtils.getString(Casa.instance, R.string.hue_noLights)));
            }
        } else {
            items.add(new ListItem(items.size() + 100000, UiUtils.getString(Casa.instance, R.string.networks_title)));
            for (final Network2 network : Casa.instance.domain.getNetworks()) {
                // Demo networks are left out of the choice.
                if (network.isDemoNetwork()) {
                    continue;
                }
                // The row of the current selection is marked; tapping another row moves the mark
                // and, through refresh, enables the pair action.
                items.add(new PageOption(Casa.instance.ui, network.name, null, network == selection, false,
                        (item, view) -> {
                            selection = network;
                            refresh();
                        }));
            }
            items.add(new SectionFooter(items.size() + 100000, UiUtils.getString(Casa.instance, R.string.hue_linkButtonHelp)));
        }
        // The error footer is added in every state, so a failed pairing still shows under the
        // network list.
        if (error != null) {
            items.add(new SectionFooter(items.size() + 100000, error));
        }
        adapter.setItems(items);
        // A page that is not on top leaves the action bar to the page that is.
        if (isTopOfStack()) {
            updateActions();
        }
    }

    @Override
    public boolean updateNavigation(boolean animated) {
        if (super.updateNavigation(animated)) {
            updateActions();
            return true;
        }
        return false;
    }

    public void updateActions() {
        ActionBarHelper bar = getActionBarController();
        if (bar == null || gateway == null) {
            return;
        }
        bar.resetActions(false, this);
        bar.setTitleText(gateway.name);
        bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
        if (gateway.state == GatewayState.GatewayPaired) {
            bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_findNewLights), "findLights", null, this, true);
        } else {
            // Pair is enabled only with a network picked and no request out.
            bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_pairGateway), "pair", null, this,
                    selection != null && !busy);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == "back") {
            UiUtils.closePage(Casa.instance, this.parentPopover, this);
        } else if (v.getTag() == "pair") {
            pair();
        } else if (v.getTag() == "findLights") {
            findNewLights();
        }
    }

    @Override
    public void onPopupLayout() {
        View root = getView();
        if (root == null) {
            return;
        }
        // rigado_page must hold a RecyclerView with this id.
        RecyclerView list = (RecyclerView) root.findViewById(R.id.gateway_list);
        Map renderers = new LinkedHashMap();
        renderers.put(ListItem.class, SectionHeaderRenderer.class);
        renderers.put(IconListItem.class, SectionHeaderWithIconRenderer.class);
        renderers.put(PageOption.class, GatewaySelectionRenderer.class);
        renderers.put(TitledPageItem.class, WiFiRenderer.class);
        renderers.put(ProgressItem.class, ProgressRenderer.class);
        renderers.put(SectionFooter.class, SectionFooterRenderer.class);
        // Each item class is drawn by the renderer it maps to; the footer's view type from this
        // registry is passed to the divider decoration.
        RendererRegistry registry = new RendererRegistry(renderers, null);
        // A new adapter is made on each layout pass and filled at once by buildList below.
        this.adapter = new RawRendererAdapter(registry);
        // onStart lays the page out again; the divider is added once.
        if (list.getItemDecorationCount() == 0) {
            list.addItemDecoration(new DividerDecoration(list.getContext(), 1, registry.getViewType(SectionFooter.class)));
        }
        list.setAdapter(this.adapter);
        buildList();
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView ");
        // The list is not filled here; onPopupLayout does that.
        return inflater.inflate(R.layout.rigado_page, container, false);
    }
}
