/*
 * Wires the radio row's four views into the renderer's public fields by id, casting each one to
 * its declared widget type. unbind nulls all four so the renderer no longer holds the views.
 */
package veldenia.ambi.ui.main.more.gateway;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.sylvania.R;

public class GatewaySelectionRenderer_ViewBinding implements Unbinder {
  public GatewaySelectionRenderer target;

  public GatewaySelectionRenderer_ViewBinding(GatewaySelectionRenderer target, View source) {
    this.target = target;

    // The field name passed here appears in the error raised when the id is missing or the view
    // has another type.
    target.m_icon = Utils.castView(Utils.findRequiredView(source, R.id.radio_button_icon, "field 'm_icon'"), R.id.radio_button_icon, "field 'm_icon'", ImageView.class);
    target.m_label = Utils.castView(Utils.findRequiredView(source, R.id.radio_button_label, "field 'm_label'"), R.id.radio_button_label, "field 'm_label'", TextView.class);
    target.m_value = Utils.castView(Utils.findRequiredView(source, R.id.radio_button_detail, "field 'm_value'"), R.id.radio_button_detail, "field 'm_value'", TextView.class);
    target.m_arrow = Utils.castView(Utils.findRequiredView(source, R.id.radio_button_arrow, "field 'm_arrow'"), R.id.radio_button_arrow, "field 'm_arrow'", ImageView.class);
  }


  @Override
  public void unbind() {
    GatewaySelectionRenderer target = this.target;
    // Calling unbind twice throws, since the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_icon = null;
    target.m_label = null;
    target.m_value = null;
    target.m_arrow = null;
  }
}
