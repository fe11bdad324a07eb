/*
 * Subclass of UnitControlSettingsPage that adds no members or behaviour of its own.
 */
package app.pages;

public class PlaceholderPage extends UnitControlSettingsPage {}
