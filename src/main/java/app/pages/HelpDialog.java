/*
 * Shows a full-screen help overlay as a dialog fragment in one of two modes. create builds a
 * scrolling list of rows, each a label or icon beside an HTML description, added with addIconRow
 * or addTextRow; a non-null scrollView marks this mode and ties it to the static dialogShowing
 * flag and the UI's overlayPage. createForView wraps a caller's view and, once laid out, hands it
 * to ShowAnchorTask with the anchor page, view and rect. In both modes onLayoutChange finishes the
 * layout after the first pass: it fits the dialog, applies dimColor and, for the list, centres the
 * rows.
 */
package app.pages;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.control.Profile;
import app.control.AppHandlers;
import app.util.Log2;
import app.util.UiUtils;

public class HelpDialog extends DialogFragment implements View.OnLayoutChangeListener, View.OnClickListener {
    public View contentView;
    public LinearLayout contentLayout;
    public ScrollView scrollView;
    /**
     * Margin in pixels around each label and description, 6 dp rounded; at density 2.0 this is 12.
     */
    public int rowPadding;
    /**
     * Widest label width seen so far in onLayoutChange; set as minimum width on every row's label
     * so the descriptions line up in one column.
     */
    public int maxLabelWidth;
    public Casa activity;
    /**
     * Page handed to createForView; onCancel closes the controls when it is a ControlsPage whose
     * dialog is this one.
     */
    public Popover anchorPage;
    /**
     * Page passed to create; on tablets updatePadding frames the rows around its on-screen view.
     */
    public Popover helpPage;
    /**
     * When non-zero, replaces the window's dim with this colour painted on contentView.
     */
    public int dimColor;
    public View anchorView;
    public Rect anchorRect;
    /**
     * Shared by all list-mode instances so that only one is shown at a time; set in show, cleared
     * in onStop and onDetach.
     */
    public static boolean dialogShowing = false;

    /**
     * Builds the list mode: contentLayout inside scrollView, padded by updatePadding, and, when
     * the help link option is on, wrapped in a RelativeLayout with a help title below the list.
     * Rows go into contentLayout through addRow.
     */
    public static HelpDialog create(Casa casa, Popover anchorPage) {
        HelpDialog dialog = new HelpDialog();
        dialog.activity = casa;
        dialog.helpPage = anchorPage;

        DisplayMetrics displayMetrics = casa.getResources().getDisplayMetrics();
        dialog.rowPadding = (int) Math.round(6 * displayMetrics.density);

        dialog.contentLayout = new LinearLayout(dialog.activity);
        dialog.contentLayout.setOrientation(LinearLayout.VERTICAL);

        dialog.scrollView = new ScrollView(dialog.activity);
        dialog.scrollView.setPadding(0, 0, 0, 0);
        dialog.scrollView.addView(dialog.contentLayout);
        dialog.scrollView.setFillViewport(true);
        dialog.scrollView.setBackgroundColor(0);
        dialog.scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
        dialog.scrollView.setClipToPadding(false);
        // A tap on the list or its background reaches onClick and cancels the dialog.
        dialog.scrollView.setOnClickListener(dialog);
        dialog.contentLayout.setOnClickListener(dialog);

        // Needs activity and helpPage set above; it also registers the layout listener on
        // contentLayout.
        dialog.updatePadding();

        ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        margins.setMargins(0, 0, 0, 0);

        dialog.contentLayout.setLayoutParams(new FrameLayout.LayoutParams(margins));
        dialog.scrollView.setLayoutParams(new FrameLayout.LayoutParams(margins));

        if (dialog.activity.config.options.helpLinkEnabled) {
            RelativeLayout layout = new RelativeLayout(dialog.activity);
            layout.setLayoutParams(new FrameLayout.LayoutParams(margins));
            margins = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            margins.setMargins(0, 0, 0, 0);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margins);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            dialog.scrollView.setLayoutParams(layoutParams);
            layout.addView(dialog.scrollView);
            TextView v = new TextView(dialog.activity);
            v.setTextColor(UiUtils.getColor(dialog.activity, R.color.helpLinkColor));
            v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
            v.setText(R.string.app_help_title);
            v.setOnClickListener(new ClickForwarder(dialog));
            margins = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams = new RelativeLayout.LayoutParams(margins);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            int padding = Math.round(16 * displayMetrics.density);
            v.setPadding(padding, padding, padding, padding);
            v.setLayoutParams(layoutParams);
            layout.addView(v);
            // One vendor variant also gets a close icon at the top end, pushed below the visible
            // top inset of the window.
            if (dialog.activity.config.variant == Profile.Vendor.Occhio) {
                padding = Math.round(8 * displayMetrics.density);
                ImageView close = new ImageView(dialog.activity);
                Drawable drawable = UiUtils.getDrawable(dialog.activity, R.drawable.icon_close).mutate();
                drawable.setColorFilter(UiUtils.highlightFilter);
                close.setImageDrawable(drawable);
                margins = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams = new RelativeLayout.LayoutParams(margins);
                layoutParams.topMargin = getVisibleTopInset(dialog.activity);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                close.setPadding(padding, padding, padding, padding);
                close.setLayoutParams(layoutParams);
                layout.addView(close);
            }
            dialog.contentView = layout;
        } else {
            // Without the help link the scroll view alone is the dialog's content.
            dialog.contentView = dialog.scrollView;
        }
        return dialog;
    }

    /**
     * Builds the anchored mode: the caller's view fills the dialog, scrollView and contentLayout
     * stay null, and the highlight view, page and rect are kept for ShowAnchorTask once
     * onLayoutChange fires on the view.
     */
    public static HelpDialog createForView(Casa casa, View view, View highlight, Popover page, Rect rect) {
        HelpDialog dialog = new HelpDialog();
        dialog.activity = casa;

        ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        margins.setMargins(0, 0, 0, 0);

        view.setLayoutParams(new FrameLayout.LayoutParams(margins));
        dialog.contentView = view;
        dialog.anchorView = highlight;
        dialog.anchorPage = page;
        dialog.anchorRect = rect;
        view.setBackgroundColor(0);
        dialog.contentView.addOnLayoutChangeListener(dialog);
        return dialog;
    }

    /**
     * Releases the list-mode flag and overlay slot taken in show; onDetach does the same.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (scrollView != null) {
            dialogShowing = false;
            activity.ui.overlayPage = null;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The saved bundle is not passed on; super receives null.
        super.onCreate(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Log2.debug(this + " onCreateDialog");
        // A view can have only one parent, so it is detached from any earlier parent before
        // setView adds it again.
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewManager) contentView.getParent()).removeView(contentView);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.myHelpDialog);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setView(contentView, 0, 0, 0, 0);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        // Only the anchored mode gets the tablet menu animation and a panned, hidden soft
        // keyboard.
        if (scrollView == null) {
            dialog.getWindow().setWindowAnimations(R.style.tabletMenuAnimation);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Puts the icon at the end of a wrapping layout so it sits against the description; the
     * filter, when given, tints it.
     */
    public void addIconRow(int drawableId, int descId, ColorFilter filter) {
        ImageView view = new ImageView(activity);
        Drawable icon = UiUtils.getDrawable(activity, drawableId);
        // mutate gives this icon its own state, so the colour filter does not tint other uses of
        // the same drawable.
        icon = icon.mutate();
        if (filter != null) {
            icon.setColorFilter(filter);
        }
        view.setImageDrawable(icon);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(view);
        layout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        addRow(layout, descId);
    }

    /**
     * White text label, aligned to the end so it sits next to its description.
     */
    public void addTextRow(int textId, int descId) {
        TextView view = new TextView(activity);
        view.setText(textId);
        view.setTextColor(0xffffffff);
        view.setAllCaps(false);
        view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        addRow(view, descId);
    }

    /**
     * Appends a row of at least 50 dp: the label view, then the description parsed from HTML. Both
     * share one set of margins of rowPadding on every side.
     */
    public final void addRow(View view, int descId) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int minHeight = Math.round(50 * displayMetrics.density);
        row.setMinimumHeight(minHeight);
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        margins.setMargins(rowPadding, rowPadding, rowPadding, rowPadding);
        view.setLayoutParams(margins);
        TextView description = new TextView(activity);
        description.setText(Html.fromHtml(UiUtils.getString(activity, descId)));
        description.setLayoutParams(margins);
        description.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The label's first layout reports its width to onLayoutChange, which grows maxLabelWidth.
        view.addOnLayoutChangeListener(this);
        row.addView(view);
        row.addView(description);
        contentLayout.addView(row);
    }

    /**
     * Sets contentLayout's padding so the rows start below the action bar or, on tablets, frame
     * the help page. List mode only; it also re-arms the layout listener that centres the rows.
     */
    public void updatePadding() {
        if (scrollView == null) {
            return;
        }
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        contentLayout.addOnLayoutChangeListener(this);
        if (activity.isTablet()) {
            if (helpPage != null && helpPage.getView() != null) {
                View child;
                // Side menu: rows start right of the menu's width and level with its top.
                if (helpPage instanceof SideMenuFragment) {
                    child = helpPage.getView();
                    Rect rect = new Rect();
                    child.getGlobalVisibleRect(rect);
                    contentLayout.setPadding(child.getWidth(), rect.top, 0, 0);
                } else if (helpPage.isPopup()) {
                    child = helpPage.getView();
                    if (child != null) {
                        Rect rect = new Rect();
                        child.getGlobalVisibleRect(rect);
                        contentLayout.setPadding(rect.left, rect.top, displayMetrics.widthPixels - rect.right, displayMetrics.heightPixels - rect.bottom);
                    }
                }
            } else {
                // No visible help page: rows use the middle 60% of the width; at 1000 px wide, 0.6
                // gives 600 and each side gets (1000 − 600) / 2 = 200.
                int side = (displayMetrics.widthPixels - Math.round(0.6f * displayMetrics.widthPixels)) / 2;
                contentLayout.setPadding(side, getTopSpace(activity), side, 0);
            }
        } else {
            // Phones only reserve the top space.
            contentLayout.setPadding(0, getTopSpace(activity), 0, 0);
        }
    }

    /**
     * Top edge of the window's visible display frame, in pixels.
     */
    public static int getVisibleTopInset(Casa casa) {
        Rect rect = new Rect();
        casa.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        Log2.debug("DecorViewRect: " + rect);
        return rect.top;
    }

    /**
     * Action bar height plus the visible top inset when there is an action bar, e.g. 112 + 48 =
     * 160 px; otherwise the inset alone.
     */
    public static int getTopSpace(Casa casa) {
        int top;
        if (casa.getSupportActionBar() == null) {
            top = getVisibleTopInset(casa);
        } else {
            top = casa.getSupportActionBar().getHeight() + getVisibleTopInset(casa);
        }
        Log2.debug("getTopSpace: " + top);
        return top;
    }

    /**
     * Taps on the list and its background cancel the dialog, which leads to onCancel.
     */
    @Override
    public void onClick(View view) {
        Log2.debug(this + " onClick view=" + view);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Back cancels the controls' dialog: the controls page is closed with it, so that it opens
     * again.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        if (anchorPage instanceof ControlsPage && ((ControlsPage) anchorPage).dialog == this) {
            activity.ui.closeControls();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Padding is recomputed 100 ms later on the UI thread, from the display metrics current
        // then.
        AppHandlers.handler.postDelayed(new Runnable() {
            private boolean started;

            @Override
            public void run() {
                // The first run only hands the work over to the UI thread.
                if (started) {
                    updatePadding();
                } else {
                    started = true;
                    activity.runOnUiThread(this);
                }
            }
        }, 100);
    }

    /**
     * Handles three kinds of views: contentView in anchored mode, contentLayout in list mode, and
     * each row label. The listener is removed at once so each registration acts once;
     * updatePadding and addRow register it again.
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        view.removeOnLayoutChangeListener(this);
        Dialog dialog = getDialog();
        UiUtils.fitDialog(dialog, this);
        // With a dim colour set, the window's own dim is turned off and the colour is painted on
        // the content instead.
        if (dimColor != 0) {
            dialog.getWindow().setDimAmount(0.0f);
            contentView.setBackgroundColor(dimColor);
        }
        if (contentLayout == null) {
            // Anchored mode: the anchor is shown only when page, view and rect were all given and
            // the content is a ViewGroup.
            if (anchorPage != null && anchorView != null && anchorRect != null && (contentView instanceof ViewGroup)) {
                activity.runOnUiThread(new ShowAnchorTask(this));
            }
        } else if (view == contentLayout) {
            // Each child is a row built by addRow: index 0 the label, index 1 the description.
            int count = contentLayout.getChildCount();
            int maxWidth = 0;
            for (int i = 0; i < count; i++) {
                LinearLayout child = (LinearLayout) contentLayout.getChildAt(i);
                child.getChildAt(0).setMinimumWidth(maxLabelWidth);
                int childWidth = child.getChildAt(0).getWidth() + child.getChildAt(1).getWidth();
                // Row width plus four rowPadding margins; a 200 px label and a 400 px description
                // with rowPadding 12 give 648.
                maxWidth = Math.max(maxWidth, childWidth + 4 * rowPadding);
            }
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            int height = displayMetrics.heightPixels;
            int contentHeight = contentLayout.getHeight();
            int paddingTop = contentLayout.getPaddingTop();
            int paddingBottom = contentLayout.getPaddingBottom();
            int paddingStart = contentLayout.getPaddingStart();
            int paddingEnd = contentLayout.getPaddingEnd();
            // Horizontal padding of the layout and all its ancestors.
            int parentPaddingHorizontal = 0;
            Object parent = contentLayout;
            while (parent instanceof View) {
                View childView = (View) parent;
                parentPaddingHorizontal += childView.getPaddingStart() + childView.getPaddingEnd();
                parent = childView.getParent();
            }
            // Width left for rows after all horizontal padding up the view tree.
            int width = (displayMetrics.widthPixels - parentPaddingHorizontal);
            // Center the rows horizontally and the content vertically.
            if (maxWidth < width) {
                int available = (width - maxWidth) / 2;
                paddingEnd += available;
                paddingStart += available;
            }
            // Half the spare height moves from bottom to top: screen 1920 and content 1200 give
            // 360, so top grows by 360 and bottom shrinks by 360 but not below 0. Content taller
            // than the screen makes this negative and moves padding the other way.
            int paddingVertical = (height - contentHeight) / 2;
            contentLayout.setPaddingRelative(paddingStart, Math.max(paddingTop + paddingVertical, 0), paddingEnd, Math.max(paddingBottom - paddingVertical, 0));
            contentLayout.invalidate();
        } else {
            // A label: its width feeds maxLabelWidth.
            if (view.getWidth() > maxLabelWidth) {
                maxLabelWidth = view.getWidth();
            }
            if (view.getWidth() > 0) {
                view.removeOnLayoutChangeListener(this);
            }
        }
    }


    /**
     * Shows the dialog unless the activity is closing. List mode also refuses when another list
     * dialog is up, state is saved, or the UI already holds an overlay page; otherwise it claims
     * the flag and the overlay slot before showing.
     */
    public void show(FragmentManager manager, String tag) {
        if (activity.isClosing()) {
            return;
        }
        Log2.debug(this + " show");
        if (scrollView != null) {
            if (dialogShowing || manager.isStateSaved()) {
                return;
            }
            UI ui = activity.ui;
            if (ui.overlayPage != null) {
                return;
            }
            dialogShowing = true;
            ui.overlayPage = this;
        }
        // Runs pending fragment transactions before adding this one.
        UiUtils.executePending(manager);
        // DialogFragment's own show, since UiUtils.showDialog would call this override again.
        if (!manager.isStateSaved()) super.show(manager, tag);
    }

    /**
     * List mode releases the showing flag and overlay slot. In anchored mode, when contentView's
     * tag is a click listener, it is called with contentView shortly after on the UI thread, with
     * the tag checked again then.
     */
    @Override
    public void onDetach() {
        Log2.debug(this + " onDetach");
        super.onDetach();
        if (scrollView != null) {
            dialogShowing = false;
            activity.ui.overlayPage = null;
        } else if (contentView.getTag() instanceof View.OnClickListener) {
            Runnable runnable = new Runnable() {
                private boolean started;

                @Override
                public void run() {
                    // The first run only hands the work over to the UI thread.
                    if (started) {
                        if (contentView.getTag() instanceof View.OnClickListener) {
                            Log2.debug(HelpDialog.this + " onDetach call onClick of " + contentView.getTag() + " with " + contentView);
                            ((View.OnClickListener) contentView.getTag()).onClick(contentView);
                        }
                    } else {
                        started = true;
                        activity.runOnUiThread(this);
                    }
                }
            };
            UiUtils.postDelayed(activity, runnable, 1);
        }
    }

}
