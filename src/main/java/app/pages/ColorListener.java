package app.pages;

/**
 * One control of a control group (slider, colour wheel, or the page that holds them). A control
 * reports its changes to its parent listener, and the parent passes them on to the other controls.
 */
public interface ColorListener {
    /** True while the user drags this control. */
    boolean isTracking();

    void setParentListener(ColorListener parentListener);

    /**
     * A control started or finished a change; released is true when the finger is lifted.
     */
    void onSelectionChanged(ColorListener origin, boolean released);

    /**
     * A control picked new values; for colours these are hue and saturation (0..1) or an xy point.
     */
    void onChildLevelChanged(ColorListener origin, float[] values);

    /** Stops listening to model events; called when the page drops its controls. */
    void detach();
}
