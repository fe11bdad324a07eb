/*
 * On each animation frame, recolors the color wheel's selector to match the point being animated.
 * The animator must supply float values named "X" and "Y". The color is sampled from the wheel at
 * that point, except at the start point, where the given color is used. Nothing changes while the
 * picker is in xyMode.
 */
package app.pages;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;

public final class ColorAnimationListener implements ValueAnimator.AnimatorUpdateListener
{
    public final ColorWheelPicker target;

    public final PointF startPoint;

    public final int color;

    public ColorAnimationListener(ColorWheelPicker target, PointF startPoint, int color)
    {
        this.target = target;
        this.startPoint = startPoint;
        this.color = color;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation)
    {
        ColorWheelPicker target = this.target;
        PointF startPoint = this.startPoint;
        int color = this.color;
        if (!target.xyMode)
        {
            float centerX = (Float) animation.getAnimatedValue("X");
            float centerY = (Float) animation.getAnimatedValue("Y");
            // At the start point the fixed color is shown instead of sampling the wheel.
            if (centerX == startPoint.x && centerY == startPoint.y)
            {
                ((GradientDrawable) target.selector.getBackground()).setColor(color);
            }
            else
            {
                // Half the selector size is added to each coordinate, and the offset from the
                // wheel's left or top is divided by its width or height. For example, X 90 with
                // size 20 and a wheel at left 0, width 200, gives 100 / 200 = 0.5.
                float left = centerX + target.selectorSize / 2.0F;
                float top = centerY + target.selectorSize / 2.0F;
                float relativeX = (left - target.getWheelLeft()) / target.getWheelWidth();
                float relativeY = (top - target.getWheelTop()) / target.getWheelHeight();
                int selectorColor = target.colorAt(relativeX, relativeY, null);
                ((GradientDrawable) target.selector.getBackground()).setColor(selectorColor);
            }
        }
    }
}
