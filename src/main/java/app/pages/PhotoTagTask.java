/*
 * Gives the stored tag as a name to the unit matching the pairing device's unit id. While that id
 * is not positive or no unit matches, the pair task's callback is posted again after 500 ms.
 */
package app.pages;

import app.control.Unit;

import veldenia.ambi.ui.Casa;

import app.util.UiUtils;

public final class PhotoTagTask implements Runnable {

    public PhotoTagTask(DevicePage.PairTask owner, String tag) {
        super();
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public final void run() {
        String tag = this.tag;
        Unit unit = (owner.device.getUnitId() > 0) ? owner.unit.findUnitById(owner.device.getUnitId()) : null;
        if (unit != null) {
            unit.setName(tag);
        } else {
            // Unit not known yet, retry later.
            UiUtils.postDelayed(Casa.instance, owner.callback, 500);
        }
    }

    public final DevicePage.PairTask owner;
    public final String tag;
}
