/*
 * Finishes picker setup once the wheel has a size. Posted by LayoutListener, its first run only
 * re-posts itself to the UI thread. The next run does one of two things. Before pending is set, it
 * builds the wheel's border and one clickable dot per colour preset, then sets pending. After
 * that, it places the selector from the colour source without animation. Each dot carries its
 * Paint2 as tag and sends clicks and long clicks to the picker.
 */
package app.pages;

import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.control.ColorSource2;
import app.control.Paint2;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.ArrayList;

public class DotsUpdater implements Runnable {
   public final LayoutListener owner;
   /**
    * Separates the first run, which only re-posts, from the second, which does the work.
    */
   public boolean scheduled = false;

   public DotsUpdater(LayoutListener owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      // The first run only re-posts this runnable onto the UI thread.
      if (!this.scheduled) {
         this.scheduled = true;
         this.owner.picker.activity.runOnUiThread(this);
      } else {
         ColorWheelPicker picker = this.owner.picker;
         // pending is set after the dots are built, so later layout passes only reposition the
         // selector.
         if (this.owner.pending) {
            ColorSource2 source = picker.colorSource;
            PointF xy;
            int color;
            if (picker.xyMode) {
               xy = source.getXy();
               this.owner.picker.xyPoint.set(xy);
               color = 0;
            } else {
               color = source.getColor();
               this.owner.picker.currentColor = color;
               xy = null;
            }

            this.owner.picker.syncPointFromColor(color, xy);
            ColorWheelPicker target = this.owner.picker;
            PointF position = target.hsvToPoint(target.normalizedPos);
            this.owner.picker.moveSelector(position, color, xy, false, false);
         } else {
            if (!picker.xyMode) {
               int width = picker.wheelImage.getWidth();
               int height = this.owner.picker.wheelImage.getHeight();
               GradientDrawable background = new GradientDrawable();
               background.setShape(GradientDrawable.RECTANGLE);
               background.setColor(-16777216);
               float carry = 0.0F;
               background.setCornerRadius(0.0F);
               float totalWidth = (float)width;
               // The black 1-pixel border with matching padding is why getWheelWidth and
               // getWheelHeight subtract the padding.
               background.setStroke(1, -16777216, (float)(height + width), totalWidth);
               this.owner.picker.wheelImage.setBackground(background);
               this.owner.picker.wheelImage.setPadding(1, 1, 1, 1);

               Domain domain = this.owner.picker.activity.domain;
               ArrayList presets = new ArrayList<>(domain.colorPresets);
               if (!presets.isEmpty()) {
                  // Each preset gets an equal share of the wheel width; a dot is at most 40 dp
                  // tall and never taller than its share.
                  float slotWidth = totalWidth / (float)presets.size();
                  Casa activity = this.owner.picker.activity;
                  int maxDotSize = Math.round(activity.getResources().getDisplayMetrics().density * 40.0F);
                  LinearLayout dots = (LinearLayout)this.owner.group.findViewById(R.id.color_dots);
                  ((RelativeLayout.LayoutParams)dots.getLayoutParams()).setMargins(0, 0, 0, 0);
                  int dotSize = Math.min(maxDotSize, Math.round(slotWidth));
                  int usedWidth = 0;
                  int count = 0;

                  for (Paint2 preset : (ArrayList<Paint2>)presets) {
                     // Carry the rounding error over so the dots fill the whole width.
                     int dotWidth = Math.round(slotWidth - carry);
                     // For example, width 100 with 3 presets gives a share of 33.33 and dot widths
                     // 33, 34 and 33, which sum to 100.
                     carry += (float)dotWidth - slotWidth;
                     usedWidth += dotWidth;
                     ++count;
                     // The last dot takes any remaining pixels so the row matches the wheel width
                     // exactly.
                     if (count == presets.size()) {
                        dotWidth += width - usedWidth;
                     }

                     TextView dot = new TextView(dots.getContext());
                     dot.setMinimumHeight(dotSize);
                     dot.setMinimumWidth(dotWidth);
                     dot.setTag(preset);
                     GradientDrawable dotBackground = new GradientDrawable();
                     dotBackground.setShape(GradientDrawable.RECTANGLE);
                     dotBackground.setColor(preset.toColor());
                     // Only the first dot gets a solid outline; the others use a dashed stroke
                     // whose lengths come from the dot size.
                     if (count == 1) {
                        dotBackground.setStroke(1, -16777216);
                     } else {
                        dotBackground.setStroke(1, -16777216, (float)(dotWidth * 2 + dotSize - 1), (float)dotSize);
                     }

                     dot.setBackground(dotBackground);
                     dots.addView(dot, dotWidth, dotSize);
                     dot.setOnClickListener(this.owner.picker);
                     dot.setOnLongClickListener(this.owner.picker);
                  }
               }
            }

            // Clearing scheduled lets a new run repeat the two-step post.
            this.owner.pending = true;
            this.scheduled = false;
         }
      }

   }
}
