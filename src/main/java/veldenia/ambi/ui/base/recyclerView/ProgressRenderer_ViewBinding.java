/*
 * Looks up the progress label and progress bar in the inflated row by id and assigns them to a
 * ProgressRenderer; unbind clears both fields.
 */
package veldenia.ambi.ui.base.recyclerView;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.sylvania.R;

public class ProgressRenderer_ViewBinding implements Unbinder {
  public ProgressRenderer target;

  public ProgressRenderer_ViewBinding(ProgressRenderer target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing or if the view has the wrong type.
    target.progressLabel = Utils.castView(Utils.findRequiredView(source, R.id.progress_label, "field 'progressLabel'"), R.id.progress_label, "field 'progressLabel'", TextView.class);
    target.progressBar = Utils.castView(Utils.findRequiredView(source, R.id.progress_indicator, "field 'progressBar'"), R.id.progress_indicator, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ProgressRenderer target = this.target;
    // A second unbind throws, because the first one already dropped the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressLabel = null;
    target.progressBar = null;
  }
}
