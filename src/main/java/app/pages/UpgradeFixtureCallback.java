package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

/**
 * Result of loading one fixture info during NetworkUpgradePage's refresh. Success, or a fixture
 * the cloud does not know, moves on to the next fixture; another failure loads the same fixture
 * again, which refreshNextFixture counts as an attempt.
 */
public final class UpgradeFixtureCallback implements ResultCallback {
    public final NetworkUpgradePage page;

    public UpgradeFixtureCallback(NetworkUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode code, Object value) {
        NetworkUpgradePage page = this.page;
        if (code == ResultCode.ResultOk || code == ResultCode.ResultNotFound) {
            page.fixtureIndex++;
        }
        page.refreshNextFixture();
    }
}
