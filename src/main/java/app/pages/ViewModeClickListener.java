/*
 * Switches the app's view mode from a clicked option: the view is marked selected, its tag is read
 * as the mode, and only when that differs from the stored mode is it saved and the activity
 * recreated so the layout is rebuilt under it.
 */
package app.pages;

import android.view.View;

import veldenia.ambi.ui.Casa;

import java.util.Objects;

public final class ViewModeClickListener
implements View.OnClickListener {
    public final SettingsPage owner;

    @Override
    public final void onClick(View viewModeClickListener) {
        SettingsPage appSettings = this.owner;
        Objects.requireNonNull(appSettings);
        viewModeClickListener.setSelected(true);
        // The tag must be an Integer; clicking the current mode only selects the view.
        int n = (Integer)viewModeClickListener.getTag();
        if (n != Casa.instance.domain.getViewMode()) {
            Casa.instance.domain.setViewMode(n);
            Casa.instance.recreate();
        }
    }

    public ViewModeClickListener(SettingsPage appSettings) {
        this.owner = appSettings;
    }
}
