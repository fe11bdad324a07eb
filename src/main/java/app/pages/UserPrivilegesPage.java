/*
 * Popover page that lists the invitations of the current user's profile in two lists, sites and
 * networks, each with a header and an empty-state label. A long press on a row remembers its
 * invitation and opens a menu with a delete action. Choosing delete sends a cloud request that
 * fits the invitation's item type, with a DeleteResultHandler holding the matching failure
 * message. The action bar carries a back button that closes the page, and a help dialog explains
 * the icons.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.cloud.request.ResultCode;
import app.cloud.request.SiteCommand;
import app.control.AccessRole;
import app.control.Invitation;
import app.control.ItemIcon;
import app.control.Network2;
import app.control.Profile;
import app.control.Site;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Collection;

public class UserPrivilegesPage extends Popover implements FormListener, View.OnLongClickListener {

    /**
     * Profile of the current user, reloaded from the app domain on every layout pass. While it is
     * null, the lists are not filled.
     */
    public Profile user;
    /**
     * Target of the delete action; while it is null, delete does nothing.
     */
    public Invitation selectedItem;
    /**
     * Help row added to the page container. It is kept so a second one is not added while it is
     * still attached there.
     */
    private View helpRow;

    @Override
    public boolean updateNavigation(boolean justCreated) {
        // A refusal from the base class is passed up, and then no title or back button is set.
        if (!super.updateNavigation(justCreated))
            return false;

        ActionBarHelper helper = getActionBarController();
        if (helper != null) {
            helper.resetActions(false, this);
            helper.setTitle(R.string.user_privileges);
            Casa casa = Casa.instance;
            // The "back" tag set here is what onClick matches to close the page.
            helper.setLeftText(UiUtils.getString(casa, R.string.btn_back), "back", UiUtils.getDrawable(casa, R.drawable.icon_back), this, true);
        }
        return true;
    }

    public final void populateList(ViewGroup list, TextView emptyItemView, Collection<Invitation> items) {
        boolean hasData = !items.isEmpty();
        ViewGroup _list = (ViewGroup) list.getParent();
        // The header is taken as the sibling just before the list in the list's parent, so each
        // header must sit directly above its list in the layout.
        View header = _list.getChildAt(_list.indexOfChild(list) - 1);
        header.setVisibility(hasData ? View.VISIBLE : View.GONE);
        list.setVisibility(hasData ? View.VISIBLE : View.GONE);
        emptyItemView.setVisibility(hasData ? View.GONE : View.VISIBLE);
        // Old rows are removed on every call, including when the collection is empty.
        list.removeAllViews();
        
        if (!hasData) return;
        
        for (Invitation invitation : items) {
            // Each row reuses the network item layout with its activity view hidden. Its tag holds
            // the invitation so onLongClick can find it.
            View view = Casa.instance.getLayoutInflater().inflate(R.layout.network_item, null);
            view.findViewById(R.id.network_item_activity).setVisibility(View.GONE);
            view.setTag(invitation);
            view.setLongClickable(true);
            view.setOnLongClickListener(this);
            ImageView image = (ImageView)view.findViewById(R.id.network_item_icon);
            // An invitation without an item gets no icon bitmap.
            image.setImageBitmap((invitation.item != null)
                    ? invitation.item.getIcon() : null);
            Casa.instance.ui.applyFilterTo(image, true, false);
            ((TextView)view.findViewById(R.id.network_item_label)).setText (invitation.name);
            ((TextView)view.findViewById(R.id.network_item_detail)).setText(AccessRole.getLabel(Casa.instance, invitation.role));
            list.addView(view);
        }
    }

    @Override
    public void onPopupLayout() {
        Casa casa = Casa.instance;
        // The user is refreshed from the domain profile each time. With no view or no profile,
        // nothing is drawn.
        user = casa.domain.profile;

        View pageView = getView();
        if ((pageView == null) || (user == null))
            return;

        TextView sitesEmpty = (TextView)pageView.findViewById(R.id.user_privileges_sites_empty);
        TextView networksEmpty = (TextView)pageView.findViewById(R.id.user_privileges_networks_empty);
        
        ViewGroup sitesList = (ViewGroup)pageView.findViewById(R.id.user_privileges_sites);
        ViewGroup networksList = (ViewGroup)pageView.findViewById(R.id.user_privileges_networks);
        
        Collection<Invitation> sites = user.getSiteInvitations();
        // Network invitations are copied into a new list. Site invitations are used as
        // getSiteInvitations returns them.
        Collection<Invitation> networks = new ArrayList(user.networkInvitations);
        populateList(sitesList, sitesEmpty, sites);
        populateList(networksList, networksEmpty, networks);
        
        // The help row is added only when the networks list has entries, that is, when its empty
        // label is hidden. The container is the first child of the page's root view, which must be
        // a ViewGroup.
        if (networksEmpty.getVisibility() == View.GONE) {
            ViewGroup container = (ViewGroup) ((ViewGroup) pageView).getChildAt(0);
            // A new help row is made when none exists or when the old one is not attached to this
            // container.
            if (helpRow == null || helpRow.getParent() != container) {
                // Row with Help-Button
                helpRow = UiUtils.createHelpRow(casa);
                container.addView(helpRow);
            }
        }
    }

    @Override
    @SuppressLint("ResourceType")
    public void onClick(View v) {
        Casa casa = Casa.instance;
        UiUtils.hideKeyboard(getView(), casa, this.parentPopover);
        Object tag = v.getTag();
        // Compared by reference with the "back" literal set in updateNavigation. Java interns
        // string literals, so the same constant matches.
        if (tag == "back") {
            UiUtils.closePage(casa, this.parentPopover, this);
        } else if (v.getId() == R.string.btn_delete) {
            Invitation invitation = selectedItem;
            if (invitation != null) {
                final ItemIcon object = invitation.item;
                // The message stays -1 when the item is neither a Site nor a Network2.
                int message = -1;
                if (object instanceof Site)
                    message = R.string.site_acl_delete_failed;
                else if (object instanceof Network2)
                    message = R.string.network_acl_delete_failed;
                DeleteResultHandler handler = new DeleteResultHandler(this, message);
                if ((invitation.item instanceof Site)) {
                    // Site invitations go through requestNetworkDownload with the user's id and
                    // the handler.
                    Casa.instance.cloudConnector.requestNetworkDownload(invitation, user.userId, null, handler);
                } else if ((invitation.item instanceof Network2)) {
                    CloudConnector connector = casa.cloudConnector;
                    // Network invitations need a profile on the connector; without one, the
                    // handler gets ResultFailed at once. Items of any other type send no request.
                    if (invitation != null && connector.domain.profile != null) {
                        connector.checkConnection(new SiteCommand(connector, invitation, handler));
                    } else {
                        handler.onResult(ResultCode.ResultFailed, null);
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onLongClick(View v) {
        // Returns true, consuming the long press, only for rows tagged with an invitation. The
        // menu's delete item calls back into onClick.
        if ((v.getTag() instanceof Invitation)) {
            // Remembered for the delete action; onDestroyOptionsMenu resets it.
            selectedItem = (Invitation) v.getTag();
            Casa casa = Casa.instance;
            MenuDialog menu = MenuDialog.create(casa);
            menu.addItem(R.string.btn_delete, this);
            menu.show(this, "Acl", v);
            return true;
        }
        return false;
    }

    @Override
    public void showHelp() {
        Casa casa = Casa.instance;
        HelpDialog f = HelpDialog.create(casa, parentPopover);
        LightingColorFilter col = UiUtils.highlightFilter;
        f.addIconRow(R.drawable.icon_sites, R.string.help_user_privileges_sites, col);
        f.addIconRow(R.drawable.icon_network, R.string.help_user_privileges_networks, col);
        // The delete row uses the platform delete icon with no highlight filter, unlike the two
        // rows above.
        f.addIconRow(android.R.drawable.ic_delete, R.string.help_user_privileges_delete_android, null);
        f.show(casa.getSupportFragmentManager(), "UserPrivilegesPageHelp");
    }
    
    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        // Inflated without attaching. The root must be a ViewGroup whose first child receives the
        // help row in onPopupLayout.
        return inflater.inflate(R.layout.user_privileges_page, container, false);
    }

    @Override
    public void onDestroyOptionsMenu() {
        selectedItem = null;
    }

    @Override
    public String toString() {
        // Includes the user, so debug lines show whose privileges the page lists.
        return super.toString() + "{user=" + user + "} ";
    }
    
}
