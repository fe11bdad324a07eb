/*
 * A raw Provider whose get() returns a new DeviceRootViewModel on every call. The shared INSTANCE
 * holds no state.
 */
package app.devices.touch;

import javax.inject.Provider;

public final class DeviceRootViewModelProvider implements Provider {

    public final static DeviceRootViewModelProvider INSTANCE = new DeviceRootViewModelProvider();


    public DeviceRootViewModelProvider() {
    }

    @Override
    public Object get() {
        DeviceRootViewModel deviceRootViewModel = new DeviceRootViewModel();
        return deviceRootViewModel;
    }

}
