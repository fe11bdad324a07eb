package app.pages;

import app.control.FixtureInfo;
import app.control.FixtureStatus;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;

/**
 * Waits for the last used fixture template to be loaded: once it is, the page takes it as its
 * template; while it is still loading the check comes again 2 s later. A template the cloud does
 * not know is dropped.
 */
public final class FixtureRetryTask implements Runnable {
    public final AddUnitPage page;
    public final FixtureInfo fixture;

    public FixtureRetryTask(AddUnitPage page, FixtureInfo fixture) {
        this.page = page;
        this.fixture = fixture;
    }

    @Override
    public final void run() {
        if (fixture.status == FixtureStatus.FixtureStatusLoaded) {
            page.applyFixture(fixture);
        } else if (fixture.status == FixtureStatus.FixtureStatusLoading && page.isAdded()) {
            UiUtils.postDelayed(Casa.instance, this, 2000);
        }
    }
}
