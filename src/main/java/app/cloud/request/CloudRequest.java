package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One call to the cloud API (or, with a null connector, to any host, e.g. a Hue bridge). The
 * session travels in the SESSION_HEADER header. start() runs the call on AppHandlers.handler, the
 * model thread, so the listeners are called there. While it runs, the request is listed in the
 * connector's pendingRequests, which the UI counts and cancelPendingRequests cancels.
 */
public class CloudRequest extends HttpRequest {
  /**
   * Request header that carries the session of the user or the network.
   */
  public static final String SESSION_HEADER = "X-Session";
  /**
   * Connect and read timeout in milliseconds.
   */
  public static final int TIMEOUT = 30000;

  public final CloudConnector connector;
  public String sessionToken;
  /**
   * Value of the Accept header; null sends none.
   */
  public String accept;
  /**
   * Set for fire-and-forget calls: the status is read, no listener is called.
   */
  public boolean ignoreResponse;
  /**
   * Set when the call has finished, with or without success.
   */
  public volatile boolean done;

  public CloudRequest(URL url, CloudConnector connector) {
    super(url);
    this.connector = connector;
    this.method = "GET";
  }

  public void setSession(String session) {
    this.sessionToken = session;
  }

  /**
   * Lists the request as pending and runs it on the model thread.
   */
  public void start() {
    done = false;
    if (connector != null) {
      synchronized (connector.pendingRequests) {
        if (!connector.pendingRequests.contains(this)) {
          connector.pendingRequests.add(this);
        }
      }
    }
    start2(this, true);
  }

  @Override
  public void execute() throws IOException {
    connection = (HttpURLConnection) url.openConnection();
    // The TLS wrapper has to be set before getOutputStream or getResponseCode opens the socket.
    configureTls();
    connection.setConnectTimeout(TIMEOUT);
    connection.setReadTimeout(TIMEOUT);
    connection.setRequestMethod(method);
    if (sessionToken != null) {
      connection.setRequestProperty(SESSION_HEADER, sessionToken);
    }
    if (accept != null) {
      connection.setRequestProperty("Accept", accept);
    }
    connection.setRequestProperty("Accept-Encoding", "identity");
    if (body != null && body.length > 0) {
      connection.setRequestProperty("Content-Type", contentType);
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(body.length);
      OutputStream stream = connection.getOutputStream();
      stream.write(body);
      stream.flush();
    }
    int responseCode = connection.getResponseCode();
    if (!ignoreResponse) {
      handleResponse(responseCode);
    }
  }

  /**
   * Marks the request done and takes it off the connector's pending list.
   */
  @Override
  public void onFinish() {
    done = true;
    if (connector != null) {
      synchronized (connector.pendingRequests) {
        connector.pendingRequests.remove(this);
      }
    }
  }
}
