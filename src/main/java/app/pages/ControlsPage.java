package app.pages;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.bluetooth.device.BooleanCallback;
import app.control.ColorControl;
import app.control.ColorSource2;
import app.control.FixtureControlType;
import app.control.FixtureInfo;
import app.control.Unit;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Controls of a lamp or a set of lamps ("CasaControls"): one row per control of their fixture type
 * (level, temperature, sliders, switches) and, for a colour control, its two channel rows and the
 * colour wheel. UI.showControls sets source, unit and callback; the page shows itself over the
 * current page and UI.closeControls (a tap beside the controls) closes it, which reports true to the callback. The page is
 * the parent listener of its controls and passes colour changes between the channel rows and the
 * wheel.
 */
public class ControlsPage extends Popover implements ColorListener {
    public ColorSource2 source;
    /**
     * The single unit shown, or null for a set of units.
     */
    public Unit unit;
    public BooleanCallback callback;
    /**
     * Colour values waiting for a control that was being dragged when a sibling changed them; they
     * are handed over when its drag ends.
     */
    public final Map<ColorListener, float[]> pendingValues = new LinkedHashMap<>();
    public final List<ColorListener> controls = new ArrayList<>();
    public LinearLayout controlsLayout;
    public HelpDialog dialog;
    public boolean animating;

    /**
     * The fixture type all units share, or null when they differ or there are none.
     */
    public static FixtureInfo findFixtureInfo(List<? extends Unit> units) {
        FixtureInfo shared = null;
        for (Unit unit : units) {
            FixtureInfo info = unit.fixtureType;
            if (info == null || (shared != null && shared != info)) {
                return null;
            }
            shared = info;
        }
        return shared;
    }

    /**
     * Creates the control views for the units and adds one ColorListener per view to listeners;
     * the views are added to container when it is not null. With a control only that control is
     * built, otherwise every control of the units' fixture type (of the first unit when the types
     * differ). Row controls act on unit (the only unit when both unit and source are null), else
     * on source; the colour wheel acts on source. A null source stands for unit, or all the units. A
     * colour control gives its two channel rows, whose view ids 0 and 1 select the channel, and
     * then the colour wheel. Each listener gets parent as its parent listener when parent is not
     * null; colour controls need one.
     */
    public static void addControls(Casa casa, ViewGroup container, ColorControl control, List<? extends Unit> units,
                                   Unit unit, ColorSource2 source, List<ColorListener> listeners, ColorListener parent) {
        if (units == null || units.isEmpty()) {
            return;
        }
        if (source == null && unit == null && units.size() == 1) {
            unit = units.get(0);
        }
        if (source == null) {
            List<? extends Unit> selected = unit != null ? Collections.singletonList(unit) : units;
            source = () -> selected;
        }
        // Row controls act on the unit when there is one, otherwise on the whole selection.
        ColorSource2 group = unit != null ? null : source;

        List<ColorControl> controlList;
        if (control != null) {
            controlList = Collections.singletonList(control);
        } else {
            FixtureInfo info = findFixtureInfo(units);
            if (info == null) {
                info = units.get(0).fixtureType;
            }
            controlList = info != null ? info.getControls() : Collections.emptyList();
        }

        LayoutInflater inflater = casa.getLayoutInflater();
        for (ColorControl colorControl : controlList) {
            FixtureControlType type = colorControl.getType();
            boolean color = type == FixtureControlType.FixtureControlTypeRGB || type == FixtureControlType.FixtureControlTypeXY;
            int[] layoutIds = colorControl.getLayoutIds();
            for (int i = 0; i < layoutIds.length; i++) {
                View view = inflater.inflate(layoutIds[i], container, false);
                ColorListener listener;
                if (color && i == layoutIds.length - 1) {
                    listener = new ColorWheelPicker(view, source, casa, colorControl);
                } else {
                    if (color) {
                        view.setId(i);
                    }
                    listener = new FixtureControlView(unit, colorControl, view, group, true, casa);
                }
                if (parent != null) {
                    listener.setParentListener(parent);
                }
                listeners.add(listener);
                if (container != null) {
                    container.addView(view);
                }
            }
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Casa casa = getCasa();
        // The root fills the dialog; a tap beside the controls closes them.
        FrameLayout root = new FrameLayout(casa);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOnClickListener(this);
        root.setTag("done");

        int margin = UiUtils.dpToPx(casa, 16.0F);
        ScrollView scrollView = new ScrollView(casa);
        scrollView.setBackgroundColor(UiUtils.getColor(casa, R.color.white));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.setMargins(margin, margin, margin, margin);
        root.addView(scrollView, params);

        controlsLayout = new LinearLayout(casa);
        controlsLayout.setOrientation(LinearLayout.VERTICAL);
        controlsLayout.setPadding(margin, margin, margin, margin);
        // Taps on the controls' background do not reach the root.
        controlsLayout.setClickable(true);
        scrollView.addView(controlsLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * UI adds this page without a container, so its view is shown in a dialog over the pages.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (dialog == null) {
            dialog = HelpDialog.createForView(getCasa(), view, null, this, null);
            dialog.show(getCasa().getSupportFragmentManager(), "CasaControlsDialog");
        }
    }

    /**
     * Rebuilds the rows for the current source and fades them in; isAnimating is true until the
     * fade ends.
     */
    @Override
    public void onPopupLayout() {
        super.onPopupLayout();
        View view = getView();
        if (view == null || controlsLayout == null) {
            return;
        }
        detach();
        pendingValues.clear();
        controlsLayout.removeAllViews();
        if (source != null) {
            addControls(getCasa(), controlsLayout, null, source.getUnits(), unit, source, controls, this);
        }
        animating = true;
        view.setAlpha(0.0F);
        view.animate().alpha(1.0F).setDuration(200).withEndAction(() -> animating = false);
    }

    /**
     * The controls are an overlay: the page below keeps the action bar and stays the current page.
     */
    @Override
    public boolean updateNavigation(boolean completed) {
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "done") {
            Casa.instance.ui.closeControls();
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Drops the controls, their unit and pending values and closes the dialog that shows the page. UI
     * detaches the page afterwards.
     */
    public void close() {
        pendingValues.clear();
        detach();
        unit = null;
        if (controlsLayout != null) {
            controlsLayout.removeAllViews();
        }
        if (dialog != null) {
            dialog.onClick(null);
            dialog = null;
        }
    }

    @Override
    public boolean isTracking() {
        for (ColorListener control : controls) {
            if (control.isTracking()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The page is the top of its controls and has no parent.
     */
    @Override
    public void setParentListener(ColorListener parentListener) {
    }

    /**
     * When a control's drag ends, the values its siblings picked meanwhile are handed to it.
     */
    @Override
    public void onSelectionChanged(ColorListener origin, boolean released) {
        if (released) {
            float[] values = pendingValues.remove(origin);
            if (values != null) {
                origin.onChildLevelChanged(this, values);
            }
        }
    }

    /**
     * Passes the values to every other control; one that is being dragged gets them when its drag
     * ends.
     */
    @Override
    public void onChildLevelChanged(ColorListener origin, float[] values) {
        for (ColorListener control : controls) {
            if (control == origin) {
                continue;
            }
            if (control.isTracking()) {
                pendingValues.put(control, values);
            } else {
                control.onChildLevelChanged(origin, values);
            }
        }
    }

    /**
     * Stops every control listening to model events and forgets them.
     */
    @Override
    public void detach() {
        for (ColorListener control : controls) {
            control.detach();
        }
        controls.clear();
    }
}
