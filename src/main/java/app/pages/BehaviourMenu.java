package app.pages;

import android.view.View;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * The manual-behaviour menu of a lamp. buttonIds holds one label per ManualControlBehaviour, in
 * ordinal order; each label's string id is also the id of its menu row, so the page's click
 * handler maps a clicked row back to the behaviour by its index.
 */
public final class BehaviourMenu {
    public static final int[] buttonIds = {
            R.string.network_control_manualControlBehaviourDefault,
            R.string.network_control_manualControlBehaviourTimeoutAlways
    };

    /**
     * Shows the menu next to anchor; clicks go to page. networkWide leaves out the Default entry,
     * which means "follow the network" and so only applies to a single unit.
     */
    public static MenuDialog build(Casa casa, Popover page, boolean networkWide, View anchor) {
        MenuDialog menu = MenuDialog.create(casa);
        for (int index = networkWide ? 1 : 0; index < buttonIds.length; index++) {
            menu.addItem(buttonIds[index], page);
        }
        menu.show(page, "BehaviourMenu", anchor);
        return menu;
    }
}
