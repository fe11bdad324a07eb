/*
 * Renderer for RootNode entries. createView inflates unit_child_item and binds the image and level
 * views, and the padding dimension is bound at the same time. The renderer overrides the column
 * count and content padding that UnitRenderer exposes.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.sylvania.R;

import app.ui.devices.node.RootNode;

import dagger.android.AndroidInjector;

public class ChildUnitRenderer extends UnitRenderer {

  @BindDimen(R.dimen.padding_child_unit_item)
  public int childUnitPadding;

  @BindView(R.id.unit_image)
  public RoundedImageView unitImage;

  @BindView(R.id.unit_level)
  public ProgressBar unitLevel;


  @Override
  public View createView(LayoutInflater inflater, ViewGroup parent) {
    View unitView = inflater.inflate(R.layout.unit_child_item, parent, false);
    ButterKnife.bind(this, unitView);

    return unitView;
  }

  @Override public void bind(Object object) {
    // Only the cast runs, so the views keep whatever the layout gave them.
    RootNode node = (RootNode) object;
  }


  @Override
  public void injectInto(AndroidInjector injector) {
    injector.inject(this);
  }

  @Override public int getColumnCount() {
    // The column count is fixed at three.
    return 3;
  }

  @Override public int getContentPadding() {
    // A pixel value set during binding; it stays 0 until the binding has run.
    return childUnitPadding;
  }
}
