package app.pages;

import app.control.BitmapSource;
import app.control.ControlPriority;
import app.control.ParameterOption;
import app.dali.device.GatewayDevice;
import app.util.UiUtils;

import java.util.List;

/**
 * Takes the control priority picked on ScenePickerPage for the DALI gateway. Each option's value
 * is the priority number; an empty pick changes nothing.
 */
public final class PrioritySelectListener implements ListCallback {
    public final LampPage page;
    public final GatewayDevice gateway;

    public PrioritySelectListener(LampPage page, GatewayDevice gateway) {
        this.page = page;
        this.gateway = gateway;
    }

    @Override
    public final void onSelected(List<? extends BitmapSource> selected) {
        if (selected == null || selected.isEmpty() || !(selected.get(0) instanceof ParameterOption)) {
            return;
        }
        int value = UiUtils.parseInt(((ParameterOption) selected.get(0)).value, 10);
        if (value >= 0) {
            gateway.setControlPriority(ControlPriority.fromValue(value));
        }
        page.refreshPriorityDetail();
    }
}
