package app.devices.touch;

import b.r.c.n;

import veldenia.ambi.ui.main.devices.view.DeviceRootFragment;

/**
 * Holds the fragment it is built for and adds no behaviour of its own.
 */
public class DeviceRootFactory extends n.d_2 {


    public final DeviceRootFragment fragment;

    public DeviceRootFactory(DeviceRootFragment fragment) {
        this.fragment = fragment;
    }

}
