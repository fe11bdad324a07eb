/*
 * Renders a tile for a GroupNode. createView inflates unit_item and binds four views. bind
 * installs a touch listener for the node's item and draws a fixed image tinted with the inherited
 * unitImageColor. injectInto hands this renderer to the given injector.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.ambi.util.FontFitTextView;
import veldenia.sylvania.R;

import app.ui.devices.node.GroupNode;
import app.ui.devices.touch.AllUnitTouchListener;
import dagger.android.AndroidInjector;

/**
 * Actionable all toggle renderer
 */

public class AllUnitRenderer extends UnitRenderer {

  @BindView(R.id.vertical_container)
  public ViewGroup verticalContainer;

  @BindView(R.id.unit_image)
  public RoundedImageView unitImage;

  @BindView(R.id.unit_level)
  public ProgressBar unitLevel;

  @BindView(R.id.unit_label)
  public FontFitTextView unitLabel;

  @Override
  public View createView(LayoutInflater inflater, ViewGroup parent) {
    View unitView = inflater.inflate(R.layout.unit_item, parent, false);
    ButterKnife.bind(this, unitView);

    return unitView;
  }

  @Override
  public void bind(Object object) {
    // The object must be a GroupNode; any other type fails the cast.
    GroupNode node = (GroupNode) object;
    // A node without an item gets no touch listener from this call.
    if (node.item != null) {
      unitImage.setOnTouchListener(new AllUnitTouchListener(this, node.item));
    }

    // The bitmap is decoded from resources again on every bind.
    Bitmap originalBmp = BitmapFactory.decodeResource(getContext().getResources(),
        R.drawable.all_lamps);
    // LightingColorFilter multiplies RGB by 0 and then adds unitImageColor, so every pixel takes
    // that color while alpha keeps the image's outline; a red unitImageColor gives a solid red
    // silhouette.
    LightingColorFilter colorFilter = new LightingColorFilter(0, unitImageColor);
    // A border width of 0 means no border is drawn.
    unitImage.setBorderWidth(0);
    unitImage.setColorFilter(colorFilter);
    unitImage.setImageBitmap(originalBmp);
  }

  @Override
  public void injectInto(AndroidInjector injector) {
    injector.inject(this);
  }
}
