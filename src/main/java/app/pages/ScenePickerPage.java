/*
 * Shows a scrollable list of BitmapSource entries in a popover, lets the user toggle which are
 * selected, and hands the chosen list to a ListCallback when "done" is tapped. setScenes fills
 * allScenes and selectedScenes and must run before the view is created and laid out. onPopupLayout
 * rebuilds every row from allScenes, adds section headers in mode 5 or per-Cell headers when
 * presets lead the list, and wires drag reordering in modes 3 and 4. onClick toggles a scene found
 * through the row's tag, then refreshes the done button and checkmarks, which updateCheckmarks
 * derives by matching row tags against selectedScenes.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.control.BitmapSource;
import app.control.Cell;
import app.control.Unit;
import app.control.Scene;
import app.control.ScenePreset;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ScenePickerPage extends Popover implements View.OnTouchListener
{
	/**
	 * Every entry shown, in display order; in modes 3 and 4 the preselected entries come first. It
	 * is final, so the drag listener's getItems always returns this same list.
	 */
	public final ArrayList<BitmapSource> allScenes = new ArrayList<>();
	/**
	 * Current selection, compared with contains and remove; in mode 4 setScenes may replace it
	 * with a subList view of itself.
	 */
	public List<BitmapSource> selectedScenes = new ArrayList<>();
	public boolean showDetail;
	public ListCallback selectionCallback;
	/**
	 * Modes handled here: 1 and 5 keep a single selection, 3 and 4 show move handles for
	 * reordering, 4 also allows only one or two selected, and 5 groups rows under type headers.
	 */
	public int selectionMode = 1;
	/**
	 * Set for each row in modes 3 and 4, so after the loop it holds the last listener created,
	 * which onTouch and the list container both use.
	 */
	public DragReorderListener dragListener;
	/**
	 * When true, updateNavigation also sets the done button's enabled state from the selection.
	 */
	public boolean selectable;
	/**
	 * Shown below the list only when non-null.
	 */
	public String footerText;
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Only a press on a move handle starts a drag; returning false leaves the event to any
		// other handling.
		if (view.getId() == R.id.scene_list_item_move && event.getAction() == MotionEvent.ACTION_DOWN && dragListener != null) {
			// walk up from the move handle to the list item carrying the scene
			while (!(view.getTag() instanceof BitmapSource)) {
				view = (View)view.getParent();
			}

			// The drag receives the row view whose tag is the scene, not the handle itself.
			dragListener.startDrag(view);
		}

		return false;
	}

	@Override
	public boolean updateNavigation(boolean animated)
	{
		// Actions are set only when the base class accepts the update; done is added disabled and,
		// on selectable pages, re-enabled from the current selection.
		if (super.updateNavigation(animated)) {
			ActionBarHelper actionBarController = getActionBarController();
			if (actionBarController != null) {
				actionBarController.resetActions(false, this);
				actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
				actionBarController.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, false);
				actionBarController.setTitle(R.string.scenelist_title);
			}

			if (selectable) {
				updateDoneButton();
			}

			return true;
		}

		return false;
	}

	/**
	 * Inflates one row and tags it with the scene, which onClick and updateCheckmarks read back.
	 * detailAsLabel swaps name() and getIconPath() between the label and the first detail line.
	 */
	public static View createSceneItem(Casa casa, BitmapSource scene, View.OnClickListener onClickListener, boolean detailAsLabel, boolean showDetail)
	{
		LayoutInflater layoutInflater = casa.getLayoutInflater();
		int listItemId = R.layout.scene_list_item;
		View sceneView = layoutInflater.inflate(listItemId, null);
		sceneView.setTag(scene);
		RoundedImageView iconView = (RoundedImageView)sceneView.findViewById(R.id.scene_list_item_icon);
		Bitmap icon = scene.getBitmap();
		if (icon == null) {
			iconView.setVisibility(View.GONE);
		} else {
			iconView.setImageBitmap(icon);
			// mutate gives this row its own drawable, so the fill color taken from getCount does
			// not change other views sharing the background.
			GradientDrawable background = (GradientDrawable)iconView.getBackground().mutate();
			int count = scene.getCount();
			background.setColor(count);
			background.setStroke(1, UiUtils.getColor(casa, R.color.lightgray));
			// Units and presets get no padding and a large corner radius so their icon is drawn
			// round.
			if (scene instanceof Unit || scene instanceof ScenePreset) {
				iconView.setPadding(0, 0, 0, 0);
				iconView.setCornerRadius(300.0F);
			}
		}

		((TextView)sceneView.findViewById(R.id.scene_list_item_label)).setText(detailAsLabel ? scene.getIconPath() : scene.name());
		sceneView.setOnClickListener(onClickListener);
		String detailText;
		if (detailAsLabel) {
			detailText = scene.name();
		} else {
			detailText = scene.getIconPath();
		}
		TextView detailView;
		// The first detail line appears only with text and showDetail set; the subtitle line
		// appears whenever a subtitle exists.
		if (detailText != null && showDetail) {
			detailView = (TextView)sceneView.findViewById(R.id.scene_list_item_detail);
			detailView.setVisibility(View.VISIBLE);
			detailView.setText(detailText);
		}

		detailText = scene.getSubtitle();
		if (detailText != null) {
			detailView = (TextView)sceneView.findViewById(R.id.scene_list_item_detail2);
			detailView.setVisibility(View.VISIBLE);
			detailView.setText(detailText);
		}

		return sceneView;
	}

	@Override
	public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
	{
		Log2.log(this + "onCreateView");
		// The last argument is true only when allScenes has entries, so setScenes must run before
		// this.
		return UiUtils.inflateScrollView(Casa.instance, layoutInflater, viewGroup, R.layout.scene_select_page, allScenes.isEmpty() ^ true);
	}
	
	@Override
	public void onPopupLayout()
	{

		// Rows are rebuilt from scratch after removeAllViews, so repeated layout passes do not
		// duplicate them.
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		rootView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
		// With no scenes the list stays empty and no checkmarks are set.
		if (allScenes.isEmpty()) {
			return;
		}
		LinearLayout sceneParent = (LinearLayout)rootView.findViewById(R.id.scene_selector);
		sceneParent.removeAllViews();
		if (selectionMode == 5) {
			rootView.findViewById(R.id.separator).setVisibility(View.GONE);
		}
		
		TextView footerTextView;
		boolean hasElements;
		if (footerText != null) {
			footerTextView = (TextView)rootView.findViewById(R.id.scene_select_footer);
			footerTextView.setVisibility(View.VISIBLE);
			footerTextView.setText(footerText);
		}
		
		// True when the first or second entry is a ScenePreset; then each Cell becomes a section
		// header rather than a row. For [Cell, Preset, Preset] it is true and the Cell heads the
		// presets.
		if (!(allScenes.get(0) instanceof ScenePreset) && (allScenes.size() <= 1 || !(allScenes.get(1) instanceof ScenePreset))) {
			hasElements = false;
		} else {
			hasElements = true;
		}
		
		Log2.log("hasElements " + hasElements + " count=" + allScenes.size());
		boolean headerScenes = false;
		boolean headerAccessoires = false;
		boolean headerGroups = false;
		for (final BitmapSource scene : allScenes) {
			View sceneView;
			// A header and divider open a type's section the first time a Scene, Unit or Cell
			// appears, with a spacer before any later section; a type that reappears after another
			// type gets no second header.
			if (selectionMode == 5) {
				if (scene instanceof Scene && !headerScenes) {
					headerScenes = true;
					String scenesHeaderText = UiUtils.getString(Casa.instance, R.string.tab_scenes_title).toUpperCase(Locale.ENGLISH);
					footerTextView = createHeader(scenesHeaderText);
					sceneParent.addView(footerTextView);
					sceneView = UiUtils.createDivider(Casa.instance);
					sceneParent.addView(sceneView);
				}
				if (scene instanceof Unit && !headerAccessoires) {
					if (headerScenes) {
						View spacer = createSpacer();
						sceneParent.addView(spacer);
					}
					headerAccessoires = true;
					String lampsHeaderText = UiUtils.getString(Casa.instance, R.string.tab_lamps_title).toUpperCase(Locale.ENGLISH);
					View lampsHeader = createHeader(lampsHeaderText);
					sceneParent.addView(lampsHeader);
					View divider = UiUtils.createDivider(Casa.instance);
					sceneParent.addView(divider);
				}
				if (scene instanceof Cell && !headerGroups) {
					if (headerScenes || headerAccessoires) {
						View spacer = createSpacer();
						sceneParent.addView(spacer);
					}

					headerGroups = true;
					String groupsHeaderText = UiUtils.getString(Casa.instance, R.string.btn_controlGroup).toUpperCase(Locale.ENGLISH);
					View groupsHeader = createHeader(groupsHeaderText);
					sceneParent.addView(groupsHeader);
					View divider = UiUtils.createDivider(Casa.instance);
					sceneParent.addView(divider);
				}
			}

			// Every group header after the first is preceded by a spacer, since headerGroups stays
			// true after the first.
			if (hasElements && scene instanceof Cell) {
				if (headerGroups) {
					View spacer = createSpacer();
					sceneParent.addView(spacer);
				}
				String groupName = scene.name().toUpperCase(Locale.ENGLISH);
				View header = createHeader(groupName);
				sceneParent.addView(header);
				sceneView = UiUtils.createDivider(Casa.instance);
				sceneParent.addView(sceneView);
				headerGroups = true;
				Log2.log("added header: " + scene.name());
			} else {
				// The page's showDetail flag is passed as detailAsLabel, while the detail line
				// itself is always enabled.
				sceneView = createSceneItem(Casa.instance, scene, this, showDetail, true);
				sceneParent.addView(sceneView);
				if (selectionMode == 3 || selectionMode == 4) {
					// Each reorderable row gets its own listener, but all of them use the same
					// list layout and allScenes.
					dragListener = new DragReorderListener() {
						
						@Override
						public Casa getHost()
						{
							return Casa.instance;
						}
						
						@Override
						public int getNameViewId()
						{
							return R.id.scene_list_item_move;
						}
						
						@Override
						public LinearLayout getListLayout()
						{
							return (LinearLayout)rootView.findViewById(R.id.scene_selector);
						}
						
						@Override
						public List<? extends BitmapSource> getItems()
						{
							return allScenes;
						}
						
						@Override
						public void saveItems(List<? extends BitmapSource> items)
						{
							// Only re-enables done; the order reported later is read from
							// allScenes when done is tapped.
							ActionBarHelper actionBarController = ScenePickerPage.this.getActionBarController();
							if (actionBarController != null) {
								String text = UiUtils.getString(getHost(), R.string.btn_done_android);
								actionBarController.setRightText(text, "done", null, ScenePickerPage.this, true);
							}
						}
					};
					sceneView.setOnDragListener(dragListener);
					View moveHandle = sceneView.findViewById(R.id.scene_list_item_move);
					moveHandle.setVisibility(View.VISIBLE);
					moveHandle.setOnTouchListener(this);
				}
			}
		}

		if (selectionMode == 3 || selectionMode == 4) {
			// The container gets the last listener created in the loop, presumably so drops
			// between rows are handled too.
			sceneParent.setOnDragListener(dragListener);
		}

		// Rows were just rebuilt, so checkmarks must be applied again.
		updateCheckmarks();
	}
	
	public final TextView createHeader(CharSequence title)
	{
		TextView header = new TextView(Casa.instance);
		float density = Casa.instance.getResources().getDisplayMetrics().density;
		// Padding is given in dp and converted: at density 2.0, 14 dp becomes 28 px at each side
		// and 4 dp becomes 8 px below.
		header.setPadding(Math.round(14.0F * density), 0, Math.round(14.0F * density), Math.round(4.0F * density));
		header.setText(title);
		header.setTextColor(UiUtils.getColor(Casa.instance, R.color.gray));
		header.setTextSize(14.0F);
		header.setLayoutParams(new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
		header.setGravity(Gravity.START);
		return header;
	}

	public final LinearLayout createSpacer()
	{
		LinearLayout spacer = new LinearLayout(Casa.instance);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		float density = Casa.instance.getResources().getDisplayMetrics().density;
		int minSpacerHeight = 30;
		// The height is in dp and rounded after the multiplication, so 2.0 gives 60 px and 1.5
		// gives 45 px.
		spacer.setMinimumHeight(Math.round(density * minSpacerHeight));
		return spacer;
	}

	@Override
	public void onClick(View button)
	{
		// Dispatches by tag: "back" closes, "done" reports the selection and closes, and a scene
		// tag toggles that scene.
		if (button.getTag() == "back") {
			UiUtils.closePage(Casa.instance, parentPopover, this);
		} else if (button.getTag() == "done") {
			ArrayList resultSelected = new ArrayList();
			if (selectionMode != 3 && selectionMode != 4) {
				resultSelected.addAll(selectedScenes);
			} else {
				// reorderable modes report the selection in list order
				for (BitmapSource scene : allScenes) {
					if (selectedScenes.contains(scene)) {
						resultSelected.add(scene);
					}
				}
			}

			// selectionCallback comes from setScenes and must be set before done is tapped.
			selectionCallback.onSelected(resultSelected);
			UiUtils.closePage(Casa.instance, parentPopover, this);
		} else if (button.getTag() instanceof BitmapSource) {
			BitmapSource scene = (BitmapSource)button.getTag();
			// Tapping a selected entry deselects it in every mode, so the selection can become
			// empty, which disables done.
			if (selectedScenes.contains(scene)) {
				selectedScenes.remove(scene);
			} else {
				// modes 1 and 5 allow only a single selection
				if (selectionMode == 1 || selectionMode == 5) {
					selectedScenes.clear();
				}

				selectedScenes.add(scene);
			}

			updateDoneButton();
			updateCheckmarks();
		}
	}

	public final void updateDoneButton()
	{
		ActionBarHelper actionBarController = getActionBarController();
		if (actionBarController == null) {
			return;
		}
		String doneText = UiUtils.getString(Casa.instance, R.string.btn_done_android);
		Boolean enabled;
		if (selectionMode == 4) {
			// Mode 4 allows done only with one or two selected; three selected disables it, while
			// other modes need at least one.
			enabled = selectedScenes.size() <= 2 && selectedScenes.size() >= 1;
		} else {
			enabled = !selectedScenes.isEmpty();
		}

		actionBarController.setRightText(doneText, "done", null, this, enabled);
	}

	/**
	 * Only rows tagged with a BitmapSource are touched; headers, dividers and spacers are skipped.
	 */
	public final void updateCheckmarks()
	{
		View rootView = getView();
		if (rootView == null) {
			return;
		}
		LinearLayout sceneSelector = (LinearLayout)rootView.findViewById(R.id.scene_selector);
		if (sceneSelector == null) {
			return;
		}
		int childCount = sceneSelector.getChildCount();

		for (int i = 0; i < childCount; ++i) {
			View view = sceneSelector.getChildAt(i);
			if (view.getTag() instanceof BitmapSource) {
				BitmapSource scene = (BitmapSource)view.getTag ();
				ImageView checkbox = (ImageView)view.findViewById(R.id.scene_list_item_checkbox);
				if (selectedScenes.contains(scene)) {
					// The drawable is mutated before tinting so the highlight filter stays on this
					// checkbox.
					Drawable checkboxDrawable = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate();
					checkboxDrawable.setColorFilter(UiUtils.highlightFilter);
					checkbox.setImageDrawable(checkboxDrawable);
					checkbox.setVisibility(View.VISIBLE);
				} else {
					checkbox.setImageDrawable(null);
					checkbox.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Resets both lists from the arguments. Single-selection modes keep only the first preselected
	 * entry; the others drop duplicates, and mode 4 keeps the first two. For scenes [A, B, C],
	 * selected [C, A, C] and mode 3, selectedScenes becomes [C, A] and allScenes becomes [C, A,
	 * B].
	 */
	public void setScenes(Iterable scenes, List selectedScenes, int selectionMode, boolean selectable, boolean showDetail, ListCallback selectionCallback)
	{

		this.selectionCallback = selectionCallback;
		this.selectionMode = selectionMode;
		this.selectable = selectable;
		this.showDetail = showDetail;
		this.selectedScenes.clear();
		this.allScenes.clear();
		if (selectedScenes != null && !selectedScenes.isEmpty()) {
			if (this.selectionMode == 1 || this.selectionMode == 5) {
				((List)this.selectedScenes).add(selectedScenes.get(0));
			} else {
				for (BitmapSource selected : (List<BitmapSource>)selectedScenes) {
					if (!this.selectedScenes.contains(selected)) {
						this.selectedScenes.add(selected);
					}
				}
				if (this.selectionMode == 4 && this.selectedScenes.size() > 2) {
					// subList returns a view over the first two entries, which replaces the field.
					this.selectedScenes = this.selectedScenes.subList(0, 2);
				}
			}
		}
		// Putting the preselected entries first shows them at the top of reorderable lists; the
		// following loop skips them so none appears twice.
		if (this.selectionMode == 3 || this.selectionMode == 4) {
			this.allScenes.addAll(this.selectedScenes);
		}

		for (BitmapSource scene : (Iterable<BitmapSource>)scenes) {
			if (!this.allScenes.contains(scene)) {
				this.allScenes.add(scene);
			}
		}
	}
}
