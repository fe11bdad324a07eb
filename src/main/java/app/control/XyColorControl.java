package app.control;

import android.graphics.PointF;

import org.json.JSONObject;

/**
 * A colour control holding a CIE xy point: the low half of the value's bits is x, the high half
 * y, each scaled over 0 to 1.
 */
public class XyColorControl extends ColorControl {

    public XyColorControl(JSONObject json) {
        super(json);
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeXY;
    }

    /**
     * The largest value of one coordinate: 255 for a two-byte control.
     */
    public final int coordinateMax() {
        int bits = Math.min(16, size * 4);
        return (1 << bits) - 1;
    }

    /**
     * Stores the value's bytes as they are: a four-byte point keeps y in the high half, where an
     * int shows it as a sign, so the value is not clamped.
     */
    @Override
    public void setValue(int value, ValueRef state) {
        if (state == null) {
            return;
        }
        for (int i = 0; i < this.size; i++) {
            state.put(this.offset + i, (byte) (value >> (8 * i)));
        }
    }

    public PointF pointForValue(int value) {
        int scale = coordinateMax();
        int bits = Math.min(16, size * 4);
        float x = (value & scale) / (float) scale;
        float y = ((value >>> bits) & scale) / (float) scale;
        return new PointF(x, y);
    }

    /**
     * The value of a point, each coordinate kept within 0 and 1.
     */
    public int valueForPoint(float x, float y) {
        int scale = coordinateMax();
        int bits = Math.min(16, size * 4);
        int xv = Math.round(Math.max(0.0f, Math.min(1.0f, x)) * scale);
        int yv = Math.round(Math.max(0.0f, Math.min(1.0f, y)) * scale);
        return xv | (yv << bits);
    }
}
