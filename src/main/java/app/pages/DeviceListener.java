package app.pages;

import app.control.LightUnit;

/**
 * Receives notice when a light unit is added or removed.
 */
public interface DeviceListener
{
    public void onDeviceAdded(LightUnit device);
    public void onDeviceRemoved(LightUnit device);
}
