/*
 * Shows the users who hold roles on a site, or on a network when no site is set, and lets them be
 * added, edited and removed. loadSiteAcl fetches the list from the cloud, and onPopupLayout turns
 * roles into rows tagged with their Invitation. A row tap opens RolePageFragment for that entry,
 * and the add action opens an email dialog. A long press selects a row and opens a menu whose
 * delete item comes back to onClick, which acts on selectedRow; onPause clears that selection.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.cloud.request.AclCallback;
import app.cloud.request.ResultCode;
import app.bluetooth.device.BooleanCallback;
import app.control.AccessRole;
import app.control.Invitation;
import app.control.Network2;
import app.control.Profile;
import app.control.Site;
import app.util.Log2;
import app.util.UiUtils;

import java.util.Iterator;
import java.util.List;

public class UnitPage extends Popover implements FormListener, View.OnLongClickListener {
   /**
    * When null, loading, adding and deleting all do nothing.
    */
   public Domain domain;
   /**
    * Takes the place of site in loadSiteAcl when site is null, and is always passed to the delete
    * request.
    */
   public Network2 network;
   public Site site;
   /**
    * A null list leaves onPopupLayout without effect; an empty one makes the add dialog prefill
    * the user's own email.
    */
   public List<Invitation> roles;
   /**
    * Set by a long press, read by the delete branch of onClick and cleared in onPause.
    */
   public View selectedRow;
   public BooleanCallback resultCallback;

   @Override
   public boolean updateNavigation(boolean completed) {
      if(super.updateNavigation(completed)) {
         ActionBarHelper ui = this.getActionBarController();
         if(ui != null) {
            ui.setTitle(R.string.user_privileges);
            ui.resetActions(false, this);
            ui.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.valueOf(true));
            // The right action shows only the add icon, with empty text.
            ui.setRightText("", "add", UiUtils.getDrawable(Casa.instance, R.drawable.icon_add), this, Boolean.valueOf(true));
         }

         return true;
      } else {
         return false;
      }
   }

   public void loadSiteAcl(String errorMessage){
      Domain domain = this.domain;
      if(domain != null){
         CloudConnector connector = domain.cloudConnector;
         Site site = this.site;
         Network2 network = this.network;
         UiThreadCallback callback = new UiThreadCallback(this, errorMessage);
         // a site needs a signed-in session, a network needs its cloud id
         if(site != null && connector.domain.session == null || site == null && (network == null || network.networkId == null)) {
            // The failure is reported synchronously, before any request is sent.
            callback.onResult(ResultCode.ResultFailed, null);
         } else {
            // Example: site id 42 gives "site/42/acl", and a network with networkId "abc" gives
            // "network/abc/acl".
            String path = (site != null ? "site/" + site.siteId : "network/" + network.networkId) + "/acl";
            // Only network requests pass the network's session; site requests pass null. The reply
            // goes through AclCallback to the UiThreadCallback, which carries errorMessage.
            connector.sendRequest(path, "getSiteAcl " + path + ": ", site == null ? network.session : null, true, "GET", null, 3,
                  new AclCallback(connector, callback));
         }
      }
   }

   public void showAddUserDialog() {
      if(this.domain != null) {
         View view = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_reset_with_email, null);
         final EditText address = (EditText)view.findViewById(R.id.resetemail);
         address.setHint(R.string.placeholder_requiredEmail);
         // with no users yet, suggest the signed-in user's own address
         if(this.roles.isEmpty() && this.domain.profile != null) {
            address.setText(this.domain.profile.email);
         }

         UiUtils.showKeyboard(Casa.instance, address);
         // The OK listener gets the EditText itself, so it reads the address when OK is pressed,
         // not now.
         AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, R.string.add_user_role_title, null, R.string.add_user_role_message, null, R.string.btn_ok, new AddUserListener(this, address), R.string.btn_cancel, null);
         builder.setView(view);
         UiUtils.showDialog(Casa.instance, "addUser", builder, true);
      }

   }

   public void openRoleEditor(Invitation acl) {
      Log2.debug(this + " open role " + acl);
      Site session = this.site;
      Network2 network = this.network;
      Domain domain = null;
      Popover page = newPopover(RolePageFragment.class.getName(), this.parentPopover, null, null);
      // The fields below are set only after UI.openPage returns, so they are still unset during
      // that call.
      UI.openPage(page, "ChangeRolePage", true, true);
      RolePageFragment rolePage = (RolePageFragment)page;
      rolePage.session = session;
      // The role page's session field takes the Site, and its site field takes the Network2.
      rolePage.site = network;
      rolePage.selectedRole = acl;
      // The domain comes from the site first, then from the network; with neither, the role page
      // gets no cloud connector.
      if(session != null) {
         domain = session.domain;
      } else if(network != null) {
         domain = network.domain;
      }

      rolePage.cloudConnector = domain != null?domain.cloudConnector:null;
      Log2.debug(rolePage + " init site=" + session + " network=" + network + " acl=" + acl);
   }

   /**
    * The cloud added the user: the list is loaded again, which shows the new row.
    */
   public void onRoleAdded(String userName) {
      Log2.debug(this + " user added " + userName);
      loadSiteAcl(null);
   }

   public void showAlert(int message) {
      UiUtils.dialogShown = false;
      UiUtils.showAlert(Casa.instance, "SitePrivilegesPageAlert", message, R.string.btn_ok, null, -1, null);
   }

   @Override
   public void onPopupLayout() {
      View mainView = this.getView();
      // When roles is null, nothing is removed or rebuilt, so earlier rows stay on
      // screen.
      if(mainView != null && this.roles != null) {
         LinearLayout users = (LinearLayout) mainView.findViewById(R.id.schedule_event_container);
         // A missing container is reported and no rows are built.
         if(users == null) {
            UiUtils.reportMissingView(this);
         } else {
            // Old rows are removed first, so each rebuild shows the list once instead of adding to
            // it.
            users.removeAllViews();
            Iterator<Invitation> iterator = this.roles.iterator();

            while(iterator.hasNext()) {
               Invitation acl = iterator.next();
               View row = Casa.instance.getLayoutInflater().inflate(R.layout.event_item, null);
               ViewGroup rowLayout = (ViewGroup)row.findViewById(R.id.event_item);
               ImageView image = (ImageView)rowLayout.getChildAt(0);
               image.setImageResource(R.drawable.icon_account);
               Casa.instance.ui.applyFilterTo(image, true, false);
               ((TextView)row.findViewById(R.id.event_item_title)).setText(acl.name);
               ((TextView)row.findViewById(R.id.event_item_subtitle)).setText(((Profile)acl.user).email);
               TextView accessRole = (TextView)row.findViewById(R.id.event_item_level);
               accessRole.setVisibility(View.VISIBLE);
               accessRole.setText(AccessRole.getLabel(Casa.instance, acl.role));
               // The Invitation tag is what onClick and onLongClick use to tell user rows from the
               // action bar buttons.
               row.setTag(acl);
               row.setOnClickListener(this);
               row.setLongClickable(true);
               row.setOnLongClickListener(this);
               users.addView(row);
            }

         }
      }
   }

   @Override
   public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Log2.debug(this + " onCreateView");
      // The inflated page is wrapped in a ScrollView, and fillViewport stretches short content to
      // the full height.
      ScrollView scroll = new ScrollView(Casa.instance);
      scroll.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
      View view = inflater.inflate(R.layout.schedule_page, container, false);
      scroll.addView(view);
      scroll.setFillViewport(true);
      return scroll;
   }

   @Override
   @SuppressLint("ResourceType")
   public void onClick(View view) {
      Log2.debug(this + " onClick " + view);
      // String tags are checked before Invitation rows and before the delete menu item, which is
      // matched by its id.
      if(view.getTag() == "back") {
         UiUtils.closePage(Casa.instance, this.parentPopover, this);
      } else if(view.getTag() == "add") {
         Log2.debug(this + " add new user");
         this.showAddUserDialog();
      } else if(view.getTag() instanceof Invitation) {
         this.openRoleEditor((Invitation)view.getTag());
      } else if(view.getId() == R.string.btn_delete && this.selectedRow != null) {
         // The selected row's tag is the Invitation set in onPopupLayout.
         Invitation acl = (Invitation)this.selectedRow.getTag();
         if(acl != null && this.domain != null) {
            // The user's id and this page's network go to the request, and DeleteCallback handles
            // the answer.
            this.domain.cloudConnector.requestNetworkDownload(acl, ((Profile)acl.user).userId, this.network, new DeleteCallback(this));
         }
      }

   }

   @Override
   public boolean onLongClick(View view) {
      // Returning true consumes the long press, so Android does not also deliver a click to the
      // row.
      if(view.getTag() instanceof Invitation) {
         this.selectedRow = view;
         view.setSelected(true);
         MenuDialog menu = MenuDialog.create(Casa.instance);
         menu.addItem(R.string.btn_delete, this);
         menu.show(this, "SitePrivileges", view);
         return true;
      } else {
         return false;
      }
   }

   @Override
   public void showHelp() {
      HelpDialog fragment = HelpDialog.create(Casa.instance, this.parentPopover);
      // The first help row's text depends on whether a site or a network is shown.
      int res = this.site != null?R.string.help_site_privileges_users:R.string.help_network_privileges_users;
      LightingColorFilter filter = UiUtils.highlightFilter;
      fragment.addIconRow(R.drawable.icon_account, res, filter);
      fragment.addIconRow(R.drawable.icon_add, R.string.help_site_privileges_add, filter);
      fragment.addIconRow(android.R.drawable.ic_delete, R.string.help_privileges_delete_android, null);
      fragment.show(Casa.instance.getSupportFragmentManager(), "SitePrivilegesPageHelp");
   }

   @Override
   public void onPause() {
      super.onPause();
      // Clearing the selection also turns off the delete branch of onClick until the next long
      // press.
      if(this.selectedRow != null) {
         this.selectedRow.setSelected(false);
         this.selectedRow = null;
      }
   }
}
