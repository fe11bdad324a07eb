/*
 * Adds no members of its own and behaves as UnitControlSettingsPage does.
 */
package app.pages;

public class BasicFragment extends UnitControlSettingsPage {

}
