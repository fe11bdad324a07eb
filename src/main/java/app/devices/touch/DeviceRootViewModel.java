/*
 * An empty lifecycle ViewModel with no state of its own.
 */
package app.devices.touch;

import androidx.lifecycle.ViewModel;

public class DeviceRootViewModel extends ViewModel {
}
