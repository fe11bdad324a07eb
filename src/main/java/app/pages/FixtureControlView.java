/*
 * Binds one inflated control row to a fixture control of a single Unit or, when unit is null, of a
 * ColorSource2 group, and picks the visible child views from the effective controlType: a seek bar
 * with plus/minus buttons or segment chips, a toggle, a status text or a push button. The
 * slider-like types share one normalised level in 0..1. Input from the seek bar, the buttons, the
 * chips or the value dialog goes through setLevel, which clamps it, keeps colorInt or xyPoint in
 * step and calls refreshDisplay. pushLevelToDevice then writes the level to a copy of the unit's
 * state or to the group's setters. onUnitStateChanged and onSceneChanged skip device updates while
 * a drag or a held button is in progress, and the two-channel color rows report to parentListener,
 * which setParentListener must supply before those types push a level.
 */
package app.pages;

import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import app.control.AppHandlers;
import app.control.BallastControl;
import app.control.ColorControl;
import app.control.ColorTempControl;
import app.control.FixtureControlType;
import app.control.FormattedControl;
import app.control.ColorSource2;
import app.control.Unit;
import app.control.Network2;
import app.control.Profile;
import app.control.Scene;
import app.control.SliderControl;
import app.control.ValueRef;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static app.control.FixtureControlType.FixtureControlTypeBallastFailureIndicator;
import static app.control.FixtureControlType.FixtureControlTypeButton;
import static app.control.FixtureControlType.FixtureControlTypeColorTemperature;
import static app.control.FixtureControlType.FixtureControlTypeDimmer;
import static app.control.FixtureControlType.FixtureControlTypeOnOff;
import static app.control.FixtureControlType.FixtureControlTypeOverheatIndicator;
import static app.control.FixtureControlType.FixtureControlTypePushButton;
import static app.control.FixtureControlType.FixtureControlTypeRGB;
import static app.control.FixtureControlType.FixtureControlTypeSlider;
import static app.control.FixtureControlType.FixtureControlTypeVertical;
import static app.control.FixtureControlType.FixtureControlTypeWhiteColorBalance;
import static app.control.FixtureControlType.FixtureControlTypeXY;

/**
 * One instance is the listener for every interactive child of its row, so onClick, onLongClick and
 * the touch listener tell the sources apart by view identity or by the view's tag rather than by
 * separate listener objects.
 */
public final class FixtureControlView extends BaseControlView
        implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener,
                    View.OnClickListener, ColorListener, View.OnLongClickListener, RefreshablePage
{
    /**
     * Host object that supplies resources, the layout inflater, the domain (event dispatcher,
     * feature flags, listener removal) and the ui helpers used for dialogs and view filters.
     */
    public final Casa casa;

    /* Related to this view: */
    public final Unit      unit;
    /**
     * Group target, consulted only where unit is null; most lookups take unit first via "unit !=
     * null ? unit : unitGroup".
     */
    public final ColorSource2 unitGroup;
    /**
     * Effective type, which can differ from control.getType(): a switchable slider with exactly
     * one step, shown for a single unit, is treated as an on/off toggle instead of a seek bar.
     */
    public final FixtureControlType    controlType;
    public final ColorControl   control;
    /**
     * Optional array of JSON objects carrying label, value, min and max; when it is present the
     * row shows tap-able segment chips instead of plus/minus buttons.
     */
    public final JSONArray      segments;
    public final TextView       label;
    public final TextView       levelLabel;
    public final ToggleButton   switchButton;
    public final View           colorView;
    public final TextView       colorText;
    public final ImageView      colorImage;
    public final ProgressBar    activityBar;
    public final SeekBar        levelSeekBar;
    /**
     * Not final, unlike the other view fields; when it is null, refreshDisplay skips the chip
     * highlighting.
     */
    public       FlexboxLayout  segmentLayout;
    public final ImageView      minusButton;
    public final ImageView      plusButton;
    /**
     * Shows the formatted level; tapping it opens the numeric entry dialog in onClick.
     */
    public final TextView       valueLabel;
    /**
     * Color source control of the unit's fixture type; pushLevelToDevice writes 0 into it whenever
     * a color temperature value is applied, on the same state copy.
     */
    public final ColorControl   linkedControl;

    /**
     * Receives selection and channel changes from this row; canSendUpdate also asks it whether it
     * is tracking before animating.
     */
    public       ColorListener parentListener;
    /**
     * Thumb of the seek bar, assigned inside the constructor's slider setup and left null when the
     * row has no seek bar or no level label; several layout callbacks size the labels and the
     * center pin from its bounds.
     */
    public final Drawable      thumbDrawable;

    /* Common: */
    public boolean        active;
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch; while set, external state updates do
     * not move the slider, and onProgressChanged only reacts to progress changes made during a
     * drag.
     */
    public boolean        tracking;
    /**
     * Animates the seek bar's "progress" property; animateSeekTo supplies only the end value, so
     * each run starts from the current progress.
     */
    public ObjectAnimator levelAnimator;
    /**
     * Read from the row view's id in the constructor and used by getRange, currentHsv,
     * setColorInt, setXyPoint and the display text to choose which component this slider edits.
     */
    public int            channel;                      // 0 or 1 with x or y, hue or saturation


    /* Dimmer, color temperature: */
    public float                level;                // <0..1>
    /**
     * Highlighted chip index, or -1 when the current value lies in no segment or the units of a
     * group disagree.
     */
    public int                  segmentIndex;
    /**
     * Filled rounded background swapped onto the selected chip by refreshDisplay.
     */
    public GradientDrawable     segmentSelectedBg;
    /**
     * Set to -1 when a drag starts. The first progress change stores the pre-drag level here, and
     * the second and later changes set it to -2, so only a drag that produced exactly one change
     * reaches onStopTrackingTouch with a value of 0 or more.
     */
    public float                pendingLevel;            // special value of the target value when leaving drag  mode
    /**
     * True while a finger rests on the plus or minus button; it lets repeatStep keep stepping and
     * blocks incoming state from moving the slider.
     */
    public boolean              touchHeld;
    /**
     * Only records press and release on the step buttons and returns false, so the same touch
     * still produces the click or long-click that performs the step.
     */
    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if ((v == plusButton) || (v == minusButton)) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchHeld = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchHeld = false;
                    break;
                }
            }
            return false;
        }
    };
    /**
     * Steps per value unit for a slider control without a fixed step count; with min 0 and max 5,
     * getRange returns (5 - 0) * 10 = 50 grid steps.
     */
    public float                sliderScale = 10.0f;
    /**
     * Level at which both balance counters read 100 %; computed only for ordinal 19 in the
     * constructor and used by snapToCenter, refreshDisplay and the value dialog.
     */
    public float                balanceCenter;

    /* Color linked to color sources. */
    public       Integer colorInt;           // the current color integer
    /**
     * Shared scratch for the last known HSV color; setColorInt overwrites it, and currentHsv reads
     * the other channel's component from it.
     */
    public final float[] hsvBuffer = {0.0f, 0.0f, 1.0f};    // 0.0f to 360.0f, 0.0f to 1.0f, 0.0f to 1.0f
    /**
     * Last known CIE-style x/y pair for the XY rows; setLevel writes only the component selected
     * by channel.
     */
    public final PointF  xyPoint   = new PointF();

    /* Optional control formatted value: */
    public String valueFormat = "%.1f";



    /**
     * Constructor: fixes the effective type, caches child views, configures the seek bar or the
     * alternative widgets for that type, reads the initial level from the unit or group and
     * registers for events. The layout callbacks it adds each remove themselves on their first
     * call, so they run once after the first layout.
     */
    @SuppressLint("ClickableViewAccessibility")
    public FixtureControlView(
            Unit unit, ColorControl control, View controlView,
            ColorSource2 unitGroup, boolean correctLabel, Casa casa, JSONArray segments)
    {
        this.unit = unit;
        this.unitGroup = unitGroup;
        this.control = control;
        // The on/off substitution needs a unit: a group with the same control keeps the slider
        // type.
        this.controlType = (unit != null && control.isSwitchable() && control.getType() == FixtureControlTypeSlider && control.getStepCount() == 1) ?
            FixtureControlTypeOnOff : control.getType();
        // Only the single-unit path in pushLevelToDevice writes through this, resetting the color
        // source when color temperature changes.
        this.linkedControl = unit != null ? unit.fixtureType.colorSourceControl : null;
        this.casa = casa;
        this.segments = segments;

        // A control-specific printf format replaces the "%.1f" default used by formatValue for
        // slider values and range hints.
        String format = control.getValueFormat();
        if (format != null)
            valueFormat = format;

        // The tag lets onClick recognise a click on the whole row (view.getTag() == this) for
        // sensor and on/off rows.
        controlView.setTag(this);
        // Registration happens only when the domain has a dispatcher; detach later removes this
        // instance from the domain's listeners.
        EventDispatcher eventDispatcher = casa.domain.eventDispatcher;
        if (eventDispatcher != null)
            eventDispatcher.register(this, null, -1);

        // The plain control name is used unless correctLabel asks for a unit-specific label or one
        // shared across the group's units.
        String controlLabel = control.getName();
        if (correctLabel) {
            if (unit != null)
                controlLabel = unit.labelFor(control, 0, new Unit.ControlTitle(control));
            else if (unitGroup != null)
                controlLabel = Unit.sharedLabel(control, unitGroup.getUnits(), 0,  control.getTitle());
        }
        /* Labels: */
        label = (TextView)controlView.findViewById(R.id.device_control_label);
        // Either label view may be missing in a given layout, so each is null-checked before its
        // text is set.
        levelLabel = (TextView)controlView.findViewById(R.id.device_control_level_label);
        if (label != null) {
            label.setText(controlLabel);
            // Only a single unit's main label becomes a rename target; the level label is
            // clickable for groups too.
            if (correctLabel && (unit != null))
                label.setOnClickListener(this);
        }
        if (levelLabel != null) {
            levelLabel.setText(controlLabel);
            if (correctLabel)
                levelLabel.setOnClickListener(this);
        }

        /* Controller: */
        switchButton = (ToggleButton)controlView.findViewById(R.id.device_control_switch);
        // The color view may be a TextView (status or button text), an ImageView (tinted with the
        // highlight filter) or absent, and exactly one of colorText and colorImage is set
        // accordingly.
        colorView = controlView.findViewById(R.id.device_control_color);
        if (colorView instanceof TextView) {
            colorText = (TextView)colorView;
            colorImage = null;

        } else if (colorView instanceof ImageView) {
            colorImage = (ImageView)colorView;
            colorText = null;
            colorImage.setColorFilter(UiUtils.highlightFilter);

        } else {
            colorImage = null;
            colorText = null;
        }
        activityBar = (ProgressBar)controlView.findViewById(R.id.device_control_activity);

        /* Common for dimmer and color temperature, where it is used as a scene state slider: */
        levelSeekBar = (SeekBar)controlView.findViewById(R.id.device_control_level);
        // All these lookups may return null in layouts without them; later code touches them only
        // in the branches whose layouts contain them.
        segmentLayout = (FlexboxLayout)controlView.findViewById(R.id.device_control_segmented);
        minusButton = (ImageView)controlView.findViewById(R.id.device_control_minus);
        plusButton = (ImageView)controlView.findViewById(R.id.device_control_plus);
        // Applies the shared highlight filter to both step buttons before they are shown.
        casa.ui.applyFilterToViews(new View[] {minusButton, plusButton}, false, true);
        valueLabel = (TextView)controlView.findViewById(R.id.device_control_value);

        /* Slider: */
        if (levelSeekBar != null && levelLabel != null) {
            // Progress is level × 1000 throughout, so a level of 0.4567 is shown as progress 457.
            levelSeekBar.setMax(1000);             // 0.1-max precision
            // Ordinary sliders get a fresh mutated copy of the level track so tinting one row does
            // not affect others.
            if (controlType != FixtureControlTypeRGB && controlType != FixtureControlTypeXY) {
                levelSeekBar.setProgressDrawable(UiUtils.getDrawable(casa.getResources(), R.drawable.levelprogress).mutate());
            } else {
                // The two-channel color rows use the row's view id as the channel number; any id
                // other than 0 or 1 falls back to channel 0.
                final int channelIndex = controlView.getId();
                final int index = (channelIndex >= 0 && channelIndex <= 1) ? channelIndex : 0;
                final ColorSource2 singleSelection = unit != null ? unit : unitGroup;
                final int NUM_CHANNELS = 2;
                int[] labelIds = new int[NUM_CHANNELS];
                if (controlType == FixtureControlTypeRGB) {
                    labelIds[0] = R.string.control_colorHue;
                    labelIds[1] = R.string.control_colorSaturation;
                } else {   // controlType == FixtureControlTypeXY
                    labelIds[0] = R.string.control_colorX; labelIds[1] = R.string.control_colorY;
                }
                final String[] keys = (controlType == FixtureControlTypeRGB) ?
                    new String[] {"control_colorHue", "control_colorSaturation"} :
                    new String[] {"control_colorX", "control_colorY"};

                // A single unit or group may supply its own label for the channel key; otherwise
                // the localized default string is used.
                if (singleSelection != null)
                    levelLabel.setText(singleSelection.resolveLabel(keys[index], labelIds[index], casa));
                else
                    levelLabel.setText(labelIds[index]);
                channel = index;
                // The hue channel's track is the hue_range bitmap cropped to its full width and a
                // height of 1 or 2 pixels depending on a vendor feature flag, then stretched as
                // the progress background.
                if (controlType == FixtureControlTypeRGB && index == 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(casa.getResources(), R.drawable.hue_range);
                    levelSeekBar.setProgressDrawable(new BitmapDrawable(casa.getResources(), Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), casa.domain.hasFeature(Profile.Vendor.Occhio) ? 1 : 2)));
                } else {
                    levelSeekBar.setProgressDrawable(UiUtils.getDrawable(casa.getResources(), R.drawable.levelprogress).mutate());
                }
            }
            // The thumb is mutated so the color filter applied later stays on this seek bar.
            levelSeekBar.setThumb(thumbDrawable = UiUtils.getDrawable(casa.getResources(), R.drawable.thumb).mutate());
            // Runs once after the first layout, when the progress drawable has real bounds to
            // correct.
            levelSeekBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    if (v == levelSeekBar) {
                        levelSeekBar.removeOnLayoutChangeListener(this);
                        final Drawable progressDrawable = levelSeekBar.getProgressDrawable();
                        Rect progressRect = progressDrawable.getBounds();
                        final int expectedHeight = (int)casa.getResources().getDimension(R.dimen.levelprogressh);
                        final int actualHeight = progressRect.bottom - progressRect.top;
                        // A measured height of 0 means the drawable has not been sized yet, so
                        // nothing is changed; otherwise the track is cut to the dimension height
                        // and the bar shifted down by half the difference to stay centered, e.g.
                        // 24 px measured against 8 px expected moves it by 8 px.
                        if ((actualHeight > 0) && (actualHeight != expectedHeight)) {
                            Log2.debug(" fixing progressh from " + actualHeight + " to " + expectedHeight);
                            progressRect.bottom = progressRect.top + expectedHeight;
                            progressDrawable.setBounds(progressRect);
                            levelSeekBar.setTranslationY((actualHeight - expectedHeight) / 2.0f);
                        }
                        // The thumb is tinted by a LightingColorFilter with multiplier 0, which
                        // replaces its colors with the accent color chosen by vendor feature.
                        final int accentColor = UiUtils.getColor(casa, casa.domain.hasFeature(Profile.Vendor.SkyLux) ? R.color.highlightColorTab : R.color.secondaryhighlight);
                        ((StateListDrawable)thumbDrawable).setColorFilter(new LightingColorFilter(0, accentColor));
                    }
                }
            });
            // Created with placeholder 0..1000; animateSeekTo replaces the values before each
            // start.
            levelAnimator = ObjectAnimator.ofObject(levelSeekBar, "progress", new IntEvaluator(), 0, 1000);
        } else {
            thumbDrawable = null;
        }
        // Branches on the enum's ordinal; several groups of ordinals share one branch and the
        // first case falls through on purpose.
        switch (controlType.ordinal()) {
            case 19:
                // The center sits half a step below 0.5 on the control's grid; for a range of 63,
                // (1 - 1/63) / 2 = 31/63 ≈ 0.492, which is exactly step 31. No break follows, so
                // this ordinal continues into the shared slider setup.
                balanceCenter = (1 - 1f / getRange()) / 2;
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
            case 15: {
                // The slider setup needs both the seek bar and its label; rows lacking either keep
                // their default visibility and no seek bar listener.
                if (levelSeekBar != null && levelLabel != null) {
                    // With segments the chips replace the plus/minus buttons, and the level label
                    // is re-anchored to span the chip strip.
                    if (segments != null) {
                        if (segmentLayout != null) {
                            segmentLayout.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)levelLabel.getLayoutParams();
                            params.removeRule(RelativeLayout.ALIGN_START);
                            params.removeRule(RelativeLayout.START_OF);
                            params.addRule(RelativeLayout.ALIGN_START, segmentLayout.getId());
                            params.addRule(RelativeLayout.ALIGN_END, segmentLayout.getId());

                            // Corner radii and stroke width are scaled from dp by the display
                            // density, e.g. 9 dp at density 2 gives an 18 px radius.
                            final DisplayMetrics metrics = casa.getResources().getDisplayMetrics();
                            final float dipsToPixels = metrics.density;
                            final GradientDrawable border = (GradientDrawable) UiUtils.getDrawable(casa.getResources(), R.drawable.itembg).mutate();
                            border.setCornerRadius(9 * dipsToPixels);
                            border.setStroke(Math.round(metrics.density), UiUtils.highlightColor);
                            border.setColor(Color.WHITE);
                            segmentLayout.setBackground(border);
                            segmentSelectedBg = (GradientDrawable) UiUtils.getDrawable(casa.getResources(), R.drawable.itembg).mutate();
                            segmentSelectedBg.setCornerRadius(dipsToPixels * 8.5f);
                            segmentSelectedBg.setStroke(0, 0);
                            segmentSelectedBg.setColor(UiUtils.highlightColor);

                            // Entries that are not JSON objects are skipped, so chip positions in
                            // the layout can differ from indices in the array.
                            final int segmentsCount = segments.length();
                            for (int i = 0; i < segmentsCount; ++i) {
                                final JSONObject segment = this.segments.optJSONObject(i);
                                if (segment == null)
                                    continue;
                                // Each chip carries its segment object as tag; onClick recognises
                                // chips by that JSONObject tag and reads the index from the view
                                // id.
                                FrameLayout segmentView = UiUtils.createTextLayout(this.casa, R.string.btn_back, i + 1, 0);
                                TextView segmentText = (TextView)segmentView.getChildAt(0);
                                segmentText.setText(segment.optString("label"));
                                segmentText.setTextColor(Color.BLACK);
                                segmentView.setTag(segment);
                                segmentView.setOnClickListener(this);
                                segmentLayout.addView(segmentView);
                            }
                        }
                    } else {
                        // Without segments the plain slider shows plus/minus buttons for stepping
                        // and the value label for direct entry; click, long-click and touch
                        // tracking all go to this instance.
                        levelSeekBar.setVisibility(View.VISIBLE);
                        minusButton.setVisibility(View.VISIBLE);
                        plusButton.setVisibility(View.VISIBLE);
                        for (View view : new View[] {minusButton, plusButton}) {
                            view.setOnClickListener(this);
                            view.setOnLongClickListener(this);
                            view.setOnTouchListener(touchListener);
                        }
                        valueLabel.setVisibility(View.VISIBLE);
                        valueLabel.setOnClickListener(this);
                    }

                    // The initial level comes from the unit's state through control.toLevel, from
                    // the matching group getter, or defaults to 0 when neither is set.
                    levelLabel.setVisibility(View.VISIBLE);
                    /* Get the correct control level: */
                    if (this.unit == null) {
                        if (this.unitGroup != null) {
                            switch (controlType.ordinal()) {
                                case 1: {
                                    level = this.unitGroup.getLevel();
                                    break;
                                }
                                case 2: {
                                    int[] range = new int[2];
                                    this.unitGroup.getTemperatureRange(range);
                                    // Temperature is mapped linearly into the group's range; with
                                    // 2700..6500 K and 4600 K the level is 1900 / 3800 = 0.5.
                                    level = ((float) this.unitGroup.getTemperature() - range[0]) / (range[1] - range[0]);
                                    break;
                                }
                                case 10: {
                                    level = this.unitGroup.getVerticalLevel();
                                    break;
                                }
                                case 11: {
                                    level = this.unitGroup.getAuxiliaryLevel();
                                    break;
                                }
                                case 15: {
                                    level = this.unitGroup.getLevel();
                                    break;
                                }
                                case 19: {
                                    level = this.unitGroup.getColorBalance();
                                    break;
                                }
                                default: {
                                    level = 0.0f;
                                    break;
                                }
                            }
                        } else {
                            level = 0.0f;
                        }
                    } else {
                        // For a single unit every slider type uses the control's own
                        // value-to-level conversion.
                        level = this.control.toLevel(this.control.getValue(this.unit.getState()));
                    }

                    /* For RGB and XY we only display based on a cached color value: */
                    if (controlType == FixtureControlTypeRGB)
                        setColorInt(getCurrentColor(), null);
                    else if (controlType == FixtureControlTypeXY)
                        setXyPoint(currentXy());

                    // After layout, both labels are inset by half the thumb width so their text
                    // lines up with the ends of the travel path.
                    levelSeekBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            levelSeekBar.removeOnLayoutChangeListener(this);
                            final int linePadding = thumbDrawable.getBounds().width() / 2;
                            levelLabel.setPaddingRelative(linePadding, 0, 0, 0);
                            valueLabel.setPaddingRelative(0, 0, linePadding, 0);
                        }
                    });
                    // When chips exist but no single segment matches, the slider falls back to the
                    // control's default value mapped into the slider span; with min 0, max 200 and
                    // default 50 the level is 0.25. This path relies on the control being a
                    // SliderControl.
                    if (this.segments != null && applySegmentIndex() < 0) {
                        final float defaultValue = this.control.defaultValue;
                        final SliderControl sliderControl = (SliderControl)this.control;
                        final float minValue = sliderControl.minValue;
                        final float span = sliderControl.maxValue - minValue;
                        setLevel(span != 0.0f ? UiUtils.clamp((defaultValue - minValue) / span) : 0.0f);
                    }
                    // Sets the initial progress without animation.
                    refreshDisplay(false);
                    // The two centered types show a center pin sized to the thumb after layout,
                    // and the seek bar is moved above it so the thumb covers the pin.
                    if (controlType == FixtureControlTypeVertical || controlType == FixtureControlTypeWhiteColorBalance) {
                        levelSeekBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                if (v == levelSeekBar) {
                                    levelSeekBar.removeOnLayoutChangeListener(this);
                                    View centerPin = controlView.findViewById(R.id.center_pin);
                                    final int thumbVisibleSize = thumbDrawable.getBounds().width();
                                    centerPin.getLayoutParams().height = thumbVisibleSize;
                                    centerPin.getLayoutParams().width = thumbVisibleSize;
                                    centerPin.setVisibility(View.VISIBLE);
                                    GradientDrawable centerDrawable = new GradientDrawable();
                                    centerDrawable.setShape(GradientDrawable.RECTANGLE);
                                    centerDrawable.setColor(Color.WHITE);
                                    centerDrawable.setCornerRadius(thumbVisibleSize / 2.0f);
                                    centerDrawable.setStroke(1, Color.BLACK);
                                    centerPin.setBackground(centerDrawable);
                                    levelSeekBar.bringToFront();
                                }
                            }
                        });
                    }

                    // The change listener is attached last so the progress set during setup does
                    // not reach onProgressChanged.
                    levelSeekBar.setOnSeekBarChangeListener(this);
                }
                break;
            }
            // Toggle rows: the checked state mirrors whether the current value or group level is
            // above 0.
            case 16: {
                switchButton.setVisibility(View.VISIBLE);
                colorView.setVisibility(View.INVISIBLE);
                if (unit != null) {
                    switchButton.setChecked(control.getValue(unit.getState()) > 0);
                } else if (unitGroup != null) {
                    switchButton.setChecked(unitGroup.getLevel() > 0);
                }
                // The checked-change listener is added after the initial setChecked, so setting up
                // the row does not send a command back to the device.
                switchButton.setOnCheckedChangeListener(this);
                controlView.setOnClickListener(this);

                // Assumes the row's first child is a RelativeLayout and strips its top and bottom
                // padding to make the toggle row compact.
                RelativeLayout relativeLayout = (RelativeLayout)((ViewGroup)controlView).getChildAt(0);
                relativeLayout.setPaddingRelative(relativeLayout.getPaddingStart(), 0, relativeLayout.getPaddingEnd(), 0);
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 14:
            case 17:
            case 18: {
                if (switchButton != null)
                    switchButton.setVisibility(View.GONE);
                colorView.setVisibility(View.VISIBLE);
                if (colorText != null)
                    colorText.setTextColor(Color.BLACK);
                // Fills the status text from the unit's state right away; for a null unit this
                // returns without effect, which is why the button branch below uses the group's
                // first unit instead.
                onUnitStateChanged(unit);
                // Both button types hide the activity bar and draw the text as a filled, rounded
                // highlight button.
                if ((controlType == FixtureControlTypeButton) || (controlType == FixtureControlTypePushButton)) {
                    if (unit == null && unitGroup != null) {
                        final List<? extends Unit> units = unitGroup.getUnits();
                        if (units != null && !units.isEmpty()) {
                            onUnitStateChanged(units.get(0));
                        }
                    }
                    activityBar.setVisibility(View.INVISIBLE);
                    if (colorText != null) {
                        colorText.setTextColor(Color.WHITE);
                        GradientDrawable gd = new GradientDrawable();
                        gd.setShape(GradientDrawable.RECTANGLE);
                        gd.setColor(UiUtils.highlightColor);
                        // A corner radius of half the minimum height gives fully round ends, and
                        // the same value as side padding keeps the text clear of them, e.g. 48 px
                        // height gives radius and padding 24 px.
                        final int radius = colorText.getMinHeight() / 2;
                        Log2.debug("radius=" + radius);
                        gd.setCornerRadius(radius);
                        colorText.setBackground(gd);
                        colorText.setPaddingRelative(radius, 0, radius, 0);
                    }

                    // The push button sends true to every target unit on press and false on
                    // release or cancel, and consumes all touch events so no click is delivered.
                    if (controlType == FixtureControlTypePushButton) {
                        colorView.setOnTouchListener(new View.OnTouchListener() {
                            private void sendValue(boolean state)
                            {
                                Log2.debug("setting value " + state);
                                final ArrayList<Unit> units = new ArrayList<>();
                                if (unit != null)
                                    units.add(unit);
                                else if (unitGroup != null)
                                    units.addAll(unitGroup.getUnits());
                                for (Unit otherUnit : units) {
                                    otherUnit.sendCommand(control.getIndex(), state);
                                }
                            }
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    sendValue(true);
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    sendValue(false);
                                    break;
                                }

                                return true;
                            }
                        });
                    } else {
                        // The plain button sends a single true command from onClick.
                        colorView.setOnClickListener(this);
                    }
                } else {
                    // Status rows only display values, so the activity bar takes no space.
                    activityBar.setVisibility(View.GONE);
                }
                break;
            }
            default:
                break;
        }
        // Sensor rows react to a tap anywhere on the row, which onClick turns into opening the
        // unit's full controls.
        if (controlType == FixtureControlType.FixtureControlTypeSensor)
            controlView.setOnClickListener(this);

        // The refresh is queued with zero delay through UiUtils.postDelayed instead of running
        // inline in the constructor.
        if (levelSeekBar != null) {          // some controls do not contain a valid levelSeekBar in their markup:
            UiUtils.postDelayed(this.casa, new RefreshTask(this), 0);
        }
    }

    /**
     * Same as the full constructor with no segments, so slider rows get plus/minus buttons.
     */
    public FixtureControlView(
            Unit unit, ColorControl control, View controlView,
            ColorSource2 unitGroup, boolean correctLabel, Casa casa)
    {
        this(unit, control, controlView, unitGroup, correctLabel, casa, null);
    }

    /**
     * Utility method to check whether and update can currently be applied to the value display of this control.
     *
     * @return true if no tracking takes place and we are allowed by our parent listener, false else.
     */

    public boolean canSendUpdate()
    {
        // Also used as the animation flag for refreshDisplay, so level changes animate only when
        // neither this row nor its parent is being dragged.
        return !tracking &&
            (parentListener == null || !parentListener.isTracking());
    }

    @Override
    public boolean isTracking() { return tracking; }

    @Override
    public String toString()
    {
        // m_ind shows the channel index of the two-channel color rows.
        return "FixtureControlView: type=" + controlType + " m_ind=" + channel + ": ";
    }

    @Override
    public void onSelectionChanged(ColorListener origin, boolean inAnimation) {
        // Only reacts to its own selection events. active = true suppresses onUnitStateChanged,
        // and inside that branch the parent is always told false, since inAnimation is true there;
        // a SelectionRunnable is queued for 1500 ms when updates are allowed.
        if (origin == this) {
            active = inAnimation;
            if (active) {
                if (canSendUpdate())
                    UiUtils.postDelayed(casa, new SelectionRunnable(this), 1500);
                if (parentListener != null)
                    parentListener.onSelectionChanged(origin, !inAnimation);
            }
        }
    }

    @Override
    public void initBackground() {
        // Redraws from the cached level without animation.
        refreshDisplay(false);
    }

    /**
     * Moves the seek bar to the cached level, builds the value text for the type, and
     * re-highlights the selected chip. Returns at once for rows without a seek bar.
     */
    public void refreshDisplay(boolean userChange) {
        if (levelSeekBar == null)
            return;
        animateSeekTo(userChange);
        levelSeekBar.setProgress(Math.round(1000 * level));

        // Default text is a percentage with one decimal, e.g. level 0.4567 becomes "45.7 %".
        String valueText = String.format(Locale.US, "%.1f", level * 100) + " %";
        switch (controlType.ordinal()) {
            case 2: {
                final ColorTempControl colorTempControl = (ColorTempControl)control;
                final int minKelvin = colorTempControl.minKelvin;
                // Kelvin is interpolated and then rounded to the nearest 50; with 2700..6500 K and
                // level 0.33: 3800 × 0.33 + 2700 = 3954, remainder 4 < 25 so 3950 K; 3976 would
                // have remainder 26 and become 4000 K.
                int value = Math.round((colorTempControl.maxKelvin - minKelvin) * level + minKelvin);
                final int round50 = value % 50;
                value += round50 < 25 ? -round50 : (50 - round50);     // round to 50 degrees
                valueText = String.format(Locale.US, "%d K", value);
                break;
            }
            case 3: {
                // Saturation shows as a percentage. Hue uses the stored color's hue when it has
                // saturation and the level is below 0.999, otherwise level × 360, capped at 359,
                // so a full slider shows 359 rather than 360.
                int color = colorInt;
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                valueText = (channel == 1) ?
                    String.format(Locale.US, "%.1f %%", hsv[1] * 100.0f) :
                    String.format(Locale.US, "%d", Math.min(Math.round(hsv[1] > 0.0f && level < 0.999 ? hsv[0] : level * 360.0f), 359));
                break;
            }
            case 4: {
                float currentValue = (channel == 0) ? xyPoint.x : xyPoint.y;
                Log2.debug("value=" + currentValue);
                // Rounded to three decimals before formatting, e.g. 0.31271 becomes 0.313.
                currentValue = Math.round(currentValue * 1000) / 1000.0f;
                valueText = String.format(Locale.US, "%.3f", currentValue);
                break;
            }
            case 10:
            case 19: {
                if (controlType == FixtureControlTypeVertical) {
                    valueText = String.format(Locale.US, "%.1f", level * 100);
                } else {
                    // Each side counts 100 % until the level passes the center by more than 0.003.
                    // With center 31/63 ≈ 0.492: level 0.25 gives "100% / 51%" (0.25 × 100 /
                    // 0.492), and level 0.75 gives 100 × (1 − 0.258 / 0.508) ≈ 49, so "49% /
                    // 100%".
                    final int counterBottomValue = (level <= balanceCenter + 0.003f) ? 100 : Math.round(100 * (1 - (level - balanceCenter) / (1 - balanceCenter)));
                    final int counterTopValue = (level >= balanceCenter - 0.003f) ? 100 : Math.round(level * 100 / balanceCenter);
                    valueText = String.format(Locale.US, "%d%% / %d%%", counterBottomValue, counterTopValue);
                }
                // Near the middle the seek bar is raised so its thumb hides the center pin;
                // elsewhere the pin's container is raised so the pin stays visible.
                if (level > 0.45 && level < 0.55) {      // center
                    levelSeekBar.bringToFront();
                } else {
                    View centerPin = ((View)(levelSeekBar.getParent())).findViewById(R.id.center_pin);
                    ((View)centerPin.getParent()).bringToFront();
                }
                break;
            }
            case 15: {
                SliderControl sliderControl = ((SliderControl)control);
                final float minValue = sliderControl.minValue;
                // The value is interpolated in the slider's own units and formatted with
                // valueFormat; min 10, max 30, level 0.5 and "%.1f" give "20.0" followed by the
                // control's unit.
                valueText = String.format(Locale.US, "%s %s", formatValue((sliderControl.maxValue - minValue) * level + minValue), sliderControl.getUnit());
                break;
            }
            default:
                break;
        }
        valueLabel.setText(valueText);
        // The chip at segmentIndex gets the filled background and white text; every other chip is
        // reset, and -1 clears all of them.
        if (segmentLayout != null) {
            int segmentIndex = this.segmentIndex;
            final int layoutCount = segmentLayout.getChildCount();
            for (int i = 0; i < layoutCount; ++i) {
                final FrameLayout segmentView = (FrameLayout)segmentLayout.getChildAt(i);
                segmentView.setBackground((segmentIndex == i) ? segmentSelectedBg : null);
                ((TextView)segmentView.getChildAt(0)).setTextColor((segmentIndex == i) ? Color.WHITE : Color.BLACK);
            }
        }
    }

    @Override
    public void onSceneChanged(Scene scene)
    {
        // Only a group row reacts, only when the changed scene is that same group object, and
        // never during a drag or held button; only the two color types are refreshed from the
        // group's cached color or point.
        if ((unitGroup != null) && (unitGroup == scene) && !tracking && !touchHeld) {
            if ((controlType == FixtureControlTypeRGB) || (controlType == FixtureControlTypeXY)) {
                if (controlType == FixtureControlTypeRGB)
                    setColorInt(getCurrentColor(), null);
                else
                    setXyPoint(currentXy());
                refreshDisplay(canSendUpdate());
            }
        }
    }

    /**
     * Stores the sibling channel's component only: a saturation row (channel 1) keeps the hue in
     * hsvBuffer[0], a hue row keeps the saturation in hsvBuffer[1]; for XY, channel 0 keeps y and
     * channel 1 keeps x. This row's own component stays in level.
     */
    public final void setFromChannelValues(float[] values)
    {
        if (controlType == FixtureControlTypeRGB) {
            float[] hsvFloats = hsvBuffer;
            final int hsvIndex = (channel == 1) ? 0 : 1;
            final float value = (channel == 1) ?
                /* Clamp the hue just below 360: */
                (Math.min(values[0] * 360.0f, 359.7647f)) : values[1];
            hsvFloats[hsvIndex] = value;
        } else {
            if (channel == 0)
                xyPoint.y = values[1];
            else
                xyPoint.x = values[0];
        }
    }

    @Override
    public void onChildLevelChanged(ColorListener origin, float[] values)
    {
        // A full color from ColorWheelPicker replaces the cached color or point and recomputes the
        // level; updates from sibling sliders only fill in the other channel via
        // setFromChannelValues.
        if ((controlType == FixtureControlTypeRGB) || (controlType == FixtureControlTypeXY)) {
            if (controlType == FixtureControlTypeRGB) {
                /* Clamp the hue just below 360: */
                float[] hsvFloats = new float[] {Math.min(values[0] * 360.0f, 359.7647f), values[1], 1.0f};
                int color = Color.HSVToColor(hsvFloats);
                if (origin instanceof ColorWheelPicker)
                    setColorInt(color, hsvFloats);
                else
                    setFromChannelValues(values);
            } else {
                if (origin instanceof ColorWheelPicker)
                    setXyPoint(new PointF(values[0], values[1]));
                else
                    setFromChannelValues(values);
            }
            refreshDisplay(canSendUpdate());
        }
    }

    @Override
    public void setParentListener(ColorListener parentListener)
    {
        this.parentListener = parentListener;
    }

    /**
     * Combines this row's level with the sibling component held in hsvBuffer; the hue is capped at
     * 359.99 so level 1.0 does not wrap to red at 360, and the value component is whatever
     * hsvBuffer[2] holds.
     */
    public final float[] currentHsv()
    {
        return new float[] { (channel == 1) ? hsvBuffer[0] : Math.min(level * 360.0f, 359.99f),
            (channel == 1) ? Math.max(0.0f, level) : hsvBuffer[1], hsvBuffer[2] };
    }

    /**
     * Returns null when neither a unit nor a group is set, which setXyPoint turns into (0, 0).
     */
    public final PointF currentXy()
    {
        return (unit != null) ? unit.getColorPoint() :
            ((unitGroup != null) ? unitGroup.getXy() : null);
    }

    /**
     * Writes the current level to the target. Continuous sliders first mark the row active through
     * onSelectionChanged so echoes from the device do not move the slider back; color rows apply
     * the color or point and tell the parent, normalising the hue to 0..1.
     */
    public void pushLevelToDevice() {
        if (segments == null)
            onSelectionChanged(this, true);
        if (controlType == FixtureControlTypeRGB) {
            int color = colorInt;
            UiUtils.applyColor(color, unit != null ? unit : unitGroup);
            final float[] hsv = currentHsv();
            parentListener.onChildLevelChanged(this, new float[] {hsv[0] / 360.0f, hsv[1]});
        } else if (controlType == FixtureControlTypeXY) {
            final ColorSource2 selection = unit != null ? unit : unitGroup;
            if (selection != null) {
                selection.setXy(xyPoint.x, xyPoint.y);
                parentListener.onChildLevelChanged(this, new float[] {xyPoint.x, xyPoint.y});
            }
        } else if (unit != null) {
            final ValueRef state = unit.getState();
            // The change is made on a copy of the unit's state and applied as a whole, so the
            // color temperature and the linked color source reset land in one applyState call.
            ValueRef stateClone = state != null ? state.copy() : null;
            final float temp = level;
            int layerValue = control.fromLevel(temp);
            control.setValue(layerValue, stateClone);
            if (control.getType() == FixtureControlTypeColorTemperature && linkedControl != null) {
                layerValue = 0;
                linkedControl.setValue(layerValue, stateClone);
            }
            unit.applyState(stateClone, null);
        } else if (unitGroup != null) {
            switch (controlType.ordinal()) {
                case 2: {
                    int[] ttemp = new int[2];
                    unitGroup.getTemperatureRange(ttemp);
                    final float minTemp = ttemp[0];
                    // Inverse of the constructor's mapping; level 0.5 with 2700..6500 K sends 4600
                    // K.
                    unitGroup.setTemperature(Math.round(level * (ttemp[1] - ttemp[0]) + minTemp));
                    break;
                }
                case 10:
                    unitGroup.setVerticalLevel(level);
                    break;
                case 11:
                    unitGroup.setAuxiliaryLevel(level);
                    break;
                case 19:
                    // Balance is sent snapped to the grid and to the exact center.
                    unitGroup.setColorBalance(snapToCenter(level));
                    break;
                case 1:
                case 15:
                    unitGroup.setLevel(level);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rounds to the nearest grid step and snaps to balanceCenter within 0.003; with range 63, 0.49
     * → round(30.87) = 31 → 31/63 ≈ 0.492, which is the center itself.
     */
    public final float snapToCenter(float layerValue) {
        float roundValue = Math.round(layerValue * getRange()) / getRange();
        return (Math.abs(balanceCenter - roundValue) < 0.003f) ? balanceCenter : roundValue;
    }

    /**
     * Quantises the level to the grid before subtracting; with range 100 and level 0.423 the
     * result is (42 − 1) / 100 = 0.41. setLevel clamps, so stepping below 0 stays at 0.
     */
    public final void stepDown(float factor)
    {
        final float range = getRange();
        final int delta = toRoundedStep(factor);
        setLevel((Math.round(level * range) - delta) / range);
        pushLevelToDevice();
    }


    /**
     * Turns a step factor into whole grid steps. For color temperature the factor is scaled by how
     * many 50 K units the span holds; with a 3800 K span (76 units) and a grid of 100, factor 1
     * gives round(1.32) = 1 step of 38 K and factor 4 gives 5 steps of 190 K.
     */
    public final int toRoundedStep(float factor) {
        if (controlType == FixtureControlTypeColorTemperature) {
            int range = 0;
            if (unit != null) {
                ColorTempControl colorTempControl = ((ColorTempControl)control);
                range = colorTempControl.maxKelvin - colorTempControl.minKelvin;
            } else {
                if (unitGroup != null) {
                    int temp[] = new int[2];
                    if (unitGroup.getTemperatureRange(temp)) {
                        range = temp[1] - temp[0];
                    }
                }
            }
            if (range > 0) {
                final float control50Range = range / 50f;
                return Math.round((getRange() * factor / control50Range));
            }
        }
        // Other types step by the factor rounded to whole grid steps, so a factor of 1.4 from
        // repeatStep still moves one step.
        return Math.round(factor);
    }

    /**
     * Mirror of stepDown, with the clamp in setLevel holding the level at 1.
     */
    public final void stepUp(float factor)
    {
        final float range = getRange();
        final int delta = toRoundedStep(factor);
        setLevel((Math.round(level * range) + delta) / range);
        pushLevelToDevice();
    }

    /**
     * Formats with the control's own format when one was given, using US decimal points.
     */
    public final String formatValue(float value) {
        return String.format(Locale.US, valueFormat, value);
    }

    public final void setColorInt(final int color, float[] hsvFloats)
    {
        // Does nothing when the color is unchanged, so a repeated color keeps the current level.
        // Otherwise the HSV values come from the caller or are derived from the color, and the
        // level becomes the saturation or hue / 360 for this channel.
        if (colorInt == null || colorInt != color) {
            float[] hsvCopy = hsvBuffer;
            if (hsvFloats == null)
                Color.colorToHSV(color, hsvCopy);
            else
                System.arraycopy(hsvFloats, 0, hsvCopy, 0, hsvCopy.length);
            if (hsvCopy[0] == 0 && hsvCopy[1] == 0)
                hsvCopy[0] = 180.0f;        // we have white, take cyan as default hue
            colorInt = color;
            final float localLevel = (channel == 1) ? hsvCopy[1] : (hsvCopy[0] / 360.0f);
            level = UiUtils.clamp(localLevel);
        }
    }

    /**
     * A null point resets to (0, 0); the level then follows x for channel 0 and y for channel 1.
     */
    public final void setXyPoint(PointF point) {
        if (!xyPoint.equals(point)) {
            if (point != null) {
                xyPoint.set(point);
            } else {
                xyPoint.set(0.0f, 0.0f);
            }
            level = UiUtils.clamp(channel == 0 ? xyPoint.x : xyPoint.y);
        }
    }

    public final int getCurrentColor()
    {
        // Returns 0 when there is no target, which the hue slider reads as hue 0 with no
        // saturation.
        return unit != null ? unit.getFixtureValue() :
            (unitGroup != null ? unitGroup.getColor() : 0);
    }

    /**
     * Number of grid steps across the full level, used for stepping, snapping and repeat limits:
     * 360 for hue, 100 for saturation, 1000 for XY and 63 for white balance. Sliders with no step
     * count use value span × sliderScale, and a group dimmer uses 255.
     */
    public final float getRange(){
        if(controlType == FixtureControlTypeRGB){
            return channel != 1 ? 360 : 100;
        }
        if(controlType == FixtureControlTypeXY){
            return 1000;
        }
        if(controlType == FixtureControlTypeWhiteColorBalance){
            return 63F;
        }
        if (unit != null || unitGroup != null) {
            if(controlType == FixtureControlTypeSlider) {
                SliderControl sliderControl = ((SliderControl)control);
                return  (sliderControl.getStepCount() <= 0) ? (sliderControl.maxValue - sliderControl.minValue) * sliderScale : sliderControl.getStepCount();
            }
            else if (unit == null) {
                if(unitGroup != null && controlType == FixtureControlTypeDimmer) {
                    return 255.0f;
                }
                return 100F;
            }else if(controlType != FixtureControlTypeDimmer){
                return 100F;
            }
            return control.getStepCount();
        }
        return 100.0f;
    }

    @Override
    @SuppressLint("ResourceType")
    public void onClick(View view) {
        // A JSONObject tag marks a segment chip: its view id minus one becomes the selected index,
        // and its "value" is converted to a level and sent.
        if (view.getTag() instanceof JSONObject) {
            segmentIndex = view.getId() - 1;
            final long segmentValue = (long)((JSONObject)view.getTag())
                    .optInt("value");
            setLevel(control.toLevel(segmentValue));
            pushLevelToDevice();
        } else if (view.getTag() == this) {        // in case of sensor send the action to the view to expand it
            if (controlType == FixtureControlType.FixtureControlTypeSensor) {
                Casa.instance.ui.showControls(unit, false, null);
            } else if (controlType == FixtureControlTypeOnOff) {
                // Toggling the button fires onCheckedChanged, which sends the new state.
                switchButton.setChecked(!switchButton.isChecked());
            }
        } else if ((controlType == FixtureControlTypeButton) && (view == colorView)) {
            // A plain button sends a single true command to the unit or to each unit of the group;
            // no matching false is sent here.
            Log2.debug("activate pulse");
            final ArrayList<Unit> units = new ArrayList<>();
            if (unit != null)
                units.add(unit);
            else if (unitGroup != null)
                units.addAll(unitGroup.getUnits());
            for (Unit otherUnit : units) {
                otherUnit.sendCommand(control.getIndex(), true);
            }
        } else if (view == minusButton) {
            // One grid step per click; held presses are handled by onLongClick and repeatStep.
            stepDown(1.0f);
        } else if (view == plusButton) {
            stepUp(1.0f);
        } else if (view == valueLabel) {
            // Opens a numeric entry dialog prefilled from the visible value, with a unit suffix
            // and a range hint for the type.
            final LayoutInflater inflater = casa.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_enter, null);
            final EditText numberField = (EditText)dialogView.findViewById(R.id.enter_number);
            String currentNumber = valueLabel.getText().toString();
            if (currentNumber != null) {
                if(controlType == FixtureControlTypeWhiteColorBalance){
                    // The balance dialog edits the percentage of the side the level lies on; level
                    // 0.25 with center 0.492 prefills 51.
                    if(level < balanceCenter) {
                        currentNumber = String.format(Locale.US,"%d", Math.round(100 * (level / balanceCenter)));
                    }else{
                        currentNumber = String.format(Locale.US,"%d", Math.round(100 * ((1 - level) / (1 - balanceCenter))));
                    }
                }else {
                    // Keeps the text before the first character that is not a digit or dot, so
                    // "45.7 %" becomes "45.7" and "3950 K" becomes "3950".
                    currentNumber = currentNumber.split("[^0-9.]")[0];
                }
            }
            numberField.setText(currentNumber );
            numberField.setSelection(numberField.getText().length());
            UiUtils.showKeyboard(casa, numberField);
            TextView unitLable = (TextView)dialogView.findViewById(R.id.enter_unit);
            String unit = null;
            // The unit label and range hint are filled only while the value label is visible, so
            // they stay empty otherwise.
            if (valueLabel.getVisibility() == View.VISIBLE) {
                switch (controlType.ordinal()) {
                    case 2: {
                        unit = "K";
                        break;
                    }
                    case 3: {
                        if (channel != 1)
                            unit = "";
                        else
                            unit = "%";
                        break;
                    }
                    case 4:
                    case 10: {
                        unit = "";
                        break;
                    }
                    case 15: {
                        unit = control.getUnit();
                        break;
                    }
                    default: {
                        unit = "%";
                        break;
                    }
                }
            }
            unitLable.setText(unit);
                final Casa casa = this.casa;
                String title = levelLabel.getText().toString();
                String message = null;
                if(valueLabel.getVisibility() == View.VISIBLE) {
                    switch (controlType.ordinal()) {
                        case 2: {
                            ColorTempControl colorTempControl = ((ColorTempControl)control);
                            message = String.format(Locale.US, "%dK ... %dK", colorTempControl.minKelvin, colorTempControl.maxKelvin);
                            break;
                        }
                        case 3:
                            message = (channel == 1) ? "0% ... 100%" : "0 ... 359";
                            break;
                        case 4:
                            message = "0.0 ... 1.0";
                            break;
                        case 15: {
                            SliderControl sliderControl = ((SliderControl)control);
                            message = String.format(Locale.US, "%s%s ... %s%s", formatValue(sliderControl.minValue), sliderControl.getUnit(), formatValue(sliderControl.maxValue), sliderControl.getUnit());
                            break;
                        }
                        default:
                            break;
                    }
                }
                // ValueEditListener receives this row and the number field and handles the OK
                // button; Cancel has no listener.
                AlertDialog.Builder builder = UiUtils.createDialogBuilder(casa, -1, title, -1, message,
                    R.string.btn_ok, new ValueEditListener(this, numberField),
                    R.string.btn_cancel, null);
                builder.setView(dialogView);
                UiUtils.showDialog(this.casa, "EnterValue", builder, true);
        } else if ((view == label) || (view == levelLabel)) {
            TextView textView = (TextView)view;
            Network2 controller = (unit != null) ? unit.controller : null;
            List<? extends Unit> units = (unitGroup != null) ? unitGroup.getUnits() : null;
            if ((controller == null) && (units != null) && !units.isEmpty())
                controller = units.get(0).controller;
            if ((controller == null) || !controller.isManager())
                return;
            String message = null;
            // For several units the dialog adds a message with the unit count.
            if ((units != null) && (units.size() > 1))
                message = UiUtils.formatString(casa, R.string.control_enterNameMessage, units.size());
            final LayoutInflater inflater = casa.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_scene_name, null);
            EditText nameField = (EditText)dialogView.findViewById(R.id.scene_name);
            nameField.setText(textView.getText());
            nameField.setSelection(nameField.getText().length());
            UiUtils.showKeyboard(casa, nameField);
            EditText buttonNameField = (EditText)dialogView.findViewById(R.id.button_name);
            // Button types also get a second field for the button's own label, prefilled from the
            // unit's label for the control.
            if(control.getType() == FixtureControlType.FixtureControlTypePushButton || control.getType() == FixtureControlType.FixtureControlTypeButton) {
                buttonNameField.setText(unit.labelFor(control, 256, new Unit.ControlLabel(control)));
                buttonNameField.setSelection(buttonNameField.getText().length());
                UiUtils.showKeyboard(casa, buttonNameField);
                buttonNameField.setVisibility(View.VISIBLE);
            }
            AlertDialog.Builder builder = UiUtils.createDialogBuilder(casa, R.string.control_enterName, null, -1, message,
                    R.string.btn_ok, new NameEnterConfirm(this, nameField, buttonNameField, units, textView),
                    R.string.btn_cancel, null);
            builder.setView(dialogView);
            UiUtils.showDialog(casa, "EnterValue", builder, true);
        }
    }

    @Override
    public void detach()
    {
        // Counterpart of the registration in the constructor.
        casa.domain.removeListener(this);
    }

    /**
     * The local int shadows the field and is the target progress. A changed progress either
     * animates over 300 ms from the current position or jumps there directly.
     */
    public final void animateSeekTo(boolean animated) {
        final int level = Math.round(1000 * this.level);
        if (levelSeekBar.getProgress() != level) {
            if (animated) {
                levelAnimator.setIntValues(level);
                levelAnimator.setDuration(300);
                levelAnimator.start();
            } else {
                levelSeekBar.setProgress(level);
            }
        }
    }

    /**
     * Shows a chip only when every unit of the selection falls into the same segment. -2 marks
     * both "nothing seen yet" and a disagreement, and is reported as -1. The level is set from the
     * last value read, or from the default value when there are no units.
     */
    public final int applySegmentIndex() {
        if (segments == null)
            return -1;
        ColorSource2 selection = unit != null ? unit : unitGroup;
        if (selection == null)
            return -1;
        long value = control.defaultValue;
        int resultIndex = -2;
        for (Unit otherUnit : selection.getUnits()) {
            value = control.getValue(otherUnit.getState());
            final int index = segmentIndex(value);
            // With segments 0..50 and 51..100: values 40 and 45 both give index 0; values 40 and
            // 80 disagree, the loop stops, and the level follows 80.
            if ((resultIndex == -2) || (index == resultIndex)) {
                resultIndex = index;
            } else {
                resultIndex = -2;
                break;
            }
        }
        if (resultIndex < 0)
            resultIndex = -1;
        segmentIndex = resultIndex;
        setLevel(control.toLevel(value));
        return resultIndex;
    }

    /**
     * Returns the first segment whose inclusive min..max holds the value; missing keys read as 0,
     * and -1 means no match.
     */
    private int segmentIndex(final long value) {
        if (segments != null) {
            final int segmentCount = segments.length();
            for (int i = 0; i < segmentCount; ++i) {
                final JSONObject segment = segments.optJSONObject(i);
                if (segment == null)
                    continue;
                final int min = segment.optInt("min"), max = segment.optInt("max");
                if ((value >= min) && (value <= max)) {
                    Log2.debug("segment of value:" + value + " = " + i);
                    return i;
                }
            }
            Log2.debug("deselect for value:" + value);
        }

        return -1;
    }

    @Override
    public void onUnitStateChanged(Unit updatedUnit) {
        // Ignored while the row is active after sending its own change, so the device's echo does
        // not pull the slider back.
        if (updatedUnit == null || active)
            return;
        float newLevel;
        if (unit != null) {
            switch (controlType.ordinal()) {
                case 1:
                case 2:
                case 10:
                case 11:
                case 15:
                case 19: {
                    // Segmented sliders recompute the chip and level from all units instead of the
                    // one update.
                    if (segments != null) {
                        applySegmentIndex();
                        return;
                    }
                    // Sliders follow only their own unit and never during a drag or held step
                    // button.
                    if (updatedUnit == unit && !tracking && !touchHeld) {
                        newLevel = control.toLevel(control.getValue(updatedUnit.getState()));
                        break;
                    }
                    return;
                }
                case 6:
                case 7:
                case 8:
                case 9: {
                    if (updatedUnit == unit) {
                        final int value = (int)control.getValue(unit.getState());
                        final String text;
                        if (controlType == FixtureControlTypeBallastFailureIndicator) {
                            // The fault code minus one selects a message: 1, 2 and 3 each have
                            // their own text, and every other code shows the OK text. Line breaks
                            // in the text are replaced by spaces.
                            final int failure = (((BallastControl)control).faultCodeFor(unit.getState()) - 1);
                            final int textId = failure == 1 ? R.string.lamps_currentLimit
                                : failure == 2 ? R.string.lamps_shortCircuit
                                : failure == 3 ? R.string.lamps_openCircuit
                                : R.string.btn_ok;
                            text = UiUtils.getString(casa, textId).replace('\n', ' ');
                        } else if (controlType == FixtureControlTypeOverheatIndicator) {
                            // The overheat flag shows yes or no instead of a number.
                            colorText.setText(value != 0 ? R.string.btn_yes : R.string.btn_no);
                            return;
                        } else {
                            text = String.format(Locale.US, "%d %s", value, control.getUnit());
                        }
                        colorText.setText(text);
                    }
                    return;
                }
                case 14: {
                    // Sensor values are formatted from the control's format description; NaN shows
                    // as "-".
                    double value = unit.getSensorValue(control.getKey());
                    final TextView textView = colorText;
                    final FormattedControl formattedControl = (FormattedControl)control;
                    String text;
                    if (Double.isNaN(value)) {
                        text = "-";
                    } else {
                        final int bitCount = formattedControl.bitCount;
                        final String unitFormat = formattedControl.getUnit();
                        if (formattedControl.valueKind == 1) {
                            long rawValue = (long)value;
                            // A unit format starting with '|' lists one name per bit, and the
                            // names of the set bits are joined; "|a|b|c" with raw value 5 shows
                            // the localized names for a and c. A list that starts with "$|" is
                            // localized as a whole before splitting.
                            if (unitFormat != null && !unitFormat.isEmpty() && unitFormat.charAt(0) == '|') {
                                final String nameList = unitFormat.substring(1);
                                final String[] names = (nameList.startsWith("$|") ? formattedControl.getFixtureInfo().localize(nameList) : nameList).split("\\|");
                                if (names.length > 1 && !names[0].equals("$")) {
                                    final StringBuilder builder = new StringBuilder(20);
                                    for (int i = 0; i < bitCount && i < names.length; i++) {
                                        if (((1L << i) & rawValue) != 0) {
                                            final String name = formattedControl.getFixtureInfo().localize(names[i]);
                                            if (!name.isEmpty()) {
                                                if (builder.length() > 0)
                                                    builder.append(", ");
                                                builder.append(name);
                                            }
                                        }
                                    }
                                    textView.setText(builder.toString());
                                    return;
                                }
                            }
                            // Percent formats rescale the raw value into minRaw..maxRaw; with
                            // 0..254, a value of 127 gives 50.0%. decimals starts at 1 and is
                            // handed to parseFormatSpec together with the value format.
                            if (unitFormat != null && unitFormat.startsWith("%")) {
                                final int maxRaw = formattedControl.maxRaw;
                                final int minRaw = formattedControl.minRaw;
                                final int span = maxRaw - minRaw;
                                if (span > 0) {
                                    value = (value - (double)minRaw) / (double)span * 100.0;
                                }
                                final int[] decimals = {1};
                                ColorControl.parseFormatSpec(formattedControl.getValueFormat(), decimals, null);
                                text = String.format(Locale.US, "%." + decimals[0] + "f%%", value);
                            } else {
                                // Bytes are rounded up from the bit count, e.g. 12 bits make 2
                                // bytes, so hex prints 4 digits: 0x1A becomes "0x001A".
                                final int byteCount = (bitCount + 7) / 8;
                                if ("hex".equals(unitFormat)) {
                                    text = String.format(Locale.US, "0x%0" + (byteCount << 1) + "X", rawValue);
                                } else if ("bits".equals(unitFormat)) {
                                    final int maxRaw = formattedControl.maxRaw;
                                    // Bit width is floor(log2(maxRaw)) + 1; maxRaw 255 gives 8
                                    // digits, and a maxRaw below 1 gives 1.
                                    final int width = (maxRaw < 1 ? 0 : (int)Math.floor(StrictMath.log(maxRaw) / StrictMath.log(2.0))) + 1;
                                    text = String.format(Locale.US, "b`%s", UiUtils.toBitString(rawValue, width, true, ':'));
                                } else if ("bytes".equals(unitFormat)) {
                                    // Bytes are printed lowest first, so 0x1234 over 2 bytes shows
                                    // "34:12".
                                    final StringBuilder builder = new StringBuilder();
                                    for (int i = 0; i < byteCount; i++) {
                                        if (i > 0)
                                            builder.append(':');
                                        builder.append(String.format(Locale.US, "%02X", 0xffL & rawValue));
                                        rawValue >>= 8;
                                    }
                                    text = builder.toString();
                                } else if ("min".equals(unitFormat) || "hhhh:min".equals(unitFormat)) {
                                    // Raw seconds as minutes:seconds, e.g. 125 becomes "2:05".
                                    final int minutes = (int)(rawValue / 60L);
                                    final int seconds = (int)(rawValue % 60L);
                                    text = String.format(Locale.US, "%d:%02d", minutes, seconds);
                                } else if (unitFormat != null && unitFormat.startsWith("hh")) {
                                    // Raw seconds split into hours, minutes and seconds; 3725
                                    // gives "1" for hhhh, "1:02:05" for hhhh:mm:ss, "1:02" for
                                    // hhhh:mm and "1.03" for hhhh.zz.
                                    final int seconds = (int)rawValue;
                                    final int hours = seconds / 3600;
                                    if ("hhhh".equals(unitFormat)) {
                                        text = String.format(Locale.US, "%d", hours);
                                    } else if ("hhhh:mm:ss".equals(unitFormat) || "hhmmss".equals(unitFormat)) {
                                        text = String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
                                    } else if ("hhhh:mm".equals(unitFormat)) {
                                        text = String.format(Locale.US, "%d:%02d", hours, seconds / 60 % 60);
                                    } else if ("hhhh.zz".equals(unitFormat)) {
                                        text = String.format(Locale.US, "%.2f", seconds / 3600.0f);
                                    } else {
                                        text = formattedControl.formatValue(value, 0, unitFormat);
                                    }
                                } else {
                                    text = formattedControl.formatValue(value, 0, unitFormat);
                                }
                            }
                        } else {
                            // Decimals follow the ratio of step count to maxRaw, at least 0; 1000
                            // steps over a maxRaw of 10 gives log10(100) = 2 decimals.
                            final double steps = formattedControl.getStepCount();
                            final double maxRaw = formattedControl.maxRaw;
                            text = formattedControl.formatValue(value, (int)Math.max(0.0, StrictMath.log10(Math.abs(steps / maxRaw))), unitFormat);
                        }
                    }
                    textView.setText(text);
                    return;
                }
                case 16: {
                    if (updatedUnit == unit) {
                        // The listener is removed while the state is set so the update is not sent
                        // back to the device as a user toggle.
                        switchButton.setOnCheckedChangeListener(null);
                        switchButton.setChecked(control.getValue(unit.getState()) > 0);
                        switchButton.setOnCheckedChangeListener(this);
                    }
                    return;
                }
                case 17:
                case 18: {
                    if (updatedUnit == unit) {
                        // Refreshes the button label and shows the activity bar while the
                        // control's value is above 0.
                        if (colorText != null)
                            colorText.setText(unit.labelFor(control, 256, new Unit.ControlLabel(control)));
                        final long value = control.getValue(unit.getState());
                        if (value > 0) {
                            activityBar.setVisibility(View.VISIBLE);
                            return;
                        }
                        activityBar.setVisibility(View.INVISIBLE);
                    }
                    return;
                }
                default:
                    return;
            }
        } else {
            // A group row accepts updates from the group itself or from one of its units and
            // ignores every other unit.
            if (unitGroup == null || (unitGroup != updatedUnit && !unitGroup.getUnits().contains(updatedUnit)))
                return;
            switch (controlType.ordinal()) {
                case 1:
                case 15: {
                    // -1 marks "no level to set here": the segment path already set the level
                    // inside applySegmentIndex.
                    if (segments == null) {
                        newLevel = unitGroup.getLevel();
                    } else {
                        applySegmentIndex();
                        newLevel = -1.0f;
                    }
                    break;
                }
                case 2: {
                    int[] range = new int[2];
                    unitGroup.getTemperatureRange(range);
                    // Same temperature mapping as in the constructor.
                    newLevel = ((float) unitGroup.getTemperature() - range[0]) / (range[1] - range[0]);
                    break;
                }
                case 10:
                    newLevel = unitGroup.getVerticalLevel();
                    break;
                case 11:
                    newLevel = unitGroup.getAuxiliaryLevel();
                    break;
                case 17:
                case 18: {
                    if (colorText != null)
                        colorText.setText(Unit.sharedLabel(control, unitGroup.getUnits(), 256, control != null ? control.getLabel() : ""));
                    // The group's activity indicator shows when its level is above half.
                    if (unitGroup.getLevel() > 0.5f)
                        activityBar.setVisibility(View.VISIBLE);
                    else
                        activityBar.setVisibility(View.INVISIBLE);
                    newLevel = -1.0f;
                    break;
                }
                case 19:
                    newLevel = unitGroup.getColorBalance();
                    break;
                default:
                    newLevel = -1.0f;
                    break;
            }
            // Group levels are applied only outside a drag or held step button.
            if (newLevel == -1.0f || tracking || touchHeld)
                return;
        }
        setLevel(newLevel);
    }

    /**
     * Used to set the level in the public interface, according to the real-valued level of the control.
     */

    public void setLevelFromValue(final float layerValue) {
        // Converts a value in the control's units into a level and sends it. The defaults 0 and
        // 100 treat input as a percentage, so 40 becomes 0.4; color temperature uses the kelvin
        // limits (4600 in 2700..6500 gives 0.5), hue uses 360 and XY uses 1.
        float layerMin = 0.0f;
        float layerRange = 100.0f;
        switch (controlType.ordinal()) {
            case 2: {
                if (unit == null) {
                    if (unitGroup != null) {
                        int[] limits = new int[2];
                        if (unitGroup.getTemperatureRange(limits)) {
                            layerMin = limits[0];
                            layerRange = limits[1] - layerMin;
                        }
                    }
                } else {
                    final ColorTempControl colorTempControl = (ColorTempControl)control;
                    layerMin = colorTempControl.minKelvin;
                    layerRange = colorTempControl.maxKelvin - layerMin;
                }
                break;
            }
            case 3: {
                if (channel != 1)
                    layerRange = 360.0f;
                break;
            }
            case 4: {
                layerRange = 1.0f;
                break;
            }
            case 15: {
                final SliderControl sliderControl = ((SliderControl)control);
                layerMin = sliderControl.minValue;
                layerRange = sliderControl.maxValue - layerMin;
                break;
            }
            default:
                break;
        }
        float setValue;
        // White balance input is a percentage of the side the current level is on. With center
        // 31/63 and a layerRange of 100, an input of 50 above the center gives 1 − 0.508 × 0.5 ≈
        // 0.746, which snaps to step 47 of 63.
        if (controlType == FixtureControlTypeWhiteColorBalance) {
            final float scaled = UiUtils.clamp(layerValue / layerRange);
            if(level > balanceCenter - 0.003f){
                setValue = snapToCenter(1 - (1 - balanceCenter) * scaled);
            }else{
                setValue = snapToCenter(scaled * balanceCenter);
            }
        }else{
            setValue = (layerValue - layerMin) / layerRange;
        }
        setLevel(setValue);
        pushLevelToDevice();
    }

    /**
     * Clamps to 0..1 and acts only on an actual change, so repeated values cause no redraw. The
     * color rows' cached color or point is kept in step with the level before the display
     * refreshes.
     */
    public void setLevel(final float newLevel) {
        float setLevel = UiUtils.clamp(newLevel);
        if (Math.abs(level - setLevel) > 0.0f) {
            level = setLevel;
            if (controlType == FixtureControlTypeRGB) {
                int color = Color.HSVToColor(currentHsv());
                if (colorInt == null || colorInt != color) {
                    colorInt = color;
                }
            } else if (controlType == FixtureControlTypeXY) {
                if (channel == 0)
                    xyPoint.x = setLevel;
                else
                    xyPoint.y = setLevel;
            }
            refreshDisplay(canSendUpdate());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // The thumb is hidden while dragging unless the bar sits at either end; it reappears on
        // the second progress change.
        final int progress = seekBar.getProgress();
        if ((progress > 0) && (progress < seekBar.getMax()))
            seekBar.getThumb().setAlpha(0);
        pendingLevel = -1;
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // A drag with exactly one progress change leaves the pre-drag level in pendingLevel: the
        // bar jumps back to it and then animates to the new level.
        if (pendingLevel >= 0) {
            final float actualLevel = level;
            level = pendingLevel;
            animateSeekTo(false);
            level = actualLevel;
            animateSeekTo(true);
            pendingLevel = -1;
        }
        // Tracking is cleared before the push, so setLevel and later refreshes may animate again.
        tracking = false;
        if (levelSeekBar != null) {
            UiUtils.postDelayed(casa, new RefreshTask(this), 0);
        }
        pushLevelToDevice();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        float levelValue = seekBar.getProgress() / 1000.0f;
        // Programmatic progress changes outside a drag, or while a step button is held, are
        // ignored, so refreshDisplay does not feed back into the device. The first change during a
        // drag only updates the level; later changes also push each value.
        if (tracking && !touchHeld) {
            if (pendingLevel == -1) {
                pendingLevel = level;
                setLevel(levelValue);
            } else {
                seekBar.getThumb().setAlpha(255);
                pendingLevel = -2;
                setLevel(levelValue);
                pushLevelToDevice();
            }
        }
    }


    /**
     * Steps while a button stays pressed, repeating every 400 ms with the step growing by 1.4 each
     * time up to a twelfth of the range: with range 100 the steps run 1, 1.4, 1.96, 2.74 … capped
     * at 8.33. Once the button is released, the final level is pushed.
     */
    public void repeatStep(final View v, final float step)
    {
        boolean touchDown = touchHeld;
        tracking = false;
        if (touchDown) {                     // allow touch tracking only when the button has not been released
            if (v == minusButton) {
                stepDown(step);
            } else if (v == plusButton) {
                stepUp(step);
            }
            // The posted runnable first re-posts itself through runOnUiThread and performs the
            // next step on that second run.
            AppHandlers.mainHandler.postDelayed(new Runnable() {
                private boolean started;
                @Override
                public void run()
                {
                    if (started) {
                        repeatStep(v, Math.min(step * 1.4f, getRange() / 12));
                    } else {
                        started = true;
                        casa.runOnUiThread(this);
                    }
                }
            }, 400);
        } else {
            pushLevelToDevice();
        }
    }


    @Override
    public boolean onLongClick(View v)
    {
        // Repeating starts only while the touch listener reports the button as held, and returns
        // true so no click follows.
        if (touchHeld && ((v == minusButton) || (v == plusButton))) {
            repeatStep(v, 1);
            return true;
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
    {
        // A single unit gets the control's full-on or full-off value written into a copy of its
        // state; a group is set to level 1 or 0.
        if (unit != null) {
            final ValueRef state = unit.getState();
            ValueRef clone = state != null ? state.copy() : null;
            int layerValue = control.fromLevel(isChecked ? 1.0f : 0.0f);
            control.setValue(layerValue, clone);
            unit.applyState(clone, null);
        } else if (unitGroup != null) {
            unitGroup.setLevel(isChecked ? 1.0f : 0.0f);
        }
    }
}
