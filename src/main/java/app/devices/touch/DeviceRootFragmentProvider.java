/*
 * Builds a new DeviceRootFragment on each get() call. Each build fetches a DeviceRootDependency
 * from the injected provider and passes it to the fragment's constructor.
 */
package app.devices.touch;

import app.core.DeviceRootDependency;

import veldenia.ambi.ui.main.devices.view.DeviceRootFragment;

import javax.inject.Provider;

public final class DeviceRootFragmentProvider implements Provider {

    public final Provider<DeviceRootDependency> dependencyProvider;


    public DeviceRootFragmentProvider(Provider<DeviceRootDependency> dependencyProvider) {
        this.dependencyProvider = dependencyProvider;
    }

    @Override
    public Object get() {
        DeviceRootDependency dependency = dependencyProvider.get();
        DeviceRootFragment deviceRootFragment = new DeviceRootFragment(dependency);
        return deviceRootFragment;
    }
}
