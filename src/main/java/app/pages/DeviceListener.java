/*
 * Receives notice when a unit is added or removed.
 */
package app.pages;

import app.control.Unit;

public interface DeviceListener
{
    public void onDeviceAdded(Unit device);
    public void onDeviceRemoved(Unit device);
}
