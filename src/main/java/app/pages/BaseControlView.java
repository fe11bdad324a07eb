package app.pages;

import android.view.GestureDetector;

import app.control.NavigationListener;

/**
 * Base of the objects that draw or control model state (unit cells, photos, colour wheels,
 * sliders, the UI controller). It receives the model events it registers for with the event
 * dispatcher and the gestures of a GestureDetector; every callback does nothing unless overridden.
 */
public class BaseControlView extends GestureDetector.SimpleOnGestureListener implements NavigationListener {
}
