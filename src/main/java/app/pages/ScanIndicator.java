package app.pages;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.UiUtils;

/**
 * The two status banners over the pages: slot 0 shows the connection to the current network
 * (connecting, synchronizing, network lost, ...), slot 1 the cloud (communicating, offline). Each
 * banner is a text with an optional busy spinner; the connection banner sits at the bottom of the
 * page container and the cloud banner at its top. UI keeps one instance and polls it every second.
 */
public class ScanIndicator {
    public static ScanIndicator instance;

    public final Casa activity;
    /**
     * The banner views by slot; null until the slot is first shown.
     */
    public final View[] views = new View[2];
    public final TextView[] labels = new TextView[2];
    public final ProgressBar[] spinners = new ProgressBar[2];
    /**
     * A delayed hide waiting to run, by slot.
     */
    public final Runnable[] pendingHides = new Runnable[2];

    public ScanIndicator(Casa activity) {
        this.activity = activity;
    }

    public void showCloudStatus(boolean show, int text, boolean busy) {
        setIndicator(1, show, text, busy, 0);
    }

    public void showConnectionStatus(boolean show, int text, boolean busy) {
        setIndicator(0, show, text, busy, 0);
    }

    /**
     * Shows the slot's banner with the string resource text and the spinner when busy, or hides it
     * after delay milliseconds (at once for 0). While a delayed hide is waiting, an immediate hide
     * is ignored, so the banner stays up for the whole delay; showing again cancels the delayed
     * hide.
     */
    public synchronized void setIndicator(int slot, boolean show, int text, boolean busy, int delay) {
        if (show) {
            pendingHides[slot] = null;
            if (views[slot] == null) {
                createView(slot);
            }
            labels[slot].setText(UiUtils.getString(activity, text));
            spinners[slot].setVisibility(busy ? View.VISIBLE : View.GONE);
            View view = views[slot];
            if (view.getParent() == null) {
                ViewGroup group = findContainer(false);
                if (group != null) {
                    attach(group, view);
                }
            }
        } else if (delay > 0) {
            Runnable hide = new Runnable() {
                @Override
                public void run() {
                    synchronized (ScanIndicator.this) {
                        // A show or a newer delayed hide since then replaced this one.
                        if (pendingHides[slot] == this) {
                            pendingHides[slot] = null;
                            removeView(slot);
                        }
                    }
                }
            };
            pendingHides[slot] = hide;
            UiUtils.postDelayed(activity, hide, delay);
        } else if (pendingHides[slot] == null) {
            removeView(slot);
        }
    }

    /**
     * The group the banners belong in: the content group of the current page, or with
     * activityContent (or without a page) the activity's content view. Null while the activity has
     * no window.
     */
    public ViewGroup findContainer(boolean activityContent) {
        if (activity.getWindow() == null) {
            return null;
        }
        Popover page = activity.ui != null ? activity.ui.currentPage : null;
        if (!activityContent && page != null && page.getView() != null) {
            ViewGroup group = page.getContentGroup();
            if (group != null) {
                return group;
            }
        }
        return activity.getWindow().findViewById(android.R.id.content);
    }

    /**
     * Adds a banner view to the group, at the bottom for the connection banner and at the top for
     * the cloud banner, in front of the pages.
     */
    public void attach(ViewGroup group, View view) {
        boolean top = view == views[1];
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (group instanceof FrameLayout) {
            group.addView(view, new FrameLayout.LayoutParams(match, wrap, top ? Gravity.TOP : Gravity.BOTTOM));
        } else if (group instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(match, wrap);
            params.addRule(top ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
            group.addView(view, params);
        } else if (top) {
            group.addView(view, 0, new ViewGroup.LayoutParams(match, wrap));
        } else {
            group.addView(view, new ViewGroup.LayoutParams(match, wrap));
        }
        view.bringToFront();
    }

    public final void createView(int slot) {
        LinearLayout banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(UiUtils.getColor(activity, R.color.tooltipbg));
        int padding = UiUtils.dpToPx(activity, 4.0F);
        banner.setPadding(padding, padding, padding, padding);
        // The banner only reports status; touches pass through to the page below.
        banner.setClickable(false);

        ProgressBar spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        banner.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView label = new TextView(activity);
        label.setTextColor(UiUtils.getColor(activity, R.color.white));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        label.setPadding(padding, 0, padding, 0);
        banner.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        views[slot] = banner;
        labels[slot] = label;
        spinners[slot] = spinner;
    }

    public final void removeView(int slot) {
        View view = views[slot];
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
