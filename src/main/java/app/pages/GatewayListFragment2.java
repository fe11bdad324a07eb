/*
 * Shows the gateway list page and keeps it current. Resuming records the domain's access level and
 * then refreshes. Each refresh posts a GatewayListRunnable to the UI thread rather than rebuilding
 * inline. The adapter source maps each list item class to a renderer class, and the action bar
 * gets a title and a back button. A unit change notification refreshes the list only when the
 * changed unit matches one of the domain's gateways.
 */
package app.pages;

import android.view.View;

import app.control.FixtureType;
import app.control.Unit;
import app.recycler.renderer.RendererRegistry;
import app.reboot.schedule.GatewayItem;
import app.reboot.schedule.PageItem;
import app.reboot.schedule.ScheduleItemViewHolder;
import app.ui.list.ListItem;
import app.ui.list.ProgressItem;
import app.ui.list.SectionFooter;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.ui.base.recyclerView.ProgressRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionFooterRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionHeaderRenderer;
import veldenia.ambi.ui.main.more.gateway.GatewayRenderer;
import veldenia.sylvania.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GatewayListFragment2 extends GatewayFragmentBase {
	public static final int kindFilter=0;
	public int pageIndex=1;
	public int lastCount;

	@Override
	public void onResume() {
		super.onResume();
		// lastCount takes the access level at every resume, before the refresh is posted.
		this.lastCount=this.domain.getAccessLevel();
		this.refreshContent();
	}

	@Override
	public RendererRegistry<?> createAdapterSource() {
		// A LinkedHashMap keeps the item-to-renderer pairs in the order they are put; the registry
		// is built with a null second argument.
		Map mapping=new LinkedHashMap<>();
		mapping.put(ListItem.class,SectionHeaderRenderer.class);
		mapping.put(ProgressItem.class,ProgressRenderer.class);
		mapping.put(PageItem.class, GatewayRenderer.class);
		mapping.put(GatewayItem.class, ScheduleItemViewHolder.class);
		mapping.put(SectionFooter.class,SectionFooterRenderer.class);
		return new RendererRegistry<>(mapping,null);
	}

	@Override
	public void refreshContent() {
		Casa.instance.runOnUiThread(new GatewayListRunnable(this));
	}

	@Override
	public void reloadContent() {
		ActionBarHelper actionBarController = getActionBarController();
		if (actionBarController != null) {
			actionBarController.resetActions(false, this);
			actionBarController.setTitleText(UiUtils.getString(Casa.instance,R.string.more_gateways));
			// The "back" tag set here is the value onClick checks before closing the page.
			actionBarController.setLeftText(UiUtils.getString(Casa.instance,R.string.btn_back),"back",UiUtils.getDrawable(Casa.instance,R.drawable.icon_back),this,Boolean.TRUE);
		}
	}

	@Override
	public void onUnitChanged(Unit gateway) {
		// Without a domain the gateway list is empty, so no refresh happens.
		List<Unit> gateways=domain!=null ?
				domain.getUnitsOfType(
				FixtureType.FixtureTypeGateway)
				: Collections.<Unit>emptyList();
		if (gateway!=null && !gateways.isEmpty()) {
			for (Unit gatewayUnit : gateways) {
				// Matching is by controller and device id; the loop does not stop at a match, so
				// one refresh is posted for each gateway that matches.
				if (gatewayUnit.controller== gateway.controller && gatewayUnit.deviceId== gateway.deviceId) {
					refreshContent();
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Only the back action is handled here; taps on any other view are ignored.
		if (view.getTag()=="back") {
			UiUtils.closePage(Casa.instance,this.parentPopover,this);
		}
	}
}
