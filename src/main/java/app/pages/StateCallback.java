package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.dali.device.DaliDevice;

public final class StateCallback implements BooleanCallback {
    public final DaliDeviceFragment owner;
    public final DaliDevice item;

    public StateCallback(DaliDeviceFragment owner, DaliDevice item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStateChanged(boolean accepted) {
        owner.showDeviceMenu(item);
    }
}
