package app.control;

import android.graphics.PointF;

import veldenia.ambi.model.ControlPoint;

import app.util.Log2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The curve of a circadian profile: control points of hour of day (x, 0 to 24) and colour
 * temperature in kelvin (y), kept sorted by x. Stored as {"title", "points": [{"x", "y"}, ...]}.
 */
public class CircadianCurve {
    public String title;
    public final List<ControlPoint> points = new ArrayList<>();

    /**
     * Inserts the point at its place by x.
     */
    public void add(ControlPoint point) {
        if (point == null) {
            return;
        }
        synchronized (points) {
            int i = 0;
            while (i < points.size() && points.get(i).x <= point.x) {
                i++;
            }
            points.add(i, point);
        }
    }

    public int size() {
        synchronized (points) {
            return points.size();
        }
    }

    /**
     * A copy, so callers may add drawing points without changing the curve.
     */
    public ArrayList<ControlPoint> getControlPoints() {
        synchronized (points) {
            return new ArrayList<>(points);
        }
    }

    /**
     * The last point, or (24, 0) for an empty curve.
     */
    public PointF getEndPoint() {
        synchronized (points) {
            if (points.isEmpty()) {
                return new PointF(24.0f, 0.0f);
            }
            return points.get(points.size() - 1);
        }
    }

    /**
     * The copy has new points, so editing it leaves this curve unchanged.
     */
    public CircadianCurve copy() {
        CircadianCurve copy = new CircadianCurve();
        copy.title = title;
        for (ControlPoint p : getControlPoints()) {
            copy.points.add(new ControlPoint(p.x, p.y));
        }
        return copy;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (title != null) {
                json.put("title", title);
            }
            JSONArray array = new JSONArray();
            for (ControlPoint p : getControlPoints()) {
                JSONObject point = new JSONObject();
                point.put("x", (double) p.x);
                point.put("y", (double) p.y);
                array.put(point);
            }
            json.put("points", array);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }

    /**
     * Null input gives null, and CircadianProfile.initGraph then builds the default curve.
     */
    public static CircadianCurve fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        CircadianCurve curve = new CircadianCurve();
        curve.title = json.optString("title", null);
        JSONArray array = json.optJSONArray("points");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject point = array.optJSONObject(i);
                if (point != null) {
                    curve.add(new ControlPoint((float) point.optDouble("x"), (float) point.optDouble("y")));
                }
            }
        }
        return curve;
    }

    @Override
    public String toString() {
        return "CircadianCurve(" + title + ", " + size() + " points)";
    }
}
