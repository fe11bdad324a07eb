package app.pages;

import android.view.View;

import veldenia.ambi.ui.Casa;

import java.util.Objects;

public final class ViewModeClickListener
implements View.OnClickListener {
    public final AppSettings owner;

    @Override
    public final void onClick(View viewModeClickListener) {
        AppSettings appSettings = this.owner;
        Objects.requireNonNull(appSettings);
        viewModeClickListener.setSelected(true);
        // The tag must be an Integer holding the view mode. A view without one fails here.
        int n = (Integer)viewModeClickListener.getTag();
        // The activity is recreated only when the mode really changes.
        if (n != Casa.instance.domain.getViewMode()) {
            Casa.instance.domain.setViewMode(n);
            Casa.instance.recreate();
        }
    }

    public ViewModeClickListener(AppSettings appSettings) {
        this.owner = appSettings;
    }
}
