/*
 * Shows the gateway list. On resume it reads the domain's access level into selectedGateway, then
 * rebuilds the menu on the UI thread through GatewayMenuBuilder. A registry maps each list item
 * type to its renderer. The action bar gets a title and a back action that closes the page.
 */
package app.pages;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.reboot.schedule.PageItem;
import app.reboot.schedule.PageOption;
import app.recycler.renderer.RendererRegistry;
import app.ui.list.ListItem;
import app.ui.list.ProgressItem;
import app.ui.list.SectionFooter;
import app.ui.list.SettingItem;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.ui.base.recyclerView.ProgressRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionFooterRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionHeaderRenderer;
import veldenia.ambi.ui.base.recyclerView.SwitchRenderer;
import veldenia.ambi.ui.main.more.gateway.GatewayRenderer;
import veldenia.ambi.ui.main.more.gateway.GatewaySelectionRenderer;
import veldenia.sylvania.R;

import java.util.LinkedHashMap;

/**
 * Lists gateways; selectedGateway is read from the network's access level (its gateway mode).
 */
public class GatewayListFragment extends GatewayFragmentBase {
   public static final int INITIAL_INDEX = 0;
   public int selectedGateway;

   @Override
   public void reloadContent() {
      ActionBarHelper actionBar = this.getActionBarController();
      if (actionBar != null) {
         Casa activity = Casa.instance;
         actionBar.resetActions(false, this);
         activity = Casa.instance;
         actionBar.setTitleText(UiUtils.getString(activity, R.string.more_gateways));
         activity = Casa.instance;
         String backText = UiUtils.getString(activity, R.string.btn_back);
         activity = Casa.instance;
         Drawable backIcon = UiUtils.getDrawable(activity, R.drawable.icon_back);
         actionBar.setLeftText(backText, "back", backIcon, this, true);
      }

   }

   @Override
   public RendererRegistry<?> createAdapterSource() {
      // Keeps insertion order; each item class is drawn by the renderer class paired with it.
      LinkedHashMap renderers = new LinkedHashMap();
      renderers.put(ListItem.class, SectionHeaderRenderer.class);
      renderers.put(ProgressItem.class, ProgressRenderer.class);
      renderers.put(PageItem.class, GatewayRenderer.class);
      renderers.put(SettingItem.class, SwitchRenderer.class);
      renderers.put(PageOption.class, GatewaySelectionRenderer.class);
      renderers.put(SectionFooter.class, SectionFooterRenderer.class);
      return new RendererRegistry<>(renderers, null);
   }

   public final void reloadData() {
      // The level is read before refreshing so the builder sees the current value.
      this.selectedGateway = this.domain.getAccessLevel();
      this.refreshContent();
   }

   @Override
   public void refreshContent() {
      Casa.instance.runOnUiThread(new GatewayMenuBuilder(this));
   }

   @Override
   public void onClick(View view) {
      // Matches the "back" tag passed to setLeftText in reloadContent; other views are ignored.
      if (view.getTag() == "back") {
         Casa activity = Casa.instance;
         UiUtils.closePage(activity, this.parentPopover, this);
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      // Reloads each time the page comes back to the foreground.
      this.reloadData();
   }
}
