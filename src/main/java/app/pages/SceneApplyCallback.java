/*
 * Boolean callback that asks the site role controller to refresh the given DALI device once the
 * operation reports back, whatever the result.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.core.pages.SiteRoleController;
import app.dali.device.DaliDevice;

public final class SceneApplyCallback implements BooleanCallback {
    public final SiteRoleController page;
    public final DaliDevice scene;

    @Override
    public final void onResult(boolean result) {
        this.page.refreshDevice(this.scene);
    }

    public SceneApplyCallback(SiteRoleController page, DaliDevice scene) {
        this.page = page;
        this.scene = scene;
    }
}
