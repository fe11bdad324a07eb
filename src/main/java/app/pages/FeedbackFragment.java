/*
 * Feedback page that collects an email address and a message, treats messages starting with "#" as
 * developer commands, and sends everything else to the cloud. On send, a recognised command
 * toggles or sets a domain setting and returns. Otherwise sendFeedback either starts a network
 * diagnostics query with a CloudRequest callback or runs a DelayedKeyCall on a new thread.
 * submitFeedback builds the JSON message, optionally with a logcat dump and diagnostics, and posts
 * it through the cloud connector. The fields and toggles are bound in onPopupLayout, so the send
 * handling and hasContent depend on it having run.
 */
package app.pages;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gcm.GcmListenerService;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.cloud.request.FeedbackRequest;
import app.bluetooth.device.DiagnosticsQuery;
import app.control.ColorControl;
import app.control.Network2;
import app.util.Log2;
import app.util.UiUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send feedback
 *
 */
public class FeedbackFragment extends Popover {

  /** Feedback details */
  public EditText emailField, messageField;

  /** Send feedback and details */
  public ToggleButton diagnosticToggle, detailToggle;

  /** For diagnostics */
  public Network2 diagnosticNetwork;

  @Override
  public boolean updateNavigation(boolean settingsLoaded) 
  {
    // Returns false without touching the action bar when the parent declines.
    if (!super.updateNavigation(settingsLoaded))
      return false;

    ActionBarHelper actionBar = getActionBarController();
    if (actionBar != null) {
      actionBar.setTitle(R.string.settings_feedback);
      actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
      UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
      // The send button is enabled only while hasContent is true; afterTextChanged keeps it in
      // step as the user types.
      actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_send), "send", null, this, hasContent());
    }
    
    return true;
  }

  /** Send including details */
  public void sendFeedback(boolean addToken, boolean addGalvanicPort, String email, String message)
  {
    Log2.debug(this+"onClick send " +addToken +" m=" +message);
    // In the calls shown, addToken comes from the diagnostic toggle and addGalvanicPort from the
    // detail toggle. With detail diagnostics on and a current network, a DiagnosticsQuery over the
    // network's units runs first. Otherwise a DelayedKeyCall runs on its own thread. Either path
    // dims the page first through showSending.
    if (addGalvanicPort && diagnosticNetwork != null) {
      showSending(UiUtils.formatString(Casa.instance, R.string.feedback_retrievingInfo, 0));
      CloudRequest cb = new CloudRequest(this, email, message, addToken);
      DiagnosticsQuery s = new DiagnosticsQuery(diagnosticNetwork, cb);
      s.units = diagnosticNetwork.getUnits();
      s.start();
    }
    else {
      showSending(UiUtils.getString(Casa.instance, R.string.feedback_sending));
      new Thread(new DelayedKeyCall(this, email, message, addToken)).start();
    }
  }
  
  /** Restore to normal, not sending */
  public void hideSending()
  {
    // Does nothing once the view is gone. Otherwise it asks the banner to hide after 2000 ms and
    // returns the page and message field to full opacity, undoing showSending.
    ViewGroup a = (ViewGroup) getView();
    if (a == null)
      return;
    
    SyncFeedback fb = Casa.instance.ui.getStatusBanner();
    fb.hideFeedback(2000, null);
      
    a.setAlpha(1);
    messageField.setAlpha(1);
  }

  /** Submit the feedback, optionally with device log and network diagnostics */
  public void submitFeedback(String email, String message, boolean addToken, JSONObject diagnosticsDeviceA)
  {
    // Builds {variant, email, message, diagnostics}. With addToken, diagnostics holds the app's
    // diagnostics plus up to the last 1000 logcat lines under "log". When diagnosticsDeviceA is
    // given, it is added under "network-" plus the network image. A JSONException stops filling
    // the message, but the message is still sent with whatever was added.
    JSONObject msg = new JSONObject();

    try {
      msg.put("variant", Casa.instance.config.build.variant);
      msg.put("email", email);
      msg.put("message", message);

      JSONObject diagnosticsDevice = new JSONObject();
      if (addToken) {
        Casa.instance.addDiagnostics(diagnosticsDevice);
        int logLines = 0;
        Process process = null;
        try {
          // "-t 1000" prints the most recent 1000 lines and exits, so the read loop ends at end of
          // stream; "-v time" adds timestamps.
          process = Runtime.getRuntime().exec("logcat -t 1000 -v time");
          BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
          JSONArray logLinesA = new JSONArray();
          for (;;) {
            String a = in.readLine();
            if (a == null)
              break;
            ++logLines;
            logLinesA.put(a);
          }
          in.close();
          // "log" is only added after the whole stream was read, so a read failure leaves the key
          // out entirely.
          diagnosticsDevice.put("log", logLinesA);
        } 
        catch (Exception e) {
          Log2.error("add device log " +e, e);
        }
        finally {
          // The process is destroyed whether or not reading succeeded.
          if (process != null)
            process.destroy();
        }
        Log2.debug("log lines " +logLines);
      }

      if (diagnosticsDeviceA != null)
        diagnosticsDevice.put("network-" +diagnosticNetwork.networkImage, diagnosticsDeviceA);
      msg.put("diagnostics", diagnosticsDevice);
    } 
    catch (JSONException e) {
      Log2.error(this+"sendFeedback "+e, e);
    }

    CloudConnector cloud = Casa.instance.cloudConnector;
    FeedbackResultListener cb = new FeedbackResultListener(this);
    // FeedbackResultListener receives the outcome of the request that checkConnection is given.
    cloud.checkConnection(new FeedbackRequest(cloud, msg, cb));
  }
  
  public void showSending(CharSequence dialogText)
  {
    // Does nothing once the view is gone. The label is posted to the banner through runOnUiThread,
    // so this may be called from a background thread. The view writes below stay on the calling
    // thread. The page is dimmed to 40% and the message field hidden.
    ViewGroup a = (ViewGroup) getView();
    if (a == null)
      return;
    
    SyncFeedback fb = Casa.instance.ui.getStatusBanner();
    fb.app.runOnUiThread(new SyncLabelRunnable(fb, dialogText));
      
    a.setAlpha(0.4f);
    messageField.setAlpha(0);
  }

  @Override
  public void afterTextChanged(Editable s) 
  {
    // Both text fields register this fragment as their watcher, so any edit in either re-evaluates
    // the send button.
    ActionBarHelper actionBar = getActionBarController();
    if (actionBar != null) 
      actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_send), "send", null, this, hasContent());
  }

  @Override
  public void onPopupLayout() 
  {
    View v = getView();
    if (v == null)
      return;

    // The diagnostics network is captured at layout time, so later switches of the current network
    // are not seen by this page.
    diagnosticNetwork = Casa.instance.domain.currentNetwork;
    v.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
    
    EditText email = (EditText) v.findViewById(R.id.feedback_email);
    email.addTextChangedListener(this);
    emailField = email;
    
    EditText message = (EditText) v.findViewById(R.id.feedback_message);
    message.addTextChangedListener(this);
    messageField = message;
    
    diagnosticToggle = (ToggleButton) v.findViewById(R.id.feedback_diagnostic);
    // Diagnostics start on and detail diagnostics start off on each layout.
    diagnosticToggle.setChecked(true);
    
    detailToggle = (ToggleButton) v.findViewById(R.id.feedback_detail_diagnostic);
    detailToggle.setChecked(false);

    emailField.setHint(R.string.placeholder_requiredEmail);
    
    // Initialize the email field with previous value
    if (diagnosticNetwork != null && UiUtils.hasText(diagnosticNetwork.email))
      emailField.setText(diagnosticNetwork.email);
    else if (Casa.instance.domain.profile != null && UiUtils.hasText(Casa.instance.domain.profile.email))
      emailField.setText(Casa.instance.domain.profile.email);
    
    UiUtils.styleEditText(Casa.instance, emailField);
    UiUtils.styleEditText(Casa.instance, messageField);
  }

  @Override
  public void onClick(View v) {
    // Dispatches on the view tag, "back" or "send", as set on the action bar in updateNavigation.
    if (v.getTag() == "back") {
      // Back to parent page (Main menu)
      UiUtils.hideKeyboard(getView(), Casa.instance, parentPopover);
      UiUtils.closePage(Casa.instance, parentPopover, this);
    }
    else if (v.getTag() == "send") {
      UiUtils.hideKeyboard(getView(), Casa.instance, parentPopover);

      // Send feedback
      String email = emailField.getText().toString();
      // This toggle's value is later passed to sendFeedback as addToken, and the detail toggle's
      // as addGalvanicPort.
      boolean addGalvanicPort = diagnosticToggle.isChecked();
      String message = messageField.getText().toString();

      // Log on/off
      if (message != null) {
        // Commands are matched on the trimmed, lower-cased text, so "  #LOG" also toggles logging.
        // Each recognised command shows a toast and returns without sending feedback.
        String command = message.trim().toLowerCase(Locale.US);
        if (command.startsWith("#log")) {
          // Flips logging for the whole app through a static flag, with no save call.
          Log2.enabled = !Log2.enabled;
          Toast.makeText(Casa.instance, 
            Log2.enabled ? "logging on" : "logging off", 
            Toast.LENGTH_SHORT).show();
          return;
        }
        // Application property flag handling
        if (command.startsWith("#beacon") || command.startsWith("#ibeacon")) {
          Domain a = Casa.instance.domain;
          // Each toggle command in this block flips its domain flag, saves the domain, then
          // reports the new state in a toast.
          boolean enabled = !a.beaconEnabled;
          if (a.beaconEnabled != enabled) {
            a.beaconEnabled = enabled;
            a.save();
          }
          Toast.makeText(Casa.instance, 
            Casa.instance.domain.beaconEnabled ? "beacon on" : "beacon off", 
            Toast.LENGTH_SHORT).show();
          return;
        }
        if (command.startsWith("#gwrestart")) {
          // Flips a static flag on the messaging service, then saves the domain.
          GcmListenerService.gatewayClosed = !GcmListenerService.gatewayClosed;
          Casa.instance.domain.save();          
          Toast.makeText(Casa.instance, GcmListenerService.gatewayClosed ? 
            "gw restart on close enabled" : "gw restart on close disabled", 
            Toast.LENGTH_SHORT).show();
          return;
        }
        if (command.startsWith("#utility")) {
          Domain a = Casa.instance.domain;
          boolean enabled = !a.utilityEnabled;
          if (a.utilityEnabled != enabled) {
            a.utilityEnabled = enabled;
            a.save();
          }
          Toast.makeText(Casa.instance, 
            Casa.instance.domain.utilityEnabled ? "Utility features enabled." : "Utility features disabled.",
            Toast.LENGTH_SHORT).show();
          return;
        }
        if (command.startsWith("#doffices")) {
          Domain a = Casa.instance.domain;
          boolean enabled = !a.themeHidden;
          if (a.themeHidden != enabled) {
            a.themeHidden = enabled;
            // Hiding the theme sets theme 0 and showing it sets 0x26. The app is then recreated so
            // the change is applied at once.
            a.casa.domain.setTheme(enabled ? 0 : 0x26);
            a.save();
            a.casa.recreate();
          }
          Toast.makeText(Casa.instance, 
            Casa.instance.domain.themeHidden ? "Northgate theme is not visible." : "Northgate theme is visible.",
            Toast.LENGTH_SHORT).show();
          return;
        }
        if (command.startsWith("#filter")) {
          // The argument is cut from the original-case message, so "#FILTER Acme" stores "Acme".
          // The filter is set on the domain without a save call.
          String filter = message.trim().substring("#filter".length()).trim();
          if (filter.isEmpty()) {
            Domain a = Casa.instance.domain;
            // An empty argument clears the filter and shows usage help.
            a.vendorFilter = null;
            Toast.makeText(Casa.instance,
              "Device filtering disabled. Feature will filter nearby devices "
              +"according given fixture vendor name.\n\n"
              +"Usage: #filter vendor name",
              Toast.LENGTH_SHORT).show();
            return;
          }
          else {
            Domain a = Casa.instance.domain;
            a.vendorFilter = filter;
            Toast.makeText(Casa.instance,
              "Now only showing nearby devices matching the vendor name '" +filter +"'.",
              Toast.LENGTH_SHORT).show();
            return;
          }
        }
        if (command.startsWith("#extgw")) {
          Domain a = Casa.instance.domain;
          boolean enabled = !a.extendedGateway;
          if (a.extendedGateway != enabled) {
            a.extendedGateway = enabled;
            a.save();
          }
          Toast.makeText(Casa.instance, 
            Casa.instance.domain.extendedGateway ? "Extended gateway enabled." : "Extended gateway disabled.",
            Toast.LENGTH_SHORT).show();
          return;
        }
        if (command.startsWith("#barcode")) {
          Domain a = Casa.instance.domain;
          boolean enabled = !a.enoceanBarcode;
          if (a.enoceanBarcode != enabled) {
            a.enoceanBarcode = enabled;
            a.save();
          }
          Toast.makeText(Casa.instance, 
            Casa.instance.domain.enoceanBarcode ? "Enocean barcode enabled." : "Enocean barcode disabled.",
            Toast.LENGTH_SHORT).show();
          return;
        }
        if (command.startsWith("#googleplayservices")) {
          Domain a = Casa.instance.domain;
          boolean enabled = !a.googlePlayServices;
          if (a.googlePlayServices != enabled) {
            a.googlePlayServices = enabled;
            a.save();
          }
          Toast.makeText(Casa.instance, 
            Casa.instance.domain.googlePlayServices ? "GooglePlayServices enabled." : "GooglePlayServices disabled.",
            Toast.LENGTH_SHORT).show();
          return;
        }
        if (command.startsWith("#extra")) {
          // Example: "#extra 5" with extra at 0 stores 5, saves, and shows "Changed extra from 0
          // to 5"; an unchanged value is not saved.
          int value = UiUtils.parseInt(message.trim().substring("#extra".length()).trim(), 10);
          Domain a = Casa.instance.domain;
          int oldValue = a.extra;
          if (value != a.extra) {
            a.extra = value;
            a.save();
          }
          Toast.makeText(Casa.instance, 
              "Changed extra from " +oldValue +" to " +value,
              Toast.LENGTH_SHORT).show();
          return;
        }
        // The trailing space matters: "#update from" with nothing after it trims to a string
        // without that space and falls through to the unrecognized-command toast.
        if (command.startsWith("#update from ")) {
          // The channel comes from the lower-cased command, so "#update from Beta" stores "beta".
          // An empty name or "prod" becomes null, the normal channel. A change saves and refreshes
          // the domain.
          String channel = command.substring("#update from ".length()).trim();
          if (channel.isEmpty() || channel.equals("prod"))
            channel = null;
          Domain a = Casa.instance.domain;
          String oldValue = a.updateChannel;
          if (!Objects.equals(channel, oldValue)) {
            a.updateChannel = channel == null ? null : channel.toLowerCase();
            a.save();
            a.refresh(null);
          }
          Toast.makeText(Casa.instance, 
              channel == null ? "Returning to normal FW update channels." :
              "Setting up targeted update source '" +channel +"'.\n"
              +"The channel name must be provided by Brightline Support.\n"
              +"Revert back with '#update from prod'",
              Toast.LENGTH_SHORT).show();
          return;
        }
        if (command.startsWith("#gateway")) {
          Domain a = Casa.instance.domain;
          boolean enabled = !a.gatewayConfigV2;
          if (a.gatewayConfigV2 != enabled) {
            a.gatewayConfigV2 = enabled;
            a.save();
          }
          Toast.makeText(Casa.instance, 
              Casa.instance.domain.gatewayConfigV2 ? "Gateway configuration V2 enabled."
                  : "Original Gateway configuration enabled.",
                  Toast.LENGTH_SHORT).show();
          return;
        }
        if (command.startsWith("#f ")) {
          // Parses the text after "#f " as a format spec and shows the parsed p and m values, or
          // "failed format".
          String unparsed = message.substring(3);
          int[] pVar = new int[] { -1 };
          double[] mVar = new double[] { -1 };
          String r = ColorControl.parseFormatSpec(
              unparsed, pVar, mVar) ? String.format(Locale.US, "p %d, m %f", pVar[0], mVar[0])
                  : "failed format";
              Toast.makeText(Casa.instance, r, Toast.LENGTH_SHORT).show();
              return;
        }
        // Any other text starting with "#" is answered with a help toast and never sent as
        // feedback.
        if (command.length() > 0 && command.charAt(0) == '#') {
          // Hashtag, but not supported
          Toast.makeText(Casa.instance,
            "Unrecognized command.\n\n"
            +"#beacon\n"
            +"#log\n"
            +"#gwrestart\n"
            +"#filter vendor name\n"
            +"#update from CHANNEL",
            Toast.LENGTH_SHORT).show();
          return;
        }
      }

      // Without an email, an alert asks for confirmation first, and EmailConfirmListener is given
      // the same arguments sendFeedback would get.
      if (UiUtils.hasText(email))
        sendFeedback(addGalvanicPort, detailToggle.isChecked(), email, message);
      else
        UiUtils.showAlert(Casa.instance, "NoEmailWarning", R.string.placeholder_requiredEmail,
          R.string.feedback_emailInfo, R.string.btn_send, 
          new EmailConfirmListener(this, addGalvanicPort, email, message), R.string.btn_cancel, null);
    }
  }

  public final boolean hasContent() {
    // True when either field holds any text, even whitespace only; false while the fields are not
    // yet bound.
    return ((emailField != null && emailField.getText().length() > 0)
      || (messageField != null && messageField.getText().length() > 0));
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pausing always restores the page from any sending state.
    hideSending();
  }

  @Override
  public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log2.debug(this+"onCreateView ");
    // Inflated without attaching; the fields inside are looked up later in onPopupLayout.
    return inflater.inflate(
      R.layout.feedback, container, false);
  }
}
