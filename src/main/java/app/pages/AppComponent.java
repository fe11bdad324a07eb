package app.pages;

import android.animation.Animator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import veldenia.ambi.ui.Casa;

/**
 * Base of a view that the app lays over its pages, such as SyncFeedback's banner: shown at the
 * bottom of the activity's content and taken away again.
 */
public abstract class AppComponent {
    public final Casa app;

    public AppComponent(Casa app) {
        this.app = app;
    }

    /**
     * Runs on the UI thread. On adds the view at the bottom of the content unless it is shown
     * already and, with animate, starts the Animator kept as the view's tag (else shows it at
     * once); off removes it.
     */
    public void applyFeedback(View view, boolean on, boolean animate) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (on) {
            ViewGroup content = app.findViewById(android.R.id.content);
            if (parent == null && content != null) {
                content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }
            Object tag = view.getTag();
            if (animate && tag instanceof Animator) {
                ((Animator) tag).start();
            } else {
                view.setAlpha(1.0f);
            }
        } else {
            Object tag = view.getTag();
            if (tag instanceof Animator) {
                ((Animator) tag).cancel();
            }
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            view.setAlpha(0.0f);
        }
    }
}
