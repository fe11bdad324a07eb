/*
 * Renders a device tile from a RootNode using the shared unit layout. createView inflates the
 * layout and binds its eight views, and the base class's onAttach injects dependencies and sizes
 * the tile. bind only installs a touch handler for the node's item.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.ambi.util.FontFitTextView;
import veldenia.sylvania.R;

import app.ui.devices.DeviceItem;
import app.ui.devices.node.RootNode;
import app.ui.devices.touch.SingleUnitTouchListener;
import dagger.android.AndroidInjector;

public class SingleUnitRenderer extends UnitRenderer {
  @BindView(R.id.vertical_container) public ViewGroup verticalContainer;
  @BindView(R.id.unit_image) public RoundedImageView unitImage;
  @BindView(R.id.unit_activation) public TextView infoBanner;
  @BindView(R.id.unit_automation) public ImageView automationIcon;
  @BindView(R.id.unit_delete) public ImageView deleteButton;
  @BindView(R.id.unit_dots) public LinearLayout dotContainer;
  @BindView(R.id.unit_level) public ProgressBar unitLevel;
  @BindView(R.id.unit_label) public FontFitTextView unitLabel;

  @Override
  public void bind(Object data) {
    // The cast requires a RootNode; a node whose item is null gets no touch listener, and nothing
    // else in the tile is changed here.
    RootNode node = (RootNode) data;
    DeviceItem device = node.item;
    if (device != null) {
      unitImage.setOnTouchListener(new SingleUnitTouchListener(this, device));
    }
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup container) {
    // Inflated with attachToRoot false so the caller decides when the view joins the container;
    // the parent is still used to build its layout parameters.
    View root = inflater.inflate(R.layout.unit_item, container, false);
    ButterKnife.bind(this, root);
    return root;
  }

  @Override
  public void injectInto(AndroidInjector rendererInjector) {
    rendererInjector.inject(this);
  }
}
