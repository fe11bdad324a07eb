/*
 * Base for unit tiles in a flexbox grid, with the column count, padding and tint resource values
 * bound into public fields. onAttach pulls a Dagger injector from the hosting activity and hands
 * it to the subclass's injectInto. It then sizes and pads the renderer's view.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.app.Activity;

import butterknife.BindColor;
import butterknife.BindDimen;
import butterknife.BindInt;

import veldenia.sylvania.R;

import com.google.android.flexbox.FlexboxLayoutManager;

import app.recycler.renderer.Renderer;
import app.ui.devices.node.DeviceNode;

import dagger.android.AndroidInjector;
import dagger.android.HasAndroidInjector;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

public abstract class UnitRenderer<T extends DeviceNode> extends Renderer<T> {
  @BindInt(R.integer.number_of_unit_columns) public int columnCount;
  @BindDimen(R.dimen.padding_unit_item) public int contentPadding;
  @BindColor(R.color.controlbuttontint) public int unitImageColor;

  @Override
  public void onAttach(Activity activity) {
    // The hosting activity must implement HasAndroidInjector; otherwise attaching throws a
    // RuntimeException naming both classes.
    if (activity instanceof HasAndroidInjector) {
      HasAndroidInjector host = (HasAndroidInjector) activity;
      AndroidInjector<Object> injector = host.androidInjector();
      // Fails with NullPointerException if the activity hands back a null injector.
      Objects.requireNonNull(injector, String.valueOf(activity.getClass()) + ".rendererInjector returned null");
      injectInto(injector);
    } else {
      String fromName = activity.getClass().getCanonicalName();
      String toName = HasAndroidInjector.class.getCanonicalName();
      throw new RuntimeException(fromName + " does not implement " + toName);
    }

    // Equal share of the row per column, floored to two decimals.
    int columnCount = getColumnCount();
    BigDecimal denominator = new BigDecimal(columnCount);
    // For 3 columns, 1/3 floors to 0.33, and for 4 columns the result is 0.25; a column count of
    // zero makes divide throw ArithmeticException.
    float flex = BigDecimal.ONE.divide(denominator, 2, RoundingMode.FLOOR).floatValue();
    // The view's layout params must be flexbox ones, so the cast throws ClassCastException outside
    // a FlexboxLayoutManager.
    FlexboxLayoutManager.LayoutParams layoutParams = (FlexboxLayoutManager.LayoutParams) view.getLayoutParams();
    layoutParams.setFlexBasisPercent(flex);
    view.setLayoutParams(layoutParams);

    int padding = getContentPadding();
    view.setPadding(padding, padding, padding, padding);
  }

  /**
   * Each subclass here passes itself to the given injector's inject method.
   */
  public abstract void injectInto(AndroidInjector<Object> injector);

  public int getColumnCount() {
    return columnCount;
  }

  public int getContentPadding() {
    return contentPadding;
  }
}
