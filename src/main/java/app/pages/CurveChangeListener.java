package app.pages;

import app.control.CircadianCurve;

/**
 * Takes the curve edited on GraphPage into SiteEditScreen: it becomes the selected profile's
 * curve and the graph is drawn again, which stores it in the profile.
 */
public final class CurveChangeListener {
    public final SiteEditScreen page;

    public CurveChangeListener(SiteEditScreen page) {
        this.page = page;
    }

    public final void onCurveChanged(CircadianCurve curve) {
        SiteEditScreen page = this.page;
        if (page.selectedProfile == null || curve == null) {
            return;
        }
        page.selectedCurve = curve;
        page.updateGraph();
    }
}
