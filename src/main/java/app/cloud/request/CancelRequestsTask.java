/*
 * Disconnects each request in a stored collection and clears its pendingTask, so none of them
 * keeps a connection or a pending task afterwards.
 */
package app.cloud.request;

public final class CancelRequestsTask implements Runnable {
  public final Iterable requests;

  public CancelRequestsTask(Iterable requests) {
    this.requests = requests;
  }

  @Override
  public final void run() {
    Iterable requests = this.requests;
    for (Object object : requests) {
      // Each element must be a CloudRequest; any other type makes the cast throw
      // ClassCastException and ends the loop early.
      CloudRequest request = (CloudRequest) object;
      request.disconnect();
      request.pendingTask = null;
    }
  }
}
