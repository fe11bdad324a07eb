/*
 * Drives a custom action-bar layout: left, right, back and title slots are filled with text or
 * icon buttons tinted by enabled state, and the two side containers are shown or collapsed
 * together. The class is also an ActionBar, so for a secondary bar, or when the activity has no
 * support bar, it acts as its own bar and keeps the custom view that attachTo inflates. Back
 * actions are copied to the activity's main helper, and handleBack can defer a visibility update
 * until a Popover's removal settles. On its own bar, attachTo must run before any slot method,
 * since slots are found through getCustomView.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.control.AppHandlers;
import app.control.Profile;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.UiUtils;

import shared.app.core.view.layout.ViewTouchListeners;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * Every slot method reaches its views through actionBar.getCustomView(), which is either the
 * support bar's custom view or actionBarView held here.
 */
public class ActionBarHelper
extends ActionBar {
    /**
     * Chosen in the constructor: the secondary drawable for a secondary bar, else the normal one.
     * The style methods reapply it and clear backgroundSet whenever that flag is true.
     */
    public final Drawable actionBarBackground;
    public boolean backgroundSet;
    /**
     * True when attachTo was given any container other than actionBarContainer; then setBackAction
     * stores nothing and handleBack skips deferral.
     */
    public boolean customLayout;
    /**
     * Layout resource recorded by setCustomView(int); the constructor passes the action bar
     * layout, and attachTo inflates it.
     */
    public int layoutRes;
    /**
     * The activity's support action bar, kept even when this object draws the bar; height and
     * show/hide calls always go to it.
     */
    public final ActionBar parentBar;
    public final Collection<TextWatcher> textWatchers;
    /**
     * Target of all slot lookups: this object when built as secondary or when the activity has no
     * support bar, otherwise parentBar.
     */
    public final ActionBar actionBar;
    public View actionBarView;
    /**
     * backClickListener and backTag hold the last back action recorded by setBackAction, which
     * handleBack inspects; navClickListener and navTag are written on the activity's main helper
     * by a secondary helper's setBackAction.
     */
    public View.OnClickListener backClickListener;
    public View.OnClickListener navClickListener;
    public final AppCompatActivity context;
    /**
     * Found and cached on the first setTitleText call, as is titleView.
     */
    public EditText editTitleView;
    public String backTag;
    public String navTag;
    public TextView titleView;

    /**
     * On its own bar this is the container attachTo inflated into, or null before attachTo runs.
     */
    @Override
    public View getCustomView() {
        return this.actionBarView;
    }

    /**
     * Reports no options, matching setDisplayOptions ignoring its argument.
     */
    @Override
    public int getDisplayOptions() {
        return 0;
    }

    @Override
    public int getHeight() {
        return this.parentBar.getHeight();
    }

    @Override
    public void hide() {
        this.parentBar.hide();
    }

    /**
     * Ignored: attachTo puts the background on the container instead, so calls made through
     * actionBar on its own bar have no effect.
     */
    @Override
    public void setBackgroundDrawable(Drawable drawable) {
    }

    /**
     * Only records the layout; nothing is inflated until attachTo.
     */
    @Override
    public void setCustomView(int n) {
        this.layoutRes = n;
    }

    @Override
    public void setDisplayOptions(int n) {
    }

    @Override
    public void setIcon(int n) {
    }

    @Override
    public void show() {
        this.parentBar.show();
    }

    @Override
    public boolean isShowing() {
        return this.parentBar.isShowing();
    }

    @Override
    public void setCustomView(View view) {
        this.actionBarView = view;
    }

    /**
     * The layout params are not used.
     */
    @Override
    public void setCustomView(View view, ActionBar.LayoutParams layoutParams) {
        this.actionBarView = view;
    }

    @Override
    public void setTitle(CharSequence charSequence) {
        this.setTitleText(charSequence);
    }

    /**
     * Returns null until setTitleText has run once, because titleView is looked up lazily there.
     */
    @Override
    public CharSequence getTitle() {
        return this.titleView != null ? this.titleView.getText() : null;
    }

    /*
     * The bar draws only its custom layout: it has no icon, logo, subtitle, navigation list, tabs
     * or menu, so the calls below do nothing and the getters report none.
     */
    @Override
    public void setIcon(Drawable drawable) {
    }

    @Override
    public void setLogo(int n) {
    }

    @Override
    public void setLogo(Drawable drawable) {
    }

    @Override
    public void setListNavigationCallbacks(SpinnerAdapter spinnerAdapter, ActionBar.OnNavigationListener onNavigationListener) {
    }

    @Override
    public void setSelectedNavigationItem(int n) {
    }

    @Override
    public int getSelectedNavigationIndex() {
        return -1;
    }

    @Override
    public int getNavigationItemCount() {
        return 0;
    }

    @Override
    public void setSubtitle(CharSequence charSequence) {
    }

    @Override
    public void setSubtitle(int n) {
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public void setDisplayOptions(int n, int n2) {
    }

    @Override
    public void setDisplayUseLogoEnabled(boolean bl) {
    }

    @Override
    public void setDisplayShowHomeEnabled(boolean bl) {
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean bl) {
    }

    @Override
    public void setDisplayShowTitleEnabled(boolean bl) {
    }

    @Override
    public void setDisplayShowCustomEnabled(boolean bl) {
    }

    @Override
    public int getNavigationMode() {
        return ActionBar.NAVIGATION_MODE_STANDARD;
    }

    @Override
    public void setNavigationMode(int n) {
    }

    @Override
    public ActionBar.Tab newTab() {
        return null;
    }

    @Override
    public void addTab(ActionBar.Tab tab) {
    }

    @Override
    public void addTab(ActionBar.Tab tab, boolean bl) {
    }

    @Override
    public void addTab(ActionBar.Tab tab, int n) {
    }

    @Override
    public void addTab(ActionBar.Tab tab, int n, boolean bl) {
    }

    @Override
    public void removeTab(ActionBar.Tab tab) {
    }

    @Override
    public void removeTabAt(int n) {
    }

    @Override
    public void removeAllTabs() {
    }

    @Override
    public void selectTab(ActionBar.Tab tab) {
    }

    @Override
    public ActionBar.Tab getSelectedTab() {
        return null;
    }

    @Override
    public ActionBar.Tab getTabAt(int n) {
        return null;
    }

    @Override
    public int getTabCount() {
        return 0;
    }

    @Override
    public void addOnMenuVisibilityListener(ActionBar.OnMenuVisibilityListener onMenuVisibilityListener) {
    }

    @Override
    public void removeOnMenuVisibilityListener(ActionBar.OnMenuVisibilityListener onMenuVisibilityListener) {
    }

    public void setTitle(int n) {
        this.setTitleText(UiUtils.getString(this.context, n));
    }

    /**
     * Shows the title and hides the edit-title field, so setting a title always leaves any editing
     * state. A null argument shows an empty title rather than keeping the old text.
     */
    public void setTitleText(CharSequence charSequence) {
        if (this.titleView == null) {
            this.titleView = (TextView)this.actionBar.getCustomView().findViewById(R.id.actionBarTitle);
        }
        AppCompatActivity activity = this.context;
        // Upper-casing applies only when the activity's domain has the SkyLux vendor feature.
        if (activity instanceof Casa && ((Casa)activity).domain.hasFeature(Profile.Vendor.SkyLux)) {
            this.titleView.setAllCaps(true);
        }
        this.titleView.setVisibility(View.VISIBLE);
        // Only a secondary bar, where actionBar is this, gets the secondary title color; the
        // support-bar layout keeps its own color.
        if (this.actionBar == this) {
            this.titleView.setTextColor(this.context.getResources().getColor(R.color.secondaryactionbartitle));
        }
        if (this.editTitleView == null) {
            this.editTitleView = (EditText)this.actionBar.getCustomView().findViewById(R.id.actionBarEditTitle);
        }
        this.editTitleView.setVisibility(View.GONE);
        if (charSequence != null) {
            this.titleView.setText(charSequence);
            return;
        }
        this.titleView.setText((CharSequence)"");
    }

    /**
     * Does nothing for a custom container. On its own bar it also copies listener and tag to the
     * activity's main helper as its nav action; on the support-bar helper only a call with both
     * arguments null clears the nav fields, and any other call leaves them as they are.
     */
    public void setBackAction(View.OnClickListener onClickListener, String string) {
        if (this.customLayout) {
            return;
        }
        this.backClickListener = onClickListener;
        this.backTag = string;
        if (this.actionBar == this) {
            ActionBarHelper page;
            AppCompatActivity activity = this.context;
            if (activity instanceof Casa && (page = ((Casa)activity).ui.actionBarHelper) != null) {
                page.navClickListener = onClickListener;
                page.navTag = string;
            }
        } else if (onClickListener == null && string == null) {
            this.navTag = null;
            this.navClickListener = null;
        }
    }

    @SuppressLint(value={"ClickableViewAccessibility"})
    public void attachTo(ViewGroup viewGroup) {
        // Inflating with a parent attaches the layout and returns that parent, so actionBarView is
        // the container itself and later findViewById calls search inside it.
        this.actionBarView = this.context.getLayoutInflater().inflate(this.layoutRes, viewGroup);
        viewGroup.setBackground(this.actionBarBackground);
        // Touches on the bar are consumed so they do not fall through to views beneath it.
        this.actionBarView.setOnTouchListener(ViewTouchListeners.CONSUME_TOUCH);
        boolean bl = viewGroup.getId() != R.id.actionBarContainer;
        this.customLayout = bl;
    }

    /**
     * Shows an image button tagged with string; bl sets both the enabled state and the enabled or
     * disabled tint.
     */
    public final void styleImageButton(ImageView imageView, String string, Drawable drawable, View.OnClickListener onClickListener, boolean bl) {
        if (this.backgroundSet) {
            this.backgroundSet = false;
            // Restores the stored background once after backgroundSet was raised; on its own bar
            // this call is ignored, as setBackgroundDrawable does nothing.
            this.actionBar.setBackgroundDrawable(this.actionBarBackground);
        }
        if (drawable != null) {
            // mutate gives this drawable its own state, so the color filter does not tint other
            // drawables loaded from the same resource.
            Drawable mutated = drawable.mutate();
            Resources resources;
            int colorRes;
            if (bl) {
                resources = this.context.getResources();
                colorRes = R.color.navenabled;
            } else {
                resources = this.context.getResources();
                colorRes = R.color.navdisabled;
            }
            int color = resources.getColor(colorRes);
            // A LightingColorFilter with multiply 0 and add color replaces each pixel's RGB with
            // the color and keeps alpha, so the icon becomes a flat shape in the nav color.
            mutated.setColorFilter(new LightingColorFilter(0, color));
        }
        imageView.setImageDrawable(drawable);
        imageView.setEnabled(bl);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(onClickListener);
        imageView.setTag((Object)string);
    }

    /**
     * Text counterpart of styleImageButton, placing the icon as a compound drawable before or
     * after the text.
     */
    public final void styleTextButton(TextView textView, CharSequence charSequence, String string, Drawable drawable, View.OnClickListener onClickListener, boolean bl) {
        if (this.backgroundSet) {
            this.backgroundSet = false;
            this.actionBar.setBackgroundDrawable(this.actionBarBackground);
        }
        if (drawable != null) {
            drawable = drawable.mutate();
            // The icon becomes a square matching the text size: a size of 42.6 px gives bounds 0,
            // 0, 42, 42.
            int n = (int)textView.getTextSize();
            drawable.setBounds(0, 0, n, n);
            if (bl) {
                n = this.context.getResources().getColor(R.color.navenabled);
            } else {
                n = this.context.getResources().getColor(R.color.navdisabled);
            }
            drawable.setColorFilter(new LightingColorFilter(0, n));
            // Gravity.END: the drawable goes after the text
            if ((textView.getGravity() & 0x800005) == 8388613) {
                textView.setCompoundDrawables(null, null, drawable, null);
            } else {
                textView.setCompoundDrawables(drawable, null, null, null);
            }
        } else {
            // Without a drawable, any icon left from an earlier call is removed.
            textView.setCompoundDrawables(null, null, null, null);
        }
        textView.setEnabled(bl);
        int n;
        // The text color follows the enabled state, as the icon tint does.
        if (bl) {
            n = this.context.getResources().getColor(R.color.navenabled);
        } else {
            n = this.context.getResources().getColor(R.color.navdisabled);
        }
        textView.setTextColor(n);
        textView.setText(charSequence);
        textView.setVisibility(View.VISIBLE);
        textView.setOnClickListener(onClickListener);
        textView.setTag((Object)string);
    }

    /**
     * Deferral happens only on the own bar without a custom layout. The back listener must also be
     * a Popover that is not pending removal and not a popup FullScreenPage. Every other case
     * updates visibility at once.
     */
    public void handleBack() {
        if (this.actionBar == this && !this.customLayout) {
            View.OnClickListener onClickListener = this.backClickListener;
            if (onClickListener instanceof Popover) {
                Popover fragment = (Popover)onClickListener;
                if (!fragment.pendingRemoval && !(fragment instanceof FullScreenPage && ((FullScreenPage)fragment).isPopup())) {
                    // Raising pendingRemoval before posting makes a repeated handleBack for the
                    // same popover skip scheduling and update at once.
                    fragment.pendingRemoval = true;
                    // First pass re-posts itself onto the UI thread, second pass does the update
                    AppHandlers.mainHandler.post(new Runnable(){
                        // Separates the first run, which only reschedules, from the second, which
                        // does the work.
                        public boolean posted;

                        @Override
                        public void run() {
                            if (this.posted) {
                                fragment.pendingRemoval = false;
                                Fragment l2 = fragment.parentPopover;
                                // Only when the parent popover is added and its back stack is
                                // empty is the left slot made invisible, and the back action
                                // cleared unless that parent is a popup.
                                boolean bl2 = l2 != null && l2.isAdded();
                                if (bl2 && fragment.parentPopover.resolveFragmentManager().getBackStackEntryCount() == 0) {
                                    ActionBarHelper.clearText((TextView)actionBar.getCustomView().findViewById(R.id.actionBarLeft), false);
                                    if (!fragment.parentPopover.isPopup()) {
                                        ActionBarHelper.this.setBackAction(null, null);
                                    }
                                }
                                ActionBarHelper.this.updateVisibility();
                                return;
                            }
                            this.posted = true;
                            context.runOnUiThread(this);
                        }
                    });
                    return;
                }
                // A popover already pending removal, or a popup FullScreenPage, updates visibility
                // at once.
                this.updateVisibility();
                return;
            }
        }
        this.updateVisibility();
    }

    /**
     * Clears every side slot; bl picks GONE over INVISIBLE for the left and right texts and also
     * collapses both containers, while the second right text is always GONE. The back slot
     * survives only when the base fragment belongs to nested main tabs, which then refresh their
     * navigation unless the base is the tabs fragment itself; a null baseFragment clears it. Ends
     * by dropping the back action.
     */
    public void resetActions(boolean bl, Popover baseFragment) {
        MainTabsFragment mainTabsFragment;
        ActionBarHelper.clearText((TextView)this.actionBar.getCustomView().findViewById(R.id.actionBarLeft), bl);
        ActionBarHelper.hideImage((ImageView)this.actionBar.getCustomView().findViewById(R.id.actionBarLeftFirstImage));
        ActionBarHelper.hideImage((ImageView)this.actionBar.getCustomView().findViewById(R.id.actionBarLeftSecondImage));
        ActionBarHelper.clearText((TextView)this.actionBar.getCustomView().findViewById(R.id.actionBarRight), bl);
        ActionBarHelper.hideImage((ImageView)this.actionBar.getCustomView().findViewById(R.id.actionBarRightFirstImage));
        ActionBarHelper.hideImage((ImageView)this.actionBar.getCustomView().findViewById(R.id.actionBarRightSecondImage));
        ActionBarHelper.clearText((TextView)this.actionBar.getCustomView().findViewById(R.id.actionBarRightSecondText), true);
        if (bl) {
            ((View)this.actionBar.getCustomView().findViewById(R.id.actionBarLeft).getParent()).setVisibility(View.GONE);
            ((View)this.actionBar.getCustomView().findViewById(R.id.actionBarRight).getParent()).setVisibility(View.GONE);
        }
        mainTabsFragment = baseFragment != null ? baseFragment.mainPageRef : null;
        if (mainTabsFragment != null && mainTabsFragment.isNested) {
            if (baseFragment != mainTabsFragment) {
                mainTabsFragment.updateNavigation(false);
            }
        } else {
            ActionBarHelper.clearText((TextView)this.actionBar.getCustomView().findViewById(R.id.actionBarBack), true);
        }
        this.setBackAction(null, null);
    }

    /**
     * bl asks for a secondary bar: this object becomes the bar and the secondary background is
     * used; parentBar is still read from the activity.
     */
    public ActionBarHelper(AppCompatActivity activity, boolean bl) {
        this.textWatchers = new ArrayList<TextWatcher>();
        this.context = activity;
        ActionBar supportActionBar = this.parentBar = activity.getSupportActionBar();
        this.actionBar = bl || supportActionBar == null ? this : supportActionBar;
        this.actionBarBackground = UiUtils.getDrawable(activity, bl ? R.drawable.secondaryactionbarbg : R.drawable.actionbarbg);
        // When actionBar is this, setDisplayOptions and setIcon do nothing and
        // setBackgroundDrawable is ignored. Only setCustomView takes effect, storing the layout.
        this.actionBar.setDisplayOptions(16);
        this.actionBar.setIcon(android.R.color.transparent);
        this.actionBar.setCustomView(R.layout.actionbar);
        this.actionBar.setBackgroundDrawable(this.actionBarBackground);
    }

    /**
     * Strips an image slot so no stale listener, image or tag remains; GONE frees its space.
     */
    public static void hideImage(ImageView imageView) {
        imageView.setVisibility(View.GONE);
        imageView.setOnClickListener(null);
        imageView.setImageDrawable(null);
        imageView.setTag(null);
    }

    /**
     * Empties a text slot and drops its listener, icon and tag; bl picks GONE, which frees the
     * space, over INVISIBLE, which keeps it.
     */
    public static void clearText(TextView textView, boolean bl) {
        textView.setText((CharSequence)"");
        textView.setVisibility(bl ? View.GONE : View.INVISIBLE);
        textView.setOnClickListener(null);
        textView.setCompoundDrawables(null, null, null, null);
        textView.setTag(null);
    }

    /**
     * A child counts as hidden when not VISIBLE, so INVISIBLE children count too; a group with no
     * children returns true.
     */
    public final boolean allChildrenHidden(ViewGroup viewGroup) {
        int n = viewGroup.getChildCount();
        for (int i = 0; i < n; ++i) {
            if (viewGroup.getChildAt(i).getVisibility() != View.VISIBLE) continue;
            return false;
        }
        return true;
    }

    /**
     * Text takes the left slot over both left images; a null text clears the back action and
     * leaves the slot invisible but still holding its space.
     */
    public void setLeftText(CharSequence charSequence, String string, Drawable drawable, View.OnClickListener onClickListener, Boolean bl) {
        TextView textView = (TextView)this.actionBar.getCustomView().findViewById(R.id.actionBarLeft);
        if (charSequence != null) {
            ActionBarHelper.hideImage((ImageView)this.actionBar.getCustomView().findViewById(R.id.actionBarLeftFirstImage));
            ActionBarHelper.hideImage((ImageView)this.actionBar.getCustomView().findViewById(R.id.actionBarLeftSecondImage));
            this.setCompoundText(charSequence, string, drawable, onClickListener, bl, textView);
        } else {
            this.setBackAction(null, null);
            ActionBarHelper.clearText(textView, false);
        }
    }

    /**
     * The first argument is only tested for null; the view tag comes from the second. The left
     * text is made GONE and the second left image is left as it is.
     */
    public void setLeftButton(String string, String string2, Drawable drawable, View.OnClickListener onClickListener, Boolean bl) {
        TextView textView = (TextView)this.actionBar.getCustomView().findViewById(R.id.actionBarLeft);
        ImageView imageView = (ImageView)this.actionBar.getCustomView().findViewById(R.id.actionBarLeftFirstImage);
        if (string != null) {
            ActionBarHelper.clearText(textView, true);
            this.styleImageButton(imageView, string2, drawable, onClickListener, bl);
        } else {
            ActionBarHelper.hideImage(imageView);
        }
    }

    public void setLeftSecondButton(String string, String string2, Drawable drawable, View.OnClickListener onClickListener, Boolean bl) {
        TextView textView = (TextView)this.actionBar.getCustomView().findViewById(R.id.actionBarLeft);
        ImageView imageView = (ImageView)this.actionBar.getCustomView().findViewById(R.id.actionBarLeftSecondImage);
        if (string != null) {
            ActionBarHelper.clearText(textView, true);
            this.styleImageButton(imageView, string2, drawable, onClickListener, bl);
        } else {
            ActionBarHelper.hideImage(imageView);
        }
    }

    /**
     * Like setLeftText on the right side, but never touches the back action.
     */
    public void setRightText(CharSequence charSequence, String string, Drawable drawable, View.OnClickListener onClickListener, Boolean bl) {
        TextView textView = (TextView)this.actionBar.getCustomView().findViewById(R.id.actionBarRight);
        if (charSequence != null) {
            ActionBarHelper.hideImage((ImageView)this.actionBar.getCustomView().findViewById(R.id.actionBarRightFirstImage));
            ActionBarHelper.hideImage((ImageView)this.actionBar.getCustomView().findViewById(R.id.actionBarRightSecondImage));
            this.styleTextButton(textView, charSequence, string, drawable, onClickListener, bl);
        } else {
            ActionBarHelper.clearText(textView, false);
        }
    }

    /**
     * Always shows the first right image, with no null case; the right text is made GONE.
     */
    public void setRightButton(String string, String string2, Drawable drawable, View.OnClickListener onClickListener, Boolean bl) {
        TextView textView = (TextView)this.actionBar.getCustomView().findViewById(R.id.actionBarRight);
        ImageView imageView = (ImageView)this.actionBar.getCustomView().findViewById(R.id.actionBarRightFirstImage);
        ActionBarHelper.clearText(textView, true);
        this.styleImageButton(imageView, string2, drawable, onClickListener, bl);
    }

    public void setRightSecondText(String string, String string2, Drawable drawable, View.OnClickListener onClickListener, Boolean bl) {
        TextView textView = (TextView)this.actionBar.getCustomView().findViewById(R.id.actionBarRight);
        TextView textView2 = (TextView)this.actionBar.getCustomView().findViewById(R.id.actionBarRightSecondText);
        ImageView imageView = (ImageView)this.actionBar.getCustomView().findViewById(R.id.actionBarRightSecondImage);
        // A non-empty text without a drawable goes to the second right text view; any drawable, or
        // an empty text, goes to the second right image. Both paths collapse the main right text.
        if (!string.isEmpty() && drawable == null) {
            ActionBarHelper.clearText(textView, true);
            ActionBarHelper.hideImage(imageView);
            this.styleTextButton(textView2, string, string2, null, onClickListener, bl);
        } else {
            ActionBarHelper.clearText(textView, true);
            ActionBarHelper.clearText(textView2, true);
            this.styleImageButton(imageView, string2, drawable, onClickListener, bl);
        }
    }

    /**
     * Only the tags back, close, cancel and list register the listener as the back action; any
     * other tag, null included, clears it. Example: tag "close" stores the listener, tag "done"
     * clears it.
     */
    public void setCompoundText(CharSequence charSequence, String string, Drawable drawable, View.OnClickListener onClickListener, Boolean bl, TextView textView) {
        this.styleTextButton(textView, charSequence, string, drawable, onClickListener, bl);
        if (!Objects.equals(string, "back") && !Objects.equals(string, "close") && !Objects.equals(string, "cancel") && !Objects.equals(string, "list")) {
            this.setBackAction(null, null);
            return;
        }
        this.setBackAction(onClickListener, string);
    }

    public void updateVisibility() {
        ViewGroup viewGroup = (ViewGroup)this.actionBar.getCustomView().findViewById(R.id.actionBarLeft).getParent();
        ViewGroup viewGroup2 = (ViewGroup)this.actionBar.getCustomView().findViewById(R.id.actionBarRight).getParent();
        // Both containers get one value: GONE (8) when no child of either is VISIBLE, else VISIBLE
        // (0). Example: all left children GONE but one right icon visible makes both VISIBLE.
        int n = this.allChildrenHidden(viewGroup) && this.allChildrenHidden(viewGroup2) ? 8 : 0;
        viewGroup.setVisibility(n);
        viewGroup2.setVisibility(n);
    }

}
