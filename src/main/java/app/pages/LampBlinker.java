package app.pages;

import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

import app.control.Unit;
import app.control.ValueRef;
import app.core.bluetooth.Device;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Identifies one device from DevicePage. A connected device blinks by itself (Bluetooth identify,
 * CallbackAdapter), after which the user may rename its unit. Otherwise the blinker toggles the
 * unit's level between 0 and 1 with FadeToggleTask on timer, until stop restores the state the
 * unit had before.
 */
public class LampBlinker {
    public final Casa activity;
    /** The device being identified. */
    public final Device gateway;
    public Unit unit;
    /** The unit's state before blinking, restored by stop. */
    public ValueRef savedState;
    public Timer timer;
    public TimerTask blinkTask;
    /** The level last set, 0 or 1 while blinking. */
    public float brightness;
    /** Set while one toggle is being applied. */
    public boolean blinking;

    public LampBlinker(Casa casa, Device device) {
        this.activity = casa;
        this.gateway = device;
        this.unit = device.getUnit();
    }

    /** Remembers the unit's current state so stop can put it back. */
    public void prepare() {
        unit = gateway.getUnit();
        ValueRef state = unit != null ? unit.getState() : null;
        savedState = state != null ? state.copy() : null;
    }

    /** Sets the unit's primary level; without a unit only the value is kept. */
    public void setLevel(float level) {
        brightness = level;
        Unit target = unit;
        if (target != null) {
            target.setPrimaryLevel(level);
        }
    }

    /** Ends local blinking and restores the unit's earlier state. */
    public void stop() {
        TimerTask task = blinkTask;
        blinkTask = null;
        if (task != null) {
            task.cancel();
        }
        Timer t = timer;
        timer = null;
        if (t != null) {
            t.cancel();
        }
        if (unit != null && savedState != null) {
            unit.applyState(savedState, null);
            savedState = null;
        }
    }

    /**
     * Offers to rename the blinking device's unit; OK saves the name under the manager role and
     * stops the blinking. Runs on the UI thread. A device without a unit in a network is not
     * renamed.
     */
    public void showRenameDialog() {
        activity.runOnUiThread(() -> {
            Unit target = gateway.getUnit();
            if (target == null || target.controller == null) {
                return;
            }
            EditText input = new EditText(activity);
            UiUtils.styleEditText(activity, input);
            input.setSingleLine(true);
            input.setText(target.name());
            UiUtils.showDialog(activity, "renameDevice",
                    UiUtils.createDialogBuilder(activity, R.string.btn_rename, null, -1, null,
                            R.string.btn_ok, new RoleManagerSaveListener(this, input, target),
                            R.string.btn_cancel, null).setView(input), true);
        });
    }
}
