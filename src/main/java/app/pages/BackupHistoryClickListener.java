/*
 * Handles the confirm button of a backup dialog. It reads the description typed in the input,
 * swaps the history list to placeholders, and posts a backup request for the page's network to the
 * cloud connector; BackupCallback receives the reply. Without a network or a network id it only
 * reloads the history.
 */
package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.control.Network2;
import app.recycler.RawRendererAdapter;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

import app.util.ErrorLog;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackupHistoryClickListener implements DialogInterface.OnClickListener {

    public final NetworkHistoryPage owner;
    public final EditText input;

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final NetworkHistoryPage owner = this.owner;
        final EditText input = this.input;
        final Network2 domain = owner.network;
        final String text = input.getText().toString();
        final RawRendererAdapter adapter;
        adapter = owner.adapter;
        // Placeholders go in before any check, so the fetch path below also starts from them.
        adapter.setItems(owner.createPlaceholders());
        final CloudConnector connector = Casa.instance.cloudConnector;
        final String name = Casa.instance.getDeviceName();
        final BackupCallback callback = new BackupCallback(owner, domain);
        // A missing cloud connector throws here, before the network check.
        Objects.requireNonNull(connector);
        // With no network or id there is nothing to address, so the history is fetched again
        // instead of posting.
        if (domain == null || domain.networkId == null) {
            owner.fetchHistory(domain);
            return;
        }
        JSONObject historyRequest = new JSONObject();
        try {
            historyRequest.put("deviceName", connector.sanitizeDeviceName(name));
            historyRequest.put("description", text);
            historyRequest.put("clientInfo", connector.casa.getClientInfo());
        } catch (final JSONException exception) {
            // A failed put is only logged, and the request is still sent with whichever fields
            // were added.
            ErrorLog.logError("backupNetworkHistory ", exception, exception);
        }
        // For example, network id 42 gives the path "network/42/history".
        String uri = "network/" + domain.networkId + "/history";
        connector.sendRequest(uri, "backupNetworkHistory " + uri + ": ", domain.session,
                true, "POST",  historyRequest, 2, callback);
    }

    public BackupHistoryClickListener(final NetworkHistoryPage owner, final EditText input) {
        this.owner = owner;
        this.input = input;
    }
}
