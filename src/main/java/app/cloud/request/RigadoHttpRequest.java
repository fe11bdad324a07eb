/*
 * Opens the connection, applies the TLS socket factory, and sets the method, content type, API
 * token and secret headers and identity encoding. It then writes any body in fixed-length mode and
 * passes the status to handleResponse.
 */
package app.cloud.request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RigadoHttpRequest extends HttpRequest {
  public String apiSecret;

  public RigadoHttpRequest(URL url) {
    super(url);
  }

  @Override
  public void execute() throws IOException {
    connection = (HttpURLConnection) url.openConnection();
    // Must run before anything connects, since the factory only affects sockets not yet created.
    configureTls();
    connection.setRequestMethod(method);
    connection.setRequestProperty("Content-Type", contentType);
    connection.setRequestProperty("X-Rigado-API-Token", apiToken);
    connection.setRequestProperty("X-Rigado-API-Secret", apiSecret);
    // Asks the server not to compress, so handleResponse reads the body bytes as sent.
    connection.setRequestProperty("Accept-Encoding", "identity");
    // A null or empty body skips output entirely, so nothing is written to the request body.
    if (body != null && body.length > 0) {
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(body.length);
      OutputStream stream = connection.getOutputStream();
      stream.write(body);
      stream.flush();
    }
    int responseCode = connection.getResponseCode();
    handleResponse(responseCode);
  }
}
