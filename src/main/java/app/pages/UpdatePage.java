/*
 * Builds the update page in code: the device name, two gear images, a status line, a hidden
 * progress bar and a Start button. Start disables its own button and clears the status before the
 * cloud check. The check's answer is posted to the UI thread and handed to GearAnimationCallback.
 * The process then reports each stage to onUpdateProgress, which turns it into status text, shows
 * the bar while uploading and calls finish at the end. The finished flag is shared by onClick,
 * finish and onPause, so leaving the page cancels only an update that is still running.
 */
package app.pages;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bluetooth.device.BtDevice;
import app.bluetooth.device.FirmwareUpdateEvent;
import app.bluetooth.device.FirmwareUpdateListener;
import app.bluetooth.device.FirmwareUpdateProcess;
import app.control.FirmwarePackage;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.Locale;

/**
 * Firmware update of one device over Bluetooth (lamp page, nearby devices, lamp grid). The page
 * shows the device, two gears and the stage of the update. "Start" checks the cloud connection
 * (the image may have to be downloaded) and GearAnimationCallback then sets the gears turning and
 * starts the process, which reports its stages to onUpdateProgress. Leaving the page cancels a
 * running update.
 */
public class UpdatePage extends Popover implements FirmwareUpdateListener {
    /**
     * While this is null, onPopupLayout sets no name and the Start button does nothing.
     */
    public FirmwareUpdateProcess process;
    public ImageView gearCw;
    public ImageView gearCcw;
    public TextView nameText;
    public TextView statusText;
    public ProgressBar progressBar;
    public TextView startButton;
    /**
     * Each Start clears this flag and finish sets it; onPause cancels the process only while it is
     * false.
     */
    public boolean finished;

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");
        float density = Casa.instance.getResources().getDisplayMetrics().density;
        // The 16 dp padding in pixels; at density 2.0 it is 32 px.
        int padding = Math.round(16.0F * density);
        LinearLayout page = new LinearLayout(Casa.instance);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(padding, padding, padding, padding);
        page.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));

        nameText = createText(18.0F);
        page.addView(nameText);

        LinearLayout gears = new LinearLayout(Casa.instance);
        gears.setOrientation(LinearLayout.HORIZONTAL);
        gears.setGravity(Gravity.CENTER);
        gearCw = createGear(64, density);
        gearCcw = createGear(40, density);
        gears.addView(gearCw);
        gears.addView(gearCcw);
        page.addView(gears, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        statusText = createText(14.0F);
        page.addView(statusText);

        // The horizontal style gives a bar that shows a set amount, and its range of 100 matches
        // the percentages from showProgress. Alpha 0 hides the bar but keeps its space, so the
        // button below does not move when the bar appears.
        progressBar = new ProgressBar(Casa.instance, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setAlpha(0.0F);
        page.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        startButton = createText(18.0F);
        startButton.setText(R.string.btn_start);
        startButton.setTextColor(UiUtils.getColor(Casa.instance, R.color.highlightColor));
        startButton.setPadding(padding, padding, padding, padding);
        // The page is the listener for both this button and the back action, and onClick tells
        // them apart.
        startButton.setOnClickListener(this);
        page.addView(startButton);
        return page;
    }

    public final TextView createText(float sizeSp) {
        TextView text = new TextView(Casa.instance);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setTextColor(UiUtils.getColor(Casa.instance, R.color.tableText));
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return text;
    }

    public final ImageView createGear(int sizeDp, float density) {
        ImageView gear = new ImageView(Casa.instance);
        // The gear is square; 64 dp at density 1.5 gives 96 by 96 px.
        int size = Math.round(sizeDp * density);
        gear.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        gear.setImageDrawable(UiUtils.getDrawable(Casa.instance, R.drawable.icon_update));
        Casa.instance.ui.applyFilterTo(gear, true, false);
        return gear;
    }

    @Override
    public void onPopupLayout() {
        // Layout can run before the view is built or before a process is set, so both are checked.
        if (nameText == null || process == null) {
            return;
        }
        BtDevice device = process.device;
        // A process without a device shows an empty name.
        nameText.setText(device != null ? device.name() : "");
    }

    @Override
    public boolean updateNavigation(boolean animated) {
        if (super.updateNavigation(animated)) {
            ActionBarHelper bar = getActionBarController();
            if (bar != null) {
                bar.resetActions(false, this);
                bar.setTitle(R.string.update_title);
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                        UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // This compares the tag by reference with the "back" constant that setLeftText received.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (view == startButton && process != null) {
            finished = false;
            // The button is disabled and dimmed, so a second start cannot begin until a failure
            // re-enables it.
            startButton.setEnabled(false);
            startButton.setAlpha(0.5F);
            statusText.setText("");
            // The connection answer can arrive off the UI thread, so it is posted there before
            // GearAnimationCallback touches views.
            Casa.instance.cloudConnector.checkConnection(connected ->
                    Casa.instance.runOnUiThread(() -> new GearAnimationCallback(this).onResult(connected)));
        }
    }

    /**
     * Shows the stage of the update; a finished or failed update stops the gears, and a failed
     * one can be started again.
     */
    @Override
    public void onUpdateProgress(FirmwareUpdateEvent stage, float progress) {
        // Events that arrive before the view is built are dropped.
        if (statusText == null) {
            return;
        }
        String status;
        switch (stage) {
            case FirmwareUpdateStageDownloading:
                status = UiUtils.getString(Casa.instance, R.string.update_stateDownloading);
                break;
            case FirmwareUpdateStageConnecting:
            case FirmwareUpdateStageDiscovering:
                status = UiUtils.getString(Casa.instance, R.string.update_stateConnecting);
                break;
            case FirmwareUpdateStageUploading: {
                FirmwarePackage firmware = process != null ? process.firmware : null;
                // With no process or no firmware package, the title is empty.
                String title = firmware != null ? firmware.getDisplayName(Casa.instance) : "";
                // Progress 0.456 shows as "(46 %)".
                status = String.format(Locale.US, "%s (%d %%)",
                        UiUtils.formatString(Casa.instance, R.string.update_stateUploading, title), Math.round(progress * 100));
                showProgress(progress);
                break;
            }
            case FirmwareUpdateProgressUploadingVendorFirmware:
                // The vendor firmware string takes the whole percentage as its argument, so 0.5
                // passes 50.
                status = UiUtils.formatString(Casa.instance, R.string.update_stateUploadingVendorFw, Math.round(progress * 100));
                showProgress(progress);
                break;
            case FirmwareUpdateProcessVerifying:
                status = UiUtils.getString(Casa.instance, R.string.update_stateVerifying);
                break;
            case FirmwareUpdateStageCompleted:
                status = UiUtils.getString(Casa.instance, R.string.update_completed);
                // A completed update hides Start, so it cannot be run again from this page.
                finish(false);
                break;
            default:
                // Any other stage ends the update without success.
                status = UiUtils.getString(Casa.instance, R.string.update_failed);
                finish(true);
                break;
        }
        statusText.setText(status);
    }

    public final void showProgress(float progress) {
        progressBar.setAlpha(1.0F);
        // The fraction is rounded to a whole percent, so 0.456 sets the bar to 46.
        progressBar.setProgress(Math.round(progress * 100));
    }

    public final void finish(boolean failed) {
        finished = true;
        // Any animation on the gears is stopped, so they stop turning whatever the outcome.
        gearCw.clearAnimation();
        gearCcw.clearAnimation();
        progressBar.setAlpha(0.0F);
        if (failed) {
            startButton.setEnabled(true);
            startButton.setAlpha(1.0F);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
            startButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // An update that is still running stops with the page.
        if (process != null && !finished && process.active) {
            process.cancel();
        }
    }
}
