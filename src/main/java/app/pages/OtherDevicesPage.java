/*
 * Lists GatewayItem rows between section headers and footers in a recycler view for one network.
 * The page listens to that network's event dispatcher while visible: setGateway and onResume
 * register it and onStop removes it. Unit, network-added and network-updated events all end in
 * refreshList, which posts LoadGatewayListTask to the UI thread. onPopupLayout builds the renderer
 * registry, divider and adapter for the list view.
 */
package app.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.control.AppHandlers;
import app.control.FixtureType;
import app.control.Unit;
import app.control.Network2;
import app.recycler.DividerDecoration;
import app.recycler.RawRendererAdapter;
import app.recycler.renderer.RendererRegistry;
import app.reboot.schedule.GatewayItem;
import app.reboot.schedule.ScheduleItemViewHolder;
import app.ui.list.SectionFooter;
import app.ui.list.ListItem;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.ui.base.recyclerView.SectionFooterRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionHeaderRenderer;
import veldenia.sylvania.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OtherDevicesPage extends Popover {

    public static final int DEFAULT_SECTION = 0;

    /**
     * The network whose dispatcher this page is registered with. When it is null, no events arrive
     * and onUnitChanged sees an empty unit list.
     */
    public Network2 gateway;
    /**
     * Created anew on each onPopupLayout and attached to the gateway_list view.
     */
    public RawRendererAdapter adapter;

    @Override
    public boolean updateNavigation(boolean resetActions) {
        // The action bar is set up only when the base class reports that the navigation was
        // updated.
        if (super.updateNavigation(resetActions)) {
            ActionBarHelper actionBar = this.getActionBarController();

            if (actionBar != null) {
                actionBar.resetActions(false, this);
                actionBar.setTitleText(
                        UiUtils.getString(Casa.instance, R.string.more_other_devices)
                );

                // The "back" tag set here is what onClick compares against to close the page.
                actionBar.setLeftText(
                        UiUtils.getString(Casa.instance, R.string.btn_back),
                        "back",
                        UiUtils.getDrawable(Casa.instance, R.drawable.icon_back),
                        this,
                        Boolean.TRUE
                );
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppHandlers controller = this.gateway;

        if (controller != null) {
            EventDispatcher dispatcher = controller.eventDispatcher;
            if (dispatcher != null) {
                // Registered again here because onStop removes the listener.
                dispatcher.register(this, null, -1L);
            }
        }
        this.refreshList();
    }

    public void setGateway(Network2 gateway) {
        AppHandlers previous = this.gateway;

        // Unhooking the previous network first keeps a replaced gateway from sending further
        // events.
        if (previous != null) {
            previous.removeListener(this);
        }

        this.gateway = gateway;

        if (gateway != null) {
            EventDispatcher dispatcher = gateway.eventDispatcher;
            if (dispatcher != null) {
                dispatcher.register(this, null, -1L);
            }
        }
    }

    public final void refreshList() {
        // Posted to the UI thread, so callers on any thread can ask for a refresh.
        Casa.instance.runOnUiThread(new LoadGatewayListTask(this));
    }

    @Override
    public void onPopupLayout() {
        View root = this.getView();
        if (root == null) {
            return;
        }

        RecyclerView listView = (RecyclerView) root.findViewById(R.id.gateway_list);

        // Maps each list item class to the renderer class that draws it.
        Map rendererMap = new LinkedHashMap<>();

        rendererMap.put(ListItem.class, SectionHeaderRenderer.class);
        rendererMap.put(GatewayItem.class, ScheduleItemViewHolder.class);
        rendererMap.put(SectionFooter.class, SectionFooterRenderer.class);

        RendererRegistry registry = new RendererRegistry<>(rendererMap, null);

        this.adapter = new RawRendererAdapter(registry);

        // Walks backwards so that removing a decoration does not shift the indexes still to be
        // checked. A repeated layout pass therefore does not stack DividerDecorations.
        for (int i = listView.getItemDecorationCount() - 1; i >= 0; i--) {
            if (listView.getItemDecorationAt(i) instanceof DividerDecoration) {
                listView.removeItemDecorationAt(i);
            }
        }
        // The divider is given the footer's view type from the registry.
        listView.addItemDecoration(new DividerDecoration(listView.getContext(), 1, registry.getViewType(SectionFooter.class)));

        listView.setAdapter(this.adapter);
    }

    @Override
    public void onUnitChanged(Unit fixture) {
        List<Unit> list;
        Network2 currentGateway = this.gateway;

        if (currentGateway != null) {
            list = currentGateway.getUnitsOfType(FixtureType.FixtureTypeGateway);
        } else {
            list = Collections.emptyList();
        }

        // A refresh follows for each gateway unit on the same controller with the same deviceId.
        // For example, two such units give two refreshList calls.
        if (fixture != null && !list.isEmpty()) {
            for (Unit unit : list) {
                Network2 c1 = unit.controller;
                Network2 c2 = fixture.controller;

                boolean isSameFixture = false;

                if (c1 == c2) {
                    // deviceId 不同则不是同一个 fixture
                    if (unit.deviceId != fixture.deviceId) {
                        continue;
                    }

                    isSameFixture = true;
                }

                if (!isSameFixture) {
                    continue;
                }

                this.refreshList();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Reference comparison matches because the tag is the same "back" literal passed to
        // setLeftText.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        }
    }

    @Override
    public void onNetworkUpdated(Network2 gateway) {
        this.refreshList();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppHandlers controller = this.gateway;

        if (controller != null) {
            // Stops dispatcher events while the page is not visible.
            controller.removeListener(this);
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView ");

        return inflater.inflate(R.layout.rigado_page, container, false);
    }

    @Override
    public void onNetworkAdded(Network2 gateway) {
        this.refreshList();
    }
}
