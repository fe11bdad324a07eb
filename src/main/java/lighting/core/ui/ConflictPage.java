package lighting.core.ui;

import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BooleanCallback;
import app.control.Network2;
import app.util.Log2;
import app.util.UiUtils;

import java.util.Timer;

import lighting.core.device.bluetooth.ConflictResolver;

/**
 * The conflict question of a role request (Network2.requestRole): while the active network's
 * units hold a configuration that differs from this app's, the request waits. "Yes" keeps this
 * app's configuration; once no conflict is left, the poll task lets the request go on (its
 * callback hears true). "No" ends the request with false. The UI keeps one page and reuses it.
 */
public class ConflictPage {
    public Network2 network;
    public BooleanCallback callback;
    public Timer timer;
    public ConflictPollTask pollTask;
    public UiUtils.DialogHandle dialog;

    /**
     * Drops an earlier request, which hears false, and closes its alert; the poll timer keeps
     * running.
     */
    public void reset() {
        Network2 network = this.network;
        BooleanCallback callback = this.callback;
        UiUtils.dismiss(dialog);
        dialog = null;
        this.network = null;
        this.callback = null;
        if (network != null) {
            network.notifyCallback(callback, false);
        }
    }

    public ConflictResolver getResolver() {
        Network2 network = this.network;
        return network != null ? network.controller.getConflictResolver() : null;
    }

    /**
     * The activity the alert is shown on, null while no request waits.
     */
    public Casa getActivity() {
        Network2 network = this.network;
        return network != null ? network.domain.casa : null;
    }

    /**
     * Runs on the UI thread every poll: once no conflict is left, the request goes on.
     */
    public void poll() {
        if (network == null) {
            return;
        }
        ConflictResolver resolver = getResolver();
        if (resolver == null || !resolver.hasConflicts()) {
            Log2.log(network + " conflicts resolved");
            finish(true);
        }
    }

    /**
     * "Yes": this app's configuration is kept; the next poll sees the conflict gone.
     */
    public void onYes() {
        dialog = null;
        ConflictResolver resolver = getResolver();
        if (resolver != null) {
            resolver.resolve();
        }
    }

    /**
     * "No": the conflict stays and the request ends with false.
     */
    public void onNo() {
        dialog = null;
        finish(false);
    }

    /**
     * Ends the waiting request: the alert closes, the poll timer stops and the callback hears the
     * result.
     */
    public void finish(boolean granted) {
        Network2 network = this.network;
        BooleanCallback callback = this.callback;
        UiUtils.dismiss(dialog);
        dialog = null;
        this.network = null;
        this.callback = null;
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
            this.timer = null;
            this.pollTask = null;
        }
        if (network != null) {
            network.notifyCallback(callback, granted);
        }
    }
}
