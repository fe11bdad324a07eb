/*
 * Positions a dimmer view's selector row each time its layout changes, using the measured widths
 * of the two side labels and the screen width. The selector must hold a FrameLayout at children 0
 * and 2, each with a TextView first, and a ViewGroup at child 1 whose first child is a
 * LinearLayout; any other shape fails the casts.
 */
package app.pages;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import veldenia.ambi.pages.DimmerView;

public final class DimmerLayoutListener
   implements View.OnLayoutChangeListener {
   public final DimmerView dimmer;

   public DimmerLayoutListener(DimmerView dimmerView) {
      this.dimmer = dimmerView;
   }

   @Override
   public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
      DimmerView dimmerView = this.dimmer;
      FrameLayout frameLayout = (FrameLayout)dimmerView.selector.getChildAt(0);
      FrameLayout frameLayout2 = (FrameLayout)dimmerView.selector.getChildAt(2);
      TextView textView = (TextView)frameLayout.getChildAt(0);
      TextView textView2 = (TextView)frameLayout2.getChildAt(0);
      ViewGroup viewGroup = (ViewGroup)dimmerView.selector.getChildAt(1);
      LinearLayout linearLayout = (LinearLayout)viewGroup.getChildAt(0);
      AppCompatActivity activity = dimmerView.activity;
      DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
      // Translations are set, not added to, so running again after every layout gives the same
      // positions for the same widths.
      int width = textView.getWidth();
      int width2 = textView2.getWidth();
      // center the indicator between the two labels and spread the side buttons
      float f = ((float)(width2 - width)) / 2.0f;
      viewGroup.setTranslationX(f);
      int round = Math.round(displayMetrics.density * 1.0f);
      // Example: labels of 100 and 140 px, density 2 and a 1080 px screen give f of 20, round of 2
      // and f2 of (1080 - 242) / 6, about 139.7, so the first frame moves by about 79.8 and the
      // second by about -59.8.
      float f2 = ((float)(displayMetrics.widthPixels - (width + width2 + round))) / 6.0f;
      frameLayout.setTranslationX((f / 2.0f) + (f2 / 2.0f));
      frameLayout2.setTranslationX((f / 2.0f) - (f2 / 2.0f));
      linearLayout.setBackgroundColor(-7566196);
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)linearLayout.getLayoutParams();
      layoutParams.width = round;
      // The line is one dp wide and 24 dp tall, and it is then moved down by half that height.
      layoutParams.height = Math.round(displayMetrics.density * 24.0f);
      linearLayout.setLayoutParams(layoutParams);
      linearLayout.setTranslationY(((float)layoutParams.height) / 2.0f);
   }
}
