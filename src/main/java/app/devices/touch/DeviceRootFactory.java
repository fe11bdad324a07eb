package app.devices.touch;

import androidx.recyclerview.widget.ItemTouchHelper;

import veldenia.ambi.ui.main.devices.view.DeviceRootFragment;

/**
 * Holds the fragment it is built for and adds no behaviour of its own.
 */
public class DeviceRootFactory extends ItemTouchHelper.Callback {


    public final DeviceRootFragment fragment;

    public DeviceRootFactory(DeviceRootFragment fragment) {
        this.fragment = fragment;
    }

}
