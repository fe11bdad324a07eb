/*
 * Holds a named color-temperature curve over the day for one network, starting from a default
 * curve and reporting edits back to that network. The constructor fills the curve from
 * CONTROL_POINTS. onGraphChanged swaps in a new curve, raises the revision and notifies the
 * network. copy duplicates the profile, and the curve goes through graph.copy(). As a BitmapSource
 * it reports a fixed icon, the network name as icon path, no subtitle and a count of zero.
 */
package app.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.appcompat.app.AppCompatActivity;

import veldenia.ambi.model.ControlPoint;
import veldenia.sylvania.R;

import app.util.UiUtils;

public class CircadianProfile implements BitmapSource {
  // Default curve as pairs of hour of day and color temperature.
  public static final float CONTROL_POINTS[] = {
    0.0f, 2700.0f,
    7.0f, 2700.0f,
    8.0f, 3350.0f,
    8.5f, 4000.0f,
    9.0f, 5200.0f,
    10.5f, 6000.0f,
    13.0f, 6000.0f,
    14.0f, 5200.0f,
    15.0f, 4200.0f,
    16.0f, 3400.0f,
    18.0f, 2700.0f,
    24.0f, 2700.0f,
  };

  public int id;
  public int revision;
  public Network2 network;
  public String name;
  public CircadianCurve graph;

  public CircadianProfile(Network2 network) {
    this.network = network;
    // Revision starts at 1 and only onGraphChanged raises it.
    revision = 1;
    initGraph();
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String getSubtitle() {
    return null;
  }

  @Override
  public String getIconPath() {
    return network.name;
  }

  @Override
  public int getCount() {
    return 0;
  }

  @Override
  public Bitmap getBitmap() {
    AppCompatActivity activity = network.domain.casa;
    byte[] bytes = UiUtils.EMPTY_BYTES;
    // Always decodes the same drawable, whatever the profile contains.
    return BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_circadian);
  }

  public CircadianProfile copy() {
    CircadianProfile copy = new CircadianProfile(network);
    copy.id = id;
    copy.revision = revision;
    copy.name = name;
    // The network is shared with the copy, but the curve is passed through graph.copy() instead of
    // being assigned by reference.
    copy.graph = this.graph.copy();
    return copy;
  }

  public final void initGraph() {
    // Rebuilds only when there is no curve or it has fewer than two points. The constant holds 12
    // pairs, so the default curve gets 12 points, from hour 0 at 2700 to hour 24 at 2700.
    if (graph == null || graph.size() < 2) {
      graph = new CircadianCurve();
      // Steps by 2 because CONTROL_POINTS interleaves hour and temperature. Since the array length
      // is even, i + 1 stays in range.
      for (int i = 0; i < CONTROL_POINTS.length; i += 2) {
        graph.add(new ControlPoint(CONTROL_POINTS[i], CONTROL_POINTS[i + 1]));
      }
    }
  }

  /**
   * Every change bumps the revision. Reaching 2000 calls network.nextGeneration() before
   * listeners are notified.
   */
  public void onGraphChanged(CircadianCurve graph) {
    this.graph = graph;
    ++revision;
    if (revision >= 2000) {
      network.nextGeneration();
    }
    network.notifyChanged();
  }

  @Override
  public String toString() {
    return new StringBuilder()
        .append("CircadianProfile(id=").append(id)
        .append(", rev=").append(revision)
        .append(", name=").append(name)
        .append(", graph=").append(graph)
        .toString();
  }
}
