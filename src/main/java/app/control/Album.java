package app.control;

import android.graphics.RectF;

import app.util.Log2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo of a network with its units placed on it as regions; the units of the photo are
 * controlled together. Stored in the network's "photos" as {"image", "position", "height",
 * "controls", "name"}, where each control is {"unit", "x", "y", "width", "height"} in fractions
 * of the photo.
 */
public class Album extends Action {
    public final Network2 network;
    public final List<Region> regions;
    public BitmapSource2 image;
    public int position;
    /**
     * Stored as "height"; a new photo starts at 0.3.
     */
    public float height;
    public String name;

    public Album(Network2 network) {
        this.network = network;
        this.regions = new ArrayList<>();
        this.height = 0.3f;
    }

    public List<Region> getRegions() {
        synchronized (regions) {
            return new ArrayList<>(regions);
        }
    }

    /**
     * The units placed on the photo, each once.
     */
    @Override
    public List<Unit> getUnits() {
        ArrayList<Unit> units = new ArrayList<>();
        for (Region region : getRegions()) {
            if (region.unit != null && !units.contains(region.unit)) {
                units.add(region.unit);
            }
        }
        return units;
    }

    /**
     * The highest level among the online units of the photo, 0 when none is online.
     */
    @Override
    public float getLevel() {
        float level = 0.0f;
        for (Unit unit : getUnits()) {
            if (unit.online) {
                level = Math.max(level, unit.getLevel());
            }
        }
        return level;
    }

    @Override
    public void setLevel(float level) {
        for (Unit unit : getUnits()) {
            unit.setLevel(level);
        }
    }

    /**
     * With save, a changed position flags the network for save and sync.
     */
    public void setPosition(int position, boolean save) {
        if (this.position != position) {
            this.position = position;
            if (save) {
                network.notifyChanged();
            }
        }
    }

    public JSONArray exportRegions() {
        JSONArray array = new JSONArray();
        for (Region region : getRegions()) {
            JSONObject object = new JSONObject();
            try {
                if (region.unit != null) {
                    object.put("unit", region.unit.deviceId);
                }
                RectF bounds = region.bounds;
                if (bounds != null) {
                    object.put("x", (double) bounds.left);
                    object.put("y", (double) bounds.top);
                    object.put("width", (double) bounds.width());
                    object.put("height", (double) bounds.height());
                }
            } catch (JSONException e) {
                Log2.error(this + " export " + e, e);
            }
            array.put(object);
        }
        return array;
    }

    @Override
    public String toString() {
        return "Album(" + name + ", pos=" + position + ", regions=" + regions.size() + ")";
    }
}
