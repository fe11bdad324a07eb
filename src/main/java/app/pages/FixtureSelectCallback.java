/*
 * Stores the chosen fixture on the pairing page, then refreshes that page with false as its
 * argument.
 */
package app.pages;

import app.control.FixtureInfo;

public final class FixtureSelectCallback implements AppearancePage.ItemSelectionListener {

    public final PairingPage owner;

    public FixtureSelectCallback(PairingPage page) {
        owner = page;
    }

    @Override
    public final void onItemSelected(FixtureInfo unit) {
        PairingPage p = owner;
        p.selectedFixture = unit;
        p.refresh(false);
    }
}
