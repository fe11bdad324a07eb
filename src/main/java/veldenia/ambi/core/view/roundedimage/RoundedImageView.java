package veldenia.ambi.core.view.roundedimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with rounded corners and an optional border. A corner radius of half the view's
 * height makes a circle; a radius of 0 and a border width of 0 draw a plain image.
 */
public class RoundedImageView extends AppCompatImageView {
    public float cornerRadius;
    public float borderWidth;
    public int borderColor = 0x33000000;

    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // One dp of border by default; pages that highlight an image double it.
        borderWidth = context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidate();
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    /**
     * The radius is capped at half the shorter side, so a large radius (300) still gives a circle.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(cornerRadius, Math.min(getWidth(), getHeight()) / 2.0f);
        float inset = borderWidth / 2.0f;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (radius > 0) {
            clipPath.reset();
            clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            canvas.drawRoundRect(bounds, radius, radius, borderPaint);
        }
    }
}
