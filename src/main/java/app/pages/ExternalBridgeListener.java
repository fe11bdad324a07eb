package app.pages;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

import app.control.Network2;
import app.recycler.ItemBinder;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * The external gateway URL row of a gateway network's list. A tap opens a text dialog with the
 * current URL; OK stores a changed URL on the network and sends it, with the unchanged enabled
 * flag, to the gateway options.
 */
public final class ExternalBridgeListener implements ItemBinder, DialogInterface.OnClickListener {
    public final GatewayListFragment page;
    /** The field of the dialog shown last. */
    public EditText urlField;

    public ExternalBridgeListener(GatewayListFragment page) {
        this.page = page;
    }

    @Override
    public final void bind(Object item, View view) {
        View dialogView = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_scene_name, null);
        EditText text = (EditText) dialogView.findViewById(R.id.scene_name);
        text.setHint("Lighting gateway URL");
        text.setText(page.domain.externalBridgeURL);
        text.getBackground().setColorFilter(UiUtils.highlightFilter);
        urlField = text;
        page.showConfirmDialog(UiUtils.getString(Casa.instance, R.string.network_setup_gateway_title), "", dialogView, this);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String url = urlField.getText().toString();
        Network2 network = page.domain;
        if (Objects.equals(network.externalBridgeURL, url)) {
            return;
        }
        network.externalBridgeURL = url;
        network.notifyChanged();
        JSONObject options = new JSONObject();
        try {
            options.put("bridgeURL", url);
            options.put("enabled", network.externalBridgeEnabled);
            Casa.instance.domain.setGatewayOptions("default", options);
        } catch (JSONException e) {
            Log2.error(page + " setExtUrl " + url + ": " + e, e);
        }
        page.refreshContent();
    }
}
