/*
 * Checkbox listener for five profile flag switches on the lamp page. It maps the switch's view id
 * to one of the gateway device's flags. It forwards a click on the switch's parent row to the page
 * only when the new checked state differs from that stored flag, so setting a switch to its
 * current value does nothing.
 */
package app.pages;

import android.view.View;
import android.widget.CompoundButton;

import app.dali.device.GatewayDevice;

public final class ProfileFlagListener implements CompoundButton.OnCheckedChangeListener {

    public final LampPage page;
    public final int[] ids;
    public final GatewayDevice flags;

    public ProfileFlagListener(LampPage page, int[] ids, GatewayDevice flags) {
        this.page = page;
        this.ids = ids;
        this.flags = flags;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        LampPage page = this.page;
        int[] profileIds = ids;
        GatewayDevice existingProfile = flags;
        int id = button.getId();
        boolean hasCurrentFlag;
        // ids needs at least five entries, matched in order to flag3, flag4, flag6, flag7 and
        // flag8. A null device counts every flag as off.
        if (id == profileIds[0])
            hasCurrentFlag = (existingProfile != null) && (existingProfile.flag3);
        else if (id == profileIds[1])
            hasCurrentFlag = (existingProfile != null) && (existingProfile.flag4);
        else if (id == profileIds[2])
            hasCurrentFlag = (existingProfile != null) && (existingProfile.flag6);
        else if (id == profileIds[3])
            hasCurrentFlag = (existingProfile != null) && (existingProfile.flag7);
        else {
            // Switches with any other id are ignored.
            if (id != profileIds[4])
                return;
            hasCurrentFlag = (existingProfile != null) && (existingProfile.flag8);
        }
        // Example: with flag4 stored true, checking the second switch makes no call, and
        // unchecking it calls page.onClick on the parent row.
        if (hasCurrentFlag != isChecked)
            page.onClick((View)button.getParent());
    }
}
