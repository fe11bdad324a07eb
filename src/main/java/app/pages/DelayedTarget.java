package app.pages;

import android.view.View;

import veldenia.ambi.ui.Casa;

import app.util.UiUtils;

/**
 * A button of the scanner page. A tap marks the button pressed and opens its page a moment later,
 * once the press has been drawn. HitTestTouchListener also sends touches that land on the button's
 * area here when extended touch is on.
 */
public class DelayedTarget implements View.OnClickListener, Runnable {
    public final ListPage page;
    public final int index;
    public final View view;

    public DelayedTarget(ListPage page, int index, View view) {
        this.page = page;
        this.index = index;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        page.pressedIndex = index;
        view.setPressed(true);
        UiUtils.postDelayed(Casa.instance, this, 150);
    }

    @Override
    public void run() {
        view.setPressed(false);
        page.openTarget(index, view);
    }
}
