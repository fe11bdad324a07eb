package app.control;

/**
 * Told when a network is ready to be the current one, after Network2.setCurrentNetworkHelper
 * has completed the site keys it needs.
 */
public interface ControlSetHelper {
    void onReady(Network2 network);
}
