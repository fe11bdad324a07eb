package app.pages;

/**
 * Adds nothing of its own beyond BaseFragmentSubclass.
 */
public class EmptyDeviceInfoFragment extends BaseFragmentSubclass {
}
