package app.core;

import app.control.Network2;

/**
 * What a DeviceRootFragment is built with: the network whose units it lists. The fragment's
 * provider fetches a new one for every fragment it builds.
 */
public class DeviceRootDependency {
    public final Network2 network;

    public DeviceRootDependency(Network2 network) {
        this.network = network;
    }
}
