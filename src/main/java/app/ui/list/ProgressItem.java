package app.ui.list;

/**
 * Spinner row shown while a list is loading, with an optional label (ProgressRenderer).
 */
public class ProgressItem {
    public final String text;

    public ProgressItem() {
        this(null);
    }

    public ProgressItem(String text) {
        this.text = text;
    }
}
