/*
 * Runnable for the upgrade page that either rebuilds the fixture list from the network's units and
 * moves on to the next fixture, or retries a refresh and shows an error after repeated failures.
 * Fixture list, index, attempt count and upgrade state all live on the page and are changed here.
 */
package app.pages;

import app.control.FixtureInfo;
import app.control.Unit;
import app.util.Log2;

import java.util.ArrayList;

public final class FixtureRefreshTask implements Runnable {
    
    public final NetworkUpgradePage page;
    public final boolean refreshAll;
    
    public FixtureRefreshTask(NetworkUpgradePage _page, boolean _all) {
        page = _page;
        refreshAll = _all;
    }

    @Override
    public final void run() {
        NetworkUpgradePage page = this.page;
        if (refreshAll) {
            page.fixtureAttempts = 0;
            int count = page.fixtures.size();
            // Remembers the selected fixture, or null when the index is past the end, so the
            // rebuilt list can be checked for the same fixture at that index.
            FixtureInfo selected = count <= page.fixtureIndex ? null : page.fixtures.get(page.fixtureIndex);
            page.fixtures.clear();
            page.upgradeState = 3;
            for (Unit unit : (ArrayList<Unit>) (ArrayList) page.network.getUnitList()) {
                // Each unit contributes two candidates to addFixture: its fixture type and its
                // override.
                page.addFixture(unit.fixtureType);
                page.addFixture(unit.override);
            }
            // Restart from the first fixture when the list changed
            if ((count != page.fixtures.size()) || ((selected != null) && (page.fixtures.get(page.fixtureIndex) != selected)))
                page.fixtureIndex = 0;
            Log2.debug(page + "refreshFixtures " + page.fixtures.size() + " " + page.fixtureIndex);
            page.refreshNextFixture();
        } else {
            // Post-increment: attempt values 0 to 3 retry, which gives four retries, and the fifth
            // call shows the error. Only the rebuild branch resets the count.
            if (page.fixtureAttempts++ <= 3)
                page.beginRefresh();
            else
                page.showUpgradeError();
        }
    }

}
