/*
 * Base for one-shot HTTP calls. A subclass implements execute() to open the connection, send the
 * body and pass the status to handleResponse, which sends the decoded body to successListener or
 * errorListener. start2 runs the request on the app handler or on a new thread, using pendingTask
 * to refuse a second start. run() clears that guard, disconnects and calls onFinish however
 * execution ends. Over HTTPS, configureTls installs a socket factory that limits sockets to TLS
 * 1.2.
 */
package app.cloud.request;

import android.net.TrafficStats;

import app.control.AppHandlers;

import app.util.Log2;
import app.util.UiUtils;
import app.util.ErrorLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class HttpRequest implements Runnable {
  public final URL url;
  /**
   * Non-null while the request is queued or running: start2 sets it and run clears it in its
   * finally block.
   */
  public Runnable pendingTask;
  /**
   * Opened by execute in subclasses and nulled again by disconnect.
   */
  public HttpURLConnection connection;
  public String credentials;
  public String apiToken;
  public byte[] body;
  public String contentType;
  public String method;
  public ResponseCallback successListener;
  public ErrorCallback errorListener;
  /**
   * Holds the body of a response other than 200 or 204, or the exception text from run; it stays
   * null when an error response was empty.
   */
  public String errorBody;

  public HttpRequest(URL url) {
    this.url = url;
  }

  public abstract void execute() throws IOException;

  public void prepare() {
  }

  public void onFailure() {
  }

  public void onFinish() {
  }

  /**
   * Leaves an empty body, which RigadoHttpRequest.execute treats as nothing to write, while
   * keeping the JSON content type.
   */
  public void resetBody() {
    this.body = UiUtils.EMPTY_BYTES;
    this.contentType = "application/json";
  }

  public void setJsonBody(JSONObject object) {
    this.contentType = "application/json";
    try {
      // If this throws, the previous body is kept and only the content type has changed.
      this.body = object.toString().getBytes(StandardCharsets.UTF_8);
    } catch (Exception exception) {
      ErrorLog.logError("setJsonBody failed with ", exception, exception);
    }
  }

  public void configureTls() {
    // Only HTTPS connections are changed. The factory must be set before the connection connects,
    // because it only applies to sockets not yet created; a failure is logged and the default
    // factory stays.
    if (connection instanceof HttpsURLConnection) {
      try {
        SSLSocketFactory socketFactory = ((HttpsURLConnection) connection).getSSLSocketFactory();
        TlsSocketFactory factory = new TlsSocketFactory(socketFactory);
        ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
      } catch (Exception exception) {
        ErrorLog.logError("sslContext ", exception, exception);
      }
    }
  }

  public final void disconnect() {
    if (connection != null) {
      try {
        // Errors from disconnect are swallowed so that the cleanup in run's finally block does not
        // throw.
        connection.disconnect();
      } catch (Throwable ignore) {
      }
      connection = null;
    }
  }

  public void handleResponse(int status) throws IOException {
    // Only 200 and 204 count as success; every other status, including other 2xx codes such as
    // 201, reads the error stream.
    InputStream stream = status != 200 && status != 204 ? connection.getErrorStream() : connection.getInputStream();
    byte[] data = UiUtils.readAll(stream);
    if (status == 200 || status == 204) {
      String contentType = connection.getHeaderField("Content-Type");
      if (contentType != null && contentType.contains("application/json")) {
        try {
          // An empty JSON body becomes "{}", so a 204 with a JSON content type yields an empty
          // JSONObject rather than a parse error.
          String json = data.length > 0 ? new String(data, StandardCharsets.UTF_8) : "{}";
          JSONTokener tokener = new JSONTokener(json);
          if (successListener != null) {
            // nextValue returns the first JSON value, which may be a JSONObject, JSONArray,
            // String, number or Boolean, so listeners must check the type.
            Object result = tokener.nextValue();
            successListener.onResult(status, result);
          }
        } catch (JSONException exception) {
          if (errorListener != null) {
            errorListener.onError(status, exception.toString());
          }
        }
      } else if (contentType != null && (contentType.contains("text/xml") || contentType.contains("text/plain"))) {
        if (successListener != null) {
          successListener.onResult(status, new String(data, StandardCharsets.UTF_8));
        }
      } else if (successListener != null) {
        successListener.onResult(status, data);
      }
    } else {
      // With an empty error body, errorBody keeps its earlier value, which may be null.
      if (data != null && data.length > 0) {
        errorBody = new String(data, 0, data.length, StandardCharsets.UTF_8);
      }
      if (errorListener != null) {
        errorListener.onError(status, errorBody);
      }
    }
  }

  @Override
  public void run() {
    try {
      // Tags this thread's socket traffic for Android's TrafficStats accounting.
      TrafficStats.setThreadStatsTag(1);
      execute();
    } catch (Throwable exception) {
      onFailure();
      Log2.error("failed to execute " + url, exception);
      errorBody = exception.toString();
      if (errorListener != null) {
        errorListener.onError(-1, errorBody);
      }
    } finally {
      // Clearing the guard here lets start2 accept this request again after it ends, whether it
      // succeeded or failed.
      pendingTask = null;
      disconnect();
      onFinish();
    }
  }

  public void start2(Runnable runnable, boolean onHandler) {
    // A second call while pendingTask is set is logged and ignored; nothing is queued.
    if (pendingTask != null) {
      Log2.debug(ErrorLog.newBuilder("request to ").append(url).append(" already running!").toString());
      return;
    }
    // prepare runs on the caller's thread before anything is queued.
    prepare();
    // The runnable passed in is what gets queued; this request's guard is cleared only if that
    // runnable ends up calling run().
    pendingTask = runnable;
    if (onHandler) {
      // Posted to AppHandlers.handler when onHandler is true; otherwise each start gets a new
      // thread.
      AppHandlers.handler.post(pendingTask);
    } else {
      new Thread(pendingTask).start();
    }
  }

  /**
   * Wraps another SSLSocketFactory, delegating cipher-suite queries and socket creation, and
   * restricts each socket from its createSocket overrides to TLS 1.2.
   */
  public static final class TlsSocketFactory extends SSLSocketFactory {
    public final SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory delegate) {
      this.delegate = delegate;
    }

    public static SSLSocket enableTls12(SSLSocket socket) {
      // Replaces the enabled protocol list with TLSv1.2 alone; setEnabledProtocols throws
      // IllegalArgumentException if the socket does not support it. The resulting list is read
      // back and logged.
      String[] protocols = {"TLSv1.2"};
      socket.setEnabledProtocols(protocols);
      String[] enabled = socket.getEnabledProtocols();
      for (String string : enabled) {
        Log2.debug("enabled " + string);
      }
      return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
      return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
      return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean close) throws IOException {
      SSLSocket sslSocket = (SSLSocket) delegate.createSocket(socket, host, port, close);
      return enableTls12(sslSocket);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
      SSLSocket sslSocket = (SSLSocket) delegate.createSocket(host, port);
      return enableTls12(sslSocket);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
      SSLSocket sslSocket = (SSLSocket) delegate.createSocket(host, port, local, localPort);
      return enableTls12(sslSocket);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
      SSLSocket sslSocket = (SSLSocket) delegate.createSocket(host, port);
      return enableTls12(sslSocket);
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
      SSLSocket sslSocket = (SSLSocket) delegate.createSocket(host, port, local, localPort);
      return enableTls12(sslSocket);
    }
  }
}
