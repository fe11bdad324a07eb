/*
 * Wires the views and click handlers of HelpDialogFragment on top of the base fragment binding.
 * The constructor runs super first, then fills cancelView, listView and footer, and attaches
 * debounced click listeners to the footer and the container. unbind reverses these steps, removing
 * the listeners before the base unbind runs.
 */
package veldenia.ambi.ui.help.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import veldenia.ambi.ui.base.fragment.CasaFragmentV2_ViewBinding;
import veldenia.sylvania.R;

public class HelpDialogFragment_ViewBinding extends CasaFragmentV2_ViewBinding {
  public HelpDialogFragment target;

  /**
   * These views are kept so that unbind can remove their listeners; the container has no field on
   * the fragment, so this reference is the only one.
   */
  public View footerView;
  public View containerView;

  public HelpDialogFragment_ViewBinding(final HelpDialogFragment target, View source) {
    super(target, source);
    this.target = target;

    target.cancelView =
        Utils.castView(
            Utils.findRequiredView(source, R.id.cancel_icon, "field 'cancelView'"),
            R.id.cancel_icon,
            "field 'cancelView'",
            ImageView.class);
    target.listView =
        Utils.castView(
            Utils.findRequiredView(source, R.id.help_list_items, "field 'listView'"),
            R.id.help_list_items,
            "field 'listView'",
            RecyclerView.class);
    View view;
    // The footer is both a field and a click target, so a single lookup serves both.
    view = Utils.findRequiredView(source, R.id.footer, "field 'footer' and method 'onFooterClicked'");
    target.footer = Utils.castView(view, R.id.footer, "field 'footer'", FrameLayout.class);
    footerView = view;
    // DebouncingOnClickListener drops a click that arrives before the previous one has been
    // handled, so a double tap pops the back stack only once.
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override
          public void doClick(View p0) {
            target.onFooterClicked();
          }
        });
    // A missing help_container still throws even though no field is bound to it, because the click
    // method needs the view.
    view = Utils.findRequiredView(source, R.id.help_container, "method 'onContainerClicked'");
    containerView = view;
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override
          public void doClick(View p0) {
            target.onContainerClicked();
          }
        });
  }

  @Override
  public void unbind() {
    HelpDialogFragment target = this.target;
    // A second unbind throws.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.cancelView = null;
    target.listView = null;
    target.footer = null;

    // Clearing the listeners means the views no longer hold a reference to the fragment after
    // unbind.
    footerView.setOnClickListener(null);
    footerView = null;
    containerView.setOnClickListener(null);
    containerView = null;

    // Base bindings are released last, the reverse of the constructor's order.
    super.unbind();
  }
}
