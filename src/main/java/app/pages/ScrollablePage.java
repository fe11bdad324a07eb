/*
 * Builds and runs the settings pane for one scene: its name, hidden flag, icon, colour, and a
 * section that depends on the scene type. createChildView inflates the layout, shows only the
 * section for that type, and wraps it in a ScrollView. onPopupLayout fills every control from the
 * shared Scene and wires this object as the listener for clicks, long clicks, touches, toggles and
 * text edits. Each handler writes its change straight back into the Scene, opens a picker page, or
 * rebuilds rows from the model. setParentPage must run before the view is created, because every
 * method reads scene and parentPage.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.control.BitmapSource;
import app.control.CircadianProfile;
import app.control.ColorControl;
import app.control.ConditionDialogModel;
import app.control.DateType;
import app.control.Network2;
import app.control.Profile;
import app.control.ProtocolVersion;
import app.control.Scene;
import app.control.SceneCondition;
import app.control.SceneEntry;
import app.control.SceneType;
import app.control.Site;
import app.control.TimeSchedule;
import app.control.TimeType;

import app.util.Log2;
import app.util.UiUtils;

import app.util.ErrorLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The pane implements every listener interface it uses and routes them by view id or view tag:
 * rows carry a SceneEntry tag, condition controls carry a SceneCondition tag, and icon cells carry
 * their Integer position.
 */
public class ScrollablePage extends Popover implements AdapterView.OnItemClickListener, View.OnTouchListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener, FormListener {

    public static final int NO_FLAG = 0;

    /**
     * Shared with the parent SceneFragment by setParentPage; every edit here changes this object
     * directly rather than a copy held by the pane.
     */
    public Scene scene;
    public ListAdapter iconAdapter;
    public EditText nameEdit;
    public SceneFragment parentPage;
    /**
     * True when the scene belongs to a site; the scene pickers then list the site's scenes instead
     * of the network's.
     */
    public boolean inSceneGroup;
    /**
     * The icon cell at position 3, kept so the grid-sizing callback can read a measured cell
     * height.
     */
    public View previewIconView;
    /**
     * selectedView is the icon cell drawn with selectedBackground. longPressedView is the row that
     * opened the delete menu; it stays set until clearLongPress.
     */
    public View selectedView, longPressedView;
    /**
     * Set by onPause and cleared by onPopupLayout; the grid-sizing callback stops retrying while
     * it is true.
     */
    public boolean isStopped;


    /**
     * Both drawables are shared by many views, so recolouring selectedBackground repaints
     * whichever icon cell is selected.
     */
    public GradientDrawable normalBackground;
    public GradientDrawable selectedBackground;
    /**
     * Null when an animation scene has no steps; createStepView and populateConditions hand it to
     * rows as their drag listener, and onTouch only starts a drag when it is non-null.
     */
    public DragReorderListener dragHelper;

    /**
     * The view's tag must be a SceneCondition; the fade label shows its fadeTime formatted as a
     * duration.
     */
    public static void bindFadeValue(View view) {
        SceneCondition c = (SceneCondition)view.getTag();

        TextView label = (TextView)view.findViewById(R.id.scene_setting_condition_fade_value);
        label.setText(UiUtils.formatDuration(c.fadeTime, null));
    }

    /**
     * Expects a view tagged with a SceneCondition and copies the date and time text of its
     * schedule into the two labels.
     */
    public static void bindTimeValues(View view) {
        SceneCondition c = (SceneCondition)view.getTag();
        TimeSchedule schedule = c.schedule;

        TextView label = (TextView)view.findViewById(R.id.scene_setting_condition_time_date);
        label.setText(schedule.getDateText());

        label = (TextView)view.findViewById(R.id.scene_setting_condition_time_time);
        label.setText(schedule.getTimeText());
    }

    /**
     * Rebuilds the condition rows from scene.getConditions(), clearing the list first so repeated
     * calls never leave duplicate rows; a null list leaves it empty. dragHelper must already be
     * assigned, because each drop container and step row takes it as drag listener.
     */
    public final void populateConditions(ViewGroup conditionList) {
        List<SceneCondition> conditions = scene.getConditions();

        conditionList.removeAllViews();

        if (conditions != null) {
            for (SceneCondition c : conditions) {
                // One row per condition; the row and each control in it carry the condition as
                // tag, which onClick and onLongClick read to find the condition to edit.
                View row = Casa.instance.getLayoutInflater().inflate(R.layout.scene_setting_condition, null);
                row.setTag(c);
                View time = row.findViewById(R.id.scene_setting_condition_time);
                time.setOnClickListener(this);
                // Only the time control accepts a long click, so it is the view that opens the
                // delete menu for a whole condition.
                time.setOnLongClickListener(this);
                time.setTag(c);
                bindTimeValues(time);

                View fade = row.findViewById(R.id.scene_setting_condition_fade);
                fade.setOnClickListener(this);
                fade.setTag(c);

                bindFadeValue(fade);

                LinearLayout steps = (LinearLayout)row.findViewById(R.id.scene_setting_condition_list);
                steps.setTag(c);

                // The step list was tagged just before, because refreshStepList does nothing for a
                // list without a SceneCondition tag.
                refreshStepList(steps);
                View addScene = row.findViewById(R.id.scene_setting_condition_add_scene);
                addScene.setTag(c);
                addScene.setOnClickListener(this);

                View addSceneContainer = row.findViewById(R.id.scene_setting_condition_add_scene_container);
                addSceneContainer.setOnDragListener(dragHelper);
                // The drop container is tagged with the condition's dropTarget entry, so a step
                // dragged below the last row still lands in this condition; saveItems later
                // filters that marker out.
                addSceneContainer.setTag(c.dropTarget);

                conditionList.addView(row);
            }
        }
    }

    /**
     * Runs each time the popup is laid out and fills every control from the scene. It returns
     * early if the content view is gone, so nothing is bound before createChildView or after the
     * view is destroyed.
     */
    @Override
    public void onPopupLayout() {
        // Reset so a fixGridCallback posted after an earlier onPause can run again.
        isStopped = false;

        EventDispatcher dispatcher = Casa.instance.domain.eventDispatcher;

        if (dispatcher != null) {
            // Registers this page with the event dispatcher so that onSceneChanged can follow
            // colour changes of the scene.
            dispatcher.register(this, null, -1L);
        }

        final View content = getContentLayout();

        if (content == null) return;

        // Animation scenes: an ordered step list, add-step and add-wait buttons, and the repeat
        // and stays toggles.
        if (scene.getType() == SceneType.SceneTypeAnimation) {
            List<SceneEntry> steps = scene.getSteps();
            LinearLayout stepList = (LinearLayout)content.findViewById(R.id.scene_setting_steps_list);

            // With no steps the list and its first-row header are hidden and dragging is turned
            // off, because dragHelper stays null.
            if (steps.isEmpty()) {
                dragHelper = null;
                stepList.setVisibility(View.GONE);
                View first = content.findViewById(R.id.scene_setting_steps_list_first);
                first.setVisibility(View.GONE);
            } else {

                // Drag reordering works on scene.getSteps() and writes the new order back with
                // setSteps. Item views are looked up through getContentLayout, so they are found
                // again after a relayout.
                dragHelper = new DragReorderListener() {
                    @Override
                    public Casa getHost() {
                        return Casa.instance;
                    }

                    @Override
                    public int getNameViewId() {
                        return R.id.scene_list_item_move;
                    }

                    @Override
                    public LinearLayout getListLayout() {
                        View layout = getContentLayout();

                        if (layout == null) return null;

                        return (LinearLayout)layout.findViewById(R.id.scene_setting_steps_list);
                    }

                    @Override
                    public List<? extends BitmapSource> getItems() {
                        return scene.getSteps();
                    }

                    @Override
                    public void saveItems(List<? extends BitmapSource> order) {
                        scene.setSteps((List)order);
                    }
                };

                // Clears old rows first because this method runs again on every layout.
                stepList.removeAllViews();

                for (SceneEntry step : steps) {
                    View stepView = createStepView(step);
                    stepList.addView(stepView);
                }
            }

            View addStep = content.findViewById(R.id.scene_setting_add_step);
            View addWait = content.findViewById(R.id.scene_setting_add_wait);

            addStep.setOnClickListener(this);
            addWait.setOnClickListener(this);

            Casa.instance.ui.applyFilterToViews(new View[] { addStep, addWait }, true, false);

            ToggleButton repeat = (ToggleButton)content.findViewById(R.id.scene_setting_repeat);
            repeat.setChecked(scene.isRepeat());
            repeat.setOnCheckedChangeListener(this);

            ToggleButton stays = (ToggleButton)content.findViewById(R.id.scene_setting_stays);
            stays.setChecked(scene.isStaying());
            stays.setOnCheckedChangeListener(this);

            View staysRow = content.findViewById(R.id.scene_setting_stays_container);
            // The stays row is shown only when repeat is off; onCheckedChanged keeps it in step
            // when repeat is toggled.
            MoreFragment.setRowVisible(staysRow, !scene.isRepeat(), 0);

        } else if (scene.getType() == SceneType.SceneTypeConditional) {
            LinearLayout conditions = (LinearLayout)content.findViewById(R.id.scene_setting_condition_list);
            View add = content.findViewById(R.id.scene_setting_condition_add);
            add.setOnClickListener(this);

            dragHelper = new DragReorderListener() {
                @Override
                public Casa getHost() {
                    return Casa.instance;
                }

                @Override
                public int getNameViewId() {
                    return R.id.scene_list_item_move;
                }

                @Override
                public LinearLayout getListLayout() {
                    View layout = getContentLayout();

                    if (layout == null) return null;

                    return (LinearLayout)layout.findViewById(R.id.scene_setting_condition);
                }

                @Override
                public List<? extends BitmapSource> getItems() {
                    // Returns entries from all conditions together, so saveItems gets back one
                    // mixed list and must split it by condition.
                    return scene.getAllConditionEntries();
                }

                @Override
                public void saveItems(List<? extends BitmapSource> order) {

                    // Rebuilds each condition's entries by filtering the mixed order. For example,
                    // order [a1(c1), b1(c2), a2(c1), drop(c1)] gives c1 the list [a1, a2] and c2
                    // the list [b1]; the dropTarget marker is skipped.
                    List<SceneCondition> conditions = scene.getConditions();
                    if (conditions == null) return;

                    // Give each condition its entries in the new order
                    for (SceneCondition condition : conditions) {
                        List<SceneEntry> oldScenes = new ArrayList<>();

                        for (BitmapSource b : order) {
                            SceneEntry se = (SceneEntry)b;

                            if (se.condition == condition && condition.dropTarget != se) {
                                oldScenes.add(se);
                            }
                        }

                        condition.setEntries(oldScenes);
                    }
                }
            };

            populateConditions(conditions);
        } else {
            View circadian = content.findViewById(R.id.scene_setting_circadian);
            circadian.setOnClickListener(this);

            View daylight = content.findViewById(R.id.scene_setting_daylight);
            daylight.setOnClickListener(this);

            // Without a network, or when no circadian profile matches the scene's id, the detail
            // shows the "not in use" string.
            CircadianProfile profile = this.scene.network != null ? this.scene.network.findCircadianById(this.scene.getCircadianId()) : null;
            String modeText = profile != null ? profile.name : UiUtils.getString(Casa.instance, R.string.circadian_notInUse);

            TextView circadianDetail = (TextView)circadian.findViewById(R.id.scene_setting_circadian_detail);
            circadianDetail.setText(modeText);

            TextView daylightDetail = (TextView)daylight.findViewById(R.id.scene_setting_daylight_detail);
            daylightDetail.setText(DaylightSettingsPage.describeDaylight(Casa.instance, this.scene.getDaylightSetting()));
        }

        int backgroundColor = UiUtils.getColor(Casa.instance, R.color.lightbackground);
        content.setBackgroundColor(backgroundColor);

        // mutate() gives this drawable its own state, so the stroke and colour changes below do
        // not leak into other users of the itembg resource.
        normalBackground = (GradientDrawable)UiUtils.getDrawable(Casa.instance, R.drawable.itembg).mutate();

        // Drops the border for the minimal vendor and for either of the two vendor features
        // checked here.
        if (Casa.instance.ui.isMinimalVendor() || Casa.instance.domain.hasFeature(Profile.Vendor.OktaLite, Profile.Vendor.Schreder)) {
            normalBackground.setStroke(0, 0);
        }

        normalBackground.setColor(0xffffffff);

        // OR-ing in 0xff000000 makes the scene colour fully opaque, e.g. 0x3366cc becomes
        // 0xff3366cc; the minimal vendor gets 0, a transparent fill.
        int selectedColor = Casa.instance.ui.isMinimalVendor() ? 0 : (0xff000000 | scene.color);

        selectedBackground = new GradientDrawable();
        selectedBackground.setShape(GradientDrawable.RECTANGLE);
        // A 100dp radius is larger than an icon cell, so the selection is drawn with fully rounded
        // ends; the 1dp stroke is scaled to the screen density.
        selectedBackground.setCornerRadius(100 * Casa.instance.getResources().getDisplayMetrics().density);
        selectedBackground.setColor(selectedColor);
        selectedBackground.setStroke(Math.round(1 * Casa.instance.getResources().getDisplayMetrics().density), UiUtils.getColor(Casa.instance, R.color.lightgray));

        nameEdit = (EditText)content.findViewById(R.id.scene_setting_name);
        nameEdit.setText(scene.name);
        nameEdit.setOnEditorActionListener(this);
        nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        UiUtils.styleEditText(Casa.instance, nameEdit);
        // Each edit is saved through afterTextChanged; onEditorAction and onPause save the name
        // again.
        nameEdit.addTextChangedListener(this);

        ToggleButton hide = (ToggleButton)content.findViewById(R.id.scene_setting_hidden);
        hide.setChecked(scene.hidden);
        hide.setOnCheckedChangeListener(this);

        ViewGroup colorParent = (ViewGroup)content.findViewById(R.id.scene_setting_color).getParent();

        // Runs only while the original colour row is visible; hiding it here stops a later layout
        // pass from adding a second picker.
        if (colorParent.getVisibility() != View.GONE) {
            // Replace the color row with an RGB picker
            ViewGroup colorTable = (ViewGroup)colorParent.getParent();

            int index = colorTable.indexOfChild(colorParent);

            // Hides the label that follows the colour row in the same table, together with the row
            // itself.
            View colorLabel = colorTable.getChildAt(index + 1);
            colorLabel.setVisibility(View.GONE);

            colorParent.setVisibility(View.GONE);

            try {
                JSONObject data = new JSONObject("{\"type\":\"rgb\"}");
                ColorControl control = ColorControl.create(Casa.instance, data);
                // Uses the third layout id the RGB control reports and binds it to the scene
                // through ColorWheelPicker.
                ViewGroup colorView = (ViewGroup)Casa.instance.getLayoutInflater().inflate(control.getLayoutIds()[2], null);
                colorView.setBackgroundColor(0xffffffff);
                new ColorWheelPicker(colorView, scene, Casa.instance, control);
                if (!Casa.instance.ui.isMinimalVendor()) {
                    // Inserting at the old row's index puts the picker where the hidden row was;
                    // for the minimal vendor the picker is built but never added.
                    colorTable.addView(colorView, index);
                }
            } catch (Exception e) {
                // Without the color control the picker is left out
            }
        }

        final GridView gridView = (GridView)content.findViewById(R.id.scene_setting_icons);

        // Supplies the fixed set of scene icons; each cell is an ImageView tagged with its
        // position, and the position doubles as the value stored in scene.icon.
        iconAdapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = null;

                // Reuses a recycled ImageView when the grid offers one and makes a new one
                // otherwise.
                if (convertView instanceof ImageView) {
                    view = (ImageView)convertView;
                } else {
                    view = new ImageView(Casa.instance);
                }

                Bitmap icon = Scene.getIconBitmap(Casa.instance, position);

                view.setImageBitmap(icon);

                // A LightingColorFilter with multiplier 0 and the icon colour as the added value
                // turns every pixel into that colour and keeps the bitmap's alpha, so all icons
                // share one tint.
                ColorFilter cf = new LightingColorFilter(0, UiUtils.getColor(Casa.instance, R.color.sceneiconcolor));
                view.setColorFilter(cf);

                float scale = Casa.instance.getResources().getDisplayMetrics().density;
                int pad = Math.round(16 * scale);

                view.setPadding(pad, pad, pad, pad);
                view.setTag(position);

                view.setAdjustViewBounds(true);

                if (position == scene.icon) {
                    // Setting normalBackground first makes the second call a real change, since
                    // View ignores setBackground with the drawable it already has.
                    view.setBackground(normalBackground);
                    view.setBackground(selectedBackground);
                    selectedView = view;
                } else {
                    view.setBackground(normalBackground);
                }

                if (position == 0x03) {
                    previewIconView = view;
                }

                return view;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                // 20 icon positions, 0 to 19; items and ids are not used, because clicks are
                // handled by position in onItemClick.
                return 20;
            }
        };

        gridView.setOnItemClickListener(this);
        gridView.setAdapter(iconAdapter);

        // Size the grid to its rows once an icon has been measured
        Runnable fixGridCallback = new Runnable() {
            @Override
            public void run() {
                if (iconAdapter == null || isStopped) return;

                if (previewIconView == null || previewIconView.getHeight() == 0 || (isPopup() && (popupController == null || !positioned))) {
                    UiUtils.postDelayed(Casa.instance, this, 100);
                    return;
                }

                int count = iconAdapter.getCount();
                int iconHeight = previewIconView.getHeight();
                int columns = gridView.getNumColumns();
                // Rounds the row count up: 20 icons in 3 columns gives (20 + 2) / 3 = 7 rows, and
                // in 4 columns gives 5.
                int rows = (count + columns - 1) / columns;

                ViewGroup.LayoutParams params = gridView.getLayoutParams();

                int vSpacing = gridView.getVerticalSpacing();

                // With 5 rows of 100px, 8px spacing and 10px padding at top and bottom, the height
                // is 500 + 4 × 8 + 20 = 552.
                params.height = rows * iconHeight + (rows - 1) * vSpacing + gridView.getPaddingTop() + gridView.getPaddingBottom();
                gridView.setLayoutParams(params);
                gridView.invalidateViews();

                ErrorLog.appendAndLog(new StringBuilder().append("count=").append(count).append(" h=").append(iconHeight).append(" columns=").append(columns).append(" rows=").append(rows).append(" height="), params.height);
            }
        };

        UiUtils.postDelayed(Casa.instance, fixGridCallback, 100);
    }

    /**
     * Redraws one condition's entries from its model into a list tagged with that condition. It
     * returns without change for a null list or an untagged one.
     */
    public final void refreshStepList(ViewGroup list) {
        if (list == null || !(list.getTag() instanceof SceneCondition)) return;
        SceneCondition condition = (SceneCondition)list.getTag();
        List<SceneEntry> steps = condition.getEntries();

        list.removeAllViews();

        for (SceneEntry se : steps) {
            View stepView =  createStepView(se);
            list.addView(stepView);
        }
    }

    /**
     * Builds one step row tagged with its SceneEntry; the tag is what click, long click, delete
     * and drag all use to find the entry.
     */
    public final View createStepView(SceneEntry step) {
        View row = Casa.instance.getLayoutInflater().inflate(R.layout.scene_list_item, null);
        row.setTag(step);

        ImageView icon = (ImageView)row.findViewById(R.id.scene_list_item_icon);
        TextView label = (TextView)row.findViewById(R.id.scene_list_item_label);

        Bitmap bmp = step.getBitmap();
        icon.setImageBitmap(bmp);

        label.setText(step.name());

        // Steps without a target scene are wait steps
        if (step.scene == null) {
            // Wait steps are shown in light grey: the standard vendor gets a half-transparent icon
            // with a transparent, borderless background, and other vendors hide the icon.
            label.setTextColor(UiUtils.lightGray);

            if (Casa.instance.ui.isStandardVendor()) {
                icon.setAlpha(0.5f);

                // mutate() so that changing this row's icon background leaves other rows sharing
                // the drawable unchanged.
                GradientDrawable gr = (GradientDrawable)icon.getBackground().mutate();
                gr.setColor(0x00000000);
                gr.setStroke(0, UiUtils.getColor(Casa.instance, R.color.lightgray));

                Casa.instance.ui.applyFilterTo(icon, false, false);
            } else {
                icon.setVisibility(View.GONE);
            }
        } else {
            GradientDrawable gr = (GradientDrawable)icon.getBackground().mutate();
            // Action steps show the target scene's colour, made opaque, inside a thin grey border.
            gr.setColor(0xff000000 | step.scene.color);
            gr.setStroke(1, UiUtils.getColor(Casa.instance, R.color.lightgray));
        }

        row.setOnClickListener(this);
        row.setOnLongClickListener(this);

        row.setOnDragListener(dragHelper);

        View selection = row.findViewById(R.id.scene_list_item_checkbox);
        selection.setVisibility(View.GONE);

        View move = row.findViewById(R.id.scene_list_item_move);
        move.setVisibility(View.VISIBLE);
        // Touching the move handle starts a drag in onTouch; the row's own clicks still open the
        // step editor and the delete menu.
        move.setOnTouchListener(this);

        TextView detail = (TextView)row.findViewById(R.id.scene_list_item_detail);
        detail.setVisibility(View.VISIBLE);
        bindStepDetail(step, detail);

        return row;
    }

    /**
     * Sets the secondary text of a step row. Wait steps show their duration. Animation steps add
     * the brightness level when the network is absent or new enough, e.g. level 0.5 gives "50% ~ "
     * then the duration. Conditional entries show only the level.
     */
    public final void bindStepDetail(SceneEntry se, TextView detail) {
        if (se == null || detail == null) return;

        String str = "";

        if (se.scene == null) {
            str = UiUtils.formatDuration(se.time, null);
        } else {
            switch (se.type) {
                case SceneTypeAnimation: {
                    // A null network counts as supporting both values, so the percentage is shown.
                    boolean hasBothValues = (scene.network == null || scene.network.protocolVersion >= ProtocolVersion.ProtocolVersionWithAnimMultiplier.version);

                    if (hasBothValues) {
                        String intervalStr = UiUtils.formatDuration(se.time, null);
                        str = String.format(Locale.US, "%d%% ~ %s", Math.round(se.level * 100.f), intervalStr);
                    } else {
                        str = UiUtils.formatDuration(se.time, null);
                    }
                    break;
                }
                case SceneTypeConditional: {
                    str = String.format(Locale.US, "%d%%", Math.round(se.level * 100.f));
                    break;
                }
                default: {
                    str = UiUtils.formatDuration(se.time, null);
                }

            }
        }

        detail.setText(str);
    }

    /**
     * Must run before createChildView and onPopupLayout, which read scene without a null check.
     */
    public void setParentPage(SceneFragment page) {
        scene = page.scene;
        parentPage = page;
        inSceneGroup = (scene.getSite() != null);
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");

        View content = inflater.inflate(R.layout.scene_settings, container, false);

        View animation = content.findViewById(R.id.scene_setting_animation);
        animation.setVisibility(scene.getType() == SceneType.SceneTypeAnimation ? View.VISIBLE : View.GONE);

        View cond = content.findViewById(R.id.scene_setting_condition);
        cond.setVisibility(scene.getType() == SceneType.SceneTypeConditional ? View.VISIBLE : View.GONE);

        View regularScene = content.findViewById(R.id.scene_setting_regular);
        regularScene.setVisibility(scene.getType() == SceneType.SceneTypeRegular && scene.getSite() == null ? View.VISIBLE : View.GONE);

        // The ScrollView is the fragment's root, and getContentLayout returns its single child.
        ScrollView scrollView = new ScrollView(Casa.instance);

        scrollView.addView(content);
        scrollView.setFillViewport(true);

        return scrollView;
    }

    /**
     * Returns null when the fragment has no view, which callers use to skip work before creation
     * or after destruction.
     */
    public View getContentLayout() {
        ScrollView scroller = (ScrollView)getView();
        if (scroller == null) return null;

        return scroller.getChildAt(0);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (button.getId() == R.id.scene_setting_repeat) {
            scene.setRepeat(checked);
            // Looks up the stays row two levels above the repeat toggle; with repeat on, the stays
            // row is hidden.
            View staysRow = ((View)button.getParent().getParent()).findViewById(R.id.scene_setting_stays_container);
            MoreFragment.setRowVisible(staysRow, !scene.isRepeat(), 0);
        } else if (button.getId() == R.id.scene_setting_hidden) {
            scene.hidden = checked;
        } else if (button.getId() == R.id.scene_setting_stays) {
            scene.setStaying(checked);
        }
    }

    /**
     * Handles every click this pane wires up, including the delete item from the long-press menu.
     * Any click outside the name field first ends editing and hides the keyboard. Each branch
     * returns once handled.
     */
    @Override
    @SuppressLint("ResourceType")
    public void onClick(View clicked) {
        if (clicked != nameEdit) {
            nameEdit.clearFocus();
            UiUtils.hideKeyboard(getContentLayout(), Casa.instance, parentPopover);
        }

        // The delete item is matched by the string resource id given to menu.addItem in
        // onLongClick, which is why a string id is compared with a view id here.
        if (clicked.getId() == R.string.btn_delete) {
            if (longPressedView != null) {
                Object tag = longPressedView.getTag();

                if (tag instanceof SceneEntry) {
                    SceneEntry step = (SceneEntry)tag;
                    // Animation steps are removed from the scene and their row is taken out
                    // directly, without rebuilding the list.
                    if (step.type == SceneType.SceneTypeAnimation) {
                        scene.removeStep((SceneEntry)tag);
                        View content = getContentLayout();
                        LinearLayout stepList = content != null ? (LinearLayout)content.findViewById(R.id.scene_setting_steps_list) : null;

                        if (longPressedView != null) {
                            if (stepList != null) {
                                stepList.removeView(longPressedView);

                                // The list and its header are hidden once the last step is
                                // removed, the same state onPopupLayout sets up for an empty
                                // scene.
                                if (stepList.getChildCount() == 0) {
                                    stepList.setVisibility(View.GONE);
                                    View first = content.findViewById(R.id.scene_setting_steps_list_first);
                                    first.setVisibility(View.GONE);
                                }
                            }
                        }

                        parentPage.updateActionBar(getActionBarController());

                    } else if (step.type == SceneType.SceneTypeConditional) {
                        // A conditional entry's row sits in its condition's step list, which is
                        // tagged with the condition; the entry list is updated and the rows
                        // rebuilt.
                        ViewGroup stepList = (ViewGroup)longPressedView.getParent();
                        SceneCondition c = (SceneCondition)stepList.getTag();
                        List<SceneEntry> steps = c.getEntries();
                        steps.remove(step);
                        c.setEntries(steps);

                        refreshStepList(stepList);
                    }
                } else if (tag instanceof SceneCondition) {
                    SceneCondition c = (SceneCondition)tag;
                    scene.removeCondition(c);
                    // A condition is deleted from its time control, so the list of condition rows
                    // two levels up is rebuilt.
                    populateConditions((ViewGroup)longPressedView.getParent().getParent());
                }
            }

            return;
        }

        if (clicked.getId() == R.id.scene_setting_add_step) {
            Popover picker = Popover.newPopover(ScenePickerPage.class.getName(), parentPopover, null, null);
            UI.openPage(picker, "SceneSelectPage", true, true);

            List<Scene> scenes;

            // Within a site, only its regular scenes can be added as steps; otherwise every scene
            // of the network is offered.
            if (inSceneGroup) {
                Site site = scene.getSite();

                scenes = new ArrayList<>();

                for (Scene s : site.getScenes(true)) {
                    if (s.getType() == SceneType.SceneTypeRegular) {
                        scenes.add(s);
                    }
                }
            } else {
                scenes = scene.network.getScenes();
            }

            ((ScenePickerPage)picker).setScenes(scenes, null, 1, true, false, new SceneSelectCallback(this));
            return;
        }

        if (clicked.getId() == R.id.scene_setting_add_wait) {
            Popover picker = Popover.newPopover(IntervalPickerPage.class.getName(), parentPopover, null, null);

            UI.openPage(picker, "IntervalPickerPage", true, true);
            ((IntervalPickerPage)picker).configure(3, UiUtils.getString(Casa.instance, R.string.time_waitFor), 1, 46799, getLastStepTime(), true, null, new WaitIntervalCallback(this));
            return;
        }

        // Edit step settings
        if (clicked.getTag() instanceof SceneEntry) {
            final SceneEntry step = (SceneEntry)clicked.getTag();
            final SceneType t = step.type;

            if (t == SceneType.SceneTypeAnimation) {
                // Bring up the standard interval picker for animation steps
                Popover picker = Popover.newPopover(IntervalPickerPage.class.getName(), parentPopover, null, null);
                UI.openPage(picker, "IntervalPickerPage", true, true);
                IntervalPickerPage stepPicker = (IntervalPickerPage)picker;

                String title = (step.scene != null) ?
                        UiUtils.getString(Casa.instance, R.string.time_fadeInDuration) :
                        UiUtils.getString(Casa.instance, R.string.time_waitFor);

                boolean hasBrightnessOnFading = (step.scene != null) && (scene.network == null || scene.network.protocolVersion >= ProtocolVersion.ProtocolVersionWithAnimMultiplier.version);
                stepPicker.configure(3, title, 1, 46799, step.time, false, hasBrightnessOnFading ? step : null, new StepIntervalCallback(this, step, clicked));
            }

            // Conditional scenes
            else if (t == SceneType.SceneTypeConditional) {
                // Create the dialog
                ConditionDialogModel dialog = new ConditionDialogModel(step);
                // Conditional entries are edited through a control dialog built from the entry;
                // the callback receives both the entry and the clicked row.
                Casa.instance.ui.showControls(dialog, false, new SceneDetailCallback(this, step, clicked));
            }

            return;
        }

        // Opens the time picker on the condition's own schedule, so edits apply to the condition
        // directly; the callback gets the clicked view to refresh its labels.
        if (clicked.getId() == R.id.scene_setting_condition_time) {
            final SceneCondition condition = (SceneCondition)clicked.getTag();
            final Popover picker = Popover.newPopover(TimePickerPage.class.getName(), parentPopover, null, null);

            UI.openPage(picker, "TimePage", true, true);
            ((TimePickerPage)picker).configure(condition.schedule, UiUtils.getString(Casa.instance, R.string.scene_condition), new TimeSelectCallback(condition, clicked), 3);
            return;
        }

        if (clicked.getId() == R.id.scene_setting_condition_fade) {
            final SceneCondition condition = (SceneCondition)clicked.getTag();
            final Popover picker = Popover.newPopover(IntervalPickerPage.class.getName(), parentPopover, null, null);
            // The fade picker edits condition.fadeTime, with a different upper bound from the step
            // pickers.
            UI.openPage(picker, "IntervalPickerPage", true, true);

            ((IntervalPickerPage)picker).configure(1, UiUtils.getString(Casa.instance, R.string.time_fadeInDuration), 1, 3659, condition.fadeTime, false, null, new BrightnessSetter(condition, clicked));
            return;
        }

        if (clicked.getId() == R.id.scene_setting_condition_add_scene) {
            SceneCondition condition = (SceneCondition)clicked.getTag();
            Popover scenePicker = Popover.newPopover(ScenePickerPage.class.getName(), parentPopover, null, null);
            UI.openPage(scenePicker, "SceneSelectPage", true, true);
            List<Scene> scenes;

            // Conditions can hold regular and animation scenes. Outside a site, scenes with a
            // non-zero groupId are also left out.
            if (inSceneGroup && scene.getSite() != null) {
                Site site = scene.getSite();

                scenes = new ArrayList<>();

                for (Scene s : site.getScenes(true)) {
                    if (s.getType() == SceneType.SceneTypeRegular || s.getType() == SceneType.SceneTypeAnimation) {
                        scenes.add(s);
                    }
                }
            } else {
                Network2 network = scene.network;

                scenes = new ArrayList<>();

                for (Scene r : network.getScenes()) {
                    if (r.getType() != SceneType.SceneTypeRegular && r.getType() != SceneType.SceneTypeAnimation) continue;
                    if (r.groupId != 0) continue;

                    scenes.add(r);
                }
            }

            ((ScenePickerPage)scenePicker).setScenes(scenes, null, 1, true, false, new SceneAddCallback(this, condition, clicked));
            return;
        }


        if (clicked.getId() == R.id.scene_setting_condition_add) {
            // A new condition defaults to every weekday at 8:00, as an hour and minute time,
            // before it is added to the scene and the list is rebuilt.
            SceneCondition condition = new SceneCondition(Casa.instance);

            condition.schedule.dateType = DateType.DateTypeWeekdays;
            condition.schedule.weekdays = TimeSchedule.MAX_WEEKDAYS;
            condition.schedule.hour = 8;
            condition.schedule.timeType = TimeType.TimeTypeHourMinute;
            condition.schedule.minute = 0;
            scene.addCondition(condition);

            View relativeLayout = (View)clicked.getParent();
            ViewGroup list = (ViewGroup)relativeLayout.findViewById(R.id.scene_setting_condition_list);
            populateConditions(list);
            return;
        }

        // Daylight and Circadian
        if (clicked.getId() == R.id.scene_setting_circadian) {
            final SceneFragment pg = parentPage;
            // Opens the circadian page only when showUpgradeIfOutdated returns false, and marks
            // the parent's page mode before opening it.
            if (!UI.showUpgradeIfOutdated(pg.scene.network, pg, clicked, ProtocolVersion.ProtocolVersionWithCircadian.version)) {
                Rect r = Popover.createRect(400, 700);

                SiteEditScreen circ = (SiteEditScreen)Popover.newPopover(SiteEditScreen.class.getName(), pg.parentPopover, clicked, r);
                circ.bindScene(pg);
                pg.pageMode = 4;

                UI.openPage(circ, "SceneCircadianSettings", true, true);
            }

            return;
        }

        if (clicked.getId() == R.id.scene_setting_daylight) {
            final SceneFragment pg = parentPage;
            // Same flow as the circadian row, with its own minimum protocol version and page mode.
            if (!UI.showUpgradeIfOutdated(pg.scene.network, pg, clicked, 4)) {
                Rect r = Popover.createRect(400, 700);
                DaylightSettingsPage daylightPage = (DaylightSettingsPage)Popover.newPopover(DaylightSettingsPage.class.getName(), pg.parentPopover, clicked, r);
                daylightPage.bindScene(pg);
                pg.pageMode = 3;

                UI.openPage(daylightPage, "SceneDaylightSettings", true, true);
            }
        }
    }

    /**
     * Falls back to 60 when the scene has no steps; otherwise returns the last step's time, e.g.
     * steps of 5 and 30 give 30.
     */
    public final int getLastStepTime() {
        List<SceneEntry> steps = scene.getSteps();
        int time = 60;

        if (steps != null && !steps.isEmpty()) time = steps.get(steps.size() - 1).time;

        return time;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Relayout happens only when isVisible() is true.
        if (!isVisible()) return;

        UiUtils.refreshFragment(this);
    }

    /**
     * Moves the selection background from the old icon cell to the tapped one and stores the
     * tapped position as the scene's icon.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log2.debug(this+ "onItemClick "+view);

        UiUtils.hideKeyboard(getContentLayout(), Casa.instance, parentPopover);

        if (selectedView != null) {
            selectedView.setBackground(normalBackground);
        }

        view.setBackground(selectedBackground);
        selectedView = view;

        if (position != scene.icon) {
            scene.icon = position;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Saves the name on every edit, so nothing is lost if the page closes without the done
        // action.
        scene.setName(nameEdit.getText().toString());
    }

    @Override
    public boolean onEditorAction(TextView view, int i, KeyEvent key){
        Log2.debug(this+ "onEditorAction "+view+" i="+i+" key="+key);

        if (view == nameEdit) {
            scene.setName(nameEdit.getText().toString());
        }

        // Returning false leaves the editor action to its default handling.
        return false;
    }

    /**
     * Repaints the selection with the scene's new colour, made opaque; normalBackground is set
     * first so that setting selectedBackground again counts as a change and the view is redrawn.
     */
    @Override
    public void onSceneChanged(Scene s) {
        if (scene == s && selectedView != null) {
            selectedBackground.setColor(0xff000000 | scene.color);
            selectedView.setBackground(normalBackground);
            selectedView.setBackground(selectedBackground);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the name a last time and marks the page stopped, which ends any grid-sizing
        // retries still queued.
        if (scene != null && nameEdit != null) {
            scene.setName(nameEdit.getText().toString());
        }

        UiUtils.hideKeyboard(getContentLayout(), Casa.instance, parentPopover);

        isStopped = true;
    }

    /**
     * Starts a drag when the move handle is pressed and there are at least two items to reorder.
     * Returns false so the touch still reaches the handle.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.scene_list_item_move) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (dragHelper != null && dragHelper.getItems().size() > 1) {
                    View sceneStepView = view;

                    // Walk up to the row that carries the step
                    while (sceneStepView != null && !(sceneStepView.getTag() instanceof BitmapSource)) {
                        sceneStepView = (View)sceneStepView.getParent();
                    }

                    if (sceneStepView != null) {
                        dragHelper.startDrag(sceneStepView);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only step rows and condition time controls open the delete menu; the view stays marked
     * selected until clearLongPress.
     */
    @Override
    public boolean onLongClick(View view) {
        Object tag = view.getTag();

        if (tag instanceof SceneEntry || tag instanceof SceneCondition) {
            longPressedView = view;
            view.setSelected(true);

            MenuDialog menu = MenuDialog.create(Casa.instance);
            menu.addItem(R.string.btn_delete, this);
            menu.show(this, "SceneRef", view);
            return true;
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing iconAdapter makes a pending grid-sizing callback return without touching the
        // destroyed views.
        Casa.instance.domain.removeListener(this);
        iconAdapter = null;
    }

    @Override
    public boolean updateNavigation(boolean forced) {
        // Updates the parent's mode and action bar only when the base class reports a change; the
        // method always returns false.
        if (super.updateNavigation(forced)) {
            parentPage.pageMode = 2;
            parentPage.updateActionBar(getActionBarController());
        }

        return false;
    }

    @Override
    public void refreshParent() {
        if (parentPage != null) {
            parentPage.refreshParent();
        }
    }

    /**
     * The scene page's help, which lists the rows of these settings.
     */
    @Override
    public void showHelp() {
        if (parentPage != null) {
            parentPage.showHelp();
        }
    }

    /**
     * Undoes the selection mark set by onLongClick; safe to call when no row is long-pressed.
     */
    public void clearLongPress() {
        if (longPressedView != null) {
            longPressedView.setSelected(false);
            longPressedView = null;
        }
    }

    /**
     * Appends an action step for sc to an animation scene and refreshes the parent's action bar. A
     * time of 0 is stored as 1, so a step never has a zero duration.
     */
    public final void addAnimationStep(Scene sc, int time) {
        SceneEntry se = new SceneEntry(Casa.instance, sc);
        se.time = (time == 0 ? 0x01 : time);
        se.type = SceneType.SceneTypeAnimation;

        scene.addStep(se);
        parentPage.updateActionBar(getActionBarController());
    }
}
