package app.control;

import java.util.Locale;

/**
 * One axis of a curve graph: its title, range, number of labels and label format. Subclasses
 * override formatLabel for other label texts.
 */
public class GraphAxis {
    public String title;
    public String labelFormat = "%.0f";
    public float min;
    public float max = 1.0f;
    public int labelCount = 5;

    /**
     * The value in labelFormat, for example 2750 with "%.0f K" gives "2750 K".
     */
    public String formatLabel(float value) {
        return String.format(Locale.US, labelFormat, value);
    }

    @Override
    public String toString() {
        return "GraphAxis(" + title + ", " + min + ".." + max + ")";
    }
}
