package app.ui.list;

import android.view.View;
import android.widget.CompoundButton;

import veldenia.ambi.pages.UI;

/**
 * Row with a label and an on/off switch, drawn by SwitchRenderer.
 */
public class SettingItem {
    /** Tints the label icon. */
    public final UI ui;
    /** Drawable shown before the label; 0 for none. */
    public final int labelRes;
    public final String key;
    /** Shows the label icon. */
    public final boolean checked;
    /** State of the switch. */
    public final boolean enabled;
    /** The switch can be changed (with a checkedListener). */
    public final boolean visible;
    public final CompoundButton.OnCheckedChangeListener checkedListener;
    public final View.OnClickListener clickListener;

    public SettingItem(UI ui, int labelRes, String key, boolean checked, boolean enabled, boolean visible,
                       CompoundButton.OnCheckedChangeListener checkedListener, View.OnClickListener clickListener) {
        this.ui = ui;
        this.labelRes = labelRes;
        this.key = key;
        this.checked = checked;
        this.enabled = enabled;
        this.visible = visible;
        this.checkedListener = checkedListener;
        this.clickListener = clickListener;
    }
}
