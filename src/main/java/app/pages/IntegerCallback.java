package app.pages;

/**
 * Receives a whole number chosen on a picker page (a duration in seconds, an index, a value).
 */
public interface IntegerCallback {
    void onValue(int value);
}
