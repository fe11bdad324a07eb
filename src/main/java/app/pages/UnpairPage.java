/*
 * A screen that unpairs a device. It shows the device's icon and name, and the start button
 * enqueues an UnpairRequest whose state changes come back through onUnpairState. When unpairing
 * starts, a Timer schedules a UiTimerTask2 for this page every 100 ms, and run() fills the
 * progress bar from the elapsed time. Success, whether reported or detected in run() once the
 * device is no longer assigned, ends in onUnpairSucceeded, and a failure restores the start
 * button. The cancelled flag, set in onPause and cleared in onPopupLayout, keeps these paths from
 * touching views after the page is paused.
 */
package app.pages;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bluetooth.device.BtDevice;
import app.bluetooth.device.DeviceAction;
import app.bluetooth.device.UnpairListener;
import app.bluetooth.device.UnpairRequest;
import app.bluetooth.device.UnpairState;
import app.control.FixtureInfo;
import app.control.Unit;
import app.core.bluetooth.Device;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.Timer;
import java.util.TimerTask;

public class UnpairPage extends Popover implements Runnable, UnpairListener {
    /**
     * Null while no progress run is active. stopTimer resets it so that a later start creates a
     * new one.
     */
    public Timer timer;
    public TimerTask progressTask;
    /**
     * Remembers that success was reached, so a later failure report does not undo the success
     * text.
     */
    public UnpairState unpairState = UnpairState.UnpairStateNone;
    public Device device;
    /**
     * Wall-clock start of the progress run in milliseconds. run() measures the elapsed time from
     * this value.
     */
    public long startTime;
    public TextView startButton;
    public ProgressBar progressBar;
    public TextView unpairLabel;
    public boolean cancelled;
    public BluetoothConnector bluetoothConnector;

    /**
     * Each part is cancelled only when it is present and then set to null, so repeated calls do
     * nothing extra.
     */
    public final void stopTimer() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Casa.instance.ui.networkPageOpened = false;
        stopTimer();
        cancelled = true;
        // 128 is the keep-screen-on window flag added in onPopupLayout. Clearing it here lets the
        // screen turn off again.
        Casa.instance.getWindow().clearFlags(128);
    }

    @Override
    public void onPopupLayout() {
        View view;
        view = getView();
        if (view == null) {
            return;
        }
        // Keep the screen on while the page is shown
        Casa.instance.getWindow().addFlags(128);
        int backgroundColor = UiUtils.getColor(Casa.instance, R.color.lightbackground);
        view.setBackgroundColor(backgroundColor);
        Casa.instance.ui.networkPageOpened = true;
        ImageView iconView = (ImageView) view.findViewById(R.id.unpair_icon);
        iconView.setAdjustViewBounds(true);
        Bitmap bitmap = device.getFixture().icon;
        if (bitmap != null) {
            iconView.setImageBitmap(bitmap);
            Log2.log(this + "set icon");
        }
        TextView nameView = (TextView) view.findViewById(R.id.unpair_name);
        // The displayed name falls back from the unit name to the fixture name to the device name.
        // For example, an empty unit name with fixture "Spot" shows "Spot". If all three are
        // empty, the view keeps its layout text.
        Unit unit = device != null ? device.getUnit() : null;
        FixtureInfo fixture = device != null ? device.getFixture() : null;
        String unitName = unit != null ? unit.name() : null;
        if (unitName == null || unitName.isEmpty()) {
            String fixtureName = fixture != null ? fixture.name : null;
            if (fixtureName == null || fixtureName.isEmpty()) {
                unitName = device != null ? device.name() : null;
            } else {
                unitName = fixtureName;
            }
        }
        if (unitName != null && !unitName.isEmpty()) {
            nameView.setText(unitName);
        }

        unpairLabel = (TextView) view.findViewById(R.id.unpair_label);
        String text = UiUtils.getString(Casa.instance, device.getFixture().isSwitch() ?
                R.string.unpair_clickHelpSwitch : R.string.unpair_clickHelp);
        // Html.fromHtml renders the markup in the help string, and switches get their own help
        // text.
        Spanned fromHtml = Html.fromHtml(text);
        unpairLabel.setText(fromHtml);
        progressBar = (ProgressBar) view.findViewById(R.id.unpair_progress);
        // The bar stays invisible until unpairing starts and is prefilled to its maximum of 10000.
        progressBar.setAlpha(0.0f);
        progressBar.setMax(10000);
        progressBar.setProgress(10000);
        startButton = (TextView) view.findViewById(R.id.unpair_start);
        startButton.setOnClickListener(this);
        cancelled = false;
    }

    @Override
    public void onUnpairState(UnpairState state) {
        if (cancelled) {
            return;
        }
        // Handles states by enum position: 1 starts the progress run, 2 leads to
        // onUnpairSucceeded, and 3 is handled as a failure. Other positions are ignored.
        int ordinal = state.ordinal();
        if (ordinal == 1) {
            unpairState = state;
            Log2.log("unpair start");
            progressBar.setAlpha(1.0f);
            startButton.setVisibility(View.INVISIBLE);
            // The null check keeps a repeated start report from creating a second timer. The task
            // runs with no delay and a period of 100 ms.
            if (timer == null) {
                timer = new Timer();
                progressTask = new UiTimerTask2(this);
                startTime = System.currentTimeMillis();
                timer.schedule(progressTask, 0L, 100L);
            }
        } else if (ordinal == 2) {
            onUnpairSucceeded();
        } else if (ordinal == 3) {
            Log2.log("unpair failed");
            if (cancelled) {
                return;
            }
            // If success was already reached, the failure keeps the success text. Otherwise the
            // start button is re-enabled in the highlight colour so the user can try again.
            if (unpairState != UnpairState.UnpairStateSucceeded) {
                progressBar.setAlpha(0.0f);
                startButton.setEnabled(true);
                int color = UiUtils.getColor(Casa.instance, R.color.highlightColor);
                startButton.setTextColor(color);
                startButton.setVisibility(View.VISIBLE);
                startButton.setAlpha(1.0f);
                unpairLabel.setText(device.getFixture().isSwitch() ? R.string.unpair_failureSwitch : R.string.unpair_failure);
            }
            stopTimer();
        }
    }

    @Override
    public boolean updateNavigation(boolean canNavigateBack) {
        if (super.updateNavigation(canNavigateBack)) {
            ActionBarHelper actions = getActionBarController();
            if (actions != null) {
                actions.setTitle(R.string.unpair_title);
                int stringId = R.string.btn_back;
                String text = UiUtils.getString(Casa.instance, stringId);
                Drawable icon = UiUtils.getDrawable(Casa.instance, R.drawable.icon_back);
                actions.setLeftText(text, "back", icon, this, Boolean.TRUE);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (cancelled || bluetoothConnector == null) {
            return;
        } else {
            // The button stays dimmed and disabled until a failure re-enables it.
            startButton.setEnabled(false);
            startButton.setAlpha(0.5f);
            int color = UiUtils.getColor(Casa.instance, R.color.textbuttonpressed);
            startButton.setTextColor(color);
            // Clears any earlier success so that a failure on this attempt restores the button.
            unpairState = UnpairState.UnpairStateNone;
            Device device = this.device;
            UnpairListener listener = new UnpairCallback(this);
            // Only a device whose hasDevice() holds is sent the request. Otherwise failure is
            // reported at once through the same listener, which brings the button back.
            if (device != null && device.hasDevice()) {
                BtDevice btDevice = (BtDevice) device;
                DeviceAction request = new UnpairRequest(btDevice, btDevice, listener);
                // The request timeout is 15000 ms, longer than the 10000 ms the progress bar
                // spans.
                request.timeoutMillis = 15000L;
                btDevice.enqueueAction(request);
            } else {
                listener.onUnpairState(UnpairState.UnpairStateFailed);
            }
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");
        View view = inflater.inflate(R.layout.unpair_page, container, false);
        return view;
    }

    @Override
    public void run() {
        long maxValue = 10000L;
        long timeMs = Math.min(maxValue, System.currentTimeMillis() - startTime);
        if (timeMs >= maxValue) {
            stopTimer();
        }
        if (cancelled) {
            return;
        }
        progressBar.setProgress((int) timeMs);
        // A device that no longer reports itself as assigned is treated as unpaired, even without
        // a success report.
        if (!device.isAssigned()) {
            onUnpairSucceeded();
        }
    }

    /**
     * Marks success before stopping the timer, so a later failure report leaves this UI alone. The
     * follow-up work runs in an UnpairSuccessRunnable on a new thread.
     */
    public final void onUnpairSucceeded() {
        Log2.log("unpair ok");
        if (cancelled) {
            return;
        }
        unpairState = UnpairState.UnpairStateSucceeded;
        progressBar.setAlpha(0.0f);
        stopTimer();
        unpairLabel.setText(device.getFixture().isSwitch() ? R.string.unpair_successSwitch : R.string.unpair_success);
        Thread pageThread = new Thread(new UnpairSuccessRunnable(this));
        pageThread.start();
    }

}
