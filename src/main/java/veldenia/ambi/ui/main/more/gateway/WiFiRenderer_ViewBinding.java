/*
 * Finds the Wi-Fi row's icon, label and detail views by id in the inflated view, casts each to its
 * widget type, and stores them in the renderer's public fields. unbind releases all three so the
 * renderer keeps no reference to the views.
 */
package veldenia.ambi.ui.main.more.gateway;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.sylvania.R;

public class WiFiRenderer_ViewBinding implements Unbinder {
  public WiFiRenderer target;

  public WiFiRenderer_ViewBinding(WiFiRenderer target, View source) {
    this.target = target;

    // The field name in each call is used in the error raised when the layout lacks that id or the
    // view has another type.
    target.m_icon = Utils.castView(Utils.findRequiredView(source, R.id.wifi_icon, "field 'm_icon'"), R.id.wifi_icon, "field 'm_icon'", ImageView.class);
    target.m_label = Utils.castView(Utils.findRequiredView(source, R.id.wifi_label, "field 'm_label'"), R.id.wifi_label, "field 'm_label'", TextView.class);
    target.m_detail = Utils.castView(Utils.findRequiredView(source, R.id.wifi_detail, "field 'm_detail'"), R.id.wifi_detail, "field 'm_detail'", TextView.class);
  }


  @Override
  public void unbind() {
    WiFiRenderer target = this.target;
    // A repeated unbind throws, since target became null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_icon = null;
    target.m_label = null;
    target.m_detail = null;
  }
}
