/*
 * Binds the button and label fields of EmptyViewRenderer and routes clicks on the button to
 * onButtonClicked. unbind clears the fields and removes the listener, and a second unbind throws.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import veldenia.sylvania.R;

/**
 * Empty item binding.
 */

public class EmptyViewRenderer_ViewBinding implements Unbinder {
  public EmptyViewRenderer target;

  public View buttonView;

  public EmptyViewRenderer_ViewBinding(final EmptyViewRenderer target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the button field and its click handler.
    view = Utils.findRequiredView(source, R.id.unit_empty_button, "field 'button' and method 'onButtonClicked'");
    target.button = Utils.castView(view, R.id.unit_empty_button, "field 'button'", TextView.class);
    buttonView = view;
    // The debounced listener drops a tap that arrives before the previous one has been handled.
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override
          public void doClick(View p0) {
            target.onButtonClicked();
          }
        });
    target.label =
        Utils.castView(
            Utils.findRequiredView(source, R.id.unit_empty_label, "field 'label'"),
            R.id.unit_empty_label,
            "field 'label'",
            TextView.class);
  }

  @Override
  public void unbind() {
    EmptyViewRenderer target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.button = null;
    target.label = null;

    // Removing the listener means the view no longer references the renderer after unbind.
    buttonView.setOnClickListener(null);
    buttonView = null;
  }
}
