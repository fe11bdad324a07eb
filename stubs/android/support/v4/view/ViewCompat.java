package android.support.v4.view;

import android.view.View;

/** Stand-in for the one support-v4 ViewCompat method that com.jjoe64:graphview calls (support-v4 is not served). */
public final class ViewCompat {
    private ViewCompat() {}

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
