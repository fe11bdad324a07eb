/*
 * Renders a nearby-unit node as a tile. createView inflates the shared unit layout and binds its
 * views, and onAttach in the base class injects dependencies and sizes the tile. bind then
 * attaches a touch handler and shows a fixed icon tinted with the control tint colour.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.ambi.util.FontFitTextView;
import veldenia.sylvania.R;

import app.ui.devices.DeviceItem;
import app.ui.devices.node.UnitNode;
import app.ui.devices.touch.NearbyUnitTouchListener;
import dagger.android.AndroidInjector;

public class NearbyUniRenderer extends UnitRenderer {
  @BindView(R.id.vertical_container) public ViewGroup verticalContainer;
  @BindView(R.id.unit_image) public RoundedImageView unitImage;
  @BindView(R.id.near_count) public TextView nearbyCount;
  @BindView(R.id.unit_level) public ProgressBar unitLevel;
  @BindView(R.id.unit_label) public FontFitTextView unitLabel;

  @Override
  public void bind(Object data) {
    // The data must be a UnitNode, otherwise the cast throws ClassCastException; a node without an
    // item gets no touch listener.
    UnitNode node = (UnitNode) data;
    DeviceItem device = node.item;

    if (device != null) {
      unitImage.setOnTouchListener(new NearbyUnitTouchListener(this, device));
    }

    Resources resources = getContext().getResources();
    Bitmap icon = BitmapFactory.decodeResource(resources, R.drawable.nearby_lamps);

    // Multiplying by zero and adding unitImageColor replaces each pixel's RGB with that colour
    // while keeping its alpha, so the icon becomes a flat silhouette in the tint.
    ColorFilter namedColorFilter = new LightingColorFilter(0, unitImageColor);

    unitImage.setBorderWidth(0f);
    unitImage.setColorFilter(namedColorFilter);
    unitImage.setImageBitmap(icon);
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup container) {
    View root = inflater.inflate(R.layout.unit_item, container, false);
    ButterKnife.bind(this, root);
    return root;
  }

  @Override
  public void injectInto(AndroidInjector rendererInjector) {
    rendererInjector.inject(this);
  }
}
