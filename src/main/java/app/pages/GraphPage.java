/*
 * Builds the editor screen in code as a column: a value readout above a graph that takes the
 * remaining height and sends its touches back to this page. Each layout pass fits the y axis
 * (first pass only, when fitOnOpen is set) and redraws. drawCurve and onTouch share editedCurve,
 * the two axes and dragged; each touch step changes only editedCurve and redraws the whole series.
 * The action bar offers back and done, and only done passes editedCurve to listener before the
 * page closes.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.List;

import app.control.CircadianCurve;
import app.control.GraphAxis;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.model.ControlPoint;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Edits a curve (a circadian profile's colour temperature over the day) on a large graph. The
 * page works on editedCurve, a copy of curve: a touch moves the control point nearest in time to
 * the touched value, kept inside the y axis. "Done" hands the edited copy to listener, "back"
 * drops it.
 */
public class GraphPage extends Popover implements View.OnTouchListener {
    /**
     * Shown as the action bar title by updateNavigation.
     */
    public String title;
    /** The curve being edited; left unchanged. */
    public CircadianCurve curve;
    /** The working copy that the touches change. */
    public CircadianCurve editedCurve;
    /**
     * Range, label count and title of the horizontal axis; onTouch also uses its min and max to
     * turn a touch position into a time.
     */
    public GraphAxis xAxis;
    public GraphAxis yAxis;
    /**
     * Called with editedCurve when done is tapped; when null, done just closes the page.
     */
    public CurveChangeListener listener;
    /** Set to fit the viewport to the axes when the page opens. */
    public boolean fitOnOpen;
    /**
     * Both views are made by createChildView; drawCurve and onTouch do nothing while graphView is
     * still null.
     */
    public GraphView graphView;
    public TextView valueText;
    /** The point the current touch moves. */
    public ControlPoint dragged;

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Casa casa = Casa.instance;
        LinearLayout root = new LinearLayout(casa);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(UiUtils.getColor(casa, R.color.lightbackground));
        int pad = UiUtils.dpToPx(casa, 16);
        root.setPadding(pad, pad, pad, pad);
        valueText = new TextView(casa);
        root.addView(valueText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        graphView = new GraphView(casa);
        graphView.setOnTouchListener(this);
        // Height 0 with weight 1 lets the graph fill whatever height the readout leaves.
        root.addView(graphView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        return root;
    }

    @Override
    public void onPopupLayout() {
        // The flag is cleared before fitting, so only the first layout pass fits and later passes
        // just redraw.
        if (fitOnOpen) {
            fitOnOpen = false;
            fitAxes();
        }
        drawCurve();
    }

    /** Widens the y axis so every point of the edited curve is inside it. */
    public final void fitAxes() {
        if (editedCurve == null || yAxis == null) {
            return;
        }
        // It never narrows: with an axis of 2000..6500 and points at 1800 and 5000, the axis
        // becomes 1800..6500.
        for (ControlPoint point : editedCurve.getControlPoints()) {
            yAxis.min = Math.min(yAxis.min, point.y);
            yAxis.max = Math.max(yAxis.max, point.y);
        }
    }

    public final void drawCurve() {
        if (graphView == null || editedCurve == null || xAxis == null || yAxis == null) {
            return;
        }
        // The previous series is removed so each redraw shows a single line.
        graphView.removeAllSeries();
        Viewport viewport = graphView.getViewport();
        // Manual bounds hold the viewport on the axes instead of the data, so moving a point does
        // not rescale the graph under the finger.
        viewport.setXAxisBoundsManual(true);
        viewport.setYAxisBoundsManual(true);
        viewport.setMinX(xAxis.min);
        viewport.setMaxX(xAxis.max);
        viewport.setMinY(yAxis.min);
        viewport.setMaxY(yAxis.max);
        GridLabelRenderer grid = graphView.getGridLabelRenderer();
        grid.setNumHorizontalLabels(xAxis.labelCount);
        grid.setNumVerticalLabels(yAxis.labelCount);
        grid.setHumanRounding(false);
        grid.setHorizontalAxisTitle(xAxis.title);
        grid.setVerticalAxisTitle(yAxis.title);
        List<ControlPoint> points = editedCurve.getControlPoints();
        LineGraphSeries<ControlPoint> series = new LineGraphSeries<>(points.toArray(new ControlPoint[0]));
        DisplayMetrics metrics = Casa.instance.getResources().getDisplayMetrics();
        // Sizes scale with screen density: at density 2.0 the line is 4 px thick and each point is
        // drawn with radius 12 px.
        int size = Math.round(2.0f * metrics.density);
        series.setThickness(size);
        series.setDrawDataPoints(true);
        series.setDataPointsRadius(3 * size);
        series.setColor(UiUtils.getColor(Casa.instance, R.color.secondaryhighlight));
        series.setTitle(editedCurve.title);
        graphView.addSeries(series);
    }

    /**
     * Maps the touch into axis values over the graph's content area and moves the point nearest
     * in time (chosen when the touch starts) to the touched value.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        if (editedCurve == null || xAxis == null || yAxis == null || graphView == null) {
            return false;
        }
        float left = graphView.getGraphContentLeft();
        float top = graphView.getGraphContentTop();
        float width = graphView.getGraphContentWidth();
        float height = graphView.getGraphContentHeight();
        // A graph that has not been measured yet has no content area, and the mapping below would
        // divide by zero.
        if (width <= 0 || height <= 0) {
            return false;
        }
        // Example: with left 0, width 600 and an x axis of 0..1440, a touch at 300 gives 720. The
        // y value is flipped because screen y grows downward: with top 0, height 400 and a y axis
        // of 2000..6500, a touch at 100 gives 6500 - 0.25 × 4500 = 5375.
        float x = xAxis.min + (event.getX() - left) / width * (xAxis.max - xAxis.min);
        float y = yAxis.max - (event.getY() - top) / height * (yAxis.max - yAxis.min);
        // A drag above or below the graph stops at the axis edge, so a point never leaves the
        // visible range.
        y = Math.max(yAxis.min, Math.min(yAxis.max, y));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = null;
                float best = Float.MAX_VALUE;
                // Only the distance in time counts; when two points are equally near, the earlier
                // one in the list wins because the comparison is strict.
                for (ControlPoint point : editedCurve.points) {
                    float distance = Math.abs(point.x - x);
                    if (distance < best) {
                        best = distance;
                        dragged = point;
                    }
                }
                // fall through: the chosen point follows the touch at once
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    // Values are stored whole, so 5375.4 becomes 5375.
                    dragged.y = Math.round(y);
                    valueText.setText(xAxis.formatLabel(dragged.x) + "  " + yAxis.formatLabel(dragged.y));
                    drawCurve();
                }
                // Returning true keeps the rest of the gesture coming to this listener.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing ends the drag; the next touch picks the nearest point again.
                dragged = null;
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        if (super.updateNavigation(completed)) {
            ActionBarHelper bar = getActionBarController();
            if (bar != null) {
                // Actions left by an earlier page are cleared before back and done are set.
                bar.resetActions(false, this);
                bar.setTitleText(title);
                Drawable back = UiUtils.getDrawable(Casa.instance, R.drawable.icon_back);
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", back, this, true);
                bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Done hands over the working copy itself; curve is never written.
        if (view.getTag() == "done") {
            Log2.debug(this + " curve edited");
            if (listener != null) {
                listener.onCurveChanged(editedCurve);
            }
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        }
    }
}
