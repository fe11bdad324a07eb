/*
 * Starts the update page's two gear animations and then its firmware update process, whatever
 * boolean result arrives. Each gear gets an endlessly repeating rotation, one clockwise and one
 * counter-clockwise. The rotation starts only if the gear has no animation yet, so repeated calls
 * do not restart a running spin.
 */
package app.pages;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.bluetooth.device.BooleanCallback;
import app.bluetooth.device.FirmwareUpdateProcess;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

public final class GearAnimationCallback implements BooleanCallback {
    public final UpdatePage owner;

    @Override
    public final void onResult(boolean confirmed) {
        UpdatePage updatePage = owner;
        if (updatePage.gearCw.getAnimation() == null) {
            Animation cwAnimation = AnimationUtils.loadAnimation(Casa.instance, R.anim.rotate_gear_cw);
            // A repeat count of -1 repeats the rotation without end.
            cwAnimation.setRepeatCount(-1);
            updatePage.gearCw.startAnimation(cwAnimation);
        }
        if (updatePage.gearCcw.getAnimation() == null) {
            Animation ccwAnimation = AnimationUtils.loadAnimation(Casa.instance, R.anim.rotate_gear_ccw);
            ccwAnimation.setRepeatCount(-1);
            updatePage.gearCcw.startAnimation(ccwAnimation);
        }
        FirmwareUpdateProcess firmwareUpdateProcess = updatePage.process;
        // The page is set as the pending step before start is called, so it is in place when the
        // process begins.
        firmwareUpdateProcess.pendingStep = updatePage;
        firmwareUpdateProcess.start();
    }

    public GearAnimationCallback(UpdatePage updatePage) {
        this.owner = updatePage;
    }
}
