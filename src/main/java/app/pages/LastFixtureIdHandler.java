/*
 * Handles the read of the last fixture id. A new value is stored in the static
 * AddUnitPage.lastFixtureId and saved as JSON. The fixture info for that id is then applied to the
 * page if loaded, or retried after 2000 ms.
 */
package app.pages;

import app.control.FixtureInfo;
import app.control.FixtureStatus;
import app.dali.device.ReadCallback;
import app.util.ErrorLog;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;

import java.io.File;

import org.json.JSONObject;

public final class LastFixtureIdHandler implements ReadCallback {

    public final AddUnitPage page;

    public LastFixtureIdHandler(AddUnitPage page) {
        this.page = page;
    }

    @Override
    public final void onReadComplete(boolean success, Object data) {
        AddUnitPage page = this.page;

        // Failed reads and non-String data leave everything unchanged.
        if (!success || !(data instanceof String)) {
            return;
        }

        File dir = Casa.instance.domain.getDataDir();
        int newId = UiUtils.parseInt((String) data, 10);

        // Only a changed id is written, as {"id": n} in the templateId file. A write failure is
        // logged and the new in-memory id is kept.
        if (newId != AddUnitPage.lastFixtureId) {
            AddUnitPage.lastFixtureId = newId;

            try {
                JSONObject json = new JSONObject();
                json.put("id", AddUnitPage.lastFixtureId);
                UiUtils.writeJson(new File(dir, "templateId"), json);
            } catch (Exception e) {
                ErrorLog.logError("saveLastFixtureId ", e, e);
            }
        }

        FixtureInfo info = Casa.instance.domain.getFixtureInfo(AddUnitPage.lastFixtureId);

        if (info.status == FixtureStatus.FixtureStatusLoaded) {
            page.applyFixture(info);
        } else {
            UiUtils.postDelayed(Casa.instance, new FixtureRetryTask(page, info), 2000);
        }
    }
}
