package app.pages;

import app.control.Network2;
import app.control.ParameterChange;
import app.control.Unit;
import app.core.bluetooth.Device;

/**
 * The lamp page's view of one unit: besides the model events every page gets, it hears about its
 * device, renames, parameter values and reloads of the network, redraws on refresh, and learns
 * when its option menu closed. It has its own help.
 */
public interface UnitListener extends FormListener {
    /** The unit's device changed (state, connection, advertisement). */
    void onUnitUpdated(Device device);

    /** The firmware update state of the unit's device changed. */
    void onUpdateStateChanged(Device device);

    void onUnitRenamed(Unit unit);

    /** A parameter value of the unit changed. */
    void onParameterChanged(ParameterChange change);

    /** The network is about to be loaded again. */
    void onNetworkWillReload(Network2 network);

    /** The network was loaded again; its unit objects may be new ones. */
    void onNetworkReloaded(Network2 network);

    void refresh();

    /** The menu opened from the page was closed. */
    void onMenuDismissed();
}
