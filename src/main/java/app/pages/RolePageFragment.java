/*
 * Shows one invited user with three access role rows and sends a role change to the cloud when a
 * different role is tapped. onPopupLayout fills the user row from an event_item layout and wires
 * each role row to onClick. It also marks the current role with a highlighted check and gives the
 * other rows arrows. onClick turns the tapped row into a 1-based role number, ignores the role
 * already held, and sends an UpdateRequest through the cloud connector with a RoleChangeCallback.
 * The three id arrays are parallel: index i in each refers to the same role.
 */
package app.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.cloud.request.ResultCode;
import app.cloud.request.UpdateRequest;
import app.control.AccessRole;
import app.control.Invitation;
import app.control.Network2;
import app.control.Profile;
import app.control.Site;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

public class RolePageFragment extends Popover {
	/**
	 * Row ids in role order; position plus one is the role number that onClick and onPopupLayout
	 * compare with the role ordinal.
	 */
	public final int[] roleIds = new int[]{R.id.user_role, R.id.manager_role, R.id.admin_role};
	public final int[] roleCheckIds = new int[]{R.id.user_role_cb, R.id.manager_role_cb, R.id.admin_role_cb};
	public final int[] roleIconIds = new int[]{R.id.user_role_icon, R.id.manager_role_icon, R.id.admin_role_icon};
	/**
	 * onClick reads this invitation's role and user, so it must be set before a role row is
	 * tapped.
	 */
	public Invitation selectedRole;
	public Site session;
	public Network2 site;
	public CloudConnector cloudConnector;
	/**
	 * Rebuilt on each layout with the check image views, in roleCheckIds order.
	 */
	public ImageView[] roleCheckIcons;

	@Override
	public void onPopupLayout() {
		View contentView=this.getView();
		// Layout needs a view, an invitation, and either a session or a network; otherwise nothing
		// is drawn.
		if (contentView==null || selectedRole==null || (session==null && site==null)) return;
		ViewGroup userContainer=(ViewGroup)contentView.findViewById(R.id.role_page_user_container);
		// Clearing first keeps repeated layouts from stacking several user rows.
		userContainer.removeAllViews();
		Invitation invitation=selectedRole;
		LayoutInflater inflater=Casa.instance.getLayoutInflater();
		View userView=inflater.inflate(R.layout.event_item,null);
		ViewGroup contentGroup=(ViewGroup)userView.findViewById(R.id.event_item);
		// The first child of the event_item group is used as the row icon.
		ImageView imageView=(ImageView)contentGroup.getChildAt(0);
		((TextView)userView.findViewById(R.id.event_item_title)).setText(invitation.name);
		imageView.setImageResource(R.drawable.icon_account);
		Casa.instance.ui.applyFilterTo(imageView,true,false);
		((TextView)userView.findViewById(R.id.event_item_subtitle)).setText(((Profile)invitation.user).email);
		View levelView=userView.findViewById(R.id.event_item_level);
		// hide the view that follows the level label
		contentGroup.getChildAt(contentGroup.indexOfChild(levelView)+1).setVisibility(View.GONE);
		userView.setTag(invitation);
		// Using this fragment as the listener routes taps on the user row to onClick, where its
		// tag is not "back" and its id is checked against the role rows.
		userView.setOnClickListener(this);
		Log2.debug("user view: "+userView);
		userContainer.addView(userView);
		for (int roleId : roleIds) {
			contentView.findViewById(roleId).setOnClickListener(this);
		}
		View[] roleIcons=new View[roleIconIds.length];
		int iconIndex=0;
		for (int roleIconId : roleIconIds) {
			roleIcons[iconIndex++]=contentView.findViewById(roleIconId);
		}
		Casa.instance.ui.applyFilterToViews(roleIcons,true,false);
		roleCheckIcons=new ImageView[roleCheckIds.length];
		for (int roleCheckIndex = 0; roleCheckIndex< roleCheckIds.length; roleCheckIndex++) {
			roleCheckIcons[roleCheckIndex]=(ImageView)contentView.findViewById(roleCheckIds[roleCheckIndex]);
		}
		// role ordinals start at 1, so the current role is at index ordinal - 1
		for (int iconIndex2 = 0; iconIndex2< roleCheckIcons.length; iconIndex2++) {
			Drawable checkDrawable;
			// For example, if the role's ordinal is 2, index 1 gets the check and indices 0 and 2
			// get arrows.
			if (iconIndex2+1==selectedRole.role.ordinal()) {
				// mutate gives this drawable its own state, so the highlight filter does not tint
				// other uses of the same resource.
				checkDrawable=UiUtils.getDrawable(Casa.instance,R.drawable.icon_checked).mutate();
				checkDrawable.setColorFilter(UiUtils.highlightFilter);
				roleCheckIcons[iconIndex2].setImageDrawable(checkDrawable);
			}
			else {
				checkDrawable=UiUtils.getDrawable(Casa.instance,R.drawable.icon_arrow);
				roleCheckIcons[iconIndex2].setImageDrawable(checkDrawable);
			}
		}
	}

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log2.debug(this+" onCreateView");
		// The role layout is wrapped in a ScrollView with fillViewport, so it stretches to full
		// height when short and scrolls when tall.
		ScrollView scrollView=new ScrollView(Casa.instance);
		scrollView.setBackgroundColor(UiUtils.getColor(Casa.instance,R.color.lightbackground));
		View rootLayout=inflater.inflate(R.layout.role_page,container,false);
		scrollView.addView(rootLayout);
		scrollView.setFillViewport(true);
		return scrollView;
	}

	@Override
	public void onClick(View view) {
		Log2.debug(this+" onClick "+view);
		if (view.getTag()=="back") {
			UiUtils.closePage(Casa.instance,parentPopover,this);
		}
		else {
			int id=view.getId();
			// Example: tapping the second id in roleIds breaks the loop with roleNumber at 2; a
			// view whose id is not in roleIds leaves found false.
			int roleNumber=1;
			boolean found=false;
			for (int roleId : roleIds) {
				if (roleId!=id) roleNumber++;
				else {
					found=true;
					break;
				}
			}
			// Tapping the role already held, or a view that is not a role row, sends nothing.
			if (!found || roleNumber==selectedRole.role.ordinal()) return;
			Invitation invitation=selectedRole;
			Profile profile=(Profile)invitation.user;
			// With no cloud connector, the tap is dropped and the callback is never called.
			if (cloudConnector !=null) {
				Network2 network=site;
				String email=profile.email;
				AccessRole role=AccessRole.fromOrdinal(roleNumber);
				RoleChangeCallback callback=new RoleChangeCallback(this);
				// When any required value is missing, the callback gets ResultFailed directly so
				// the normal failure path runs.
				// A site's roles need the signed-in user's session (a current site has no current network).
				if (invitation!=null && (cloudConnector.domain.session!=null || network!=null) && email!=null) {
					cloudConnector.checkConnection(new UpdateRequest(cloudConnector,network,invitation,role,email,callback));
				}
				else {
					callback.onResult(ResultCode.ResultFailed,null);
				}
			}
		}
	}

	@Override
	public boolean updateNavigation(boolean completed) {
		// The title and back button are set only when the base class reports that the navigation
		// was updated, and that same result is returned.
		if (super.updateNavigation(completed)) {
			ActionBarHelper actionBarController = getActionBarController();
			if (actionBarController != null) {
				actionBarController.setTitle(R.string.role_select);
				actionBarController.resetActions(false, this);
				actionBarController.setLeftText(UiUtils.getString(Casa.instance,R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance,R.drawable.icon_back), this,Boolean.TRUE);
			}
			return true;
		}
		return false;
	}
}
