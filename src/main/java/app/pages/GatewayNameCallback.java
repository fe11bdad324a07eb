/*
 * Applies a new name to the gateway's unit once a confirmation result arrives, looking the unit up
 * in the given network by the LampBlinker gateway's unit id.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.Unit;
import app.control.Network2;

public final class GatewayNameCallback implements BooleanCallback {
    public final Network2 site;
    public final LampBlinker owner;
    public final String name;

    @Override
    public final void onResult(boolean confirmed) {
        Network2 network2 = site;
        LampBlinker lampBlinker = owner;
        String newName = name;
        if (confirmed) {
            Unit unit = network2.findUnitById(lampBlinker.gateway.getUnitId());
            // A false result, or no unit found for that id, leaves every name unchanged.
            if (unit != null) {
                unit.setName(newName);
            }
        }
    }

    public GatewayNameCallback(LampBlinker lampBlinker, Network2 network2, String newName) {
        owner = lampBlinker;
        site = network2;
        name = newName;
    }
}
