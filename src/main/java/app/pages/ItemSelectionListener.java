/*
 * When a fixture type is picked on the appearance page, sets it on the lamp page's unit and then
 * rebuilds that page's navigation.
 */
package app.pages;

import app.control.FixtureInfo;

public final class ItemSelectionListener implements AppearancePage.ItemSelectionListener
{
    public final LampPage owner;

    public ItemSelectionListener(LampPage owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onItemSelected(FixtureInfo fixtureInfo)
    {
        LampPage owner = this.owner;
        owner.unit.setFixtureType(fixtureInfo);
        owner.restoreNavigation();
    }
}
