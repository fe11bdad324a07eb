package app.pages;

import android.view.View;

import veldenia.ambi.ui.Casa;

/**
 * Scrolling of a page's content: the scanner overlays drawn above the page follow the content.
 */
public final class ScrollChangeListener implements View.OnScrollChangeListener {
    public final Popover page;

    public ScrollChangeListener(Popover page) {
        this.page = page;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (page.isAdded()) {
            Casa.instance.ui.relocateIndicators();
        }
    }
}
