/*
 * Shows a slider dialog that turns finger drags into a brightness level, a color temperature, a
 * color balance or a height value for one control source, and writes that value back to the
 * control. Motion events arrive through dispatchMotion and handleDrag. While mode is 1, handleDrag
 * works out what the control supports and uses the drag direction to choose a mode. It then
 * redraws the views and posts this object to the handler, whose run() writes the value to the
 * control. setControl is a second way in: it picks the mode from the control's capabilities and
 * the last chosen button, shows the dialog, and once the views and handler exist it installs a
 * unit listener, a gesture detector and a level animator. All paths share mode, level, control and
 * pin, and reset() returns them to mode 1 so the next drag starts detection again.
 */
package veldenia.ambi.pages;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.common.annotation.KeepName;

import app.control.AppHandlers;
import app.control.ColorControl;
import app.control.ColorSource2;
import app.control.FixtureInfo;
import app.control.FormattedControl;
import app.control.NavigationListener;
import app.control.Network2;
import app.control.Profile;
import app.control.Scene;
import app.control.SceneEntry;
import app.control.SliderControl;
import app.control.Unit;
import app.pages.BaseControlView;
import app.pages.ColorListener;
import app.pages.ControlsPage;
import app.pages.DimmerLayoutListener;
import app.pages.DimmerLooperRunnable;
import app.pages.FixtureControlView;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each interface has one job here: onTouch feeds the gesture detector and turns moves into drags,
 * onLayoutChange sizes the root view once after its first layout, run() writes the current value
 * to the control when posted to the handler, and onClick switches between the temperature and
 * height buttons.
 */
public class DimmerView extends DialogFragment implements View.OnTouchListener, View.OnLayoutChangeListener, Runnable, View.OnClickListener {

    /**
     * Maximum of levelBar, so a level between 0 and 1 maps to a progress value, e.g. level 0.4567
     * becomes progress 457.
     */
    private static final int LEVELS = 1000;

    /**
     * Static, so it is shared by every instance. showDialog sets it and onDetach clears it.
     */
    public static boolean sliderShowing;
    public TextView topLabel; //Top textview
    public TextView textview0_bottom; //Bottom textview
    /**
     * Normalised value between 0 and 1. handleDrag clamps it, and run() writes it to the control
     * in every mode except 3, which writes temperature instead.
     */
    public float level;
    /**
     * Value the height animation starts from. It follows level while the animator is driving
     * setLevel.
     */
    public float animatedLevel;
    /**
     * Height the unit reports back, drawn by the faded target pin. onUnitChanged only moves it
     * when the change is larger than 0.01.
     */
    public float targetLevel;
    /**
     * Derived from level and the minTemperature..maxTemperature range. run() sends it in mode 3.
     */
    public int temperature;
    public ProgressBar levelBar; //levels in 1000
    public int minTemperature;
    public int maxTemperature;
    public int mode = 1; //mode, 1-based; switches use its zero-based ordinal
    /**
     * Kind of slider chosen from the control on the first move while mode is 1. It stays 1 until
     * detection runs. Value 6 means only a plain level is available, and handleDrag then goes
     * straight to mode 2.
     */
    public int detectedMode = 1;
    public View rootView;
    public GradientDrawable background;
    public ViewGroup verticalContainer;
    public View verticalBar;
    /**
     * View moved along the vertical bar. It points at vertical_pin, headImage or targetImage,
     * depending on the mode and on whether the user is dragging the target.
     */
    public View pin;
    public View verticalCenter;
    public TextView tooltip;
    public View topSpace;
    public View bottomSpace;
    public ColorSource2 control; //control unit
    public SliderControl converter;
    public FixtureControlView levelItem;
    public FlexboxLayout selector;
    public boolean selectorEnabled;
    /**
     * Puts the tooltip on the other side of the bar. In mode 5 it also wraps the tooltip text onto
     * several lines and sets the body image height from the level.
     */
    public boolean mirrored;
    public ImageView bodyImage;
    public ImageView headImage;
    public ImageView targetImage;
    public NavigationListener listener;
    /**
     * True from onDown until the finger lifts. While it is set, onUnitChanged ignores device
     * updates so they cannot fight the drag.
     */
    public boolean touching;
    public ObjectAnimator levelAnimator;
    /**
     * Drag distance in pixels that moves level across its whole 0..1 range. It is set to four lamp
     * dimensions in onCreateDialog.
     */
    public int sliderLength;
    public float tooltipX;
    public float tooltipY;
    /**
     * offsetX and offsetY are captured on the first move in onTouch. They convert raw event
     * coordinates into the coordinate frame that lastX and lastY were seeded in, so the drag does
     * not jump.
     */
    public float offsetX;
    public float offsetY;
    public float startX;
    public float startY;
    /**
     * Cleared on every new gesture so onTouch captures the offsets again on the next move.
     */
    public boolean offsetsSet;
    /**
     * Thread handler that run() is posted to. onCreateDialog, setControl, showText and handleDrag
     * only treat the view as ready when it is non-null. onDetach quits its looper.
     */
    public Handler handler;
    public Dialog alertDialog;
    public Domain domain;
    /**
     * Set by run() after any value has been written. reset() uses it to decide whether to dispatch
     * refresh events to the domain.
     */
    public boolean changed;
    public Casa activity;
    public GestureDetector gestureDetector;
    /**
     * NaN means no drag is in progress. handleDrag uses the first event after a reset only to seed
     * the start and last positions.
     */
    public float lastY = Float.NaN;
    public float lastX = Float.NaN;
    /**
     * Copies of events that arrive while the dialog is not ready. They are replayed in order
     * before the next event that is handled.
     */
    public List<MotionEvent> pendingEvents = new ArrayList<>();

    /**
     * Mode 7 means the dialog should disappear immediately, so a plain dialog is returned and a
     * cancel is scheduled. Any other mode inflates the slider layout into an AlertDialog and
     * collects every view the drag code updates.
     */
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If no handler exists in mode 7, the returned dialog is never cancelled by this method.
        boolean cancelled = this.mode == 7;
        if (cancelled) {
            Log2.debug(this + " cancel immediately");
            final Dialog dialog = super.onCreateDialog(savedInstanceState);
            if (this.handler != null) {
                // passes through the handler first, then runs on the UI thread
                Runnable cancelTask = new Runnable() {
                    boolean posted;

                    @Override
                    public void run() {
                        // The first run happens on the handler's thread and only re-posts to the
                        // UI thread. The second run sees posted set and cancels there.
                        if (this.posted) {
                            dialog.cancel();
                            Log2.debug(DimmerView.this + " cancelled");
                            return;
                        }
                        this.posted = true;
                        DimmerView.this.activity.runOnUiThread(this);
                    }
                };
                this.handler.post(cancelTask);
            }
            return dialog;
        }
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        marginLayoutParams.setMargins(0, 0, 0, 0);
        // Inflating with a null parent produces no layout params from the XML root, so the next
        // line sets MATCH_PARENT params explicitly.
        this.rootView = this.activity.getLayoutInflater().inflate(R.layout.dimmer_view, null, true);
        this.rootView.setLayoutParams(new FrameLayout.LayoutParams(marginLayoutParams));
        // One-shot listener: onLayoutChange removes itself and then sizes the level bar and the
        // spacer views from the screen metrics.
        this.rootView.addOnLayoutChangeListener(this);
        AlertDialog sliderDialog = new AlertDialog.Builder(this.activity, R.style.myHelpDialog).create();
        this.alertDialog = sliderDialog;
        sliderDialog.setView(this.rootView, 0, 0, 0, 0);
        sliderDialog.setCancelable(true);
        // Keeps the status bar visible while the slider dialog is showing.
        sliderDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Kept in a field because setGradientColors, updateBrightness, showText and the mode 2
        // drag recolour it later.
        this.background = new GradientDrawable();
        sliderDialog.getWindow().setBackgroundDrawable(this.background);
        sliderDialog.setCanceledOnTouchOutside(true);

        // For example, a lamp dimension of 50 px gives a slider length of 200 px, so a 50 px drag
        // changes level by 0.25.
        this.sliderLength = this.activity.getResources().getDimensionPixelOffset(R.dimen.lamp) * 4;
        this.topLabel = (TextView) this.rootView.findViewById(R.id.dimmer_label);
        ((GradientDrawable) this.topLabel.getBackground().mutate()).setStroke(0, 0);
        this.textview0_bottom = (TextView) this.rootView.findViewById(R.id.dimmer_label_bottom);
        ((GradientDrawable) this.textview0_bottom.getBackground().mutate()).setStroke(0, 0);
        this.levelBar = (ProgressBar) this.rootView.findViewById(R.id.dimmer_level);
        // Progress runs from 0 to 1000 so that it matches the Math.round(level * 1000) conversion
        // in handleDrag and showText.
        this.levelBar.setMax(LEVELS);
        this.verticalContainer = (ViewGroup) this.rootView.findViewById(R.id.vertical_container);
        this.verticalBar = this.rootView.findViewById(R.id.vertical_bar);
        this.pin = this.rootView.findViewById(R.id.vertical_pin);
        ((GradientDrawable) this.pin.getBackground()).setColor(UiUtils.getColor(this.activity, R.color.secondaryhighlight));
        ((GradientDrawable) this.pin.getBackground()).setStroke(0, 0);
        this.verticalCenter = this.rootView.findViewById(R.id.vertical_center);
        this.tooltip = (TextView) this.rootView.findViewById(R.id.tooltip);
        this.tooltip.getBackground().setColorFilter(new LightingColorFilter(0, UiUtils.getColor(this.activity, R.color.tooltipbg)));
        this.bottomSpace = this.rootView.findViewById(R.id.dimmer_bottom_space);
        this.topSpace = this.rootView.findViewById(R.id.dimmer_top_space);
        this.selector = (FlexboxLayout) this.rootView.findViewById(R.id.selectVertical);

        // Only setControl sets selectorEnabled, so the selector appears only when the dialog is
        // opened through setControl. reset() hides it again.
        if (this.selectorEnabled) {
            this.selector.setVisibility(View.VISIBLE);
            this.selector.removeAllViews();
            // A null array is passed, so this is only a capability check. The actual range is read
            // later through setTemperatureRange.
            boolean hasTemperature = this.control.getTemperatureRange(null);
            int temperatureNumber = hasTemperature ? 1 : 0;
            if (this.converter != null) {
                temperatureNumber++;     // Also Height
            }
            // Room for n buttons plus n-1 separators: one button gives a length of 1, and both
            // buttons give a length of 3 with the separator in the middle.
            FrameLayout[] items = new FrameLayout[((temperatureNumber * 2) - 1)];
            int i = 0;
            if (hasTemperature) {
                // Temperature
                items[0] = UiUtils.createTextLayout(this.activity, R.string.control_temperature, R.string.control_temperature, 0);
                // i now points at the next free slot, so the height branch below knows whether it
                // needs a separator first.
                i = 1;
            }
            if (this.converter != null) {
                if (i != 0) {
                    // separator between the two buttons
                    FrameLayout frameLayout = new FrameLayout(this.activity);
                    frameLayout.setLayoutParams(new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    LinearLayout linearLayout = new LinearLayout(this.activity);
                    linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // A two-pixel-wide gray strip that divides the two buttons.
                    linearLayout.setMinimumWidth(2);
                    linearLayout.setBackgroundColor(UiUtils.getColor(this.activity, android.R.color.darker_gray));
                    frameLayout.addView(linearLayout);
                    items[i] = frameLayout;
                    i++;
                }
                // Height
                items[i] = UiUtils.createTextLayout(this.activity, R.string.control_height, R.string.control_height, 0);
            }
            // Every item, including the separator, gets this object as its click listener. onClick
            // returns early for any id other than the two button ids.
            for (int i2 = 0; i2 < items.length; i2++) {
                FrameLayout frameLayout2 = items[i2];
                this.selector.addView(frameLayout2);
                frameLayout2.setOnClickListener(this);
            }
            // The extra layout listener is attached only when both buttons and the separator are
            // present.
            if (items.length == 3) {
                this.selector.addOnLayoutChangeListener(new DimmerLayoutListener(this));
            }
        } else {
            this.selector.setVisibility(View.GONE);
        }
        this.bodyImage = (ImageView) this.rootView.findViewById(R.id.body);
        this.headImage = (ImageView) this.rootView.findViewById(R.id.head);
        this.targetImage = (ImageView) this.rootView.findViewById(R.id.target);
        return sliderDialog;
    }

    /**
     * Builds the level item for the height converter from the control's units. It is kept only
     * when exactly one listener results and that listener is a FixtureControlView; otherwise
     * levelItem keeps its old value. The "%.0f" format makes its label show whole numbers.
     */
    public final void setupTemperatureItem(ColorSource2 colorSource2) {
        ArrayList<ColorListener> arrayList = new ArrayList<>();
        ControlsPage.addControls(this.activity, null, this.converter, colorSource2.getUnits(), null, null, arrayList, null);
        if (arrayList.size() == 1) {
            ColorListener colorListener = arrayList.get(0);
            if (colorListener instanceof FixtureControlView) {
                this.levelItem = (FixtureControlView) colorListener;
                this.levelItem.valueFormat = "%.0f";
            }
        }
    }

    /**
     * Returns the fixture's format string for the warmest or coldest end, which updateViews fills
     * with a temperature number. It returns null unless there is exactly one unit with a fixture
     * type. It also returns null when the label is missing, blank, or still starts with "$" as an
     * unresolved key: "  " gives null, while "%d K warm" is returned unchanged.
     */
    public final String getTemperatureLabel(boolean warmest) {
        if (this.control == null) {
            return null;
        }
        List<? extends Unit> units = this.control.getUnits();
        if (units != null && units.size() == 1) {
            String key = warmest ? "$control_labeltemperaturewarmest" : "$control_labeltemperaturecoldest";
            Unit unit = units.get(0);
            if (unit == null) {
                return null;
            }
            FixtureInfo fixtureType = unit.fixtureType;
            if (fixtureType == null) {
                return null;
            }
            String label = fixtureType.getLabel(key);
            if (label == null || !label.startsWith("$")) {
                return (label == null || !label.trim().isEmpty()) ? label : null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @SuppressLint({"ObjectAnimatorBinding"})
    public void setControl(final ColorSource2 colorSource2, SliderControl sliderConverter) {
        if (this.mode == 1) {
            if (colorSource2 == null) {
                return;
            }
            this.selectorEnabled = true;
            this.control = colorSource2;
            this.converter = sliderConverter;
            if (sliderConverter != null) {
                setupTemperatureItem(colorSource2);
            } else {
                this.levelItem = null;
            }
            int[] iArr = new int[2];
            int i;
            // iArr receives the minimum and maximum temperature when the control supports a range.
            // setTemperatureRange then reads it.
            if (colorSource2.getTemperatureRange(iArr)) {
                i = 3;
            } else {
                if (this.levelItem == null) {
                    return;
                }
                i = 5;
            }
            // "lastbutton" holds the zero-based ordinal of the last chosen mode
            int buttonid = this.activity.ui.preferences.getInt("lastbutton", -1);
            if (buttonid == 2 && colorSource2.getTemperatureRange(iArr)) {
                i = 3;
            }
            if (buttonid == 4 && this.levelItem != null) {
                i = 5;
            }
            // The switch uses the zero-based ordinal: case 2 is mode 3, reached through
            // setTemperatureRange, which sets the mode itself. Case 4 is mode 5, which seeds
            // level, animatedLevel and targetLevel from the level item so the pin and the
            // animation start at the same place.
            switch (i - 1) {
                case 2:
                    setTemperatureRange(iArr);
                    showDialog();
                    break;
                case 3:
                    this.mode = 4;
                    this.level = this.control.getColorBalance();
                    showDialog();
                    break;
                case 4:
                    this.mode = 5;
                    this.level = this.levelItem.level;
                    this.animatedLevel = this.level;
                    this.targetLevel = this.level;
                    showDialog();
                    break;
            }
        }
        // Listener setup needs the inflated views and the handler. Until both exist, control falls
        // through to the retry at the end of the method, which calls setControl again.
        if (this.mode != 7 && this.rootView != null && this.handler != null) {
            switch (this.mode - 1) {
                case 2:
                case 3:
                case 4:
                    this.touching = false;
                    // Captured once, so onUnitChanged only reacts to the units the control had
                    // when the listener was created.
                    final List<? extends Unit> units = this.control.getUnits();
                    BaseControlView controlListener = new BaseControlView() {
                        @Override
                        public void onUnitChanged(Unit unit) {
                            if (!DimmerView.this.touching && units.contains(unit)) {
                                if (DimmerView.this.mode == 3) {
                                    DimmerView.this.setTemperatureRange(new int[]{DimmerView.this.minTemperature, DimmerView.this.maxTemperature});
                                    DimmerView.this.updateTemperature();
                                } else if (DimmerView.this.mode == 5) {
                                    float floatValue;
                                    ColorSource2 source = DimmerView.this.levelItem.unit != null ? DimmerView.this.levelItem.unit : DimmerView.this.levelItem.unitGroup;

                                    float currentLevel = source.getLevel();
                                    float f = -1.0f;
                                    if (DimmerView.this.control != null) {
                                        int i = 0;
                                        float f2 = 0.0f;
                                        // average height of all units that expose a height channel
                                        for (Unit unit2 : DimmerView.this.control.getUnits()) {
                                            FixtureInfo fixtureType = unit2.fixtureType;
                                            if (fixtureType != null) {
                                                for (ColorControl formattedControl : fixtureType.getControls()) {
                                                    String s = formattedControl.getName();
                                                    if (!"$control_pos_h".equals(s) && !"$sensor_pos_h".equals(s)) {
                                                        continue;
                                                    }
                                                    i++;
                                                    // Only the first height control of each unit counts,
                                                    // because of the break. For example, two units
                                                    // converting to 0.2 and 0.6 give an average of 0.4.
                                                    // When no unit has such a control, f stays at -1.
                                                    f2 += DimmerView.this.converter.toLevel(Math.round(unit2.getSensorValue(formattedControl.getKey())));
                                                    break;
                                                }
                                            }
                                        }
                                        if (i > 0) {
                                            f = f2 / ((float) i);
                                        }
                                        floatValue = f;
                                    } else {
                                        floatValue = -1.0f;
                                    }
                                    // Small differences of 0.01 or less are ignored, so the target
                                    // pin does not jitter on repeated identical reports.
                                    if (((double) Math.abs(DimmerView.this.targetLevel - currentLevel)) > 0.01d) {
                                        DimmerView.this.targetLevel = currentLevel;
                                        DimmerView.this.showTargetPin();
                                    }
                                    // When a measured height exists and the animator is idle, the
                                    // head animates from where it is to that height, using
                                    // whatever duration was set last. When the animator is running
                                    // or missing, the unit is dispatched with code 11 instead and
                                    // nothing is animated.
                                    if (floatValue >= 0.0f) {
                                        if (DimmerView.this.levelAnimator == null || DimmerView.this.levelAnimator.isRunning()) {
                                            DimmerView.this.domain.dispatch(11, unit);
                                            return;
                                        } else {
                                            DimmerView.this.levelAnimator.setFloatValues(DimmerView.this.animatedLevel, floatValue);
                                        }
                                    } else if (DimmerView.this.levelAnimator == null) {
                                        return;
                                    } else {
                                        DimmerView.this.levelAnimator.setFloatValues(DimmerView.this.animatedLevel, DimmerView.this.targetLevel);
                                        // Duration is 2000 ms for a full 0-to-1 move, so a gap of
                                        // 0.25 animates in 500 ms.
                                        DimmerView.this.levelAnimator.setDuration((long) Math.round(Math.abs(DimmerView.this.animatedLevel - DimmerView.this.targetLevel) * 2000.0f));
                                    }
                                    DimmerView.this.levelAnimator.start();
                                }
                            }
                        }

                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                            DimmerView.this.activity.ui.closeDimmer();
                            return true;
                        }

                        @Override
                        public boolean onDown(MotionEvent motionEvent) {
                            if (DimmerView.this.levelAnimator != null) {
                                DimmerView.this.levelAnimator.cancel();
                            }
                            DimmerView.this.startX = DimmerView.this.lastX = motionEvent.getX();
                            DimmerView.this.startY = DimmerView.this.lastY = motionEvent.getY();
                            DimmerView.this.offsetY = 0.0f;
                            DimmerView.this.offsetX = 0.0f;
                            DimmerView.this.offsetsSet = false;
                            DimmerView.this.touching = true;
                            if (DimmerView.this.mode == 5) {
                                DimmerView.this.animatedLevel = DimmerView.this.level;
                            }
                            return true;
                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent motionEvent) {
                            Log2.debug(this + "single tap up " + motionEvent);
                            return true;
                        }

                        // target of the "level" property animation
                        @Keep
                        @KeepName
                        public void setLevel(float value) {
                            // Called by levelAnimator through reflection on the "level" property.
                            // It only takes effect in mode 5, and it redraws the pin without
                            // changing the tooltip text.
                            if (DimmerView.this.mode == 5) {
                                DimmerView.this.level = value;
                                DimmerView.this.animatedLevel = value;
                                DimmerView.this.updateLevel(false);
                            }
                        }
                    };
                    // Stored so reset() can remove it from the domain when the dialog closes.
                    this.listener = controlListener;
                    EventDispatcher eventDispatcher = this.domain.eventDispatcher;
                    if (eventDispatcher != null) {
                        eventDispatcher.register(controlListener, null, -1L);
                    }
                    // onTouch feeds every event to this detector first, and its callbacks are the
                    // listener methods above.
                    this.gestureDetector = new GestureDetector(this.rootView.getContext(), controlListener);
                    // The property name "level" must match setLevel on the listener. The 0 to 1
                    // values are placeholders that setFloatValues replaces before each start.
                    this.levelAnimator = ObjectAnimator.ofObject(this.listener, "level", new FloatEvaluator(), Float.valueOf(0.0f), Float.valueOf(1.0f));
                    this.levelAnimator.setDuration(2000L);
                    refreshButtons();
                    return;
                default:
                    return;
            }
        }
        // Not ready yet: schedule another attempt with the same source and the current converter.
        Handler mainHandler = AppHandlers.mainHandler;
        if (mainHandler != null) {
            // Like the cancel task, the first run only hops from the main handler to the UI
            // thread, and the second run calls setControl. If the views still are not ready, that
            // call schedules yet another retry.
            Runnable retry = new Runnable() {
                boolean posted;

                @Override
                public void run() {
                    if (this.posted) {
                        DimmerView.this.setControl(colorSource2, DimmerView.this.converter);
                        return;
                    }
                    this.posted = true;
                    DimmerView.this.activity.runOnUiThread(this);
                }
            };
            mainHandler.post(retry);
        }
    }

    /**
     * Drops events while domain touch is disabled and ignores null arguments. handleDrag also uses
     * this method to replay queued events.
     */
    public void dispatchMotion(ColorSource2 colorSource2, MotionEvent event) {
        if (this.domain.touchEnabled && colorSource2 != null && event != null) {
            this.handleDrag(colorSource2, event);
        }
    }

    public final void handleDrag(ColorSource2 colorSource2, MotionEvent motionEvent) {
        // Mode 1 always goes through, because detection does not need the views. Any chosen mode
        // is queued while the dialog is cancelling or while the views or handler are missing.
        if (this.mode != 1 && (this.mode == 7 || this.rootView == null || this.handler == null)) {
            // The framework recycles the original event after dispatch, so a copy is queued.
            this.pendingEvents.add(MotionEvent.obtain(motionEvent));
            return;
        }
        if (!this.pendingEvents.isEmpty()) {
            // The queue is swapped for a fresh list before the replay, so events that get queued
            // again during the replay do not modify the list being iterated. Queued events are
            // replayed before the current event, so the order is kept.
            List<MotionEvent> pendingEvents = this.pendingEvents;
            this.pendingEvents = new ArrayList<>();
            for (MotionEvent motionEvent2 : pendingEvents) {
                this.dispatchMotion(colorSource2, motionEvent2);
            }
        }
        // The first event after a reset only seeds the positions and produces no change.
        if (Float.isNaN(this.lastX)) {
            this.startX = this.lastX = motionEvent.getX();
            this.startY = this.lastY = motionEvent.getY();
            this.offsetY = 0.0f;
            this.offsetX = 0.0f;
            this.offsetsSet = false;
            return;
        }
        // x and y are the movement since the previous event, in offset-corrected coordinates.
        float x = (motionEvent.getX() - this.offsetX) - this.lastX;
        float y = (motionEvent.getY() - this.offsetY) - this.lastY;
        this.lastX = motionEvent.getX() - this.offsetX;
        this.lastY = motionEvent.getY() - this.offsetY;
        // Detection order is color balance, then temperature range, then a height converter, and
        // finally a plain level (detectedMode 6). Each case seeds level from the control's current
        // value.
        if (this.mode == 1) {
            if (this.detectedMode == 1) {
                this.control = colorSource2;
                int[] range = new int[2];
                if (colorSource2.hasBalance()) {
                    this.detectedMode = 4;
                    this.level = this.control.getColorBalance();
                } else if (this.control.getTemperatureRange(range)) {
                    this.detectedMode = 3;
                    this.minTemperature = range[0];
                    this.maxTemperature = range[1];
                    int current = this.control.getTemperature();
                    // For example, a range of 2700 to 6500 with a current value of 4600 gives a
                    // level of 1900 / 3800 = 0.5. An empty or inverted range gives a level of 0
                    // instead of dividing by zero.
                    float span = (float) (this.maxTemperature - this.minTemperature);
                    if (span > 0.0f) {
                        this.level = ((float) (current - this.minTemperature)) / span;
                    } else {
                        this.level = 0.0f;
                    }
                } else {
                    this.converter = UI.findSliderControl(this.control);
                    // A non-null converter selects height mode and builds the level item, which
                    // the next line reads from.
                    if (this.converter != null) {
                        this.detectedMode = 5;
                        this.setupTemperatureItem(colorSource2);
                        this.level = this.levelItem.level;
                    } else {
                        this.levelItem = null;
                        this.detectedMode = 6;
                        this.level = this.control.getLevel();
                    }
                }
            }
            // Controls with only a level skip direction detection and dim at once.
            if (this.detectedMode == 6) {
                this.mode = 2;
            } else {
                // small moves stay undecided, vertical moves pick the detected mode, horizontal ones dim
                float abs = Math.abs(motionEvent.getX() - this.offsetX - this.startX);
                float abs2 = Math.abs(motionEvent.getY() - this.offsetY - this.startY);
                // For example, a move of (4, 6) px keeps mode 1 and is checked again on the next
                // event against the same start point. A move of (3, 25) picks detectedMode. A move
                // of (30, 5) picks mode 2 and reloads level from the control.
                int i = Math.max(abs, abs2) < 10.0f ? 1 : abs2 > abs ? this.detectedMode : 2;
                this.mode = i;
                if (this.mode == 2) {
                    this.level = this.control.getLevel();
                }
            }
        }
        // Mode 6 is a dead end: the check below skips all drawing and writing for it.
        if (this.mode == 2 && !this.control.isDimmable()) {
            this.mode = 6;
        }
        if (this.mode != 1 && this.mode != 7 && this.mode != 6) {
            if (this.rootView != null && this.handler != null) {
                // Each event hides every view and re-shows the ones for the current mode before
                // the mode's values are applied.
                updateViews();
                switch (this.mode - 1) {
                    case 1:
                        // Horizontal drag: for example, with a slider length of 200 px, a 20 px
                        // move raises level by 0.1.
                        this.level = UiUtils.clamp(this.level + (x / ((float) this.sliderLength)));
                        int progress = Math.round(this.level * 1000.0f);
                        // Values that round to the ends of the bar snap exactly to 0 or 1, e.g. a
                        // level of 0.0004 becomes 0.
                        if (progress == 0) {
                            this.level = 0.0f;
                        } else if (progress == 1000) {
                            this.level = 1.0f;
                        }
                        this.levelBar.setProgress(progress);
                        // The alpha byte rises from 0.6 to 0.9 of 256 as level rises. For example,
                        // level 0.5 gives round(0.75 * 256) = 192, which is shifted into the top
                        // eight bits and added to the constant.
                        this.background.setColor(((Math.round((float) (this.level * 0.3 + 0.6) * 256.0f) & 0xff) << 24) + 16777215);
                        // The tooltip sits above the bar, at the level's share of the bar width,
                        // and is centred horizontally.
                        this.tooltipY = this.levelBar.getY() - ((float) ((ViewGroup.MarginLayoutParams) this.levelBar.getLayoutParams()).topMargin);
                        this.tooltipX = this.levelBar.getX() + ((float) Math.round(this.level * ((float) this.levelBar.getWidth())));
                        this.tooltip.setText(String.format(Locale.US, "%d%%", Integer.valueOf(Math.round(this.level * 100.0f))));
                        this.tooltip.setTranslationX(this.tooltipX - (((float) this.tooltip.getWidth()) / 2.0f));
                        this.tooltip.setTranslationY(this.tooltipY - ((float) this.tooltip.getHeight()));
                        this.tooltip.bringToFront();
                        // run() on the handler writes the level to the control. The dimming,
                        // temperature and balance drags all post on every move.
                        this.handler.post(this);
                        return;
                    case 2:
                        this.level = UiUtils.clamp(this.level + (y / ((float) this.sliderLength)));
                        // Linear in level and truncated by the int cast. For example, 2700 to 6500
                        // K at level 0.25 gives 950 + 2700 = 3650.
                        this.temperature = (int) ((this.level * ((float) (this.maxTemperature - this.minTemperature))) + ((float) this.minTemperature));
                        this.updateTemperature();
                        this.handler.post(this);
                        return;
                    case 3:
                        this.level = UiUtils.clamp(this.level + (y / ((float) this.sliderLength)));
                        this.updateBrightness();
                        this.handler.post(this);
                        return;
                    case 4:
                        // Height is not posted here. onTouch posts run() when the finger lifts off
                        // the target pin, and run() then pushes the level to the device.
                        this.level = UiUtils.clamp(this.level + (y / ((float) this.sliderLength)));
                        this.updateLevel(true);
                        return;
                    default:
                        return;
                }
            }
            // Reached when a mode was chosen but the views or handler are missing. Because of the
            // queue check at the top, this only happens for an event that entered while mode was
            // still 1.
            this.showDialog();
        }
    }

    /**
     * If any value was written, the domain is asked to refresh what was touched. A scene refreshes
     * every scene (once each) that shares a unit with it on its own network, or on all networks of
     * its site. Any other control refreshes each of its units. Afterwards all drag state returns
     * to mode 1 so the next drag detects again.
     */
    public final void reset() {
        if (this.control != null && this.changed) {
            if (this.control instanceof Scene) {
                Scene scene = (Scene) this.control;
                List<Scene> arrayList = new ArrayList<>();
                for (SceneEntry sceneItem : scene.getItems()) {
                    Unit unit = sceneItem.unit;
                    List<Network2> arrayList2 = new ArrayList<>();
                    // A scene's own network is used when it has one. Otherwise every network of
                    // its site is searched.
                    if (scene.network != null) {
                        arrayList2.add(scene.network);
                    } else if (scene.getSite() != null) {
                        arrayList2.addAll(scene.getSite().networks);
                    }
                    for (Network2 network : arrayList2) {
                        for (Scene scene2 : network.getScenes()) {
                            // Duplicates are skipped, so each scene is dispatched only once even
                            // when it shares several units.
                            if (scene2.containsUnit(unit) && !arrayList.contains(scene2)) {
                                arrayList.add(scene2);
                            }
                        }
                    }
                }
                for (Scene scene3 : arrayList) {
                    this.domain.dispatch(18, scene3);
                }
            } else {
                for (Unit unit2 : this.control.getUnits()) {
                    this.domain.dispatch(11, unit2);
                }
            }
        }
        // Stops onUnitChanged from reacting after the dialog has closed.
        if (this.listener != null) {
            this.domain.removeListener(this.listener);
            this.listener = null;
        }
        this.control = null;
        this.lastY = Float.NaN;
        this.lastX = Float.NaN;
        this.startY = Float.NaN;
        this.startX = Float.NaN;
        this.offsetY = 0.0f;
        this.offsetX = 0.0f;
        this.offsetsSet = false;
        this.pendingEvents.clear();
        this.mode = 1;
        this.detectedMode = 1;
        this.changed = false;
        this.selectorEnabled = false;
        this.converter = null;
        this.levelItem = null;
        // Cancelling the animator stops its setLevel callbacks from writing into a reset view.
        if (this.levelAnimator != null) {
            this.levelAnimator.cancel();
            this.levelAnimator = null;
        }
    }

    /**
     * Starts by hiding every level, temperature and height view, then shows only the set the
     * current mode needs. That makes it safe to call again on each drag event and each button
     * change.
     */
    public final void updateViews() {
        Profile.Vendor flos = Profile.Vendor.Flos;
        this.levelBar.setAlpha(0.0f);
        this.topLabel.setAlpha(0.0f);
        this.textview0_bottom.setAlpha(0.0f);
        this.textview0_bottom.setVisibility(View.VISIBLE);
        this.verticalContainer.setAlpha(0.0f);
        this.tooltip.setAlpha(0.0f);
        this.rootView.setAlpha(1.0f);
        // Touches on the root view now go to onTouch, which drives the gesture detector and later
        // drags.
        this.rootView.setOnTouchListener(this);
        View findViewById = this.rootView.findViewById(R.id.vertical_top);
        findViewById.setVisibility(View.GONE);
        View findViewById2 = this.rootView.findViewById(R.id.vertical_bottom);
        findViewById2.setVisibility(View.GONE);
        this.verticalCenter.setVisibility(View.GONE);

        TextView vertical_top_label = (TextView) this.rootView.findViewById(R.id.vertical_top_label);
        vertical_top_label.setVisibility(View.GONE);
        TextView vertical_center_label = (TextView) this.rootView.findViewById(R.id.vertical_center_label);
        vertical_center_label.setVisibility(View.GONE);
        TextView vertical_bottom_label = (TextView) this.rootView.findViewById(R.id.vertical_bottom_label);
        vertical_bottom_label.setVisibility(View.GONE);

        ImageView canopy = (ImageView) this.rootView.findViewById(R.id.canopy);
        canopy.setVisibility(View.GONE);

        View canopyM = this.rootView.findViewById(R.id.canopy_m);
        canopyM.setVisibility(View.GONE);

        View canopyR = this.rootView.findViewById(R.id.canopy_r);
        canopyR.setVisibility(View.GONE);

        View canopyL = this.rootView.findViewById(R.id.canopy_l);
        canopyL.setVisibility(View.GONE);

        this.bodyImage.setVisibility(View.GONE);
        this.headImage.setVisibility(View.GONE);
        this.targetImage.setVisibility(View.GONE);

        // When height mode is left, the pin goes back from the head or target images to the plain
        // vertical pin.
        if (this.mode != 5 && (this.pin == this.headImage || this.pin == this.targetImage)) {
            this.pin = this.rootView.findViewById(R.id.vertical_pin);
            this.pin.setVisibility(View.VISIBLE);
        }

        int color;
        switch (this.mode - 1) {
            case 1:
                // The tooltip background drawable's level is set per mode: 5000 here, while the
                // temperature and height modes use 2500 or 7500.
                this.tooltip.getBackground().setLevel(5000);
                this.levelBar.setAlpha(1.0f);
                this.tooltip.setAlpha(1.0f);
                break;
            case 2:
                // The vendor check switches both labels to 18 sp text without padding.
                if (this.activity.domain.branding.hasFeature(flos)) {
                    this.topLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                    this.textview0_bottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                    this.topLabel.setPadding(0, 0, 0, 0);
                    this.textview0_bottom.setPadding(0, 0, 0, 0);
                }
                this.topLabel.setAlpha(1.0f);
                this.textview0_bottom.setAlpha(1.0f);
                this.verticalContainer.setAlpha(1.0f);
                this.verticalCenter.setAlpha(0.0f);
                this.tooltip.setAlpha(1.0f);
                this.tooltip.getBackground().setLevel(this.mirrored ? 7500 : 2500);
                // When the fixture supplies both labels, they are used as format strings for the
                // range ends. Otherwise plain "%d K" is used. The top label always shows
                // minTemperature and the bottom one maxTemperature.
                String warmestLabel = this.getTemperatureLabel(true);
                String coldestLabel = this.getTemperatureLabel(false);
                if (warmestLabel != null && coldestLabel != null) {
                    this.topLabel.setText(String.format(Locale.US, warmestLabel, Integer.valueOf(this.minTemperature)));
                    this.textview0_bottom.setText(String.format(Locale.US, coldestLabel, Integer.valueOf(this.maxTemperature)));
                } else {
                    this.topLabel.setText(String.format(Locale.US, "%d K", Integer.valueOf(this.minTemperature)));
                    this.textview0_bottom.setText(String.format(Locale.US, "%d K", Integer.valueOf(this.maxTemperature)));
                }
                color = UiUtils.getColor(this.activity, this.activity.domain.branding.hasFeature(flos, Profile.Vendor.Centrsvet) ? R.color.black : R.color.gray);
                ((GradientDrawable) this.topLabel.getBackground()).setColor(color);
                ((GradientDrawable) this.textview0_bottom.getBackground()).setColor(color);
                break;
            // Balance mode shows both labels on the highlight colour and shows the centre marker
            // of the vertical bar.
            case 3:
                this.topLabel.setAlpha(1.0f);
                this.textview0_bottom.setAlpha(1.0f);
                ((GradientDrawable) this.topLabel.getBackground()).setColor(UiUtils.getColor(this.activity, R.color.secondaryhighlight));
                ((GradientDrawable) this.textview0_bottom.getBackground()).setColor(UiUtils.getColor(this.activity, R.color.secondaryhighlight));
                this.verticalContainer.setAlpha(1.0f);
                this.verticalCenter.setVisibility(View.VISIBLE);
                this.verticalCenter.setAlpha(1.0f);
                break;
            // Height mode draws a scale beside the bar, with the canopy pieces and the body, head
            // and target images. Every size is a multiple of step, which is 17 dp in pixels: at a
            // density of 2, step is 34 px, each bar is 272 px wide and the labels sit 306 px to
            // the left.
            case 4:
                this.topLabel.setAlpha(0.0f);
                this.textview0_bottom.setAlpha(0.0f);
                this.textview0_bottom.setVisibility(View.GONE);
                this.verticalContainer.setAlpha(1.0f);
                ((ViewGroup) this.verticalContainer.getParent()).setClipChildren(false);

                color = UiUtils.getColor(this.activity, R.color.lightbackground);
                this.verticalBar.setBackgroundColor(color);
                this.verticalCenter.setBackgroundColor(color);

                float step = this.activity.getResources().getDisplayMetrics().density * 17.0f;
                float barWidth = 8.0f * step;
                this.verticalCenter.getLayoutParams().width = Math.round(barWidth);

                findViewById.setVisibility(View.VISIBLE);
                findViewById.setBackgroundColor(color);
                findViewById.getLayoutParams().width = Math.round(barWidth);

                findViewById2.setVisibility(View.VISIBLE);
                findViewById2.setBackgroundColor(color);
                findViewById2.getLayoutParams().width = Math.round(barWidth);
                this.tooltip.setAlpha(1.0f);
                this.tooltip.getBackground().setLevel(7500);

                float leftIndent = -9.0f * step;

                vertical_top_label.setVisibility(View.VISIBLE);
                vertical_top_label.setText(this.levelItem.valueLabel.getText());
                vertical_top_label.setTranslationX(leftIndent);
                vertical_top_label.setTranslationY(-step * 3.0f / 4.0f);

                vertical_bottom_label.setVisibility(View.VISIBLE);
                vertical_bottom_label.setText(this.levelItem.valueLabel.getText());
                vertical_bottom_label.setTranslationX(leftIndent);
                vertical_bottom_label.setTranslationY(step * 2.0f / 3.0f);

                // The three scale labels come from setting the level item to 0, 0.5 and 1 and
                // reading its formatted label each time. This leaves the item at 1 until
                // updateLevel sets it again.
                this.levelItem.setLevel(0.0f);
                vertical_top_label.setText(this.levelItem.valueLabel.getText());

                this.levelItem.setLevel(0.5f);
                vertical_center_label.setText(this.levelItem.valueLabel.getText());

                this.levelItem.setLevel(1.0f);
                vertical_bottom_label.setText(this.levelItem.valueLabel.getText());

                color = UiUtils.getColor(this.activity, this.activity.domain.branding.hasFeature(flos) ? R.color.black : R.color.gray);
                ((GradientDrawable) this.topLabel.getBackground()).setColor(color);
                ((GradientDrawable) this.textview0_bottom.getBackground()).setColor(color);

                // At a step of 34 px this is 27.2 - 55.25 = -28.05 px, shared by all four canopy
                // images.
                float canopyY = 4.0f * step / 5.0f + -6.5f * step / 4.0f;
                canopy.setVisibility(View.VISIBLE);
                canopy.setTranslationY(canopyY);

                canopyM.setVisibility(View.VISIBLE);
                canopyM.setTranslationY(canopyY);

                canopyL.setVisibility(View.VISIBLE);
                canopyL.setTranslationY(canopyY);
                // At a step of 34 px the gap is 97.24 px, so the left and right pieces sit at
                // -94.24 and 94.24 px.
                float gap = step * 5.72f / 2.0f;
                canopyL.setTranslationX(-gap + 3.0f);

                canopyR.setVisibility(View.VISIBLE);
                canopyR.setTranslationY(canopyY);
                canopyR.setTranslationX(gap - 3.0f);

                this.bodyImage.setVisibility(View.VISIBLE);
                this.headImage.setVisibility(View.VISIBLE);
                // While the target is being dragged, the target image stays visible, faded to 0.3.
                if (this.pin == this.targetImage) {
                    this.targetImage.setVisibility(View.VISIBLE);
                    this.targetImage.setAlpha(0.3f);
                }
                // Entering height mode with the plain pin hides that pin and makes the head image
                // the moving pin.
                if (this.pin != this.headImage && this.pin != this.targetImage) {
                    this.pin.setVisibility(View.GONE);
                    this.pin = this.headImage;
                }
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressLint({"ResourceType"})
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.string.control_temperature) {
            // setTemperatureRange sets mode 3 too and loads the range and the current temperature
            // into level.
            this.mode = 3;
            int[] iArr = new int[2];
            this.control.getTemperatureRange(iArr);
            this.setTemperatureRange(iArr);
        } else if (id == R.string.control_height) {
            this.mode = 5;
            this.level = this.levelItem.level;
        } else {
            return;
        }
        // Saves the new choice, recolours the buttons and redraws the slider once it has been laid
        // out.
        refreshButtons();
    }

    @Override
    public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        view.removeOnLayoutChangeListener(this);
        Dialog dialog = getDialog();
        if (dialog != null) {
            View customPanel = dialog.findViewById(dialog.getContext().getResources().getIdentifier("customPanel", "id", "android"));
            if (customPanel != null) {
                customPanel.setBackgroundColor(0);
            }
        }
        DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
        float f = 60.0f;
        if (!this.activity.isWideScreen()) {
            f = 75.0f;
        }
        // For example, on a screen 1080 px wide that is not wide-screen, the target is 810 px. A
        // 600 px bar gives 105, so both margins shrink by 105 and the bar grows to 810 px.
        int round = (Math.round(((float) displayMetrics.widthPixels) * (f / 100.0f)) - this.levelBar.getWidth()) / 2;
        if (round != 0) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.levelBar.getLayoutParams();
            marginLayoutParams.setMarginStart(marginLayoutParams.getMarginStart() - round);
            marginLayoutParams.setMarginEnd(marginLayoutParams.getMarginEnd() - round);
            this.levelBar.setLayoutParams(marginLayoutParams);
        }
        // For example, a screen 1920 px tall at a density of 3 gives 576 - 291 = 285 px for the
        // top spacer and 285 - 51 = 234 px for the bottom one.
        int round2 = Math.round((((float) displayMetrics.heightPixels) * 0.3f) - (97.0f * displayMetrics.density));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.bottomSpace.getLayoutParams();
        layoutParams.height = Math.round(((float) round2) - (17.0f * displayMetrics.density));
        this.bottomSpace.setLayoutParams(layoutParams);
        layoutParams = (RelativeLayout.LayoutParams) this.topSpace.getLayoutParams();
        layoutParams.height = round2;
        this.topSpace.setLayoutParams(layoutParams);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.gestureDetector != null) {
            if (this.gestureDetector.onTouchEvent(motionEvent)) {
                return true;
            }
            // Lifting the finger while the target pin is being dragged commits that level as the
            // target, gives the pin back to the head, and posts run() to push the level.
            if (motionEvent.getAction() == 1 || motionEvent.getAction() == 6) {
                this.touching = false;
                if (this.pin == this.targetImage) {
                    this.targetLevel = this.level;
                    this.pin = this.headImage;
                    this.handler.post(this);
                }
            }
        } else if (motionEvent.getAction() == 1 || motionEvent.getAction() == 6) {
            this.activity.ui.closeDimmer();
            return false;
        }
        // Moves are only used while the root view is visible (alpha above 0.5) and a mode between
        // 2 and 5 is active.
        if (this.rootView != null && ((double) this.rootView.getAlpha()) > 0.5d && motionEvent.getAction() == 2) {
            switch (this.mode - 1) {
                case 1:
                case 2:
                case 3:
                case 4:
                    // Capturing the offset on the first move makes that move's delta zero. For
                    // example, if lastX is 100 and the raw x is 340, the offset is 240, and later
                    // moves are measured from there.
                    if (!this.offsetsSet) {
                        this.offsetsSet = true;
                        this.offsetX = motionEvent.getX() - this.lastX;
                        this.offsetY = motionEvent.getY() - this.lastY;
                    }
                    if (this.control != null) {
                        // Starting a drag on the head switches the pin to the target and loads
                        // level from targetLevel, so the drag sets a new target rather than the
                        // animated head.
                        if (this.pin == this.headImage) {
                            this.pin = this.targetImage;
                            this.level = this.targetLevel;
                        }
                        this.handleDrag(this.control, motionEvent);
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Height mode uses a fixed colour pair for the background. The level item formats the value,
     * and updateLabels moves the pin and optionally the tooltip text.
     */
    public void updateLevel(boolean setText) {
        setGradientColors(new int[]{-863593049, -863593049});
        this.levelItem.setLevel(this.level);
        updateLabels(this.levelItem.valueLabel.getText().toString(), setText);
    }

    /**
     * The background takes the colour for the current temperature. The label is rounded down to a
     * multiple of 50: 3687 is shown as "3650K".
     */
    public void updateTemperature() {
        int colorEnd = UiUtils.colorForTemperature(this.temperature, 0.85f);
        setGradientColors(new int[]{colorEnd, colorEnd});
        updateLabels(String.format(Locale.US, "%dK", Integer.valueOf(this.temperature - (this.temperature % 50))), true);
    }

    public final void showDialog() {
        FragmentManager manager = this.activity.getSupportFragmentManager();

        // sliderShowing is static, so only one slider dialog is shown at a time across instances.
        // onDetach() clears it.
        if (!sliderShowing && !this.activity.isPaused()) {
            // Besides the static flag, the dialog is also skipped while the activity is paused. It
            // starts the looper runnable on a new thread, dismisses other dialogs and shows this
            // one under the tag "sliderView".
            sliderShowing = true;
            (new Thread(new DimmerLooperRunnable(this))).start();
            UiUtils.dismissDialogs(manager);
            UiUtils.showDialog(this, manager, "sliderView");
        }
    }

    /**
     * Highlights the button for the current mode and gives the other button the fixed colour. It
     * saves mode - 1 as "lastbutton", which setControl reads back (2 for temperature, 4 for
     * height), and redraws the slider once the vertical bar has a height.
     */
    public final void refreshButtons() {
        int count = this.selector.getFlexItemCount();
        for (int i2 = 0; i2 < count; i2++) {
            FrameLayout content = (FrameLayout) this.selector.getChildAt(i2);
            View child = content.getChildAt(0);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                int id = content.getId();
                int i = -9013641;
                if (id != R.string.control_height) {
                    if (id != R.string.control_temperature) {
                        continue;
                    }
                    if (this.mode == 3) {
                        i = UiUtils.highlightColor;
                    }
                } else if (this.mode == 5) {
                    i = UiUtils.highlightColor;
                }
                textView.setTextColor(i);
            }
        }
        // apply() saves asynchronously, so the next setControl sees the value from the in-memory
        // preferences.
        this.activity.ui.preferences.edit().putInt("lastbutton", this.mode - 1).apply();
        updateViews();
        this.verticalBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A height of 0 means layout has not finished. Pin positions are level times the
                // height, so they would all collapse to the top; the listener waits for a real
                // height.
                if (DimmerView.this.verticalBar.getHeight() > 0) {
                    Handler mainHandler = AppHandlers.mainHandler;
                    if (mainHandler != null) {
                        Runnable refreshTask = new Runnable() {
                            boolean posted;

                            @Override
                            public void run() {
                                // The same two-hop pattern as elsewhere: the first run moves from
                                // the main handler to the UI thread, and the second run redraws
                                // for the current mode.
                                if (this.posted) {
                                    switch (DimmerView.this.mode - 1) {
                                        case 2:
                                            DimmerView.this.updateTemperature();
                                            return;
                                        case 3:
                                            DimmerView.this.updateBrightness();
                                            return;
                                        case 4:
                                            DimmerView.this.showTargetPin();
                                            DimmerView.this.updateLevel(true);
                                            return;
                                        default:
                                            return;
                                    }
                                }
                                this.posted = true;
                                DimmerView.this.activity.runOnUiThread(this);
                            }
                        };
                        mainHandler.post(refreshTask);
                    }
                    // Removed after the first real layout, so later layouts do not trigger more
                    // redraws.
                    view.removeOnLayoutChangeListener(this);
                }
            }
        });
        this.verticalBar.requestLayout();
    }

    /**
     * Forces mode 3 and derives level from the control's current temperature, clamped to the
     * range. For example, a range of 2700 to 6500 with a reading of 7000 gives level 1 and
     * temperature 6500. An empty range gives level 0 and temperature minTemperature. Unlike
     * handleDrag, the temperature here is rounded, not truncated.
     */
    public void setTemperatureRange(int[] range) {
        this.mode = 3;
        this.minTemperature = range[0];
        this.maxTemperature = range[1];
        int value = this.control.getTemperature();
        if (((float) (this.maxTemperature - this.minTemperature)) > 0.0f) {
            this.level = UiUtils.clamp(((float) (value - this.minTemperature)) / ((float) (this.maxTemperature - this.minTemperature)));
        } else {
            this.level = 0.0f;
        }
        this.temperature = Math.round((this.level * ((float) (this.maxTemperature - this.minTemperature))) + ((float) this.minTemperature));
    }

    public final void updateLabels(String labelText, boolean text) {
        float height = (float) this.verticalBar.getHeight();
        float barY = this.verticalBar.getY();
        // The pin is centred on its level. For example, a bar 400 px tall at y 50 with a pin 20 px
        // tall puts level 0.25 at 40 + 100 = 140.
        float y = barY - (this.pin.getHeight() / 2.0f);
        this.pin.setY((this.level * height) + y);
        this.pin.bringToFront();
        this.tooltipY = (this.verticalContainer.getY() + barY) + (this.level * height);
        // The level bar's top margin is used as a horizontal gap: mirrored puts the tooltip that
        // far to the right of the container, otherwise that far to its left.
        int topMargin = ((ViewGroup.MarginLayoutParams) this.levelBar.getLayoutParams()).topMargin;
        ViewGroup viewGroup = this.verticalContainer;
        float x = viewGroup.getX();
        if (this.mirrored) {
            topMargin += viewGroup.getWidth();
        } else {
            topMargin = -topMargin;
        }
        this.tooltipX = x + ((float) topMargin);
        if (text) {
            TextView textView;
            if (this.mirrored && this.mode == 5) {
                textView = this.tooltip;
                // In mirrored height mode, each space becomes a line break, so the label stacks
                // into a narrow column.
                labelText = labelText.replace(' ', '\n');
            } else {
                textView = this.tooltip;
            }
            textView.setText(labelText);
            TextView textView2 = this.tooltip;
            float f = this.tooltipX;
            // When not mirrored, the tooltip is shifted left by its own width so that its right
            // edge meets tooltipX. It is centred vertically on the pin.
            int i = this.mirrored ? 0 : this.tooltip.getWidth();
            textView2.setTranslationX(f - ((float) i));
            this.tooltip.setTranslationY(this.tooltipY - (((float) this.tooltip.getHeight()) / 2.0f));
            this.tooltip.bringToFront();
        }
        // In mirrored height mode the body image grows with the head, to the level's share of the
        // bar height.
        if (this.mirrored && this.mode == 5 && this.pin == this.headImage) {
            this.bodyImage.getLayoutParams().height = Math.round(height * this.level);
        }
    }

    /**
     * mutate() gives this drawable its own state, so the colour change does not affect other users
     * of the same drawable. The window background is set again so the dialog shows the new
     * colours.
     */
    public final void setGradientColors(int[] iArr) {
        this.background = (GradientDrawable) this.background.mutate();
        this.background.setColor(iArr[0]);
        this.background.setColors(iArr);
        if (this.alertDialog != null) {
            this.alertDialog.getWindow().setBackgroundDrawable(this.background);
        }
    }

    /**
     * Snaps level to the ends when it rounds to 0 or 100 percent. The top label shows 100 - i and
     * the bottom one shows i. For example, level 0.3 shows "70" over "30", with the top colour's
     * alpha at 179 and the bottom's at 77.
     */
    public void updateBrightness() {
        int i = Math.round(this.level * 100.0f);
        if (i == 0) {
            this.level = 0.0f;
        } else if (i == 100) {
            this.level = 1.0f;
        }
        this.topLabel.setText(String.valueOf(100 - i));
        this.textview0_bottom.setText(String.valueOf(i));
        setGradientColors(new int[]{((Math.round((1.0f - this.level) * 255.0f) & 0xff) << 24) + 16777215, ((Math.round(this.level * 255.0f) & 0xff) << 24) + 16777215});
        float height = (float) this.verticalBar.getHeight();
        float y = this.verticalBar.getY() - (this.pin.getHeight() / 2.0f);
        this.pin.setY((height * this.level) + y);
    }

    /**
     * Draws the faded target pin at targetLevel by making it the pin for one updateLevel and then
     * handing the pin back to the head. level is left at targetLevel. If the image has no height
     * yet, it waits for a layout and calls itself again.
     */
    public void showTargetPin() {
        this.targetImage.setVisibility(View.VISIBLE);
        this.targetImage.setAlpha(0.3f);
        if (this.targetImage.getHeight() == 0) {
            this.targetImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (DimmerView.this.targetImage.getHeight() > 0) {
                        DimmerView.this.targetImage.removeOnLayoutChangeListener(this);
                        DimmerView.this.showTargetPin();
                    }
                }
            });
            this.targetImage.requestLayout();
            return;
        }
        this.level = this.targetLevel;
        this.pin = this.targetImage;
        updateLevel(true);
        this.pin = this.headImage;
    }

    /**
     * Shows only the top label and the horizontal bar, with value between 0 and 1 converted to
     * progress (0.5 gives 500). If the dialog is not ready, it is requested instead.
     */
    public void showText(CharSequence labelText, float value) {
        if (this.rootView == null || this.handler == null) {
            showDialog();
            return;
        }
        this.levelBar.setAlpha(0.0f);
        this.topLabel.setAlpha(0.0f);
        this.textview0_bottom.setAlpha(0.0f);
        this.verticalContainer.setAlpha(0.0f);
        this.tooltip.setAlpha(0.0f);
        this.rootView.setAlpha(1.0f);
        this.topLabel.setAlpha(1.0f);
        this.levelBar.setAlpha(1.0f);
        this.levelBar.setProgress(Math.round(value * 1000.0f));

        this.topLabel.setText(labelText);

        this.background.setColor(-2130706433);
    }

    @Override
    public void run() {
        switch (this.mode - 1) {
            case 1:
                if (this.control != null) {
                    this.control.setLevel(this.level);
                    break;
                }
                return;
            case 2:
                if (this.control != null) {
                    this.control.setTemperature(this.temperature);
                    break;
                }
                return;
            case 3:
                if (this.control != null) {
                    this.control.setColorBalance(this.level);
                    break;
                }
                return;
            case 4:
                if (this.control != null) {
                    this.levelItem.setLevel(this.level);
                    this.levelItem.pushLevelToDevice();
                    break;
                }
                return;
            case 6:
                reset();
                return;
            default:
                return;
        }
        this.changed = true;
    }

    @Override
    public void onDetach() {
        if (this.handler != null) {
            this.handler.getLooper().quit();
            this.handler = null;
        }
        sliderShowing = false;
        this.rootView = null;
        super.onDetach();
        this.reset();
        Log2.debug(this + "onDetach");
    }

    @Override
    public String toString() {
        return "DimmerView: ";
    }
}
