package app.pages;

import android.view.View;

public final class ClickForwarder implements View.OnClickListener {
    public final HelpDialog page;

    public ClickForwarder(HelpDialog page) {
        this.page = page;
    }

    @Override
    public final void onClick(View view) {
        HelpDialog page = this.page;
        // The help link opens the app help page first, then the page's own click handling runs
        // with a null view and closes the dialog.
        page.activity.ui.openAbout();
        page.onClick(null);
    }
}
