/*
 * Builds and keeps current the "More" menu. It is a list of rows that lead to schedules, switches,
 * sensors, gateways, setup, privileges, devices, networks, sites, account, settings and about
 * pages, and several rows carry a count badge. createChildView inflates the list, on tablets
 * inside the left pane of a split layout. onPopupLayout wires each row's click handler, caches its
 * badge and decides its visibility from the current network, site and login state, and refresh
 * then fills the badges and the action bar. setTarget, the network, device and unit callbacks, and
 * updateNavigation all lead into refresh. On tablets, onClick opens the chosen page in the right
 * pane and tracks the selected row in focusView and focusId, keeping the previous one for
 * restoreFocus.
 */
package app.pages;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.control.AccessRole;
import app.control.FixtureType;
import app.control.Unit;
import app.control.Network2;
import app.control.Profile;
import app.control.Site;
import app.control.UnitOrder;

import app.core.bluetooth.Device;

import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoreFragment extends Popover implements FormListener 
{
  /**
   * The current target, which refresh, onPopupLayout, onClick and showHelp read to decide counts,
   * visible rows and what child pages receive; network and site may each be null.
   */
  public Domain domain;
  public Network2 network;
  public Site site;

  /**
   * Badges cached by onPopupLayout through findCountView; they stay null until layout has run, or
   * when a row's badge id is not a TextView, and setCount ignores null ones.
   */
  public TextView devicesCount, schedulesCount, networksCount, sitesCount;
  public TextView wallSwitchesCount, sensorsCount, otherDevicesCount, gatewaysCount;

  /**
   * Currently selected row and the one before it; only the tablet paths set selection state on
   * them.
   */
  public View focusView, prevFocusView;
  /**
   * Static, so the selected row id outlives this instance; createChildView looks both ids up again
   * in the new list, and -1 means no selection and finds no view.
   */
  public static int focusId = -1, prevFocusId = -1;

  @Override
  public void onDestroy() 
  {
    super.onDestroy();
    // Removes this fragment as a listener on the shared domain.
    Casa.instance.domain.removeListener(this);
  }

  /**
   * Reverts to the row chosen before the last click; refresh(true) then reopens that row's page
   * through onClick.
   */
  public void restoreFocus() 
  {
    if (Casa.instance.isTablet() && focusView != null) focusView.setSelected(false);
    focusView = prevFocusView;
    focusId = prevFocusId;
    refresh(true);
  }

  public void setTarget(Network2 network, Site site) 
  {
    this.site = site;
    this.network = network;
    // The site's domain wins over the network's; with both null, domain is null and the network
    // and site badges show zero.
    this.domain = (site != null) ? site.domain : (network != null) ? network.domain : null;
    // Without a view there are no badges yet to fill.
    if (getView() != null) refresh(true);
  }

  /**
   * Recomputes all badges and the action bar from the current target. On phones it does nothing
   * unless this fragment is the current page; on tablets, with refocus set, it clicks the selected
   * row again so the right pane is rebuilt.
   */
  public final void refresh(boolean refocus) 
  {
    if (!isAdded() || (!Casa.instance.isTablet() && Casa.instance.ui.currentPage != this)) return;

    // The shared action bar is cleared first, then this fragment's own controller is reset with
    // the tablet flag.
    if (Casa.instance.ui.actionBarHelper != null) Casa.instance.ui.actionBarHelper.resetActions(false, this);
    ActionBarHelper bar = getActionBarController();
    if (bar != null) 
    {
      bar.resetActions(Casa.instance.isTablet(), this);
      if (Casa.instance.isTablet()) bar.setTitle(R.string.tab_more_title);
      // A demo network gets a leave button tagged "leave", which onClick sends to the leave
      // dialog.
      if (network != null && network.isDemoNetwork())
        bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_leave), "leave", null, this, Boolean.TRUE);
    }
    // With no Bluetooth connector, or a disabled one, the count is 0 and the badge is hidden.
    setCount(devicesCount, (Casa.instance.bluetoothConnector != null && !Casa.instance.bluetoothConnector.disabled) ? Casa.instance.bluetoothConnector.getDeviceCount() : 0);
    setCount(networksCount, (domain != null) ?domain.getNetworks().size() : 0);
    setCount(sitesCount, (domain != null) ? domain.getSites().size() : 0);

    // Schedules come from the network's local events when a network is set, otherwise from the
    // site, so a network wins when both are set.
    List<?> events;
    if (network != null) events = network.getLocalEvents();
    else if (site != null) events = site.getEvents();
    else events = null;
    setCount(schedulesCount, (events == null) ? 0 : events.size());

    setCount(wallSwitchesCount, (network == null) ? 0 : network.getSortedUnits(false).size());
    setCount(sensorsCount, (network == null) ? 0 : network.getSortedFixtures(false).size());

    List<Unit> units;
    if (network != null)
    {
      units = network.getUnitsOfType(FixtureType.FixtureTypeGateway);
      Collections.sort(units, UnitOrder.COMPARATOR);
    } else
      units = null;
    setCount(otherDevicesCount, (units == null) ? 0 : units.size());

    if (network != null)
    {
      units = network.getUnitsOfType(FixtureType.FixtureTypeGateway);
      Collections.sort(units, UnitOrder.COMPARATOR);
    } else
      units = null;
    int count = (units == null) ? 0 : units.size();
    // Any access level other than 1 adds one to the badge: three gateway units at level 2 show 4,
    // and at level 1 they show 3.
    if (network != null && network.getAccessLevel() != 1) count++;
    setCount(gatewaysCount, count);

    // focusView is cleared before onClick, because onClick returns early when the clicked view
    // equals focusView; the click then selects the row again and reopens its page.
    if (Casa.instance.isTablet() && focusView != null && refocus) { View focus = focusView; focusView = null; focusId = -1; onClick(focus); }
  }

  /**
   * Any count of zero or less hides the badge with GONE so it takes no space: 3 shows "3" and 0
   * hides it.
   */
  public static void setCount(TextView view, int count) 
  {
    if (view == null) return;
    if (count > 0) 
    {
      view.setVisibility(View.VISIBLE);
      view.setText(String.valueOf(count));
    } else
      view.setVisibility(View.GONE);
  }

  /**
   * Returns the row's badge only if the id resolves to a TextView, else null. A given filter tints
   * the badge background, and when UiUtils.red is ~0 the text is set to opaque black.
   */
  public static TextView findCountView(View v, int id, LightingColorFilter filter) 
  {
    View c = v.findViewById(id);
    TextView count = (c instanceof TextView) ? (TextView) c : null;
    if (count != null) 
    {
      if (filter != null) count.getBackground().setColorFilter(filter);
      if (UiUtils.red == ~0) count.setTextColor(0xff000000);
    }
    return count;
  }

  // Shows or hides a row together with the divider before it and the given number of views after it.
  public static void setRowVisible(View rowButton, boolean visible, int associated) 
  {
    // Needs the row not to be its parent's first child, since the divider is read from the
    // previous sibling; the associated views are the siblings right after the row.
    ViewGroup p = (ViewGroup) rowButton.getParent();
    View divider = p.getChildAt(p.indexOfChild(rowButton) - 1);
    int vis = visible ? View.VISIBLE : View.GONE;
    if (associated > 0)
    {
      for (int i = 1; i <= associated; i++)
      {
        p.getChildAt(p.indexOfChild(rowButton) + i).setVisibility(vis);
      }
    }

    rowButton.setVisibility(vis);
    divider.setVisibility(vis);
  }

  // In split layout the list lives in the left pane; return its last child that is not the help button.
  @Override
  public View getView() 
  {
    View rightRoot = super.getView();
    if (Casa.instance.isTablet() && rightRoot != null) 
    {
      FrameLayout leftHost = (FrameLayout) rightRoot.findViewById(R.id.split_left);
      if (leftHost != null) {
        Log2.debug(this + " getView left=" + leftHost);
        // Starts at 0, so if every child is the help button the first child is still returned;
        // phones, or a root with no left host, get the fragment root unchanged.
        int lastVisibleIndex = 0;
        for (int i = 0, n = leftHost.getChildCount(); i < n; i++) 
        {
          View child = leftHost.getChildAt(i);
          Log2.debug(this + " left child" + i + "=" + child);
          if (child.getId() != R.id.help_button) lastVisibleIndex = i;
        }
        // Because of this, refresh, onPopupLayout and showHelp search and color the list leaf
        // rather than the split root.
        rightRoot = leftHost.getChildAt(lastVisibleIndex);
      }
    }
    return rightRoot;
  }

  /**
   * Registers with the domain's event dispatcher, then walks every row id: each row gets this as
   * click listener, the shared filter, and a cached badge, and the switch then sets its
   * visibility. Cases that end in continue leave the row as laid out, unless the case itself
   * changed it.
   */
  @Override
  public void onPopupLayout() 
  {
    EventDispatcher et = Casa.instance.domain.eventDispatcher;
    if (et != null) et.register(this, null, -1L);

    View view = getView();
    if (view == null) return;

    Log2.debug(this + "buildView m_focus=" + focusView);
    view.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
    ActionBarHelper bar = getActionBarController();
    if (bar != null) bar.resetActions(false, this);

    int[] rowIds =
    {
        R.id.more_schedules,
        R.id.more_wallswitches,
        R.id.more_sensors,
        R.id.more_other_devices,
        R.id.more_gateways,
        R.id.more_network_setup,
        R.id.more_site_setup,
        R.id.more_site_privileges,
        R.id.more_devices,
        R.id.more_networks,
        R.id.more_sites,
        R.id.more_account,
        R.id.more_app_settings,
        R.id.more_about,
    };

    // True only for a demo network; it hides the networks, sites, app settings, account and nearby
    // devices rows.
    boolean filter = network != null && network.isDemoNetwork();
    for (int id : rowIds)
    {
      View row = view.findViewById(id);
      row.setOnClickListener(this);
      // Rebinds the saved selection to this live row, so the identity check in onClick compares
      // against the view actually on screen.
      if (Casa.instance.isTablet() && focusView != null && focusView.getId() == id) { focusView = row; focusId = row.getId(); }
      Casa.instance.ui.applyFilterTo(row, true, false);
      // For the SkyLux vendor every row is hidden here, before the switch below runs and may call
      // setRowVisible on it.
      if (Casa.instance.domain.hasFeature(Profile.Vendor.SkyLux)) UI.hideView(row);

      boolean availableInList = false;
      switch (id) 
      {
        case R.id.more_wallswitches:
        {
          availableInList = (network != null);
          wallSwitchesCount = findCountView(row, R.id.more_wallswitches_count, UiUtils.redFilter);
          break;
        }

        case R.id.more_schedules:
        {
          schedulesCount = findCountView(row, R.id.more_schedules_count, UiUtils.redFilter);
          // On a tablet with an empty right pane and no saved selection, schedules is clicked so
          // the split view starts with content; continue skips setRowVisible for this row.
          if (Casa.instance.isTablet() && resolveFragmentManager().findFragmentById(R.id.split_right) == null && focusView == null) this.onClick(row);

          continue;
        }

        case R.id.more_sensors:
        {
          availableInList = (network != null);
          sensorsCount = findCountView(row, R.id.more_sensors_count, UiUtils.redFilter);
          break;
        }

        case R.id.more_gateways:
        {
          availableInList = (network != null);
          gatewaysCount = findCountView(row, R.id.more_gateways_count, UiUtils.redFilter);
          break;
        }

        case R.id.more_other_devices:
        {
          // Other devices also needs gateways to be enabled on the domain.
          availableInList = (network != null && Casa.instance.domain.gatewaysEnabled);
          otherDevicesCount = findCountView(row, R.id.more_other_devices_count, UiUtils.redFilter);
          break;
        }

        case R.id.more_devices:
        {
          devicesCount = findCountView(row, R.id.more_devices_count, null);
          // Hidden for a demo network; otherwise left as laid out, since continue skips the
          // visibility call below.
          if (filter) setRowVisible(row, false, 0);
          continue;
        }

        case R.id.more_networks:
        {
          availableInList = !filter;
          networksCount = findCountView(row, R.id.more_networks_count, UiUtils.redFilter);
          break;
        }

        case R.id.more_sites:
        {
          availableInList = (Casa.instance.domain.loggedIn) && !filter;
          sitesCount = findCountView(row, R.id.more_sites_count, UiUtils.redFilter);
          break;
        }

        case R.id.more_network_setup:
        {
          // Offered only when a network is targeted without a site.
          availableInList = (network != null) && (site == null);
          break;
        }

        case R.id.more_site_setup:
        {
          availableInList = (site != null);
          break;
        }

        case R.id.more_site_privileges: 
        {
          Profile p = (domain != null && domain.loggedIn) ? domain.profile : null;
          // Shown for a site whose role includes admin, or for a non-demo network that has an id,
          // holds the admin role and has a logged-in profile with a session token.
          availableInList = ((site != null && site.getAccessRole().includes(AccessRole.RoleAdmin))) ||
                            (network != null && !network.isDemoNetwork() && network.networkId != null && network.hasRole(AccessRole.RoleAdmin) && p != null && p.sessionToken != null);
          break;
        }

        case R.id.more_app_settings:
        {
          availableInList = !filter;
          break;
        }

        case R.id.more_account:
        {
          availableInList = Casa.instance.domain.loggedIn && !filter;
          break;
        }

        // About and any other id keep the visibility the layout gave them.
        default:
        {
          continue;
        }
      }

      setRowVisible(row, availableInList, 0);
    }
  }

  /**
   * On tablets the list goes into the left pane of a split layout, whose column is set to 40% of
   * the screen width: 480 px on a 1200 px wide display. focusView and prevFocusView are found
   * again from the static ids in the new list.
   */
  @Override
  public View createChildView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) 
  {
    Log2.debug(this + "onCreateView ");
    View leaf = inflater.inflate(R.layout.more, parent, false);
    View view;
    if (Casa.instance.isTablet()) 
    {
      ViewGroup root = (ViewGroup) inflater.inflate(R.layout.split, parent, false);
      FrameLayout leftHost = (FrameLayout) root.findViewById(R.id.split_left);
      DisplayMetrics metrics = Casa.instance.getResources().getDisplayMetrics();
      ((View) leftHost.getParent()).getLayoutParams().width = Math.round(metrics.widthPixels * 0.4f);
      leftHost.addView(leaf);
      view = root;
    } else
      view = leaf;

    UiUtils.setupView(Casa.instance, view, this);
    focusView = leaf.findViewById(focusId);
    prevFocusView = leaf.findViewById(prevFocusId);
    return view;
  }

  @Override
  public int getParentId() 
  {
    // Child pages land in the right pane on tablets.
    return Casa.instance.isTablet() ? R.id.split_right : super.getParentId();
  }

  @Override
  public void onClick(View v) 
  {
    Log2.debug(this + " onClick view=" + v);
    // The "config" tag opens an upgrade page directly and presets it with this network, state 1
    // and empty fixture and switch lists.
    if (v.getTag() == "config")
    {
      Log2.debug("upgrade test");
      View contentView = new View(Casa.instance);
      Rect r = createRect(400, 600);
      Popover p = newPopover(NetworkUpgradePage.class.getName(), this, contentView, r);
      UI.openPage(p, "NetworkUpgradePage", true, true);
      NetworkUpgradePage upgrade = (NetworkUpgradePage)p;
      upgrade.network = network;
      upgrade.upgradeState = 1;
      upgrade.fixtures = new ArrayList<>();
      upgrade.batterySwitches = new ArrayList<>();
      return;
    }

    // A row tagged with a network opens that network instead of a sub-page.
    if (v.getTag() instanceof Network2) 
    {
      Network2 network = (Network2) v.getTag();
      if (Casa.instance != null) Casa.instance.ui.openNetwork(network, true);
      return;
    }

    if (v.getTag() == "leave") 
    {
      UiUtils.showLeaveDialog(Casa.instance, parentPopover, this);
      return;
    }

    // Remembers the old selection, runs pending transactions and pops the whole back stack, so the
    // right pane holds only the new page; a second click on the selected row returns after the
    // pop.
    if (Casa.instance.isTablet()) 
    {
      prevFocusView = focusView;
      prevFocusId = focusId;

      FragmentManager mgr = resolveFragmentManager();
      UiUtils.executePending(mgr);
      while (mgr.getBackStackEntryCount() > 0) mgr.popBackStackImmediate();
      if (v == focusView) return;

      focusView = v;
      focusId = v.getId();
      focusView.setSelected(true);
      if (prevFocusView != null) prevFocusView.setSelected(false);
    }

    // Each page is parented to this fragment on tablets and to nothing on phones, and the third
    // openPage argument is true only on phones.
    Popover p;
    switch (v.getId()) 
    {
      case R.id.more_wallswitches: 
      {
        p = newPopover(PageHost.class.getName(), Casa.instance.isTablet() ? this : null, null, null);
        UI.openPage(p, "SwitchListPage", !Casa.instance.isTablet(), true);
        break;
      }

      case R.id.more_account: 
      {
        UI.openUserPage(Casa.instance.isTablet() ? this : null, !Casa.instance.isTablet(), null);
        break;
      }

      case R.id.more_site_privileges: 
      {
        Log2.debug(this + " open site privileges page");
        // No openPage call is made here: loadSiteAcl runs with its result routed through
        // PrivilegesCallback, and the target comes from the domain's current site and network
        // rather than this fragment's.
        UnitPage page = (UnitPage) newPopover(UnitPage.class.getName(), Casa.instance.isTablet() ? this : null, null, null);
        page.resultCallback = new PrivilegesCallback(this, page);
        Domain domain = Casa.instance.domain;
        page.site = domain.currentSite;
        page.network = domain.currentNetwork;
        page.domain = page.site != null ? page.site.domain : page.network != null ? page.network.domain : null;
        page.loadSiteAcl(null);
        break;
      }

      case R.id.more_gateways:
      {
        // gatewaysEnabled picks which gateway list class is used; either one is given this
        // network.
        if (Casa.instance.domain.gatewaysEnabled)
        {
          p = newPopover(GatewayListFragment.class.getName(), Casa.instance.isTablet() ? this : null, null, null);
          UI.openPage(p, "GatewayListPage", !Casa.instance.isTablet(), true);
          ((GatewayListFragment) p).setDomain(network);
        } else
        {
          p = newPopover(GatewayListFragment2.class.getName(), Casa.instance.isTablet() ? this : null, null, null);
          UI.openPage(p, "GatewayListPage", !Casa.instance.isTablet(), true);
          ((GatewayListFragment2) p).setDomain(network);
        }
        break;
      }

      case R.id.more_network_setup: 
      {
        // Asks for the manager role first, and OpenNetworkSetupCallback receives the outcome;
        // without a network nothing happens.
        if (network != null) network.requestRole(AccessRole.RoleManager, new OpenNetworkSetupCallback(this));
        break;
      }

      case R.id.more_site_setup: 
      {
        Log2.debug(this + " open sitepage");
        p = newPopover(SitePage.class.getName(), Casa.instance.isTablet() ? this : null, null, null);
        UI.openPage(p, "SitePage", !Casa.instance.isTablet(), true);
        ((SitePage) p).bind(Casa.instance.domain.profile, site);
        break;
      }

      case R.id.more_schedules:
      {
        p = newPopover(SchedulePage.class.getName(), Casa.instance.isTablet() ? this : null, null, null);
        UI.openPage(p, "SchedulePage", !Casa.instance.isTablet(), true);
        ((SchedulePage) p).title = UiUtils.getString(Casa.instance, R.string.schedule_title);
        break;
      }

      case R.id.more_sensors: 
      {
        p = newPopover(SensorListPage.class.getName(), Casa.instance.isTablet() ? this : null, null, null);
        UI.openPage(p, "SensorListPage", !Casa.instance.isTablet(), true);
        break;
      }

      case R.id.more_about: 
      {
        // Nothing has to be confirmed before About opens, so the listener hears yes at once.
        new AboutListener(this).onResult(true);
        break;
      }

      case R.id.more_devices: 
      {
        p = newPopover(DevicePage.class.getName(), (Casa.instance.isTablet() ? this : null), null, null);
        UI.openPage(p, "NearbyDevicesPage", !Casa.instance.isTablet(), true);
        DevicePage dp = (DevicePage) p;
        // Nearby devices pair against this fragment's network.
        dp.setPairingTarget(network, null);
        break;
      }

      case R.id.more_sites: 
      {
        UI.openSiteListPage(Casa.instance.isTablet() ? this : null, !Casa.instance.isTablet(), null);
        break;
      }

      case R.id.more_other_devices:
      {
        p = newPopover(OtherDevicesPage.class.getName(), Casa.instance.isTablet() ? this : null, null, null);
        UI.openPage(p, "OtherDevicesPage", !Casa.instance.isTablet(), true);
        ((OtherDevicesPage) p).setGateway(network);
        break;
      }

      case R.id.more_app_settings:
      {
        p = newPopover(SettingsPage.class.getName(), Casa.instance.isTablet() ? this : null, null, null);
        UI.openPage(p, "SettingsPage", !Casa.instance.isTablet(), true);
        break;
      }

      case R.id.more_networks:
      {
        p = newPopover(NetworkListPage.class.getName(), Casa.instance.isTablet() ? this : null, null, null);
        UI.openPage(p, "NetworkListPage", !Casa.instance.isTablet(), true);
        NetworkListPage networkPage = (NetworkListPage) p;
        networkPage.setup(UiUtils.getString(Casa.instance, R.string.networks_title), this);
        // For a real (non-demo) network target, the list also offers the demo network.
        if (network != null && !network.isDemoNetwork()) networkPage.showDemoNetwork = true;
        break;
      }

      default: 
      {
        break;
      }
    }
  }

  /**
   * Network, device and unit events all refresh the badges without refocus, so the right pane is
   * not reopened.
   */
  @Override
  public void onNetworkUpdated(Network2 n) 
  {
    refresh(false);
  }

  @Override
  public void onNetworkAdded(Network2 n) 
  {
    refresh(false);
  }

  @Override
  public void onNetworkRemoved(Network2 n) 
  {
    refresh(false);
  }

  @Override
  public boolean updateNavigation(boolean isVisible) 
  {
    // Refreshes with refocus only when the base class reports a navigation change, and passes its
    // result on.
    if (super.updateNavigation(isVisible)) 
    {
      refresh(true);
      return true;
    } else 
    {
      return false;
    }
  }

  @Override
  public void onDeviceChanged(Device d) 
  {
    refresh(false);
  }

  @Override
  public void onDeviceFound(Device d) 
  {
    refresh(false);
  }

  @Override
  public void onDeviceLost(Device d) 
  {
    refresh(false);
  }

  @Override
  public void onNetworkChanged(Network2 n) 
  {
    refresh(false);
  }


  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
  {
    // Only logs; returning false leaves the action to default handling.
    Log2.debug(this + " onEditorAction v=" + v + " actionId=" + actionId + " event=" + event);
    return false;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) 
  {
    // A null configuration skips the base call, and a detached fragment stops here. The fragment
    // is rebuilt only while the activity follows the sensor orientation.
    if (newConfig != null) super.onConfigurationChanged(newConfig);
    if (!isAdded()) return;
    if (Casa.instance.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) UiUtils.refreshFragment(this);
  }

  @Override
  public void onUnitStateChanged(Unit u) 
  {
    refresh(false);
  }

  @Override
  public void onUnitChanged(Unit u) 
  {
    refresh(false);
  }

  /**
   * Builds help rows to match what the list shows: schedules always, switches and sensors only if
   * those rows are visible, a network or site entry by target, privileges by role, and sites and
   * account only when logged in.
   */
  @Override
  public void showHelp() 
  {
    View contentView = getView();
    if (contentView == null) return;
    HelpDialog dialog = HelpDialog.create(Casa.instance, parentPopover);
    LightingColorFilter filter = UiUtils.highlightFilter;

    dialog.addIconRow(R.drawable.icon_clock, R.string.help_more_schedule, filter);
    if (network != null) 
    {
      View switchView = contentView.findViewById(R.id.more_wallswitches);
      if (switchView.getVisibility() == View.VISIBLE) 
      {
        dialog.addIconRow(R.drawable.icon_switch, R.string.help_more_switches, filter);
      }

      View sensorView = contentView.findViewById(R.id.more_sensors);
      if (sensorView.getVisibility() == View.VISIBLE) 
      {
        dialog.addIconRow(R.drawable.icon_sensor, R.string.help_more_sensors, filter);
      }

      dialog.addIconRow(R.drawable.icon_network, R.string.help_more_network, filter);
    } else if (site != null) dialog.addIconRow(R.drawable.icon_sites, R.string.help_more_site, filter);

    Profile p = (domain != null && domain.loggedIn) ? domain.profile : null;
    // This mirrors the privileges row rule in onPopupLayout, except that network.networkId is not
    // checked here.
    if ((site != null && site.getAccessRole().includes(AccessRole.RoleAdmin)) ||
        (network != null && !network.isDemoNetwork() && network.hasRole(AccessRole.RoleAdmin) && p != null && p.sessionToken != null)) 
    {
      dialog.addIconRow(R.drawable.icon_privileges, R.string.help_more_privileges, filter);
    }

    dialog.addIconRow(R.drawable.icon_signal, R.string.help_more_nearby, filter);
    dialog.addIconRow(R.drawable.icon_network, R.string.help_more_networks, filter);
    if (Casa.instance.domain.loggedIn) 
    {
      dialog.addIconRow(R.drawable.icon_sites, R.string.help_more_sites, filter);
      dialog.addIconRow(R.drawable.icon_account, R.string.help_more_account, filter);
    }

    dialog.addIconRow(R.drawable.icon_app_settings, R.string.help_more_app, filter);
    dialog.addIconRow(R.drawable.icon_info, R.string.help_more_about, filter);
    // Shown on the activity's fragment manager rather than this fragment's.
    dialog.show(Casa.instance.getSupportFragmentManager(), "MoreHelp");
  }
}
