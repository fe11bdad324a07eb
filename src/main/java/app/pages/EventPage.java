/*
 * Edits one event in a popover: the scenes it targets, its turn-on and turn-off times, its fade
 * time, and its enabled and presence-override flags. setData must run first to store the title,
 * network, site, callback and a copy of the event. createChildView then keeps the inflated layout
 * in rootView, and onPopupLayout makes this page the click and long-click listener of its rows.
 * onClick dispatches on a view's tag or id, and the edits made here set dirty and call
 * updateDoneButton. Child pickers are opened with listener objects holding this page, and Done or
 * copy hands the event to onDoneListener.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.control.ConditionDialogModel;
import app.control.Event;
import app.control.Network2;
import app.control.ProtocolVersion;
import app.control.Site;
import app.control.TimeSchedule;
import app.control.SceneEntry;
import app.control.Scene;
import app.control.DateType;

import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * User interface for defining events, i.e. when scenes turn on and off.
 */
public class EventPage extends Popover implements View.OnLongClickListener, NumberPicker.OnValueChangeListener, FormListener
{
	public String title;
	public Network2 project;
	public Site sceneSet;
	/**
	 * Set by every edit handled in this class and never cleared here, so Done stays disabled until
	 * the user changes something.
	 */
	public boolean dirty;
	/**
	 * Row chosen by the last long press, held until the menu closes so the Remove item knows
	 * whether to clear the start time, the end time or a scene entry.
	 */
	public View longPressedView;
	
	public TextView turnsOnSubtitle;
	public TextView turnsOffSubtitle;
	public LinearLayout turnsOnRow;
	public LinearLayout turnsOffRow;
	public SchedulePage.EventCallback onDoneListener;
	public Event event;
	public View rootView; // The root layout, as returned from createChildView
	
	/**
	 * Only when the base class accepts the navigation update does it set the title, Cancel and the
	 * Done state, so a refused update leaves the bar alone.
	 */
	@Override
	public boolean updateNavigation(boolean was)
	{
		if (super.updateNavigation(was))
		{
			ActionBarHelper bar = getActionBarController();
			if (bar != null)
			{
				bar.setTitleText(this.title);
				bar.resetActions(false, this);
				bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", null, this, true);
			}
			updateDoneButton();
			return true;
		}
		return false;
	}
	
	/**
	 * Done is enabled only after an edit, with at least one target scene and with a start or end
	 * time set; the duration clause can only be true when startTime is already set.
	 */
	public final void updateDoneButton()
	{
		boolean isOk = false;
		List<SceneEntry> entries = event.getTargets();
		if (this.dirty && !entries.isEmpty() && (
				this.event.startTime != null || this.event.endTime != null
						|| (this.event.startTime != null && event.duration > 0)))
			isOk = true;
		ActionBarHelper bar = getActionBarController();
		if (bar != null)
			bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, isOk);
	}
	
	/**
	 * A set time shows as date plus time. An unset end time with a positive duration shows the
	 * duration split by 60, so 90 passes 1 and 30 to the format. Anything else shows "not set".
	 */
	public final String formatTimeLabel(TimeSchedule tod, Boolean turnsOff)
	{
		if (tod != null)
			return tod.getDateText() + " " + tod.getTimeText();
		else if (this.event.duration > 0 && turnsOff)
			return UiUtils.formatString(Casa.instance, R.string.event_turnsOffAfter,
					this.event.duration / 60, this.event.duration % 60);
		else
			return UiUtils.getString(Casa.instance, R.string.event_timeNotSet);
	}
	
	public void setData(String title, Event event, SchedulePage.EventCallback onDone)
	{
		this.title = title;
		this.project = event.network;
		this.sceneSet = event.getSite();
		this.onDoneListener = onDone;
		// All edits go to the object returned by copy(), and that object reaches the caller only
		// through onEventPicked.
		this.event = event.copy();
	}
	
	/**
	 * Shows the entry level as a whole percentage, rounded: a level of 0.425 becomes 43%. On a
	 * network with a protocol older than the timer-multiplier version the label is left blank.
	 */
	public final void updateLevelLabel(SceneEntry se, TextView label)
	{
		String text;
		if (this.project == null || this.project.protocolVersion >= ProtocolVersion.ProtocolVersionWithTimerMultiplier.version)
		{
			int percentage = Math.round(se.level * 100.0f);
			text = String.format(Locale.US, "%d%%", percentage);
		}
		else
		{
			text = "";
		}
		label.setText(text);
	}
	
	/**
	 * Safe to call before createChildView; it then returns without building anything.
	 */
	public final void rebuildSceneList()
	{
		if (this.rootView == null)
			return; // Too early
		
		ViewGroup sceneList = this.rootView.findViewById(R.id.event_page_scenes);
		sceneList.removeAllViews();
		
		List<SceneEntry> entries = event.getTargets();
		// Rebuilds the list from scratch on each call, so removing an entry and calling this again
		// is enough to refresh the display.
		for (Object o: entries)
		{
			SceneEntry se = (SceneEntry)o;
			Scene scene = se.scene;
			
			// Entries without a scene are skipped and get no row.
			if (scene != null)
			{
				View item = ScenePickerPage.createSceneItem(Casa.instance, scene, this, false, true);
				// The SceneEntry tag is how onClick, onLongClick and the label pass below
				// recognise scene rows.
				item.setTag(se);
				item.setOnLongClickListener(this);
				Drawable checkImage = UiUtils.getDrawable(Casa.instance, R.drawable.icon_arrow).mutate();
				
				ImageView checkBox = item.findViewById(R.id.scene_list_item_checkbox);
				checkBox.setImageDrawable(checkImage);
				checkBox.setAdjustViewBounds(true);
				checkBox.setVisibility(View.VISIBLE);
				
				sceneList.addView(item);
			}
		}
		
		// Update the level labels
		for (int i = 0, count = sceneList.getChildCount(); i < count; ++i)
		{
			View child = sceneList.getChildAt(i);
			TextView levelLabel = child.findViewById(R.id.scene_list_item_detail);
			Object tag = child.getTag();
			// Rows without a SceneEntry tag or without a detail label keep their text.
			if (tag instanceof SceneEntry && levelLabel != null)
			{
				updateLevelLabel((SceneEntry)tag, levelLabel);
			}
		}
	}
	
	@Override
	public void onPopupLayout()
	{
		// Needs the view from createChildView; every lookup below assumes the event_page layout.
		if (rootView == null)
			return;
		
		// Initialize all controls
		
		rootView.findViewById(R.id.event_page_add_scene).setOnClickListener(this);
		
		turnsOnRow = rootView.findViewById(R.id.event_turns_on);
		turnsOnRow.setOnClickListener(this);
		turnsOnRow.setOnLongClickListener(this);
		// Each time row's tag holds its TimeSchedule, which may be null.
		turnsOnRow.setTag(this.event.startTime);
		
		turnsOnSubtitle = rootView.findViewById(R.id.event_turns_on_subtitle);
		turnsOnSubtitle.setText(formatTimeLabel(this.event.startTime, false));
		
		turnsOffRow = rootView.findViewById(R.id.event_turns_off);
		turnsOffRow.setOnClickListener(this);
		turnsOffRow.setOnLongClickListener(this);
		turnsOffRow.setTag(this.event.endTime);
		
		turnsOffSubtitle = rootView.findViewById(R.id.event_turns_off_subtitle);
		turnsOffSubtitle.setText(formatTimeLabel(this.event.endTime, true));
		
		rebuildSceneList();
		
		final TextView fadeTime = rootView.findViewById(R.id.fadeTime);
		fadeTime.setText(UiUtils.formatDuration(this.event.fadeTime, null));
		rootView.findViewById(R.id.fade_picker).setOnClickListener(this);
		
		View eventEnabled = rootView.findViewById(R.id.event_enabled);
		eventEnabled.setOnClickListener(this);
		ToggleButton eventToggle = rootView.findViewById(R.id.event_enabled_toggle);
		eventToggle.setChecked(event.enabled);
		eventToggle.setOnCheckedChangeListener(new EventEnabledListener(this, eventEnabled));
		
		View allowOverrideContainer = rootView.findViewById(R.id.event_page_allow_override_container);
		// The presence-override switch is shown only when the network exists and has control
		// enabled; otherwise it is hidden, and its click handler below is never wired.
		if (this.project != null && this.project.isControlEnabled())
		{
			allowOverrideContainer.setVisibility(View.VISIBLE);
			View allowOverrideEnabled = allowOverrideContainer.findViewById(R.id.event_page_allow_override);
			allowOverrideEnabled.setOnClickListener(this);
			ToggleButton allowOverrideToggle = allowOverrideContainer.findViewById(R.id.event_page_allow_override_toggle);
			allowOverrideToggle.setChecked(event.overridePresence);
			allowOverrideToggle.setOnCheckedChangeListener(new AllowOverrideListener(this, allowOverrideEnabled));
		}
		else
		{
			allowOverrideContainer.setVisibility(View.GONE);
		}
		
		// The page registers itself as the current UI page after its controls are wired.
		Casa.instance.ui.setCurrentPage(this);
		
		// Apply the icon filter
		View[] iconsToThemize = new View[7];
		// The array has 2 label slots plus these 5 icon ids, which fills all 7 slots.
		int[] iconIndexes = {R.id.event_page_add_scene, R.id.event_on_image, R.id.event_off_image,
				R.id.fade_picker_icon, R.id.event_copy};
		
		iconsToThemize[0] = this.rootView.findViewById(R.id.event_enabled_label);
		iconsToThemize[1] = this.rootView.findViewById(R.id.event_page_allow_override_title);
		for (int i = 0; i < iconIndexes.length; i++)
			iconsToThemize[i + 2] = this.rootView.findViewById(iconIndexes[i]);
		
		Casa.instance.ui.applyFilterToViews(iconsToThemize, true, false);
		
		View copy = rootView.findViewById(R.id.event_copy);
		// The copy row is shown and clickable only when the event has a non-zero copyIndex.
		MoreFragment.setRowVisible(copy, this.event.copyIndex != 0, 1);
		if (this.event.copyIndex != 0)
			copy.setOnClickListener(this);
	}
	
	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Keeps the inflated root, which rebuildSceneList and onPopupLayout need before they do
		// anything.
		return rootView = UiUtils.inflatePage(Casa.instance, inflater, R.layout.event_page, container);
	}
	
	@Override
	@SuppressLint("ResourceType")
    public void onClick(View v)
	{
		Log2.log(this + "onClick " + v);
		
		Object tag = v.getTag();
		// The action bar buttons are told apart by the tag strings set in updateNavigation and
		// updateDoneButton.
		if (tag == "cancel")
		{
			UiUtils.closePage(Casa.instance, parentPopover, this);
			return;
		}
		else if (tag == "done")
		{
			if (this.onDoneListener != null)
				this.onDoneListener.onEventPicked(this.event);
			UiUtils.closePage(Casa.instance, parentPopover, this);
			return;
		}
		else if (v.getId() == R.string.btn_remove)
		{
			
			// The Remove menu item is matched by an id equal to the btn_remove string resource.
			// Without a remembered long-pressed view it falls through to the id checks below.
			if (this.longPressedView != null)
			{
				if (this.longPressedView == this.turnsOnRow)
				{
					this.event.startTime = null;
					this.turnsOnSubtitle.setText(UiUtils.getString(Casa.instance, R.string.event_timeNotSet));
					this.dirty = true;
					this.updateDoneButton();
					return;
				}
				if (this.longPressedView == this.turnsOffRow)
				{
					this.event.endTime =  null;
					// Clearing the end time also resets copyIndex to 0.
					this.event.setCopyIndex(0);
					this.turnsOffSubtitle.setText(UiUtils.getString(Casa.instance, R.string.event_timeNotSet));
					this.dirty = true;
					this.updateDoneButton();
					return;
				}
				else if (this.longPressedView.getTag() instanceof SceneEntry)
				{
					SceneEntry se = (SceneEntry)this.longPressedView.getTag();
					// The event entry is removed and the list is rebuilt, so the row vanishes at
					// once.
					this.event.removeEntry(se);
					this.rebuildSceneList();
					this.dirty = true;
					this.updateDoneButton();
					return;
				}
			}
		}
		
		// The scene picker lists the network's ungrouped scenes, else the site's scenes, else an
		// empty list; ItemsLoadedListener receives the choice.
		if (v.getId() == R.id.event_page_add_scene)
		{
			Popover fragment = Popover.newPopover(ScenePickerPage.class.getName(), parentPopover, null, null);
			UI.openPage(fragment, "SceneSelectPage", true, true);
			ScenePickerPage picker = (ScenePickerPage)fragment;
			List<Scene> scenes;
			if (this.project != null)
				scenes = this.project.getUngroupedScenes(true);
			else if (this.sceneSet != null)
				scenes = this.sceneSet.getScenes(true);
			else
				scenes = new ArrayList<>();
			picker.setScenes(scenes, null, 1, false, false, new ItemsLoadedListener(this));
		}
		else if (v.getId() == R.id.event_turns_on)
		{
			Rect frame = Popover.createRect(400, 500);
			Popover fragment = Popover.newPopover(TimePickerPage.class.getName(), this, v, frame);
			UI.openPage(fragment, "TimePage", true, true);
			TimePickerPage picker = (TimePickerPage)fragment;
			picker.configure(this.event.startTime, UiUtils.getString(Casa.instance, R.string.event_turnsOnAt), new DetailsUpdateListener(this), 1);
		}
		else if (v.getId() == R.id.event_turns_off)
		{
			// Without an end time, but with a start time and a positive duration, the picker is
			// seeded with a relative time using the duration as its offset, so the user sees the
			// current "after" setting.
			TimeSchedule tod = this.event.endTime;
			if (tod == null)
			{
				if (this.event.duration > 0 && this.event.startTime != null)
				{
					tod = new TimeSchedule(Casa.instance);
					tod.offset = this.event.duration;
					tod.dateType = DateType.DateTypeAfter;
				}
			}
			Rect frame = Popover.createRect(400, 500);
			Popover fragment = Popover.newPopover(TimePickerPage.class.getName(), this, v, frame);
			UI.openPage(fragment, "TimePage", true, true);
			final TimePickerPage picker = (TimePickerPage)fragment;
			// The final mode argument depends on whether a start time exists.
			picker.configure(tod, UiUtils.getString(Casa.instance, R.string.event_turnsOffAt), new DurationListener(this), this.event.startTime != null ? 2 : 1);
		}
		else if (v.getId() == R.id.fade_picker)
		{
			Popover fragment = Popover.newPopover(IntervalPickerPage.class.getName(), this.parentPopover, null, null);
			UI.openPage(fragment, "IntervalPickerPage", true, true);
			final IntervalPickerPage picker = (IntervalPickerPage)fragment;
			picker.configure(1, UiUtils.getString(Casa.instance, R.string.time_fadeInOutDuration), 1, 3659, this.event.fadeTime, false, null, new FadeTimeListener(this));
		}
		else if (v.getId() == R.id.event_enabled)
		{
			// Clicking the row flips the flag and syncs the toggle by hand; changes made on the
			// toggle itself go through EventEnabledListener.
			this.event.enabled = !this.event.enabled;
			this.dirty = true;
			if (this.rootView != null)
				((ToggleButton)this.rootView.findViewById(R.id.event_enabled_toggle)).setChecked(this.event.enabled);
			this.updateDoneButton();
		}
		else if (v.getId() == R.id.event_page_allow_override)
		{
			this.event.overridePresence = !this.event.overridePresence;
			this.dirty = true;
			if (this.rootView != null)
				((ToggleButton)this.rootView.findViewById(R.id.event_page_allow_override_toggle)).setChecked(this.event.overridePresence);
			this.updateDoneButton();
		}
		else if (v.getTag() instanceof SceneEntry)
		{
			// Scene levels can be edited only when the network supports the timer-multiplier
			// protocol; otherwise an upgrade prompt is shown and nothing changes.
			if (UI.showUpgradeIfOutdated(this.project, this, v, ProtocolVersion.ProtocolVersionWithTimerMultiplier.version))
				return;
			SceneEntry entry = (SceneEntry)v.getTag();
			// The old level is handed to the callback along with the entry and the row.
			final float levelBefore = entry.level;
	        final ConditionDialogModel dialog = new ConditionDialogModel(entry);
	        Casa.instance.ui.showControls(dialog, false, new SceneDetailCallback2(this, levelBefore, entry, v));
		}
		else if (v.getId() == R.id.event_copy)
		{
			// Resetting copyIndex before handing the event back is the whole copy action; the page
			// then closes as on Done.
			this.event.copyIndex = 0;
			if (this.onDoneListener != null)
				this.onDoneListener.onEventPicked(this.event);
			UiUtils.closePage(Casa.instance, parentPopover, this);
		}
	}
	
	@Override
	public boolean onLongClick(View v)
	{
		// Only the two time rows and scene rows take a long press. The view stays selected and
		// remembered until the menu closes (onDestroyOptionsMenu), so Remove knows its target.
		if (v.getId() == R.id.event_turns_off || v.getId() == R.id.event_turns_on || v.getTag() instanceof SceneEntry)
		{
			this.longPressedView = v;
			this.longPressedView.setSelected(true);
			
			// Show dialog
			MenuDialog menu = MenuDialog.create(Casa.instance);
			menu.addItem(R.string.btn_remove, this);
			menu.show(this, "Time", v);
			
			return true;
		}
		return false;
	}
	
	@Override
	public void showHelp()
	{
		// The presence row is added to help only under the same condition that shows the override
		// switch.
		final HelpDialog dialog = HelpDialog.create(Casa.instance, parentPopover);
		dialog.addTextRow(R.string.btn_cancel, R.string.help_event_cancel);
		dialog.addTextRow(R.string.btn_done_android, R.string.help_event_done);
		dialog.addIconRow(R.drawable.icon_toggle_switch, R.string.help_event_enable, UiUtils.highlightFilter);
		dialog.addIconRow(R.drawable.icon_scene, R.string.help_event_controlled_scenes, UiUtils.highlightFilter);
		dialog.addIconRow(R.drawable.icon_arrow_left, R.string.help_event_turns_on, UiUtils.highlightFilter);
		dialog.addIconRow(R.drawable.icon_arrow_right, R.string.help_event_turns_off, UiUtils.highlightFilter);
		dialog.addIconRow(R.drawable.icon_hold, R.string.help_event_time_remove_android, UiUtils.highlightFilter);
		dialog.addIconRow(R.drawable.icon_timer, R.string.help_event_fadetime, UiUtils.highlightFilter);
		if (this.project != null && this.project.isControlEnabled())
			dialog.addIconRow(R.drawable.icon_presence, R.string.help_event_overridePresence, UiUtils.highlightFilter);
		dialog.show(Casa.instance.getSupportFragmentManager(), "EventPageHelp");
	}
	
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal)
	{
		// Any number picker change counts as an edit, which may enable Done.
		this.dirty = true;
		this.updateDoneButton();
	}
	
	/** The long-press menu closed (MenuDialog tells its owner page). */
	@Override
	public void onDestroyOptionsMenu()
	{
		if (this.longPressedView != null)
		{
			this.longPressedView.setSelected(false);
			this.longPressedView = null;
		}
	}
}
