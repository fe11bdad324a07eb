/*
 * Copies the tint colour, the item padding in pixels and the column count from resources into a
 * UnitRenderer; the subclass bindings call this constructor first.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;

import veldenia.sylvania.R;

public class UnitRenderer_ViewBinding implements Unbinder {
  public UnitRenderer_ViewBinding(UnitRenderer target, Context context) {
    Resources resources = context.getResources();

    target.unitImageColor = ContextCompat.getColor(context, R.color.controlbuttontint);
    target.contentPadding = resources.getDimensionPixelSize(R.dimen.padding_unit_item);
    target.columnCount = resources.getInteger(R.integer.number_of_unit_columns);
  }

  @Deprecated
  public UnitRenderer_ViewBinding(UnitRenderer target, View source) {
    this(target, source.getContext());
  }

  @Override
  public void unbind() { }
}
