package app.pages;

import java.util.List;

import app.control.BitmapSource;
import app.control.ControlScene;
import app.dali.device.GatewayDevice;

/**
 * Takes the scene picked on ScenePickerPage as the DALI gateway's control set. An empty pick, or
 * a scene that is no control scene, clears the control set.
 */
public final class ControlSetSelectListener implements ListCallback {
    public final LampPage page;
    public final GatewayDevice gateway;

    public ControlSetSelectListener(LampPage page, GatewayDevice gateway) {
        this.page = page;
        this.gateway = gateway;
    }

    @Override
    public final void onSelected(List<? extends BitmapSource> selected) {
        Object first = selected == null || selected.isEmpty() ? null : selected.get(0);
        gateway.setControlSet(first instanceof ControlScene ? (ControlScene) first : null);
        page.refreshControlSetDetail();
    }
}
