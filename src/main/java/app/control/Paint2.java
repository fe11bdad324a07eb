/*
 * Holds a colour as hue and saturation fractions, converts it to an opaque Android colour at full
 * brightness, and saves it to JSON under the keys hue and sat. The domain is kept as given in a
 * final field.
 */
package app.control;

import android.graphics.Color;

import app.util.Log2;

import veldenia.ambi.model.Domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HSV paint.
 */
public class Paint2 {
    // HUE in range 0 .. 1
    public float hue;
    // Saturation in range 0 .. 1
    public float saturation;

    public int toColor() {
        // Scales hue to degrees for HSVToColor; for example, hue 0.5 and saturation 1 give cyan at
        // alpha 255.
        return Color.HSVToColor(255, new float[] { hue * 360, saturation, 1 } );
    }

    public final Domain domain;

    public Paint2(Domain domain) {
        this.domain = domain;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("hue", hue);
            json.put("sat", saturation);
        } catch (JSONException e) {
            Log2.error("Paint.export " + e, e);
        }
        return json;
    }
}
