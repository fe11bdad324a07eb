package veldenia.ambi.ui.main.devices.renderer;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import c.b.b_2;
import c.b.c_2;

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
    // The button is both a field and a click target. The view is kept so that its listener can be
    // removed in unbind.
    view = c_2.b(source, R.id.unit_empty_button, "field 'button' and method 'onButtonClicked'");
    target.button = c_2.a(view, R.id.unit_empty_button, "field 'button'", TextView.class);
    buttonView = view;
    view.setOnClickListener(
        new b_2() {
          @Override
          public void a(View p0) {
            target.onButtonClicked();
          }
        });
    target.label =
        c_2.a(
            c_2.b(source, R.id.unit_empty_label, "field 'label'"),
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
    // Cleared first so that a repeated unbind throws above.
    this.target = null;

    target.button = null;
    target.label = null;

    // Removing the listener drops its captured reference to the renderer.
    buttonView.setOnClickListener(null);
    buttonView = null;
  }
}
