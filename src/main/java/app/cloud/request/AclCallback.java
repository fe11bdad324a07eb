package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.control.AccessRole;
import app.control.Invitation;
import app.control.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply to the users of a site or network (GET site/&lt;id&gt;/acl, network/&lt;id&gt;/acl): an
 * array of {"user", "email", "name", "role" (AccessRole ordinal), "uuid" (the site or network
 * id)}. Each entry becomes an Invitation whose user is a Profile with that id, e-mail and name;
 * the callback gets the List. Other codes are passed on with null; an OK reply that is no array
 * fails with ResultFailed.
 */
public final class AclCallback implements ResultCallback {
  public final CloudConnector connector;
  public final ResultCallback callback;

  public AclCallback(CloudConnector connector, ResultCallback callback) {
    this.connector = connector;
    this.callback = callback;
  }

  @Override
  public final void onResult(ResultCode code, Object value) {
    ResultCallback callback = this.callback;
    if (code != ResultCode.ResultOk) {
      callback.onResult(code, null);
      return;
    }
    if (!(value instanceof JSONArray)) {
      callback.onResult(ResultCode.ResultFailed, null);
      return;
    }
    JSONArray array = (JSONArray) value;
    List<Invitation> roles = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject entry = array.optJSONObject(i);
      if (entry == null) {
        continue;
      }
      Profile user = new Profile(connector.domain);
      user.userId = entry.optString("user", null);
      user.email = entry.optString("email", null);
      user.name = entry.optString("name", null);
      Invitation invitation = new Invitation(entry.optString("uuid", null),
          entry.optString("name", user.email), AccessRole.fromOrdinal(entry.optInt("role")));
      invitation.user = user;
      roles.add(invitation);
    }
    callback.onResult(ResultCode.ResultOk, roles);
  }
}
