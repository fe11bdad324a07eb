package app.devices.touch;

import b.o.w;

/**
 * Empty view model that adds no state or behaviour to its base.
 */
public class DeviceRootViewModel extends w {
}
