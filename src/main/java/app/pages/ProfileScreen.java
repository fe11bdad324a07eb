/*
 * Lists a gateway's settings in a RecyclerView whose renderers are chosen by item class. onStart
 * registers the page for events, moves pageState to 3 with a posted refresh and, when an address
 * is set, fetches gateways through ProfileResultCallback; onStop removes the listener.
 * initBackground builds the list by running RebootListBuilder, and onPopupLayout installs a fresh
 * adapter. Back and Done both close the page, and Done first starts an export of the gateway's
 * settings.
 */
package app.pages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.ui.base.recyclerView.ProgressRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionFooterRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionHeaderRenderer;
import veldenia.ambi.ui.base.recyclerView.SwitchRenderer;
import veldenia.ambi.ui.main.more.gateway.RebootScheduleRenderer;
import veldenia.sylvania.R;

import app.recycler.DividerDecoration;
import app.recycler.RawRendererAdapter;
import app.recycler.renderer.RendererRegistry;
import app.control.GatewayStatus;
import app.ui.list.ListItem;
import app.ui.list.ProgressItem;
import app.ui.list.SectionFooter;
import app.ui.list.SettingItem;
import app.reboot.schedule.RebootScheduleModel;
import app.util.Log2;
import app.util.UiUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows one gateway's settings as a list of section headers, switches, reboot schedules, progress
 * rows and footers. pageState 1 adds a Done action, and onStart moves the page to state 3.
 */
public class ProfileScreen extends  Popover implements RefreshablePage {
   public static final int DEFAULT_MODE = 0;
   /**
    * When null or empty, onStart skips the gateway fetch.
    */
   public String gatewayAddress;
   public GatewayStatus gateway;
   public RawRendererAdapter gatewayAdapter;
   /**
    * A value of 1 adds Done to the action bar; onStart sets it to 3, so later navigation updates
    * no longer show Done unless it is set back to 1.
    */
   public int pageState;


   @Override
   public boolean updateNavigation(boolean completed) {
      // The bar is changed only when the superclass accepts the update, and the return value
      // follows that decision.
      if(super.updateNavigation(completed)) {
         ActionBarHelper ui = this.getActionBarController();
         if(ui != null) {
            ui.resetActions(false, this);
            ui.setTitleText(UiUtils.getString(Casa.instance, R.string.rigado_automatic_reboot_title));
            ui.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.valueOf(true));
            if(this.pageState == 1) {
               ui.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, Boolean.valueOf(true));
            }
         }

         return true;
      } else {
         return false;
      }
   }

   @Override
   public void onStart() {
      super.onStart();
      EventDispatcher dispatcher = Casa.instance.domain.eventDispatcher;
      // With no dispatcher the page is not registered, but onStop still calls removeListener.
      if(dispatcher != null) {
         dispatcher.register(this, null, -1L);
      }

      // switch to state 3 once and refresh on the UI thread, before the fetch can answer
      if(3 != this.pageState) {
         this.pageState = 3;
         Casa.instance.runOnUiThread(new RefreshTask(this));
      }

      // TextUtils.isEmpty treats null and an empty string alike, so either one skips the fetch.
      if(!TextUtils.isEmpty(this.gatewayAddress)) {
         Casa.instance.rigadoConnector.getGateways(this.gatewayAddress, new ProfileResultCallback(this));
      }

   }

   @Override
   public void onStop() {
      super.onStop();
      // Balances the register call in onStart, so the dispatcher stops sending events to this page.
      Casa.instance.domain.removeListener(this);
   }

   @Override
   public void onPopupLayout() {
      View mainView = this.getView();
      if(mainView != null) {
         RecyclerView recyclerView = (RecyclerView) mainView.findViewById(R.id.gateway_list);
         // Each list item class maps to the renderer class that draws it; the registry built from
         // this map also supplies the view types used below.
         Map typeMapping = new LinkedHashMap();
         typeMapping.put(ListItem.class, SectionHeaderRenderer.class);
         typeMapping.put(SettingItem.class, SwitchRenderer.class);
         typeMapping.put(RebootScheduleModel.class, RebootScheduleRenderer.class);
         typeMapping.put(ProgressItem.class, ProgressRenderer.class);
         typeMapping.put(SectionFooter.class, SectionFooterRenderer.class);
         RendererRegistry registry = new RendererRegistry(typeMapping, null);
         // A new registry and adapter replace the earlier ones each time this runs.
         this.gatewayAdapter = new RawRendererAdapter(registry);
         // The divider is added only once, because onPopupLayout may run repeatedly and
         // RecyclerView draws every decoration that has been added.
         if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new DividerDecoration(recyclerView.getContext(), 1, registry.getViewType(SectionFooter.class), registry.getViewType(ProgressItem.class)));
         }
         recyclerView.setAdapter(this.gatewayAdapter);
      }

   }

   @Override
   public void onClick(View view) {
      // The tags are the strings given to setRightText and setLeftText in updateNavigation.
      if(view.getTag() == "done") {
         // The save starts before the page closes. Its outcome goes to IgnoreResultListener, not
         // to this page.
         Casa.instance.rigadoConnector.exportAppSettings(this.gateway, IgnoreResultListener.INSTANCE);
         UiUtils.closePage(Casa.instance, this.parentPopover, this);
      } else if(view.getTag() == "back") {
         UiUtils.closePage(Casa.instance, this.parentPopover, this);
      }

   }

   @Override
   public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Log2.debug(this + "onCreateView ");
      return inflater.inflate(R.layout.rigado_page, container, false);
   }

   @Override
   public void initBackground() {
      // run is called directly, so the builder runs on the calling thread, not on a new one.
      new RebootListBuilder(this).run();
   }
}
