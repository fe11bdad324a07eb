/*
 * Writes each new integer value for one fixed ActionParameter into the settings page's working
 * action. It then has the page recompute its changed flag, so every edit is tracked as it happens.
 */
package app.pages;

import app.control.ActionParameter;

public final class ValueChangeHandler implements IntegerCallback {
   public final UnitControlSettingsPage page;
   public final ActionParameter parameter;

   @Override
   public final void onValue(int value) {
      UnitControlSettingsPage page = this.page;
      ActionParameter parameter = this.parameter;
      page.workingAction.setProperty(parameter, value);
      page.updateChangedFlag();
   }

   public ValueChangeHandler(UnitControlSettingsPage page, ActionParameter parameter) {
      this.page = page;
      this.parameter = parameter;
   }
}
