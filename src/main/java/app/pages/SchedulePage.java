/*
 * Shows the scheduled events of the current network or site group in a popover, and lets managers
 * edit them. loadEvents fills the events list from the app's domain only when it is null.
 * createChildView builds a cached scroll view whose layout depends on whether the list is empty,
 * and onPopupLayout fills that view with one row per event. Action bar buttons, rows and the
 * long-press menu all route through onClick, keyed by view tag or id. restoreNavigation drops the
 * cached view and list to force a rebuild, or defers the rebuild through pendingRefresh when the
 * page is not on top. Edits made in edit mode stay in the list until "done" writes them back.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.bluetooth.device.BooleanCallback;
import app.control.AccessRole;
import app.control.AppHandlers;
import app.control.BitmapSource;
import app.control.Event;
import app.control.Network2;
import app.control.Scene;
import app.control.SceneEntry;
import app.control.Site;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SchedulePage extends Popover implements View.OnLongClickListener, FormListener, View.OnTouchListener
{
    /**
     * Row container looked up in onPopupLayout. It stays null until a non-empty list has been laid
     * out.
     */
    public LinearLayout eventContainer;
    /**
     * Row under the long-press menu; its tag is the event that Delete acts on.
     */
    public View selectedView;
    public String title;
    public boolean editing;
    /**
     * Reread from the domain by loadEvents, which takes events from site when it is set and from
     * siteGroup otherwise.
     */
    public Network2 site;
    public Site siteGroup;
    /**
     * Null means not loaded, and loadEvents refills it only in that case.
     */
    public List<? extends Event> events;
    public View pageView;
    /** Set when the page has to be rebuilt once it is back on top of the stack. */
    public boolean pendingRefresh;
    /**
     * Event count the current layout was built for. -1 means nothing is built, so createChildView
     * loads and counts again.
     */
    public int eventCount = -1;
    /**
     * Row to scroll to after layout, or -1. loadEvents keeps it only when it points at the last
     * event.
     */
    public int scrollToIndex = -1;

    /** Drag and drop support; null when there are no events. */
    public DragReorderListener dragHandler;


    // |||||||||||||||||||||||||||||||||||| CALLBACK INTERFACE |||||||||||||||||||||||||||||||||||

    /** For selecting events. */
    public interface EventCallback
    {
        public void onEventPicked(Event event);
    }

    
    // ||||||||||||||||||||||||||||||||||||| BASEFRAGMENT FUNCTIONS ||||||||||||||||||||||||||||||||||||||

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log2.debug(this + " onCreateView");
        pendingRefresh = false;
        // Counting only when unset keeps the count the layout was chosen for, which onPopupLayout
        // compares against later.
        if (eventCount == -1)
        {
            loadEvents();
            eventCount = events.size();
        }

        // Reuse the cached page view unless it is missing or still attached elsewhere.
        if (pageView == null || pageView.getParent() != null)
        {
            ScrollView scroll = new ScrollView(Casa.instance);
            scroll.setBackgroundColor(UiUtils.getColor(Casa.instance, 
                    R.color.lightbackground));
            // The empty or list layout is fixed once per built view, so switching between them
            // later needs a full rebuild.
            scroll.addView(inflater.inflate(eventCount == 0
                    ? R.layout.empty_schedule
                    : R.layout.schedule_page, container, false));
            scroll.setFillViewport(true);
            pageView = scroll;
        }
        return pageView;
    }

    @Override
    public void onPopupLayout()
    {
        // A layout is happening now, so any deferred rebuild counts as done.
        pendingRefresh = false;

        final View view = getView();
        if (view == null) return;
        // A view other than the cached one means this scroll view is not on screen, so the page is
        // rebuilt instead of filled.
        if (view != pageView)
        {
            restoreNavigation();
            return;
        }
        // Does nothing if events is still loaded; restoreNavigation and onDestroyView null it to
        // force a reload.
        loadEvents();
        final int newCount = events.size();
        final int oldCount = eventCount;
        eventCount = newCount;
        // Rebuilds when the count crosses zero, because the inflated layout no longer fits. Old 0
        // and new 3 gives min 0, so the empty layout is replaced; old 2 and new 5 keeps the layout
        // and only refills rows. Setting eventCount to -1 makes createChildView count again.
        if (oldCount != newCount && Math.min(oldCount, newCount) <= 0)
        {
            eventCount = -1;
            restoreNavigation();
            return;
        }

        if (events.isEmpty())
        {
            dragHandler = null; //stop dragging
            ImageView empty_schedule = (ImageView)view.findViewById(R.id.empty_schedule_image);
            UiUtils.tintImage(Casa.instance,empty_schedule, true);
            TextView empty_schedule_button = (TextView)view.findViewById(R.id.empty_schedule_button);
            empty_schedule_button.setTextColor(UiUtils.getColor(Casa.instance, Casa.instance.ui.isTopVendor() ? R.color.highlightColorDark : R.color.highlightColor));

            // Only managers get the add button on the empty page, and onClick recognises it by its
            // id.
            if (canEdit())
            {
                empty_schedule_button.setOnClickListener(this);
                empty_schedule_button.setVisibility(View.VISIBLE);
            }
            else
            {
                empty_schedule_button.setVisibility(View.GONE);
            }
        }
        else
        {
            // Use drag and drop to change orders of events.
            dragHandler = new DragReorderListener()
            {
                @Override
                public Casa getHost()
                {
                    return Casa.instance;
                }
    
                @Override
                public int getNameViewId()
                {
                    return R.id.event_move;
                }
    
                @Override
                public LinearLayout getListLayout()
                {
                    return eventContainer;
                }
    
                @Override
                public List<? extends BitmapSource> getItems()
                {
                    return events;
                }
    
                @Override
                public void saveItems(List<? extends BitmapSource> items)
                {
                }
    
            };
            
            eventContainer = (LinearLayout)view.findViewById(R.id.schedule_event_container);
            // Rows are rebuilt from scratch on every layout, so earlier rows are cleared first.
            eventContainer.removeAllViews();
            for (Event event : events)
            {
                LinearLayout container = eventContainer;
                LayoutInflater layout = Casa.instance.getLayoutInflater();
                View eventLayout = layout.inflate(R.layout.event_item, null);
                ViewGroup eventView = (ViewGroup)eventLayout.findViewById(R.id.event_item);
                Casa.instance.ui.applyFilterTo(eventView.getChildAt(0), true, false);

                // Create title using the names of all scenes to play and the target level
                TextView rowTitle = (TextView)eventLayout.findViewById(R.id.event_item_title);
                String text = null;
                ArrayList<SceneEntry> scenes = (ArrayList<SceneEntry>) event.getTargets();
                if (!scenes.isEmpty())
                {
                    StringBuilder sb = new StringBuilder(80);
                    // Each scene is written as name@percent, with a comma between entries.
                    for (SceneEntry entry : scenes)
                    {
                        if (sb.length() > 0)
                        {
                            sb.append(", ");
                        }
                        Scene scene = entry.scene;
                        if (scene != null)
                        {
                            String name = scene.name;
                            if (!UiUtils.hasText(name))
                            {
                                // A blank name is shown as ??? so the row never shows a bare
                                // percentage.
                                name = "???";
                            }
                            sb.append(name);
                            // The level is a fraction: 0.75 rounds to 75 and prints as "@75%".
                            // Locale.US keeps the digits ASCII.
                            int pct = Math.round(entry.level * 100.0f);
                            sb.append(String.format(Locale.US, "@%d%%", pct));
                        }
                    }
                    text = sb.toString();
                }
                else
                {
                    // An event with no targets shows a fixed message instead.
                    text = UiUtils.getString(event.network.domain.casa, R.string.event_noScenesSelected);
                }
                
                rowTitle.setText(text);

                // Create subtitle using time information
                TextView rowSubtitle = (TextView)eventLayout.findViewById(R.id.event_item_subtitle);
                StringBuilder timeTitle = new StringBuilder();

                if (event.startTime != null)
                {
                    timeTitle.append(event.startTime.getDateText());
                    timeTitle.append(' ');
                    timeTitle.append(event.startTime.getTimeText());
                }
                else
                {
                    // An empty-set sign stands in for a missing start.
                    timeTitle.append('\u2205');
                }

                if (event.endTime != null)
                {
                    // The arrow separates the start from the end.
                    timeTitle.append(" \u2794 ");
                    String endDay = event.endTime.getDateText();
                    // When the end falls on a different day than the start, the end date goes on a
                    // new line. When there is no start, the end date is shown alone. On the same
                    // day, only the end time follows the arrow.
                    if (event.startTime != null && event.startTime.getDateText().equals(endDay) == false)
                    {
                        // End is on another day than the start
                        timeTitle.append('\n');
                        timeTitle.append(endDay);
                        timeTitle.append(' ');
                    }
                    else if (event.startTime == null)
                    {
                        // No start, just the end
                        timeTitle.append(endDay);
                        timeTitle.append(' ');
                    }
                    timeTitle.append(event.endTime.getTimeText());
                }
                else if (event.duration > 0)
                {
                    // Duration as " [h:mm]"
                    String duration = String.format(Locale.US, " [%d:%02d]",
                            event.duration / 60, event.duration % 60);
                    // The duration is shown as hours and minutes: 135 gives " [2:15]" and 5 gives
                    // " [0:05]" through %02d.
                    timeTitle.append(duration);
                }
                else
                {
                    // No end and no duration
                    timeTitle.append(" \u2794 \u2205");
                }

                String subText = timeTitle.toString();
                rowSubtitle.setText(subText);


                // The tag links the row to its event for clicks, deletes, dragging and scrolling.
                eventLayout.setTag(event);
                // Non-managers get rows without click, long-press or drag handling.
                if (canEdit())
                {
                    eventLayout.setOnClickListener(this);
                    eventLayout.setOnLongClickListener(this);
                    // Rows accept drops through dragHandler, and touches on the row's handle go to
                    // onTouch, which starts a drag only in edit mode.
                    eventLayout.setOnDragListener(dragHandler);

                    // Drag handle.
                    eventLayout.findViewById(R.id.event_move).setOnTouchListener(this);
                }
                // A disabled event is dimmed by halving the opacity of the row's first two
                // children.
                if (!event.enabled)
                {
                    eventView = (LinearLayout)(eventLayout.findViewById(R.id.event_item));
                    eventView.getChildAt(0).setAlpha(0.5f);
                    eventView.getChildAt(1).setAlpha(0.5f);
                }
                container.addView(eventLayout);
            }

        }

        // Marks this as the current page and registers it with the dispatcher when one exists;
        // onDestroyView removes it from the domain's listeners.
        Casa.instance.ui.setCurrentPage(this);
        final EventDispatcher dispatcher = Casa.instance.domain.eventDispatcher;
        if (dispatcher != null)
        {
            dispatcher.register(this, null, -1L);
        }

        
        // Scroll to the requested event item.
        final int k = scrollToIndex;
        if (k != -1)
        {
            // Cleared at once so a later layout does not scroll again.
            scrollToIndex = -1;
            // Wait a moment, then scroll on the UI thread.
            AppHandlers.handler.postDelayed(new Runnable()
            {
                public boolean started;
                
                @Override
                public void run()
                {
                    // The runnable runs twice. The handler call after 100 ms only sets started and
                    // hands it to the UI thread, where the second call scrolls.
                    if (started == false)
                    {
                        started = true;
                        Casa.instance.runOnUiThread(this);
                    }
                    else
                    {
                        List<? extends Event> events = SchedulePage.this.events;
                        // k was captured before the delay, so it is checked against the list as it
                        // is now.
                        if (events != null && events.size() > k && k >= 0)
                        {
                            View eventView = pageView.findViewWithTag(events.get(k));
                            if (eventView != null)
                            {
                                // Scrolls the page so the row's top edge is at the top of the
                                // view.
                                pageView.scrollTo(0, eventView.getTop());
                                Log2.debug(SchedulePage.this+" moved to pos "+k+" view.top="+eventView.getTop());
                            }
                        }
                    }
                }
            }, 100L);
        }        
    }

    /** Click is easy case, we get directly to getTag and event. */
    @SuppressLint("ResourceType")
    @Override
    public void onClick(View view)
    {
        Log2.debug(this+" onClick "+view);

        // Action bar buttons are told apart by the tag strings set in updateActionBar.
        if (view.getTag() == "back")
        {
            UiUtils.closePage(Casa.instance, this.parentPopover, this);
            editing = false;
            return;
        }
        else if (view.getTag() == "edit")
        {
            // The result of the role check goes to EditScheduleCallback.
            runWithRoleCheck(new EditScheduleCallback(this));

            return;
        }
        else if (view.getTag() == "done")
        {
            // Store the edited list.
            if (events != null)
            {
                // events came from the network's getLocalEvents, so the network's events with
                // siteId > 0 are kept from its full list and placed first. The edited events
                // follow in their new order.
                if (site != null)
                {
                    final ArrayList<Event> finalEvents = new ArrayList<Event>();

                    // Keep the site events of the network and append the edited events.
                    for (Event event : site.getEventList())
                    {
                        if (event.siteId > 0)
                        {
                            finalEvents.add(event);
                        }
                    }

                    finalEvents.addAll(events);
                    site.setEvents(finalEvents);
                }
                else if (siteGroup != null)
                {
                    // Rebuild each network's list from its local events plus the matching site events.
                    for (Network2 network : siteGroup.networks)
                    {
                        final ArrayList<Event> finalEvents = new ArrayList<Event>(network.getLocalEvents());
                           
                        // Add the network's copy of each site event, matched by site id.
                        for (Event event : events)
                        {
                            Event siteEvent = network.findEventBySiteId(event.siteId);
                            if (siteEvent != null)
                            {
                                // Site events are added in the edited order, so reordering in the
                                // group view applies to every network.
                                finalEvents.add(siteEvent);
                            }
                            else
                            {
                                // Logged and skipped, so that network's list leaves this event
                                // out.
                                Log2.error(this+" onDone siteEvent="+event, null);
                            }
                        }
                        
                        network.setEvents(finalEvents);
                    }
                }
            } 
            // Leaving edit mode through updateActionBar hides the drag handles and restores the
            // normal buttons.
            editing = false;
            updateActionBar();
            return;
        }
        else if (view.getTag() == "refresh")
        {
            // Force a sync of the event list
            if (siteGroup != null)
            {
                for (Network2 network : siteGroup.networks)
                {
                    network.controller.sync();
                }
            }
            else if (site != null)
            {
                site.controller.sync();
            }
            return;
        }

        else if (view.getTag() == "add" || view.getId() == R.id.empty_schedule_button)
        {
            // There is nothing to add to without a network or a site group.
            if (site != null || siteGroup != null)
            {
                runWithRoleCheck(new AddEventCallback(this));
            }
            return;
        }
        
        // Delete chosen from the long-press menu.
        else if (view.getId() == R.string.btn_delete)
        {
            // Acts only on a row picked by long press whose tag is an event.
            if (selectedView != null && (site != null || siteGroup != null) && selectedView.getTag() instanceof Event)
            {
                // restoreNavigation drops the events for a rebuild that a folded detach/attach may skip.
                loadEvents();
                if (events != null)
                {
                    Event event = (Event)(selectedView.getTag());

                    // Only managers may delete.
                    if (canEdit())
                    {
                        // Identify which event this views is associated with
                        int eventId = event.getSite() != null ? event.siteId : event.id;

                        // Do UI update, removing the view from the container
                        View view1 = null;
                        // Rows are matched by the same site-or-local id rather than by object, so
                        // a row is found even if it holds another object with that id.
                        final int count = eventContainer != null ? eventContainer.getChildCount() : 0;
                        for (int j = 0; j < count; j++)
                        {
                            View v = eventContainer.getChildAt(j);
                            if (v.getTag() instanceof Event)
                            {
                                Event event2 = (Event)(v.getTag());
                                int localEventId = event2.getSite() != null ? event2.siteId : event2.id;
                                if (localEventId == eventId)
                                {
                                    view1 = v;
                                    break;
                                }
                            }
                        }
                        if (view1 != null)
                        {
                            eventContainer.removeView(view1);
                            // When the last row goes outside edit mode, the page is rebuilt into
                            // the empty layout.
                            if (eventContainer.getChildCount() == 0 && !editing)
                            {
                                restoreNavigation();
                            }
                        }

                        // Ok to actually delete!
                        if (editing)
                        {
                            // In edit mode, removal only changes the in-memory list, which "done"
                            // writes back. Otherwise the event is deleted now and the list
                            // reloaded.
                            events.remove(event);
                        }
                        else
                        {
                        	event.delete();
                            // Nulling events first makes loadEvents fetch the list again.
                            events =  null;
                            loadEvents();
                        }
                        // An empty list after either path triggers a rebuild into the empty
                        // layout.
                        if (events.isEmpty())
                        {
                            restoreNavigation();
                        }
                    }
                }
            }
        }

        // Any view tagged with an event opens it through OpenEventCallback after the role check.
        if (view.getTag() instanceof Event && (site != null || siteGroup != null))
        {
            // Opening an event
            final Event event1 = (Event)(view.getTag());

            runWithRoleCheck(new OpenEventCallback(this, event1));
        }
    }
    
    // Long press opens the event menu.
    @Override
    public boolean onLongClick(View view)
    {
        Log2.debug(this+"onLongClick "+view);
        // Only event rows open the menu. Returning true consumes the long press.
        if (view.getTag() instanceof Event)
        {
            // The row stays selected while the menu is open. onDestroyOptionsMenu() clears it.
            selectedView = view;
            selectedView.setSelected(true);
            MenuDialog ocd = MenuDialog.create(Casa.instance);
            // The menu item reports to onClick, which recognises it by the id R.string.btn_delete.
            ocd.addItem(R.string.btn_delete, this);
            ocd.show(this, "Event", view);
            return true;
        }
        return false;
    }

    /** Show help dialog. */
    @Override
    public void showHelp()
    {
        // Create help popover
        HelpDialog hcd = HelpDialog.create(Casa.instance, this.parentPopover);

        // Add cards depending on the current context
        if (editing)
        {
            hcd.addIconRow(R.drawable.icon_plus, R.string.help_schedule_add, UiUtils.highlightFilter);
            hcd.addIconRow(R.drawable.icon_sync, R.string.help_schedule_activate, UiUtils.highlightFilter);
            hcd.addTextRow(R.string.btn_done_android, R.string.help_schedule_done);
        }
        else if (canEdit())
        {
            hcd.addTextRow(R.string.btn_edit_android, R.string.help_schedule_edit);
        }

        hcd.addIconRow(R.drawable.icon_info, R.string.help_schedule_info1, UiUtils.highlightFilter);
        hcd.addIconRow(R.drawable.icon_info, R.string.help_schedule_info2, UiUtils.highlightFilter);
        hcd.addIconRow(R.drawable.icon_clock, R.string.help_schedule_timesync, UiUtils.highlightFilter);
        hcd.addIconRow(R.drawable.icon_marker, R.string.help_schedule_location, UiUtils.highlightFilter);
        // Help rows appear only when the user could act on them: removal for managers, ordering in
        // edit mode.
        if (canEdit())
        {
            hcd.addIconRow(R.drawable.icon_hold, R.string.help_schedule_remove_android, UiUtils.highlightFilter);
        }
        if (editing)
        {
            hcd.addIconRow(R.drawable.icon_vertical_drag, R.string.help_schedule_order, UiUtils.highlightFilter);
        }

        // Show help
        hcd.show(Casa.instance.getSupportFragmentManager(), "SchedulePageHelp");   
    }

    /** Drops the listener, the cached view and the events. */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Casa.instance.domain.removeListener(this);

        // Nulling the view and list and resetting the counters makes the next createChildView load
        // and build afresh.
        pageView = null;

        events = null;
        eventCount = -1;
        scrollToIndex = -1;
    }

    /** Site changed; should return back to the top if we're ready */
    @Override
    public void onNetworkChanged(Network2 site)
    {
        if (isTopOfStack())
        {
            // Ignores a network that is neither the one shown nor a member of the shown site
            // group.
            if ((this.site == null || site != this.site) && (siteGroup == null || !siteGroup.networks.contains(site)))
            {
                return;
            }
            FragmentManager manager = getHostFragmentManager();
            // Closes pages until one back-stack entry remains in the activity's manager, or none
            // in a nested manager. For example, with three entries in the activity manager,
            // closePage is called until the count drops to 1.
            int popToLevel = manager == Casa.instance.getSupportFragmentManager() ? 1 : 0;
            while (manager.getBackStackEntryCount() > popToLevel)
            {
                UiUtils.closePage(Casa.instance, this.parentPopover, this);
            }
            restoreNavigation();
        }
        else
        {
            // wait for stack to return before updating events
            pendingRefresh = true;
        }
    }

    /** When returned to the top of the stack or if forced, updates the navigation ribbon. */
    @Override
    public boolean updateNavigation(boolean force)
    {
        // A pending refresh forces the base update even when the caller does not, so changes seen
        // while hidden reach the action bar.
        if (super.updateNavigation(force || pendingRefresh))
        {
            updateActionBar();
            return true;
        }
        return false;
    }

    @Override
    public void restoreNavigation()
    {
        if (isTopOfStack())
        {
            // Drop the cached state and rebuild the page; onPopupLayout() handles scrolling.
            pageView = null;
            eventCount = -1;
            events = null;
            scrollToIndex = -1;

            Log2.debug(this+" createViews");
            UiUtils.refreshFragment(this);
        }
        else
        {
            // The rebuild is deferred; while pendingRefresh is set, updateNavigation forces an
            // update.
            pendingRefresh = true;
        }
    }

    /** Event we're temporarily selected (for tap-and-hold) concept. */
    @Override
    public void onDestroyOptionsMenu()
    {
        super.onPause();
        // Clears the highlight set in onLongClick and forgets the row, so a later Delete has no
        // target.
        if (selectedView != null)
        {
            selectedView.setSelected(false);
            selectedView = null;
        }
    }

    /** Drops the event list. */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        events = null;
    }


    // |||||||||||||||||||||||||||||||||||||||||||||||||||| IMPLEMENTATION ||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

    /** Decides if the current user can edit the schedule or not. */
    public final boolean canEdit()
    {
        if (siteGroup != null)
        {
            // A site group needs the manager role and a single network asks isManager. With
            // neither, editing is off.
            return siteGroup.getAccessRole().includes(AccessRole.RoleManager);
        }
        if (site != null)
        {
            return site.isManager();
        }
        return false;
    }

    /** Updates the action bar buttons and the drag handles. */
    public final void updateActionBar()
    {
        ActionBarHelper actionBar = getActionBarController();
        if (actionBar != null)
        {
            actionBar.setTitleText(title);
            
            // Buttons are reset first so that switching modes leaves no stale actions.
            actionBar.resetActions(false, this);
            if (editing)
            {
                // Edit mode shows add and sync on the left and Done on the right, and their tags
                // route to onClick.
                actionBar.setLeftButton("", "add", 
                        UiUtils.getDrawable(Casa.instance, R.drawable.icon_add), this, true);
                actionBar.setLeftSecondButton("", "refresh", 
                        UiUtils.getDrawable(Casa.instance, R.drawable.icon_sync), this, true);
                actionBar.setRightText(
                        UiUtils.getString(Casa.instance, R.string.btn_done_android),
                        "done", null, this, true);

            }
            else
            {
                actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), 
                        "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
                // Outside edit mode, only managers see Edit.
                if (canEdit())
                {
                    actionBar.setRightText(
                            UiUtils.getString(Casa.instance, R.string.btn_edit_android),
                            "edit", null, this, true);
                }
            }
        }
        
        // Drag handles show only in edit mode; rows are found by their event tag.
        if (eventContainer != null)
        {
            final int count = eventContainer.getChildCount();
            for (int j = 0; j < count; j++)
            {
                View v = eventContainer.getChildAt(j);
                if (v.getTag() instanceof Event)
                {
                    v.findViewById(R.id.event_move).setVisibility(editing ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /** Fetches events from the network given the site or group. */
    public final void loadEvents()
    {
        if (events == null)
        {
            // Site and group are reread from the domain on each load, so the page follows
            // whichever is current.
            site = Casa.instance.domain.currentNetwork;
            siteGroup = Casa.instance.domain.currentSite;
            if (site != null)
            {
                // A network supplies its local events and a group its own list. With neither, the
                // list is empty but never null.
                events = site.getLocalEvents();
            }
            else if (siteGroup != null)
            {
                events = siteGroup.getEvents();
            }
            else
            {
                events = new ArrayList<Event>();
            }
            
            // A pending scroll target survives only if it is the last event, for example index 4
            // of 5 events; otherwise it is dropped.
            if (scrollToIndex != -1 && scrollToIndex != events.size()-1)
            {
                scrollToIndex = -1;
            }
        }
    }

    /** Runs the callback with whether the user holds the manager role. */
    public final void runWithRoleCheck(final BooleanCallback res)
    {
        boolean hasSocketAccess = false;
        if (siteGroup != null)
        {
            // A site group is checked here and answered at once.
            hasSocketAccess = siteGroup.getAccessRole().includes(AccessRole.RoleManager);
        }
        else if (site != null)
        {
            // A single network answers through requestRole, which is given the callback, so the
            // callback is not also called below.
            site.requestRole(AccessRole.RoleManager, res);
            return;
        }
        // With neither a group nor a network, the answer is false.
        res.onResult(hasSocketAccess);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only a press on a drag handle can start a drag.
        if (v.getId() == R.id.event_move && 
                event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (editing && canEdit() && dragHandler != null)
            {
                // Activate dragging.
                // Scan to the parent to find the item being dragged.
                while (!(v.getTag() instanceof Event))
                {
                    v = ((View)(v.getParent()));
                }
                // v has been walked up from the handle to the row tagged with its event, and that
                // row is what gets dragged.
                dragHandler.startDrag(v);
            }
        }
        // Returns false so the touch is not consumed.
        return false;
    }


}
