package app.pages;

/**
 * Something whose view RefreshTask redraws when the posted task runs.
 */
public interface RefreshablePage {
    void initBackground();
}
