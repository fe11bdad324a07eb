/*
 * Hue/saturation colour picker that places a round selector over the wheel image. When the control
 * is an XyColorControl it works over an xy colour-space image instead. It converts between touch
 * pixels, normalised positions and colours. The constructor builds the hidden selector and a
 * LayoutListener; once the wheel has a size, DotsUpdater places the selector from colorSource and
 * adds the preset dots. Touches, preset clicks, scene changes and parent updates all end in
 * moveSelector, which positions the selector and, when asked to apply, writes the colour to
 * colorSource and reports normalizedPos to the parent listener.
 */
package app.pages;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import app.control.ColorControl;
import app.control.ColorSource2;
import app.control.Paint2;
import app.control.Scene;
import app.control.XyColorControl;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

public class ColorWheelPicker extends BaseControlView implements ColorListener, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
   /**
    * True from a touch-down on a visible selector until release or cancel; while set,
    * onSceneChanged ignores source updates so the user's drag is not overridden.
    */
   public boolean dragging;
   /**
    * Offset from the touch point to the selector centre, measured at touch-down and added to later
    * events so the selector does not jump under the finger.
    */
   public float dragOffsetX;
   public float dragOffsetY;
   /**
    * Touch position plus offset at touch-down; a release within 10 pixels of it on both axes
    * counts as a tap.
    */
   public float anchorX;
   public float anchorY;
   public final View root;
   public ColorListener listener;
   public final Casa activity;
   public final ColorSource2 colorSource;
   public final ImageView wheelImage;
   public final int selectorSize;
   public final ImageView selector;
   /**
    * Last colour shown in hue/saturation mode; compared with the source so an unchanged colour
    * does not move the selector.
    */
   public int currentColor;
   public PointF xyPoint;
   /**
    * Static, so every instance shares one bitmap and the wheel is generated only once per process.
    */
   public static Bitmap cachedBitmap;
   /**
    * Current position as fractions: hue fraction and saturation in hue/saturation mode, or the xy
    * coordinates in xy mode. hsvToPoint, onLongClick and the parent listener read it.
    */
   public float[] normalizedPos = new float[]{0.0F, 0.0F};
   public final boolean xyMode;

   @SuppressLint({"ResourceType", "ClickableViewAccessibility"})
   public ColorWheelPicker(View root, ColorSource2 colorSource, Casa activity, ColorControl control) {
      this.colorSource = colorSource;
      // The mode is fixed here, and every later branch reads xyMode.
      boolean xyMode = control instanceof XyColorControl;
      this.xyMode = xyMode;
      this.activity = activity;
      this.root = root;
      root.setTag(this);
      EventDispatcher dispatcher = activity.domain.eventDispatcher;
      if (dispatcher != null) {
         dispatcher.register(this, null, -1L);
      }

      ViewGroup group = (ViewGroup)root;
      this.wheelImage = (ImageView)group.findViewById(R.id.color_wheel_image);
      ViewGroup parent = (ViewGroup)this.wheelImage.getParent();
      DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
      Log2.log(this + "metrics " + metrics);
      group.setOnClickListener(this);
      this.wheelImage.setOnTouchListener(this);
      // The selector is 32 dp square; at density 2.0 that is 64 pixels.
      this.selectorSize = Math.round(metrics.density * 32.0F);
      if (xyMode) {
         this.wheelImage.setImageDrawable(UiUtils.getDrawable(activity.getResources(), R.drawable.xy_colorspace));
         this.xyPoint = new PointF();
      } else {
         this.wheelImage.setImageBitmap(createWheelBitmap());
      }

      this.selector = new ImageView(activity);
      this.selector.setMaxHeight(this.selectorSize);
      this.selector.setMaxWidth(this.selectorSize);
      this.selector.setMinimumHeight(this.selectorSize);
      this.selector.setMinimumWidth(this.selectorSize);
      GradientDrawable selectorBackground = new GradientDrawable();
      selectorBackground.setShape(GradientDrawable.RECTANGLE);
      // Opaque black fill in hue/saturation mode, which moveSelector replaces with the picked
      // colour; transparent in xy mode, where only the outline shows.
      selectorBackground.setColor(xyMode ? 0 : -16777216);
      selectorBackground.setSize(this.selectorSize, this.selectorSize);
      // A corner radius of half the size turns the square into a circle.
      selectorBackground.setCornerRadius((float)this.selectorSize / 2.0F);
      selectorBackground.setStroke(this.selectorSize / 24, -16777216);
      this.selector.setBackground(selectorBackground);
      this.selector.setId(R.layout.color_wheel);
      // Hidden until first placed; onTouch and onLongClick check alpha > 0 to know the selector
      // has a real position.
      this.selector.setAlpha(0.0F);
      parent.addView(this.selector, this.selectorSize, this.selectorSize);
      parent.bringChildToFront(this.selector);
      // Clipping is turned off so the selector can overhang the wheel edge when it is centred on a
      // border point.
      UiUtils.setClipping(parent, false, false);
      // Placement needs the wheel's measured size, so it is deferred to the layout listener.
      this.wheelImage.addOnLayoutChangeListener(new LayoutListener(this, group));
   }

   @Override
   public boolean isTracking() {
      return this.dragging;
   }

   public float getWheelLeft() {
      return this.wheelImage.getX() + (float)this.wheelImage.getPaddingBottom();
   }

   public float getWheelTop() {
      return this.wheelImage.getY() + (float)this.wheelImage.getPaddingBottom();
   }

   /**
    * Maps touch fractions to a colour. In xy mode it writes the scaled coordinates to xy and
    * normalizedPos and returns opaque black; for example, fractions (0.5, 0.2) give xy (0.375,
    * 0.68).
    */
   public int colorAt(float horizontal, float vertical, PointF xy) {
      if (this.xyMode) {
         xy.x = horizontal * 0.75F;
         xy.y = (1.0F - vertical) * 0.85F;
         this.normalizedPos[0] = xy.x;
         this.normalizedPos[1] = xy.y;
         return 0xFF000000;
      } else {
         // Hue is capped just below 360 so the rightmost column does not wrap to red. Vertical
         // goes through normalizeRange, the same mapping that draws the bitmap rows, so the colour
         // matches the pixel under the finger.
         float[] hsv = new float[]{Math.min(horizontal * 360.0F, 359.7647F), normalizeRange(vertical), 1.0F};
         return Color.HSVToColor(255, hsv);
      }
   }

   @Override
   public void setParentListener(ColorListener listener) {
      this.listener = listener;
   }

   @Override
   public void onSceneChanged(Scene scene) {
      // Only updates for this picker's own source count, and none during a drag.
      if (scene == this.colorSource && !this.dragging) {
         int color;
         if (this.xyMode) {
            color = 0;
         } else {
            color = this.colorSource.getColor();
         }

         PointF xy;
         if (this.xyMode) {
            xy = this.colorSource.getXy();
         } else {
            xy = null;
         }

         // Moves only when the value really changed, so repeated notifications cause no extra
         // animations.
         if (this.xyMode && !this.xyPoint.equals(xy) || !this.xyMode && color != this.currentColor) {
            if (this.xyMode) {
               this.xyPoint.set(xy);
            } else {
               this.currentColor = color;
            }

            this.syncPointFromColor(this.currentColor, this.xyPoint);
            PointF position = this.hsvToPoint(this.normalizedPos);
            color = this.currentColor;
            PointF point = this.xyPoint;
            ColorListener other = this.listener;
            boolean animate;
            // Animates unless the parent is itself tracking a gesture; in that case the selector
            // jumps straight to the position.
            if (other == null || !other.isTracking()) {
               animate = true;
            } else {
               animate = false;
            }

            this.moveSelector(position, color, point, animate, false);
         }
      }

   }

   @Override
   public void onSelectionChanged(ColorListener source, boolean released) {
   }

   /**
    * Called by the parent with values as (hue fraction, saturation), or as xy coordinates in xy
    * mode. apply is false, so nothing is written back and the parent is not notified again.
    */
   @Override
   public void onChildLevelChanged(ColorListener source, float[] values) {
      Domain domain = this.activity.domain;
      float first = values[0];
      float second = values[1];
      float[] position = new float[]{first, second};
      PointF target = this.hsvToPoint(position);
      if (this.xyMode) {
         this.xyPoint.set(values[0], values[1]);
      } else {
         // For example, values (0.5, 1.0) give hue 180 at full saturation and full value.
         this.currentColor = Color.HSVToColor(255, new float[]{first * 360.0F, second, 1.0F});
      }

      this.syncPointFromColor(this.currentColor, this.xyPoint);
      int color = this.currentColor;
      PointF point = this.xyPoint;
      ColorListener other = this.listener;
      boolean animate;
      if (other == null || !other.isTracking()) {
         animate = true;
      } else {
         animate = false;
      }

      this.moveSelector(target, color, point, animate, false);
   }

   @Override
   public void detach() {
      this.activity.domain.removeListener(this);
   }

   /**
    * target is already in the parent's coordinates. With animate, an ObjectAnimator slides X and Y
    * over 300 ms. Otherwise the selector jumps, becomes visible and, in hue/saturation mode, takes
    * the colour as its fill. With apply, the colour or xy point goes to colorSource and the parent
    * receives normalizedPos.
    */
   public void moveSelector(PointF target, int color, PointF xy, boolean animate, boolean apply) {
      if (animate) {
         ImageView view = this.selector;
         float startX = this.selector.getX();
         float endX = target.x;
         PropertyValuesHolder xHolder = PropertyValuesHolder.ofFloat("X", new float[]{startX, endX});
         view = this.selector;
         float startY = this.selector.getY();
         float endY = target.y;
         ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, new PropertyValuesHolder[]{xHolder, PropertyValuesHolder.ofFloat("Y", new float[]{startY, endY})});
         animator.addUpdateListener(new ColorAnimationListener(this, target, color));
         animator.setDuration(300L);
         animator.start();
      } else {
         this.selector.setX(target.x);
         this.selector.setY(target.y);
         this.selector.setAlpha(1.0F);
         if (!this.xyMode) {
            GradientDrawable background = (GradientDrawable)this.selector.getBackground();
            background.setColor(color);
         }

         this.selector.invalidate();
      }

      if (apply && this.colorSource != null) {
         // The xy path is taken only in xy mode with a point; preset clicks pass null xy and so
         // take the colour path.
         if (this.xyMode && xy != null) {
            this.colorSource.setXy(xy.x, xy.y);
            this.xyPoint.set(xy);
         } else {
            this.currentColor = color;
            UiUtils.applyColor(color, this.colorSource);
         }

         ColorListener other = this.listener;
         if (other != null) {
            other.onChildLevelChanged(this, this.normalizedPos);
         }
      }

   }

   /**
    * Turns a normalised position into the selector's top-left coordinates. In hue/saturation mode
    * y is the inverse of normalizeRange: saturation 0.25 gives 0.8 × 0.25 + 0.1 = 0.3 of the
    * height, and 0 and 1 sit at 0.05 and 0.95, inside the flat bands. In xy mode the colour-space
    * range is rescaled to 0..1, with y flipped.
    */
   public PointF hsvToPoint(float[] position) {
      float value = position[0];
      float x = value;
      if (this.xyMode) {
         x = UiUtils.clamp(Math.min(Math.max(0.0F, value), 0.75F) / 0.75F);
      }

      value = position[1];
      float y;
      if (this.xyMode) {
         y = UiUtils.clamp(1.0F - Math.min(Math.max(0.0F, value), 0.85F) / 0.85F);
      } else if (value <= 0.0F) {
         y = 0.05F;
      } else if (value >= 1.0F) {
         y = 0.95F;
      } else {
         y = 0.8F * value + 0.1F;
      }

      PointF point = new PointF();
      point.set(x, y);
      this.clampPoint(point, true);
      return point;
   }

   @Override
   public void onClick(View view) {
      // Preset dots built by DotsUpdater carry their Paint2 as the tag. A click stores the
      // preset's hue and saturation and animates the selector there, applying the preset colour.
      if (view.getTag() instanceof Paint2) {
         Paint2 preset = (Paint2)view.getTag();
         float[] position = new float[]{preset.hue, preset.saturation};
         this.normalizedPos = position;
         this.moveSelector(this.hsvToPoint(position), preset.toColor(), null, true, true);
      }

   }

   @Override
   public boolean onLongClick(View view) {
      // A long press overwrites the pressed preset with the current position and saves only if it
      // changed. It recolours the dot and dims the wheel briefly as feedback. It is refused while
      // the selector has not been placed.
      if (view.getTag() instanceof Paint2 && this.selector.getAlpha() > 0.0F) {
         Paint2 preset = (Paint2)view.getTag();
         float hue = this.normalizedPos[0];
         float saturation = this.normalizedPos[1];
         if (hue != preset.hue || saturation != preset.saturation) {
            preset.hue = hue;
            preset.saturation = saturation;
            preset.domain.save();
         }

         GradientDrawable background = (GradientDrawable)view.getBackground();
         background.setColor(this.currentColor);
         PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha", new float[]{1.0F, 0.5F, 1.0F});
         ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this.wheelImage, new PropertyValuesHolder[]{alphaHolder});
         animator.setDuration(800L);
         animator.start();
         return true;
      } else {
         return false;
      }
   }

   // Builds the 600x300 hue/saturation bitmap once and caches it.
   public static Bitmap createWheelBitmap() {
      if (cachedBitmap != null) {
         return cachedBitmap;
      } else {
         int[] pixels = new int[180000];
         float[] hsv = new float[]{0.0F, 0.0F, 1.0F};
         int index = 0;

         for(int row = 0; row < 300; ++row) {
            // Each row is a saturation level through normalizeRange, so the top and bottom 10% of
            // rows are flat bands of 0 and 1. Each of the 600 columns steps hue by 0.6 degrees.
            hsv[1] = normalizeRange((float)row / 300.0F);

            for(int column = 0; column < 600; ++column) {
               hsv[0] = (float)column / 600.0F * 360.0F;
               pixels[index] = Color.HSVToColor(255, hsv);
               ++index;
            }
         }

         cachedBitmap = Bitmap.createBitmap(pixels, 600, 300, Bitmap.Config.ARGB_8888);
         return cachedBitmap;
      }
   }

   /**
    * Maps 0.1..0.9 linearly onto 0..1 and clamps outside that range; for example, 0.3 gives 0.25
    * and 0.05 gives 0.
    */
   public static float normalizeRange(float value) {
      float result;
      if (value < 0.1F) {
         result = 0.0F;
      } else {
         if (value > 0.9F) {
            result = 1.0F;
         } else {
            result = (value - 0.1F) / 0.8F;
         }
      }

      return result;
   }

   /**
    * Size inside the padding on both sides; DotsUpdater sets that padding to 1 pixel for the
    * border.
    */
   public int getWheelHeight() {
      return this.wheelImage.getHeight() - this.wheelImage.getPaddingBottom() * 2;
   }

   public int getWheelWidth() {
      return this.wheelImage.getWidth() - this.wheelImage.getPaddingBottom() * 2;
   }

   @Override
   @SuppressLint("ClickableViewAccessibility")
   public boolean onTouch(View view, MotionEvent event) {
      if (view == this.wheelImage) {
         float x = event.getX();
         float y = event.getY();
         float left = this.getWheelLeft();
         float top = this.getWheelTop();
         // Action 0 is ACTION_DOWN. While the selector is hidden, a down event falls through and
         // is handled like a move with zero offsets.
         if (event.getAction() == 0 && this.selector.getAlpha() > 0.0F) {
            float selectorX = this.selector.getX();
            float size = (float)this.selectorSize;
            this.dragOffsetX = selectorX + size / 2.0F - left - x;
            float selectorY = this.selector.getY();
            float offsetY = selectorY + size / 2.0F - top - y;
            this.dragOffsetY = offsetY;
            this.anchorX = x + this.dragOffsetX;
            this.anchorY = y + offsetY;
            ((ViewParent)this.root).requestDisallowInterceptTouchEvent(true);
            this.dragging = true;
         } else {
            x += this.dragOffsetX;
            y += this.dragOffsetY;
            boolean tapped;
            // Actions 1 and 3 are ACTION_UP and ACTION_CANCEL, which end the drag.
            if (event.getAction() != 1 && event.getAction() != 3) {
               tapped = false;
            } else {
               tapped = false;
               // A release close to the touch-down point counts as a tap and animates the selector.
               if (this.selector.getAlpha() > 0.0F) {
                  if (Math.abs(this.anchorX - x) < 10.0F) {
                     if (Math.abs(this.anchorY - y) < 10.0F) {
                        x -= this.dragOffsetX;
                        y -= this.dragOffsetY;
                        tapped = true;
                     }
                  }
               }

               // Clears the drag state so the next gesture starts fresh and scene updates are
               // accepted again.
               this.dragOffsetX = 0.0F;
               this.dragOffsetY = 0.0F;
               this.anchorX = 0.0F;
               this.anchorY = 0.0F;
               ((ViewParent)this.root).requestDisallowInterceptTouchEvent(false);
               this.dragging = false;
            }

            // The point stays in wheel pixels, clamped to the wheel area, and is then divided by
            // the wheel size to give normalizedPos.
            PointF point = new PointF(x, y);
            this.clampPoint(point, false);
            PointF xy;
            if (this.xyMode) {
               xy = new PointF();
            } else {
               xy = null;
            }

            this.normalizedPos[0] = UiUtils.clamp(point.x / (float)this.getWheelWidth());
            this.normalizedPos[1] = UiUtils.clamp(point.y / (float)this.getWheelHeight());
            int color = this.colorAt(this.normalizedPos[0], this.normalizedPos[1], xy);
            if ((color & -16777216) == -16777216) {
               // A tap animates and a drag step jumps; both apply the colour to the source.
               this.moveSelector(point, color, xy, tapped, true);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Derives normalizedPos from the current value. A colour with hue and saturation both 0, such
    * as white, puts the selector at the horizontal middle instead of the left edge.
    */
   public void syncPointFromColor(int color, PointF xy) {
      if (this.xyMode) {
         this.normalizedPos[0] = xy.x;
         this.normalizedPos[1] = xy.y;
      } else {
         float[] hsv = new float[3];
         Color.colorToHSV(color, hsv);
         this.normalizedPos[0] = hsv[0] / 360.0F;
         this.normalizedPos[1] = hsv[1];
         if (this.normalizedPos[0] == 0.0F && this.normalizedPos[1] == 0.0F) {
            this.normalizedPos[0] = 0.5F;
         }
      }

   }

   /**
    * With normalized, scales fractions to wheel pixels, clamps to the last pixel, and converts to
    * the selector's top-left by adding the wheel origin and subtracting half the selector size.
    * For example, fraction 0.5 on a 600-pixel wheel at left 10 with a 64-pixel selector gives 300
    * + 10 − 32 = 278. Without normalized, it only clamps the pixel coordinates.
    */
   public final void clampPoint(PointF point, boolean normalized) {
      float left = this.getWheelLeft();
      float top = this.getWheelTop();
      if (normalized) {
         point.x *= (float)this.getWheelWidth();
         point.y *= (float)this.getWheelHeight();
      }

      float width = (float)this.getWheelWidth();
      int inset = 0;
      width = Math.min(Math.max(0.0F, point.x), width - (float)(normalized ? 1 : 0));
      float height = (float)this.getWheelHeight();
      if (normalized) {
         inset = 1;
      }

      height = Math.min(Math.max(0.0F, point.y), height - (float)inset);
      if (normalized) {
         float size = (float)this.selectorSize;
         point.x = width + left - size / 2.0F;
         point.y = height + top - size / 2.0F;
      } else {
         point.x = width;
         point.y = height;
      }

   }
}
