/*
 * Gateway settings page for this device. It supplies the adapter's map from item type to renderer,
 * an empty-state item whose button enables the gateway, an action bar with a back button, and a
 * help dialog. removeGateway puts the domain's token, device name and controller back to local
 * values, then closes the page. The list is cleared when the view is destroyed, and also on
 * refresh, where the clear is posted to the UI thread.
 */
package app.pages;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.ui.base.recyclerView.SectionFooterRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionHeaderRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionHeaderWithIconRenderer;
import veldenia.ambi.ui.main.more.gateway.GatewayRenderer;
import veldenia.sylvania.R;

import app.recycler.renderer.RendererRegistry;
import app.ui.list.EmptyListItem;
import app.ui.list.IconListItem;
import app.ui.list.ListItem;
import app.ui.list.SectionFooter;
import app.reboot.schedule.PageItem;
import app.util.UiUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GatewayPage2 extends GatewayFragmentBase implements FormListener {
	public static final int INITIAL_VALUE = 0;

    @Override
    public EmptyListItem createDomainFilter() {
		Drawable illustration = UiUtils.getDrawable(Casa.instance, R.drawable.gateway_illustration);
		String info = UiUtils.getString(Casa.instance, R.string.gateway_info);
		String enableAction = UiUtils.getString(Casa.instance, R.string.gateway_enable_action);
		return new EmptyListItem(illustration, info, enableAction, new EnableGatewayAction(this));
	}

	@Override
	public RendererRegistry<?> createAdapterSource() {
		// A LinkedHashMap keeps insertion order, so the registry receives ListItem, IconListItem,
		// PageItem and SectionFooter in that sequence. The raw map is passed with null as the
		// second argument.
		Map mapped = new LinkedHashMap<>();
		mapped.put(ListItem.class, SectionHeaderRenderer.class);
		mapped.put(IconListItem.class, SectionHeaderWithIconRenderer.class);
		mapped.put(PageItem.class, GatewayRenderer.class);
		mapped.put(SectionFooter.class, SectionFooterRenderer.class);
		return new RendererRegistry(mapped, null);
	}

    @Override
    public void refreshContent() {
		// The clear is posted to the UI thread, so refreshContent can be called from any thread.
		// The list is emptied later, not before this method returns.
		Casa.instance.runOnUiThread(new ClearListRunnable(this));
	}

	@Override
    public void reloadContent() {
		ActionBarHelper bar = getActionBarController();
		if (bar != null) {
			bar.resetActions(false, this);
			bar.setTitleText(UiUtils.getString(Casa.instance, R.string.gateway_type_this_device));
			// The "back" tag given here is the one onClick checks before closing the page.
			bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back),
					"back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// clear the list items
		gatewayAdapter.setItems(Collections.emptyList());
	}

	public final void removeGateway() {
		// Restores the domain's own token and this device's name, then resets the controller. The
		// stored external-bridge flag is applied after the reset, so it is the last value set on
		// the controller.
		this.domain.setToken(this.domain.domain.token);
		this.domain.setDeviceName(Casa.instance.getDeviceName());
		this.domain.controller.reset();
		this.domain.controller.setExternalBridgeEnabled(this.domain.externalBridgeEnabled);

		UiUtils.closePage(Casa.instance, parentPopover, this);
	}

	public void showRemoveDialog(DialogInterface.OnClickListener listener) {
		String title = UiUtils.getString(Casa.instance, R.string.rigado_remove_title);
		String description = UiUtils.getString(Casa.instance, R.string.rigado_remove_description);
		showConfirmDialog(title, description, null, listener);
	}

	@Override
	public void onClick(View view) {
		// Only the view tagged "back" in reloadContent is handled; any other click does nothing.
		if (view.getTag() == "back")
			UiUtils.closePage(Casa.instance, parentPopover, this);
	}

	@Override
	public void showHelp() {
		HelpDialog dialog = HelpDialog.create(Casa.instance, parentPopover);
		int drawable = R.drawable.icon_info;
		// All three rows share the info icon and the highlight filter, and they appear in the
		// order they are added.
		dialog.addIconRow(drawable, R.string.help_gateway_general_2, UiUtils.highlightFilter);
		dialog.addIconRow(drawable, R.string.help_gateway_general_3, UiUtils.highlightFilter);
		dialog.addIconRow(drawable, R.string.help_gateway_general_4, UiUtils.highlightFilter);
		dialog.show(Casa.instance.getSupportFragmentManager(), "GatewayPageHelp");
	}
}
