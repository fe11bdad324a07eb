package app.pages;

import android.view.View;

import app.control.AccessRight;

/**
 * A settings row with switches bound to access rights. ToggleClickListener and ToggleSyncListener
 * pass a switch change to onClick only when it differs from the right it shows.
 */
public abstract class ToggleRow implements View.OnClickListener {
    /** Right shown by the main switch. */
    public AccessRight right;
    /** Right shown by the sync switch. */
    public AccessRight syncRight;
}
