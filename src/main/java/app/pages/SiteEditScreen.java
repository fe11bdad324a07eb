/*
 * Lets the user pick, create, copy, rename, delete and import circadian profiles for a scene, and
 * draws the selected profile's curve as a temperature-over-time graph. bindScene must run first,
 * because it sets the scene, the profile store and both axes that every later method reads.
 * onPopupLayout then finds the views and calls refreshProfileList, which rebuilds the list and
 * calls updateGraph. Taps and long presses all come back to onClick, which changes the selection
 * on both this page and the scene before refreshing. longPressedView carries the long-pressed
 * profile row across to the menu callbacks in onClick.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.control.CircadianCurve;
import app.control.CircadianProfile;
import app.control.GraphAxis;
import app.control.Unit;
import app.control.Network2;
import app.control.Scene;

import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.model.ControlPoint;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SiteEditScreen extends Popover implements View.OnLongClickListener {

    public SceneFragment parentPage;
    public CircadianProfile selectedProfile;
    public CircadianCurve selectedCurve;
    public View graphContainer;
    public GraphView graphView;
    public ViewGroup profileList;
    public TextView noProfileView;
    public GraphAxis temperatureAxis;
    public GraphAxis timeAxis;
    public Scene scene;
    /**
     * The network that owns the scene; profiles are looked up, added to and removed from it.
     */
    public Network2 profileStore;
    /**
     * The profile row whose long-press menu is open, or null once the menu is gone.
     */
    public View longPressedView;

    /**
     * Binds the page to the scene of the parent page and sets up the graph axes.
     */
    public void bindScene(SceneFragment parent) {
        parentPage = parent;
        scene = parentPage.scene;
        // The scene's stored circadian id picks the starting selection; if no profile matches,
        // both selection fields stay null.
        profileStore = scene.network;
        selectedProfile = profileStore.findCircadianById(scene.getCircadianId());
        selectedCurve = selectedProfile == null ? null : selectedProfile.graph;

        timeAxis = new GraphAxis() {
            @Override
            public String formatLabel(float value) {
                // Axis values are hours as fractions, so the fractional part becomes minutes:
                // 13.75 gives 13 and round(45.0) = 45, shown as "13:45".
                int minutes = Math.round(60 * (value - (float)Math.floor(value)));
                int hours = Math.round((float)Math.floor(value));

                return String.format(Locale.US, "%d:%02d", hours, minutes);
            }
        };
        timeAxis.title = UiUtils.getString(Casa.instance, R.string.graph_timeOfDay);
        timeAxis.labelFormat = "%.0f:00";
        timeAxis.min = 0.0f;
        timeAxis.max = 24.0f;
        timeAxis.labelCount = 9;

        temperatureAxis = new GraphAxis() {
            @Override
            public String formatLabel(float value) {
                // Round to the nearest 50
                return super.formatLabel(Math.round(value / 50.0f) * 50);
            }
        };
        temperatureAxis.title = UiUtils.getString(Casa.instance, R.string.control_temperature);
        temperatureAxis.labelFormat = "%.0f K";
        temperatureAxis.labelCount = 6;

        // The temperature range depends on the scene's units and the selected curve, so it is
        // computed after the curve is known.
        computeAxisRange();
    }

    /**
     * We need to detect the maximum and minimum color temperature among the
     * set of lights and set that as the temperature axis range.
     */
    public final void computeAxisRange() {
        // 10000 and 0 act as markers for "not yet lowered" and "not yet raised", so the defaults
        // below can tell when nothing contributed.
        int minTemperature = 10000;
        int maxTemperature = 0;

        int minTime = 0;
        int maxTime = 10000;

        int [] range = new int[] {0, 0};

        for (Unit unit : scene.getUnits()) {
            // Units whose getLevelBounds returns false are skipped. For the rest, the first filled
            // value can lower the temperature minimum and the second can raise the temperature
            // maximum.
            if (unit.getLevelBounds(range)) {
                int temp = range[0];
                int time = range[1];

                if (temp < minTemperature) {
                    minTemperature = temp;
                }
                if (time > maxTemperature) {
                    maxTemperature = time;
                }
                if (temp > minTime) {
                    minTime = temp;
                }
                if (time < maxTime) {
                    maxTime = time;
                }
            }
        }

        // Include the curve points.
        if (selectedCurve != null) {
            // Curve points widen the range so that no point is drawn outside the axis. For
            // example, unit bounds {2700, 6500} and a point at y = 7000 give a range of 2700 to
            // 7000.
            for (ControlPoint point : selectedCurve.getControlPoints()) {
                if (point.y < minTemperature) {
                    minTemperature = (int)point.y;
                }
                if (point.y > maxTemperature) {
                    maxTemperature = (int)point.y;
                }
            }
        }

        // No lights and no curve, apply a default range
        if (minTemperature == 10000) {
            minTemperature = 1500;
        }
        if (maxTemperature == 0) {
            maxTemperature = 6500;
        }

        temperatureAxis.min = minTemperature;
        temperatureAxis.max = maxTemperature;
    }

    /**
     * Updates the action bar and the graph.
     */
    @Override
    public boolean updateNavigation(boolean wasVisible) {
        // If the base class did not update, the action bar is left alone. This method returns
        // false on both paths.
        if (!super.updateNavigation(wasVisible)) {
            return false;
        }

        ActionBarHelper bar = getActionBarController();
        parentPage.updateActionBar(bar);
        // The "list" tag is what onClick matches to open the import picker.
        bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_import), "list", null, this, true);

        updateGraph();

        return false;
    }

    /**
     * With confirm false, a profile still used by any scene is not removed; a confirmation alert
     * is shown instead. With confirm true, or when no scene uses it, the profile is removed and
     * every scene that pointed to it is reset.
     */
    public void deleteProfile(CircadianProfile profile, boolean confirm) {
        int sceneCount = 0;
        // The count of scenes using this profile is also shown in the confirmation text.
        for (Scene scene : profileStore.getScenes()) {
            if (scene.getCircadianId() != profile.id) {
                continue;
            }
            sceneCount++;
        }

        if (sceneCount > 0 && !confirm) {
            UiUtils.showAlert(Casa.instance, "deleteProfile",
                UiUtils.formatString(Casa.instance, R.string.circadian_profileDeleteConfirm, sceneCount),
                R.string.btn_ok, new ConfirmClickListener3(this, profile),
                R.string.btn_cancel, null);

            // Not deleting yet.
            return;
        }

        if (profile != null) {
            boolean removed;
            // The profile list is modified under its own lock, so the removal is synchronised with
            // other code that locks the same list.
            synchronized (profileStore.circadianProfiles) {
                removed = profileStore.circadianProfiles.remove(profile);
            }
            if (removed) {
                // Detach the removed profile from the scenes that used it.
                for (Scene item : profileStore.getScenes()) {
                    Log2.debug(profileStore + " removeProfile " + profile + " check scene " + item);
                    // Id 0 is the value written whenever a scene is left with no profile. Each
                    // reset scene and the store are marked changed.
                    if (item.getCircadianId() == profile.id) {
                        item.setCircadianId(0);
                        item.markChanged();
                    }
                }
                profileStore.markChanged();
            }
        }
        // If the deleted profile was the selected one, this page and its scene both drop it, so
        // the graph is hidden on refresh.
        if (selectedProfile == profile) {
            selectedProfile = null;
            selectedCurve = null;
            scene.setCircadianId(0);
        }
        refreshProfileList();
    }

    /**
     * A null profile pre-fills the default title and creates a new profile. Otherwise the field
     * starts with the profile's name, and rename chooses between renaming it and copying it. The
     * OK button hands the entered text to RoleSaveClickListener.
     */
    public final void showProfileNameDialog(CircadianProfile profile, final boolean rename) {
        LayoutInflater inflater = Casa.instance.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_scene_name, null);
        final EditText input = (EditText)view.findViewById(R.id.scene_name);
        UiUtils.showKeyboard(Casa.instance, input);
        input.setText(profile != null ? profile.name : UiUtils.getString(Casa.instance, R.string.circadian_title));

        final RoleSaveClickListener listener = new RoleSaveClickListener(this, input, rename, profile);

        AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, -1, null,
            R.string.circadian_enterProfileName, null,
            R.string.btn_ok, listener,
            R.string.btn_cancel, null);
        builder.setView(view);
        UiUtils.showDialog(Casa.instance, "profileName", builder, true);
    }

    public void refreshProfileList() {
        // The graph is shown only while a profile is selected.
        graphContainer.setVisibility(selectedProfile != null ? View.VISIBLE : View.GONE);

        // The list is rebuilt from scratch on every refresh, so the rows always match the store's
        // current profiles.
        profileList.removeAllViews();

        List<CircadianProfile> profiles = profileStore.getCircadianProfiles();
        for (CircadianProfile profile : profiles) {
            View item = ScenePickerPage.createSceneItem(Casa.instance, profile, this, false, false);
            item.setOnLongClickListener(this);
            profileList.addView(item);
        }

        // mutate() gives this drawable its own state, so the highlight filter does not tint other
        // uses of the same icon resource.
        Drawable checkDrawable = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate();
        checkDrawable.setColorFilter(UiUtils.highlightFilter);
        int count = profileList.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = profileList.getChildAt(i);
            ImageView imageView = (ImageView)child.findViewById(R.id.scene_list_item_checkbox);
            // Rows are matched by identity against the selected profile's tag, and only that row
            // shows the check mark.
            if (child.getTag() == selectedProfile) {
                imageView.setImageDrawable(checkDrawable);
                imageView.setAdjustViewBounds(true);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        Drawable[] relativeDrawables = noProfileView.getCompoundDrawablesRelative();
        // Index 2 of the relative compound drawables is the end slot. The "no profile" row shows
        // the check there only when nothing is selected; the other three slots are kept as they
        // were.
        noProfileView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            relativeDrawables[0], relativeDrawables[1],
            selectedProfile != null ? null : checkDrawable,
            relativeDrawables[3]);

        updateGraph();
    }

    public void updateGraph() {
        // Nothing is drawn without a curve or before onPopupLayout has found the graph view.
        if (selectedCurve == null) {
            return;
        }
        if (graphView == null) {
            return;
        }

        // Compute axis range again.
        computeAxisRange();

        graphView.removeAllSeries();

        Viewport viewport = graphView.getViewport();
        // Manual bounds pin the viewport to the computed axes instead of letting the graph fit
        // itself to the data.
        viewport.setYAxisBoundsManual(true);
        viewport.setXAxisBoundsManual(true);
        viewport.setMinY(temperatureAxis.min);
        viewport.setMaxY(temperatureAxis.max);
        viewport.setMinX(timeAxis.min);
        viewport.setMaxX(timeAxis.max);

        ArrayList<ControlPoint> points = selectedCurve.getControlPoints();
        if (!points.isEmpty()) {
            PointF endPoint = selectedCurve.getEndPoint();
            // Continue the last value past the end of the time axis.
            if (endPoint.x != timeAxis.max) {
                // An extra point one hour past the axis end, at the last value, makes the line
                // reach the right edge. With the axis at 24, it is placed at x = 25.
                points.add(new ControlPoint(timeAxis.max + 1, endPoint.y));
            }
        }

        GridLabelRenderer grid = graphView.getGridLabelRenderer();
        grid.setNumVerticalLabels(temperatureAxis.labelCount);
        grid.setNumHorizontalLabels(timeAxis.labelCount);
        grid.setHumanRounding(false);
        grid.setHorizontalLabelsVisible(false);
        // The graph's own labels are hidden, so only the plotted line and grid appear.
        grid.setVerticalLabelsVisible(false);

        LineGraphSeries<ControlPoint> series = new LineGraphSeries<>(points.toArray(EMPTY_POINTS));
        Resources resources = Casa.instance.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Sizes are in density-independent units. At density 3.0 the line is 6 px thick, the point
        // radius is 12 px and the text is 48 px.
        float pixels = 2.0f * metrics.density;
        int size = Math.round(pixels);
        pixels = 16 * metrics.density;
        int textSize = Math.round(pixels);
        grid.setTextSize(textSize);
        series.setThickness(size);
        series.setDataPointsRadius(2 * size);
        series.setDrawDataPoints(true);
        series.setColor(UiUtils.getColor(Casa.instance, R.color.secondaryhighlight));
        series.setTitle(selectedCurve.title);
        graphView.addSeries(series);

        // The profile is told its curve was redrawn after the series is in place.
        selectedProfile.onGraphChanged(selectedCurve);
    }


    @Override
    public void onPopupLayout() {
        ScrollView group = (ScrollView)getView();
        View view = group == null ? null : group.getChildAt(0);
        // Nothing is wired until the scroll view and its content exist; a later call does the
        // setup.
        if (view == null) {
            return;
        }

        view.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));

        graphContainer = view.findViewById(R.id.scene_circadian_graph_container);
        graphView = (GraphView)view.findViewById(R.id.scene_circadian_graph);
        // The graph, the "no profile" row and the add button all route their taps to this page's
        // onClick.
        graphView.setOnClickListener(this);
        profileList = (ViewGroup)view.findViewById(R.id.scene_circadian_profiles);
        noProfileView = (TextView)view.findViewById(R.id.scene_circadian_no);
        noProfileView.setOnClickListener(this);
        view.findViewById(R.id.scene_circadian_add).setOnClickListener(this);

        refreshProfileList();
    }

    @SuppressLint("ResourceType")
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.scene_circadian_graph) {
            Log2.debug(this + " openGraphEditor");

            // The graph editor gets the original curve and a copy to edit, plus the same axes used
            // here, so both screens show the same scale. Edits come back through
            // CurveChangeListener.
            GraphPage page = (GraphPage)newPopover(GraphPage.class.getName(), this, new View(Casa.instance), createRect(800, 600));
            String name = scene.name;
            CircadianCurve curve = selectedCurve;
            CurveChangeListener listener = new CurveChangeListener(this);
            page.title = name;
            page.curve = curve;
            page.editedCurve = curve.copy();
            page.xAxis = timeAxis;
            page.yAxis = temperatureAxis;
            page.listener = listener;
            page.fitOnOpen = true;
            UI.openPage(page, "GraphPage", true, true);
        }
        else if (view.getId() == R.id.scene_circadian_no) {
            // Choosing "no profile" clears the selection on both this page and its scene.
            selectedProfile = null;
            selectedCurve = null;
            scene.setCircadianId(0);
            refreshProfileList();
        }
        else if (view.getTag() instanceof CircadianProfile) {
            // Profile rows carry their profile as the tag; tapping one selects it and writes its
            // id into the scene.
            CircadianProfile profile = (CircadianProfile)view.getTag();
            selectedProfile = profile;
            selectedCurve = profile.graph;
            scene.setCircadianId(profile.id);
            refreshProfileList();
        }
        else if (view.getTag() == "list") {
            // The import picker is opened from the parent popover, not from this page.
            Popover page = parentPopover;
            page = newPopover(ScenePickerPage.class.getName(), page, null, null);
            UI.openPage(page, "SceneSelectPage", true, true);
            ScenePickerPage selectPage = (ScenePickerPage)page;
            ArrayList<CircadianProfile> profiles = new ArrayList<>();
            // Gather profiles on the currently loaded networks.
            for (Network2 network : Casa.instance.domain.getNetworks()) {
                if (!network.isLoaded()) {
                    continue;
                }
                profiles.addAll(network.getCircadianProfiles());
            }
            // Gather profiles from demo network
            if (profileStore != null && profileStore.isDemoNetwork()) {
                profiles.addAll(profileStore.getCircadianProfiles());
            }
            ArrayList<CircadianProfile> selectedProfiles = new ArrayList<>();
            if (selectedProfile != null) {
                selectedProfiles.add(selectedProfile);
            }
            selectPage.setScenes(profiles, selectedProfiles, 1, true, false, new CommandResultHandler(this));
        }
        else if (view.getId() == R.id.scene_circadian_add) {
            showProfileNameDialog(null, false);
        }
        else if (longPressedView != null) {
            // Menu items are matched by the string resource ids they were added with in
            // onLongClick. Copy and rename both open the name dialog for the pressed profile, with
            // rename set to false and true respectively.
            CircadianProfile profile = (CircadianProfile)longPressedView.getTag();
            if (view.getId() == R.string.btn_copy) {
                showProfileNameDialog(profile, false);
            }
            else if (view.getId() == R.string.btn_rename) {
                showProfileNameDialog(profile, true);
            }
            else if (view.getId() == R.string.btn_delete) {
                deleteProfile(profile, false);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Only profile rows get the menu; returning false lets other long presses be handled
        // elsewhere.
        if (!(view.getTag() instanceof CircadianProfile)) {
            return false;
        }
        // The row is remembered so onClick knows which profile the chosen menu item applies to.
        longPressedView = view;
        MenuDialog dialog = MenuDialog.create(Casa.instance);
        dialog.addItem(R.string.btn_copy, this);
        dialog.addItem(R.string.btn_rename, this);
        dialog.addItem(R.string.btn_delete, this);
        view.setSelected(true);
        dialog.show(this, "CircatdianProfile", view);
        return true;
    }

    @Override
    public void onDestroyOptionsMenu() {
        // Clearing the row keeps later taps from reaching the menu branch of onClick.
        longPressedView = null;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView ");
        return inflater.inflate(R.layout.scene_circadian_settings_page, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        scene = null;
    }

    /**
     * A typed empty array, so toArray returns a ControlPoint array for the graph series.
     */
    public static final ControlPoint[] EMPTY_POINTS = new ControlPoint[0];
}
