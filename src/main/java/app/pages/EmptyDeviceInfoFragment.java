package app.pages;

/**
 * Adds nothing of its own beyond UnitControlSettingsPage.
 */
public class EmptyDeviceInfoFragment extends UnitControlSettingsPage {
}
