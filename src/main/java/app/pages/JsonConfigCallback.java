package app.pages;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;

import veldenia.ambi.pages.UI;

/**
 * "More info" on the app update dialog, run once the cloud connection check is done. When online,
 * the update's "url" (the release notes) opens in the browser; without a connection or a url
 * nothing opens.
 */
public final class JsonConfigCallback implements BooleanCallback {
    public final UI ui;
    public final JSONObject update;

    public JsonConfigCallback(UI ui, JSONObject update) {
        this.ui = ui;
        this.update = update;
    }

    @Override
    public final void onResult(boolean connected) {
        String url = update != null ? update.optString("url", null) : null;
        Log2.debug("update info " + connected + " " + url);
        if (!connected || url == null || url.isEmpty()) {
            return;
        }
        ui.activity.runOnUiThread(() -> {
            try {
                ui.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Toast.makeText(ui.activity, "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
            }
        });
    }
}
