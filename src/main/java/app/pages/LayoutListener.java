/*
 * Watches the wheel image's layout. Once the wheel has a non-zero width, it posts a new
 * DotsUpdater to the main handler, which builds the dots or repositions the selector.
 */
package app.pages;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import app.control.AppHandlers;

public class LayoutListener implements View.OnLayoutChangeListener {
   public final ViewGroup group;
   /**
    * Set by DotsUpdater after the first build, so later layout changes only reposition the
    * selector.
    */
   public boolean pending;
   public final ColorWheelPicker picker;

   public LayoutListener(ColorWheelPicker picker, ViewGroup group) {
      this.picker = picker;
      this.group = group;
   }

   @Override
   public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      if (view == this.picker.wheelImage && this.picker.wheelImage.getWidth() > 0) {
         Handler handler = AppHandlers.mainHandler;
         DotsUpdater updater = new DotsUpdater(this);
         handler.post(updater);
      }

   }
}
