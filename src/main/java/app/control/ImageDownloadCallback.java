/*
 * Forwards an image download result to the network's sync handling. Not found, unauthorized and
 * forbidden are logged with the image id and then passed on as ResultOk. Every other code passes
 * through unchanged.
 */
package app.control;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.Log2;

import java.util.Objects;

public final class ImageDownloadCallback implements ResultCallback {
  public final Network2 network;
  public final BitmapSource2 image;

  @Override
  public final void onResult(ResultCode resultCode, Object o) {
    Network2 network2 = network;
    BitmapSource2 bitmapSource = image;
    Objects.requireNonNull(network2);
    if (resultCode == ResultCode.ResultNotFound
        || resultCode == ResultCode.ResultUnauthorized
        || resultCode == ResultCode.ResultForbidden)
    {
      Log2.debug("downloadImage " + bitmapSource.imageId + " failed with " + resultCode);
      // Rewriting the code means these three failures reach onSyncResult as success.
      resultCode = ResultCode.ResultOk;
    }
    network2.onSyncResult(resultCode);
  }

  public ImageDownloadCallback(Network2 network, BitmapSource2 image) {
    this.network = network;
    this.image = image;
  }
}
