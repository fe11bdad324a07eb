/*
 * Handles the result of the cloud init request for a domain. On ResultOk with a JSONObject it
 * records the init time and stores the config. It then registers each listed public key and checks
 * each firmware grade's cached package against the version in the config, reloading any mismatch.
 * Finally it saves, removes a crash file in the data directory, reports true to the optional
 * callback and dispatches event 36 with the domain. Any other outcome only reports false.
 */
package app.control;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BooleanCallback;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.core.control.NetworkKey;
import app.util.Log2;
import app.util.UiUtils;

import java.io.File;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudInitCallback implements ResultCallback {
   public final Domain domain;
   public final BooleanCallback callback;

   @Override
  public final void onResult(ResultCode rc, Object o) {
     Domain manager = this.domain;
     BooleanCallback booleanCallback = this.callback;
     Objects.requireNonNull(manager);
     Log2.debug("CloudConnector.init " + rc + " data=" + o);
     if (rc == ResultCode.ResultOk && (o instanceof JSONObject)) {
       long currentTimeMillis = System.currentTimeMillis();
       // Saves here only when the stored time actually differs.
       if (currentTimeMillis != manager.cloudInitTime) {
         manager.cloudInitTime = currentTimeMillis;
         manager.save();
       }
       JSONObject jSONObject = (JSONObject) o;
       manager.cloudConfig = jSONObject;
       JSONArray optJSONArray = jSONObject.optJSONArray("publicKeys");
       // A missing publicKeys array skips key registration entirely.
       if (optJSONArray != null) {
         for (int i = 0; i < optJSONArray.length(); i++) {
           manager.addPublicKey(NetworkKey.fromJson(optJSONArray.optJSONObject(i)), true);
         }
       }
       FirmwareGrade[] values = FirmwareGrade.values();
       int length = values.length;
       for (int i3 = 0; i3 < length; i3++) {
         FirmwareGrade gradeVar = values[i3];
         // The regular grade reads "firmware" and every other grade reads "extendedFirmware". A
         // missing key gives 0, so a cached package of version 5 would then be deleted and
         // reloaded.
         int firmwareVersion = manager.cloudConfig.optInt((gradeVar == FirmwareGrade.FirmwareGradeRegular
             ? "firmware" : "extendedFirmware"), 0);
         FirmwarePackage firmwarePackage = manager.getFirmwarePackage(gradeVar);
         // Reloads when nothing is cached or the versions differ. For example, cached 12 against
         // config 13 deletes the grade's file and starts a new load.
         if (firmwarePackage == null || firmwarePackage.version != firmwareVersion) {
           UiUtils.deleteFile(manager.getFirmwareFile(gradeVar));
           manager.loadFirmware(gradeVar, new FirmwareLoadCallback(manager, gradeVar));
         }
       }
       manager.save();
       Casa casa = manager.casa;
       Objects.requireNonNull(casa);
       UiUtils.deleteFile(new File(manager.getDataDir(), "crash"));
       // A null callback skips only the notification; event 36 is still dispatched.
       if (booleanCallback != null) {
         booleanCallback.onResult(true);
       }
       manager.dispatch(36, manager);
       return;
     }
     if (booleanCallback != null) {
       booleanCallback.onResult(false);
     }
   }

   public CloudInitCallback(Domain domain, BooleanCallback booleanCallback) {
     this.domain = domain;
     this.callback = booleanCallback;
   }
}
