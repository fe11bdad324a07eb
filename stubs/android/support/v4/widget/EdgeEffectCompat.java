/*
 * Forwards each call to one platform EdgeEffect, created from the given context.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

/** Stand-in for the support-v4 EdgeEffectCompat methods that com.jjoe64:graphview calls (support-v4 is not served). */
public final class EdgeEffectCompat {
    private final EdgeEffect edgeEffect;

    public EdgeEffectCompat(Context context) {
        edgeEffect = new EdgeEffect(context);
    }

    public void setSize(int width, int height) { edgeEffect.setSize(width, height); }
    public boolean isFinished() { return edgeEffect.isFinished(); }
    public boolean onPull(float deltaDistance) { edgeEffect.onPull(deltaDistance); return true; }
    public boolean onRelease() { edgeEffect.onRelease(); return edgeEffect.isFinished(); }
    public boolean draw(Canvas canvas) { return edgeEffect.draw(canvas); }
}
