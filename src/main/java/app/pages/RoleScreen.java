package app.pages;

import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Tells the user that the network's security settings do not allow the action for this role.
 * Closing the message reloads the account's networks and roles from the cloud, so a change made
 * by the administrator in the meantime takes effect.
 */
public final class RoleScreen {
    public final Casa casa;

    public RoleScreen(Casa casa) {
        this.casa = casa;
    }

    public static RoleScreen show(Casa casa) {
        RoleScreen screen = new RoleScreen(casa);
        UiUtils.showAlert(casa, "RoleScreen", R.string.indicator_accessDenied, R.string.msg_roleNotAllowed,
                R.string.btn_ok, new ReloadClickListener(screen), -1, null);
        return screen;
    }

    public void reload() {
        this.casa.domain.refresh(null);
    }
}
