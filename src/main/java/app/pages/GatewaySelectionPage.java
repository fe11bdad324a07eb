/*
 * Shows the gateway mode choices for one Network2 as a list of selectable options in a popover
 * page. onPopupLayout attaches a fresh RawRendererAdapter to the RecyclerView and then calls
 * buildItems, which reads the network's access level and fills the adapter with PageOption rows
 * whose click listeners hold this page. The network field must be set before layout, because
 * buildItems reads it straight away. applyGatewayChange pushes the network's domain token, the
 * device name and the external bridge flag into its controller, then posts a PageCloseTask to the
 * UI thread.
 */
package app.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.control.FirmwareGrade;
import app.control.Network2;
import app.recycler.DividerDecoration;
import app.recycler.RawRendererAdapter;
import app.recycler.adapter.BaseRendererAdapter;
import app.recycler.renderer.RendererRegistry;
import app.reboot.schedule.PageOption;
import app.ui.list.ListItem;
import app.ui.list.SectionFooter;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.ui.base.recyclerView.SectionFooterRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionHeaderRenderer;
import veldenia.ambi.ui.main.more.gateway.GatewaySelectionRenderer;
import veldenia.sylvania.R;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class GatewaySelectionPage extends Popover {
    public static final int DEFAULT_GATEWAY_TYPE = 0;

    public Network2 network;
    public RawRendererAdapter adapter;
    public int gatewayType;

    public GatewaySelectionPage() {
    }

    /**
     * The action bar is configured only when the base class reports that the navigation update
     * succeeded; the left button carries the "back" tag that onClick checks.
     */
    @Override
    public boolean updateNavigation(boolean animated) {
        if(super.updateNavigation(animated)) {
            ActionBarHelper bar = getActionBarController();
            if(bar != null) {
                bar.resetActions(false, this);
                bar.setTitleText(UiUtils.getString(Casa.instance, R.string.more_select_gateway));
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }

            return true;
        }

        return false;
    }

    public void buildItems() {
        // Gateway types: 1 disabled, 2 another device, 3 this device, 4 dedicated gateway device
        gatewayType = network.getAccessLevel();
        BaseRendererAdapter adapter = this.adapter;
        LinkedList items = new LinkedList();
        // Only the disabled and this-device options are present on every build. Each option is
        // marked selected when the access level matches its mode; for example, level 3 checks
        // "this device" and leaves "disabled" unchecked.
        PageOption mode = new PageOption(Casa.instance.ui, UiUtils.getString(Casa.instance, R.string.gateway_type_disabled), null, gatewayType == 1, false, new ModeDialogClickHandler(this));
        items.add(mode);
        PageOption current = new PageOption(Casa.instance.ui, UiUtils.getString(Casa.instance, R.string.gateway_type_this_device), null, gatewayType == 3, false, new ActionClickListener(this));
        items.add(current);
        // The other-device row appears only while that mode is active, so it is always shown as
        // selected.
        if(gatewayType == 2) {
            PageOption remote = new PageOption(Casa.instance.ui, UiUtils.getString(Casa.instance, R.string.gateway_type_other_device), null, true, false, new OtherDeviceClickListener(this));
            items.add(remote);
        }

        // The dedicated-device row is added only on non-regular firmware grades and only for
        // networks that are not demo networks; it is the only option built with the fifth argument
        // set to true.
        if(this.network.grade != FirmwareGrade.FirmwareGradeRegular && !this.network.isDemoNetwork()) {
            PageOption rigado = new PageOption(Casa.instance.ui, UiUtils.getString(Casa.instance, R.string.gateway_type_veldenia_device), null, gatewayType == 4, true, new RigadoItemClickListener(this));
            items.add(rigado);
        }

        adapter.setItems(items);
    }

    public final void applyGatewayChange() {
        // The external bridge flag is applied after controller.reset(), and refreshPage runs last,
        // once every network change has been made.
        this.network.setToken(this.network.domain.token);
        this.network.setDeviceName(Casa.instance.getDeviceName());
        this.network.controller.reset();
        this.network.controller.setExternalBridgeEnabled(this.network.externalBridgeEnabled);
        this.refreshPage();
    }

    public final void refreshPage() {
        Casa.instance.runOnUiThread(new PageCloseTask(this));
    }

    public final void showRemoveDialog(DialogInterface.OnClickListener callback) {
        String header = UiUtils.getString(Casa.instance, R.string.rigado_remove_title);
        String text = UiUtils.getString(Casa.instance, R.string.rigado_remove_description);
        // The OK button runs the given callback; Cancel is given no listener.
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, -1, header, -1, text, R.string.btn_ok, callback, R.string.btn_cancel, null);
        UiUtils.showDialog(Casa.instance, "gatewayDialog", builder, true);
    }

    @Override
    public void onPopupLayout() {
        View root = this.getView();
        if(root == null)
            return;
        RecyclerView gatewayList = (RecyclerView)root.findViewById(R.id.gateway_list);
        Map rendererMap = new LinkedHashMap();
        rendererMap.put(ListItem.class, SectionHeaderRenderer.class);
        rendererMap.put(PageOption.class, GatewaySelectionRenderer.class);
        rendererMap.put(SectionFooter.class, SectionFooterRenderer.class);
        RendererRegistry registry = new RendererRegistry(rendererMap, null);
        // A new registry and adapter are built on every layout pass, so buildItems always fills
        // the adapter that is currently attached to the list.
        this.adapter = new RawRendererAdapter(registry);
        // The divider is added only while the list has no decorations, so repeated layout passes
        // on the same view do not stack dividers; it receives the view type used for SectionFooter
        // rows.
        if (gatewayList.getItemDecorationCount() == 0) {
            gatewayList.addItemDecoration(new DividerDecoration(gatewayList.getContext(), 1, registry.getViewType(SectionFooter.class)));
        }
        gatewayList.setAdapter(this.adapter);
        buildItems();
    }

    @Override
    public void onClick(View v) {
        // Matches the "back" tag given to the left action button in updateNavigation.
        if(v.getTag() == "back") {
            UiUtils.closePage(Casa.instance, this.parentPopover, this);
        }

    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView ");
        // The layout is inflated with attachToRoot false, and the caller attaches the returned
        // view.
        return inflater.inflate(R.layout.rigado_page, container, false);
    }

}
