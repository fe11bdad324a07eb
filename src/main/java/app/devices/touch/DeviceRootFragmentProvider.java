package app.devices.touch;

import app.core.DeviceRootDependency;

import veldenia.ambi.ui.main.devices.view.DeviceRootFragment;

import h.a.a_2;

/**
 * Builds a new fragment on every get call and fetches the dependency from the provider each time.
 */
public final class DeviceRootFragmentProvider implements a_2 {

    public final a_2<DeviceRootDependency> dependencyProvider;


    public DeviceRootFragmentProvider(a_2<DeviceRootDependency> dependencyProvider) {
        this.dependencyProvider = dependencyProvider;
    }

    @Override
    public Object get() {
        DeviceRootDependency dependency = dependencyProvider.get();
        DeviceRootFragment deviceRootFragment = new DeviceRootFragment(dependency);
        return deviceRootFragment;
    }
}
