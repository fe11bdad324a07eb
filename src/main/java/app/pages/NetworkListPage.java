/*
 * Shows the domain's networks as tappable rows under three header rows (add, log in, demo), and
 * routes taps, long presses and menu choices to selecting, creating, logging in, forgetting or
 * removing a network. setup must run first. It stores the title and click listener and registers
 * the page with the domain's event dispatcher. The dispatcher's network callbacks then either post
 * a full rebuild or patch a single row. onPopupLayout wires the headers, reloads the networks
 * field from the domain through the optional filter, and builds the rows with refreshList. A
 * refresh tap sets refreshing and syncs the networks in turn through syncNetworks, which clears
 * the flag and posts a rebuild once its list runs out; selectedView remembers the row whose menu
 * is open until onDestroyOptionsMenu clears it.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.control.AccessRole;
import app.control.FirmwareGrade;
import app.control.FixtureInfo;
import app.control.FixtureStatus;
import app.control.Network2;
import app.control.NetworkStatus;
import app.control.NetworkType;
import app.control.Profile;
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
import java.util.Locale;
import java.util.Random;

/**
 	Lists the networks.
 	<p>
 	When a network is clicked:
 	<ul>
 	<li>if the network is loaded, it is passed on to the page's click listener
 	<li>if login has failed, a login is requested
 	</ul>
 */
public class NetworkListPage extends Popover implements View.OnLongClickListener, FormListener {

	/**
	 * Taken from Casa.instance.domain in setup and used for fixtures, features and listener
	 * removal in onDetach, so setup must run before any of those.
	 */
	public Domain domain;

	// the view whose menu is currently shown
	public View selectedView;
	/**
	 * Holds the firmware-grade menu so openNetworkCreation can dismiss its dialog before opening
	 * the creation page.
	 */
	public MenuDialog menuDialog;
	
	/**
	 * Recomputed in onPopupLayout: true when no network is current or the current one is not the
	 * demo network.
	 */
	public boolean showDemoNetwork;
	
	/**
	 * True from a refresh tap until syncNetworks runs out of networks; while set, postListUpdate
	 * does nothing and onNetworkSynced only patches the synced row.
	 */
	public boolean refreshing;

	/**
	 * Filtered, sorted snapshot of the domain's networks, rebuilt by reloadNetworks; each row view
	 * is tagged with one of these objects so findViewWithTag can locate it.
	 */
	public final ArrayList<Network2> networks = new ArrayList<Network2>();

	/**
	 * When set, only accepted networks are listed, and the demo header, long-press menus and extra
	 * help rows are left out.
	 */
	public PhotoSetFilter networkFilter;

	public String title;
	/**
	 * Receives the tapped row view after the page closes; when null, selecting a network does
	 * nothing.
	 */
	public View.OnClickListener pageClickListener;
	
	/**
	 	Initialize with some options, before adding the instance to a View hierarchy.
	 */
	public void setup(String title, View.OnClickListener clickListener) {
		this.title = title;
		pageClickListener = clickListener;
		showDemoNetwork = false;

		domain = Casa.instance.domain;
		EventDispatcher dispatcher = domain.eventDispatcher;
		// Registers for network events; removeListener in onDetach undoes this.
		if (dispatcher != null) dispatcher.register(this, null, -1L);
	}

	/**
	 * Inflates the layout without attaching it; headers and rows are filled later in
	 * onPopupLayout.
	 */
	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log2.debug(this + "onCreateView");
		View view = inflater.inflate(R.layout.network_list, container, false);

		return view;
	}

	/**
	 	Sets up the header rows and fills the network list.
	 */
	@Override
	public void onPopupLayout() {
		Network2 network = Casa.instance.domain.currentNetwork;

		showDemoNetwork = (network == null) || !network.isDemoNetwork();

		// Header wiring and list filling wait until the layout has its first child, which holds
		// the header rows and the list; setCurrentPage still runs either way.
		if ((getView() != null) && (((ViewGroup)getView()).getChildAt(0) != null)) {
			View networksView = ((ViewGroup)getView()).getChildAt(0);
			LinearLayout addNetwork = (LinearLayout)networksView.findViewById(R.id.networks_add);
			LinearLayout loginNetwork = (LinearLayout)networksView.findViewById(R.id.networks_login);
			LinearLayout demoNetwork = (LinearLayout)networksView.findViewById(R.id.networks_demo);

			addNetwork.setOnClickListener(this);
			loginNetwork.setOnClickListener(this);

			// The demo row appears only on an unfiltered list when the demo network is not already
			// current.
			if (showDemoNetwork && (networkFilter == null)) {
				demoNetwork.setOnClickListener(this);
				demoNetwork.setVisibility(View.VISIBLE);
			} else {
				demoNetwork.setVisibility(View.GONE);
			}

			// Find the views of the header rows.
			View addText = addNetwork.getChildAt(0);
			View loginText = loginNetwork.getChildAt(0);
			// The demo row nests its label one level deeper than the add and login rows, hence the
			// double getChildAt.
			View demoText = ((ViewGroup)demoNetwork.getChildAt(0)).getChildAt(0);

			Casa.instance.ui.applyFilterToViews(new View[] { addText, loginText, demoText }, true, false);
			
			// Under the SkyLux profile the demo label is hidden even when its row is shown.
			if (Casa.instance.domain.hasFeature(Profile.Vendor.SkyLux)) UI.hideView(demoText);

			// Reload must come before refreshList, which builds rows from the networks field.
			reloadNetworks();
			refreshList();
		}

		Casa.instance.ui.setCurrentPage(this);
	}

	/**
	 * Dispatches on the view. Action bar buttons are matched by tag, header rows by id, network
	 * rows by a Network2 tag, and menu items by the string-resource id they carry. Menu choices
	 * act on selectedView, so they are ignored when no row is selected.
	 */
	@Override
	@SuppressLint("ResourceType")
	public void onClick(View view) {
		Log2.debug(this + "onClick " + view);

		// The back and refresh buttons carry the tags given to them in updateNavigation.
		if (view.getTag() == "back") {
			UiUtils.closePage(Casa.instance, parentPopover, this);
		} else if (view.getTag() == "refresh") {
			// Trigger network sync (discovery).
			refreshing = true;
			
			if (Casa.instance.bluetoothConnector.isEnabled()) {
				Casa.instance.bluetoothConnector.startScan(true);
			}
			
			// The sync icon gets false as its last argument here; syncNetworks passes true again
			// once every network is synced.
			ActionBarHelper actionBar = getActionBarController();
			if (actionBar != null) {
				actionBar.setRightText("", "refresh", UiUtils.getDrawable(Casa.instance, R.drawable.icon_sync), this, false);
			}

			// Drop the fixtures that were not found
			for (FixtureInfo fi : domain.getFixtures()) {
				if (fi.status != FixtureStatus.FixtureStatusNotFound) continue;

				domain.removeFixture(fi, null);
			}

			domain.updateFixtures();

			// A copy is passed because syncNetworks consumes its list from the front, while
			// networks must stay intact for the rows.
			syncNetworks(new ArrayList<Network2>(networks));
		} else if (view.getId() == R.id.networks_add) {
			// Create new network domain

			FirmwareGrade grade;

			// Occhio and SkyLux profiles outside expert mode get a fixed grade, regular and
			// extended respectively. Every other case picks from a menu whose items come back
			// through onClick.
			if (domain.hasFeature(Profile.Vendor.Occhio) && !domain.expertMode) {
				grade = FirmwareGrade.FirmwareGradeRegular;
			} else if (domain.hasFeature(Profile.Vendor.SkyLux) && !domain.expertMode) {
				grade = FirmwareGrade.FirmwareGradeExtended;
			} else {
				// Show a list for choosing the firmware grade
				selectedView = view;
				view.setSelected(true);

				menuDialog = MenuDialog.createWithTitle(Casa.instance, Casa.instance.getString(R.string.networks_selectFirmware));
				menuDialog.addItem(R.string.devices_firmwareRegular, this);
				menuDialog.addItem(R.string.devices_firmwareExtended, this);
				menuDialog.addItem(R.string.network_control_moreInfo, this);
				menuDialog.show(this, "SelectNetworkType", view);

				// Creation continues in onClick once a menu item is chosen, so nothing opens here.
				return;
			}

			openNetworkCreation(grade);
		} else if (view.getId() == R.id.networks_login) {
			UI.openUserPage(null, true, null);
			
		} else if (view.getId() == R.id.networks_demo) {
			// On first tap the demo row is tagged with the demo network, so the listener receives
			// a view tagged like a normal network row.
			if (view.getTag() == null) {
				view.setTag(Casa.instance.domain.getDemoNetwork());
			}
		
			selectNetwork(view);
			
		} else if ((view.getTag() instanceof Network2) ) {
			// Select the network (or ask for password if access level is too low, like denied)

			Network2 network = (Network2)view.getTag();

			// Networks in any other status ignore taps; after a failed login, requestLogin retries
			// with a listener holding this page and the row.
			if (network.status == NetworkStatus.NetworkStatusLoaded) {
				selectNetwork(view);
			} else if (network.status == NetworkStatus.NetworkStatusLoginFailed) {
				network.requestLogin(new RunOnUiListener(this, view));
			}
		} else if (selectedView != null) {
			if (view.getId() == R.string.btn_delete) {
				confirmNetworkRemoval(selectedView);
			} else if (view.getId() == R.string.btn_forget) {
				UiUtils.showAlert(Casa.instance, "deleteNetwork", UiUtils.getString(Casa.instance, R.string.network_reallyForget), UiUtils.getString(Casa.instance, R.string.network_forgetMessage), R.string.btn_yes, new ViewDialogClick(this, selectedView), R.string.btn_no, null);
			} else if (view.getId() == R.string.btn_relogin) {
				Network2 network = (Network2)selectedView.getTag();
				if (network != null) {
					network.askForPassword(false, AccessRole.RoleDenied, 0, null, true);
				}
			} else if (view.getId() == R.string.devices_firmwareRegular) {
				openNetworkCreation(FirmwareGrade.FirmwareGradeRegular);
			} else if (view.getId() == R.string.devices_firmwareExtended) {
				openNetworkCreation(FirmwareGrade.FirmwareGradeExtended);
			} else if (view.getId() == R.string.network_control_moreInfo) {
				Popover aboutPage = newPopover(AboutPage.class.getName(), parentPopover, null, null);
				UI.openPage(aboutPage, "AboutPage", true, true);
				((AboutPage)aboutPage).section = "firmwareGrade";
			}
		}
	}

	/**
	 * Closes this page before handing the row to the listener; without a listener the page stays
	 * open and nothing happens.
	 */
	public final void selectNetwork(View view) {
		if (pageClickListener != null) {
			UiUtils.closePage(Casa.instance, parentPopover, this);
			pageClickListener.onClick(view);
		}
	}

	/**
	 * Dismisses any open firmware menu dialog, then opens NetworkPage for a new network by passing
	 * a null network, the grade and pageClickListener to initialize.
	 */
	public final void openNetworkCreation(FirmwareGrade grade) {
		if (menuDialog != null) {
			if (menuDialog.dialog != null) {
				menuDialog.dialog.onDestroyOptionsMenu();
				menuDialog.dialog = null;
			}
		}
		
		Popover domainPage = newPopover(NetworkPage.class.getName(), parentPopover, null, null);
		UI.openPage(domainPage, "NetworkPage", true, true);

		Network2 network = null;

		((NetworkPage)domainPage).initialize(network, grade, 1, pageClickListener);
	}

	/**
	 	Sync the given networks one after another; the callback continues with the rest.
	 */
	public final void syncNetworks(List<Network2> list) {
		// An empty list ends the refresh; the flag is cleared before postListUpdate, which would
		// otherwise return early.
		if (list.isEmpty()) {
			refreshing = false;

			ActionBarHelper actionBar = getActionBarController();
			if (actionBar != null) {
				actionBar.setRightText("", "refresh", UiUtils.getDrawable(Casa.instance, R.drawable.icon_sync), this, true);
			}

			postListUpdate();
		} else {
			// Each call removes one network, so with three networks there are four calls, the last
			// taking the empty branch. The callback keeps the shortened list.
			Network2 network = list.remove(0);
			// The network is marked and announced to its listeners before synchronize starts.
			network.markNotFound();
			network.dispatch(28, network);
			network.synchronize(new UiCallback(this, network, list));
		}
	}

	/**
	 * Rebuilds are suppressed during a refresh and otherwise posted to the UI thread, so callers
	 * need not be on it.
	 */
	public final void postListUpdate() {
		if (refreshing) return;

		Casa.instance.runOnUiThread(new ListUpdateRunnable(this));
	}

	/**
	 * Rebuilds every row from scratch: it clears the list view, toggles the header rows, then
	 * inflates one row per network, tagged with that network and listening for clicks. It does
	 * nothing before the layout exists.
	 */
	public final void refreshList() {
		View view = getView();

		if (view == null) return;

		ViewGroup list = (ViewGroup)view.findViewById(R.id.network_list);

		Log2.debug(this + "doUpdateList " + networks.size());

		list.removeAllViews();

		// The first two header rows are shown only when at least one network is listed.
		boolean empty = networks.isEmpty();

		// Show/hide the header rows depending on whether there are networks
		setEmptyVisibility((ViewGroup)((ViewGroup) view).getChildAt(0), (empty == false));

		// Iterating a copy keeps the loop independent of changes to networks during the rebuild.
		ArrayList<Network2> copy = new ArrayList<Network2>(networks);
		for (Network2 network : copy) {
			View cellView = Casa.instance.getLayoutInflater().inflate(R.layout.network_item, null);
			cellView.setTag(network);
			cellView.setOnClickListener(this);

			// Long-press menus are offered only on the unfiltered list.
			if (networkFilter == null) {
				cellView.setLongClickable(true);
				cellView.setOnLongClickListener(this);
			}

			// Set the icon
			ImageView icon = (ImageView)cellView.findViewById(R.id.network_item_icon);

			Resources res = Casa.instance.getResources();
					
			// A failed login shows the protected icon. Otherwise access level 2 on a network the
			// user does not own shows the cloud icon, and anything else shows the plain network
			// icon. Networks the user does not own are drawn at half opacity.
			Bitmap bitmap = (network.status == NetworkStatus.NetworkStatusLoginFailed) ? 
					BitmapFactory.decodeResource(res, R.drawable.icon_protected) :
						(((network.getAccessLevel() == 2) && !network.isSelfOwned()) ? 
								BitmapFactory.decodeResource(res, R.drawable.icon_cloud) : 
							BitmapFactory.decodeResource(res, R.drawable.icon_network));
			
			icon.setImageBitmap(bitmap);
			icon.setAlpha(network.isSelfOwned() ? 1f : 0.5f);
			
			Casa.instance.ui.applyFilterTo(icon, false, false);
			
			TextView text = (TextView)cellView.findViewById(R.id.network_item_label);
			// In developer mode a star follows the name of networks whose controller has a
			// gateway.
			text.setText(network.name + ((Casa.instance.domain.developerMode && (network.controller.gateway != null)) ? " \u2605" : ""));

			setItemSyncing(cellView, network.isSyncing());
			
			list.addView(cellView);
		}
	}

	/**
	 * Patches only the row tagged with the network and skips networks that have no row on screen.
	 */
	public final void setNetworkSyncing(Network2 network, boolean syncing) {
		View networkView = findNetworkView(network);

		if (networkView == null) return;

		Log2.debug(this + " syncingNetwork " + network.name + " " + syncing + " cell " + networkView);

		setItemSyncing(networkView, syncing);
	}

	/**
	 	Set the view's cell to be drawn for syncing state.
	 */
	public final void setItemSyncing(View cellView, boolean syncing) {
		ProgressBar progressBar = (ProgressBar)cellView.findViewById(R.id.network_item_activity);
		View arrow = cellView.findViewById(R.id.network_item_arrow);
		
		// A syncing row is disabled and shows a spinner instead of the arrow, so it cannot be
		// tapped mid-sync.
		if (syncing) {
			cellView.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			arrow.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.GONE);			
			arrow.setVisibility(View.VISIBLE);
			cellView.setEnabled(true);
		}

		Network2 network = (Network2)cellView.getTag();
		
		// Subtext: firmware grade and fixture count, or pending sync
		TextView detail = (TextView)cellView.findViewById(R.id.network_item_detail);
		
		// The detail text holds two lines: the grade label, looked up by the grade's ordinal
		// (ordinal 1 picks labels[1]), and the fixture count.
		int lampCount = network.getDisplayUnits().size();

		detail.setText(String.format(Locale.US, "%s\n%s", 
			(UiUtils.getString(Casa.instance, FirmwareGrade.labels[network.grade.ordinal()])), 
			(UiUtils.formatFixtureCount(Casa.instance, lampCount))));
		
		// A changed network that is not private replaces that text with a pending-sync note.
		if (network.changed && (network.networkType != NetworkType.NetworkTypePrivate) ) {
			detail.setText(R.string.networks_pendingSync);
		}
	}

	/**
	 * The sync, delete, create and login help rows are added only on the unfiltered list, where
	 * those controls exist.
	 */
	@Override
	public void showHelp() {
		HelpDialog dialog = HelpDialog.create(Casa.instance, parentPopover);

		dialog.addIconRow(R.drawable.icon_network, R.string.help_networks_list, UiUtils.highlightFilter);

		if (networkFilter == null) {
			dialog.addIconRow(R.drawable.icon_sync, R.string.help_networks_sync, UiUtils.highlightFilter);
			dialog.addIconRow(android.R.drawable.ic_delete, R.string.help_networks_delete_android, null);
			dialog.addIconRow(R.drawable.icon_add, R.string.help_networks_create, UiUtils.highlightFilter);
			dialog.addIconRow(R.drawable.icon_password, R.string.help_networks_login, UiUtils.highlightFilter);
		}

		dialog.show(Casa.instance.getSupportFragmentManager(), "NetworkListPageHelp");
	}

	/**
	 * Expects at least two children and gives both the same visibility.
	 */
	public static void setEmptyVisibility(ViewGroup viewGroup, boolean visible) {
		viewGroup.getChildAt(0).setVisibility(visible ? View.VISIBLE : View.GONE);
		viewGroup.getChildAt(1).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Consumes every long press on a network row, even when no menu opens. Admins get delete, and
	 * networks with an id get forget and re-login. The menu shows only if one of these holds.
	 */
	@Override
	public boolean onLongClick(View view) {
		if (view.getTag() instanceof Network2) {
			Network2 network = (Network2) view.getTag();
			
			if (network.isAdmin() || (network.networkId != null)) {
				MenuDialog menu = MenuDialog.create(Casa.instance);
	
				if (network.isAdmin()) {
					menu.addItem(R.string.btn_delete, this);
				}
	
				if (network.networkId != null) {
					menu.addItem(R.string.btn_forget, this);
					menu.addItem(R.string.btn_relogin, this);
				}
				
				// The pressed row is remembered so that menu choices arriving in onClick act on
				// it.
				selectedView = view;
				view.setSelected(true);
				menu.show(this, "Network", view);
			}
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 	Reload the network list from the domain, applying the filter.
	 */
	public final void reloadNetworks() {
		networks.clear();
		
		List<Network2> all = Casa.instance.domain.getNetworks();
		
    	if (networkFilter != null) {
    		for (Network2 network : all) {
    			if (!networkFilter.accept(network)) continue;
    			networks.add(network);
    		}
    	} else {
    		networks.addAll(all);
    	}

		// Sorting uses Network2's natural ordering.
		Collections.sort(networks);
	}

	/**
	 * Added, changed, removed and opened events all post a full rebuild, which postListUpdate
	 * skips while refreshing.
	 */
	@Override
	public void onNetworkAdded(Network2 network) {
		postListUpdate();
	}

	@Override
	public void onNetworkChanged(Network2 network) {
		postListUpdate();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Re-highlights the row whose menu is still open.
		if (selectedView != null) {
			selectedView.setSelected(true);
		}
	}

	@Override
	public void onNetworkRemoved(Network2 network) {
		postListUpdate();
	}

	/**
	 * Finds the row by tag, matched through equals; returns null before the layout exists or for a
	 * null network.
	 */
	public final View findNetworkView(Network2 network) {
		View view = getView();

		if ((view != null) && (network != null)) {
			return ((ViewGroup)view.findViewById(R.id.network_list)).findViewWithTag(network);
		}

		return null;
	}

	/**
	 * A loaded network's row switches to the syncing look; an unloaded network's row is dropped
	 * without a full rebuild.
	 */
	@Override
	public void onNetworkUpdated(Network2 network) {
		if (network.isLoaded()) {
			setNetworkSyncing(network, true);
		} else {
			removeNetworkItem(network);
		}
	}

	// Clear the selection of the view whose menu was shown
	@Override
	public void onDestroyOptionsMenu() {
		if (selectedView != null) {
			selectedView.setSelected(false);
			selectedView = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		domain.removeListener(this);
	}

	/**
	 * During a refresh only the row's syncing look is cleared, since the full rebuild follows when
	 * syncNetworks empties its list; otherwise a rebuild is posted.
	 */
	@Override
	public void onNetworkSynced(Network2 network) {
		if (network.isLoaded()) {
			if (refreshing) {
				setNetworkSyncing(network, false);
			} else {
				postListUpdate();
			}
		} else {
			removeNetworkItem(network);
		}
	}

	@Override
	public void onNetworkOpened(Network2 network) {
		postListUpdate();
	}

	/**
	 	Remove the item view.
	 */
	public final void removeNetworkItem(Network2 network) {
		View view = findNetworkView(network);

		// The network leaves the list field even when it has no row, so rebuilds omit it until
		// reloadNetworks runs again.
		networks.remove(network);

		if (view != null) {
			ViewManager parent = (ViewManager) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
	}

	/**
	 	Remove the item view and any network data associated with it.
	 */
	public final void removeNetworkView(View view) {
		Network2 network = (Network2)view.getTag();
		
		networks.remove(network);

		// The network's data is removed before its row, and the row is removed only if the layout
		// still exists.
		network.removeNetwork();

		View layout = getView();

		if (layout != null) {
			ViewGroup list = (ViewGroup)layout.findViewById(R.id.network_list);
			list.removeView(view);
		}
	}

	/**
	 * Asks the user to type a random number from 0 to 999 before deletion. The listener gets the
	 * edit field and the expected number to compare. Shared networks (those with an id) and
	 * private ones get different warning texts.
	 */
	public final void confirmNetworkRemoval(View view) {
		Network2 network = (Network2)view.getTag();
		
		final LayoutInflater inflater = Casa.instance.getLayoutInflater();
		
		View dialogView = inflater.inflate(R.layout.dialog_reset_with_email, null);

		// Make the edit have number only
		EditText edit = (EditText)dialogView.findViewById(R.id.resetemail);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit.setSingleLine();

		UiUtils.showKeyboard(Casa.instance, edit);
		edit.setText("");

		Random random = new Random(System.currentTimeMillis());
		int random4 = random.nextInt(1000);
        
		String message = (network.networkId != null) ? UiUtils.getString(Casa.instance, R.string.network_removeWarningShared) : UiUtils.getString(Casa.instance, R.string.network_removeWarningPrivate);
        message += "\n\n" + UiUtils.formatString(Casa.instance, R.string.network_removeEnterCode, Integer.valueOf(random4));
          
		ConfirmDeleteDialogListener listener = new ConfirmDeleteDialogListener(this, edit, random4, network, view);
		
		AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, R.string.network_reallyRemove, null, -1, message, R.string.btn_yes, listener, R.string.btn_no, null);
        builder.setView(dialogView);
      
        UiUtils.showDialog(Casa.instance, "deleteNetwork", builder, true);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A null configuration is not passed on to the superclass.
		if (newConfig != null) {
			super.onConfigurationChanged(newConfig);
		}
	}
	
	/**
	 * Sets the title and the back and refresh buttons only when the superclass reports an update,
	 * and returns its result.
	 */
	@Override
	public boolean updateNavigation(boolean automatic) {
		if (super.updateNavigation(automatic)) {
			ActionBarHelper actionBar = getActionBarController();

			if (actionBar != null) {
				actionBar.setTitleText(title);
				actionBar.resetActions(false, this);
	
				actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
				actionBar.setRightText("", "refresh", UiUtils.getDrawable(Casa.instance, R.drawable.icon_sync), this, true);
			}
			
			return true;
		} else {
			return false;
		}
	}
	
}
