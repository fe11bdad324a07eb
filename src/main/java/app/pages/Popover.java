/*
 * Base fragment for the app's pages. On phones it returns whatever a subclass builds in
 * createChildView. On tablets, a page given an anchor view is wrapped in a popup frame and shown
 * through a HelpDialog, and positionPopup pads such a frame so its content sits beside a source
 * view with an arrow. newPopover records the parent and anchor, onCreateView builds or reuses the
 * popup frame, onViewCreated creates the dialog once, and dismissPopover and onDestroy tear it
 * down and refresh the page underneath. Pages are chained through parentPopover: each listens to
 * its parent's childManager back stack, and the static navigationLocked flag mutes that listener
 * for every page at once. The many NavigationListener and text callbacks are empty hooks for
 * subclasses.
 */
package app.pages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.control.Album;
import app.control.ControlScene;
import app.control.Cell;
import app.control.FixtureInfo;
import app.control.Unit;
import app.control.Network2;
import app.control.NavigationListener;
import app.control.Region;
import app.control.Scene;
import app.control.ParameterValue;
import app.core.bluetooth.Device;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.lang.reflect.Method;
import java.util.Objects;

public class Popover extends Fragment implements NavigationListener, FragmentManager.OnBackStackChangedListener, TextView.OnEditorActionListener, TextWatcher, View.OnClickListener
{
    /**
     * Shared by all pages because it is static; while true, onBackStackChanged returns at once.
     * newPopover and initPopupState set it back to false.
     */
    public static boolean navigationLocked;
    /**
     * Cached helper from getActionBarController. onStart, onConfigurationChanged and onDestroy
     * clear it so that the next call resolves it again.
     */
    public ActionBarHelper actionBar;
    /**
     * Back-stack size of childManager last seen by onBackStackChanged; a child page compares it
     * with the new size to spot growth.
     */
    public int backStackCount;
    /**
     * Dialog created in onViewCreated for a popup and cleared in dismissPopover and onDestroy; a
     * null value means no dialog is showing for this page.
     */
    public HelpDialog popupController;
    public View anchorView;
    /**
     * Handed to HelpDialog.createForView along with anchorView when the popup dialog is created.
     */
    public Rect anchorRect;
    /**
     * Filled lazily by attachListener through resolveFragmentManager, then reused for later
     * listener changes.
     */
    public FragmentManager childManager;
    /**
     * Root RelativeLayout of the popup frame built in onCreateView; while it is set, a later
     * onCreateView reuses it instead of inflating a new frame.
     */
    public ViewGroup popupLayout;
    public View.OnClickListener dismissListener;
    /**
     * Page whose childManager back stack this page listens to; initPopupState makes a parentless
     * popup its own parent.
     */
    public Popover parentPopover;
    /**
     * Parent kept only for anchored pages, which leave parentPopover null at creation; onDestroy
     * uses it to refresh the page underneath, then clears it.
     */
    public Popover pendingParent;
    /**
     * Set to true once positionPopup has applied its padding.
     */
    public boolean positioned;
    /**
     * Scroll position to restore in onResume; -1 means none was recorded.
     */
    public int scrollY = -1;
    /**
     * While true, updateNavigation(false) does not make this page the UI's current page.
     */
    public boolean inNavigation;
    public boolean pendingRemoval;
    public MainTabsFragment mainPageRef;

    /**
     * Returns the cached helper. On tablets it builds one for the action bar container next to
     * this page when the page's view sits directly in split_left, split_right or popupholder.
     * Otherwise the shared backHandler is returned and nothing is cached, so the check repeats on
     * every call. onConfigurationChanged and onStart clear actionBar so a new helper is built
     * afterwards.
     */
    public ActionBarHelper getActionBarController()
    {
        if (this.actionBar != null)
        {
            return this.actionBar;
        }
        else if (Casa.instance.isTablet())
        {
            View v = getView();
            if (v == null)
            {
                // The view is not created yet, so the shared helper is returned and nothing is
                // cached.
                return Casa.instance.ui.actionBarHelper;
            }
            else if (v.getParent() != null && v.getParent().getParent() != null)
            {
                // The action bar container is looked up in the grandparent, that is, in the layout
                // around the split pane or popup holder.
                View p = (View) v.getParent().getParent();
                int parentId = ((View) v.getParent()).getId();
                if (parentId == R.id.split_left || parentId == R.id.split_right || parentId == R.id.popupholder)
                {
                    ViewGroup abc = p.findViewById(R.id.actionBarContainer);
                    if (abc != null)
                    {
                        Log2.log("actionbarcontainer " + abc);
                        // Cached here, so later calls skip the view-tree walk until something
                        // clears actionBar.
                        this.actionBar = new ActionBarHelper(Casa.instance, true);
                        this.actionBar.attachTo(abc);
                        return this.actionBar;
                    }
                }
                return Casa.instance.ui.actionBarHelper;
            }
            else
            {
                return Casa.instance.ui.actionBarHelper;
            }
        }
        else
        {
            return Casa.instance.ui.actionBarHelper;
        }
    }

    @Override
    public View getView()
    {
        // On tablets a popup's root view is the popup frame; returning the first child of
        // popupholder lets callers see the page's own content, just as they would for a non-popup
        // page.
        View view = super.getView();

        if (Casa.instance.isTablet())
        {
            if (view instanceof RelativeLayout && view.getId() == R.id.popup)
            {
                ViewGroup parent = view.findViewById(R.id.popupholder);
                return parent.getChildAt(0);
            }
        }

        return view;
    }

    /**
     * Picks the group used as this page's content area, in this order: the page's own popup frame,
     * the parent's popup frame, the split pane holding the view, and then the activity-wide
     * search. onStop removes the help view from whatever this returns.
     */
    public ViewGroup getContentGroup()
    {
        if (Casa.instance.isTablet())
        {
            if (this.popupLayout != null)
            {
                return this.popupLayout;
            }
            else if (parentPopover != null && parentPopover.popupLayout != null)
            {
                return parentPopover.popupLayout;
            }
            else
            {
                View v = getView();
                if (v != null)
                {
                    View container = (View) v.getParent();
                    if (container != null)
                    {
                        int parentId = container.getId();
                        if (parentId == R.id.split_left || parentId == R.id.split_right)
                        {
                            return (ViewGroup) container;
                        }
                    }
                }

                return findContentGroup(Casa.instance);
            }
        }
        else
        {
            return findContentGroup(Casa.instance);
        }
    }

    /**
     * Tries the main view, then container, then the platform content view, and returns the first
     * that UI.findContentView finds.
     */
    public static ViewGroup findContentGroup(Casa act)
    {
        ViewGroup view = act.ui.findContentView(R.id.main);
        if (view != null)
        {
            return view;
        }
        else
        {
            view = act.ui.findContentView(R.id.container);
            if (view != null)
            {
                return view;
            }
        }

        return act.ui.findContentView(android.R.id.content);
    }

    /**
     * @return a new instance of the fragment
     */
    public static Popover newPopover(String className, Popover parent, View anchor, Rect anchorRect)
    {
        // Fragment.instantiate creates the class by name with no arguments; the cast throws
        // ClassCastException if the named class is not a Popover.
        Popover popover = (Popover) Popover.instantiate(Casa.instance, className, null);
        // Tablet only. With an anchor, the parent is held in pendingParent and parentPopover stays
        // null, so no listener is attached to the parent here; onDestroy refreshes that parent later.
        // Without an anchor, the page listens to its parent's back stack and shares the parent's
        // action bar when the parent is a popup.
        if (Casa.instance.isTablet())
        {
            popover.parentPopover = parent;
            popover.anchorView = anchor;
            popover.anchorRect = anchorRect;
            if (anchor != null)
            {
                popover.parentPopover = null;
                popover.pendingParent = parent;
            }
            if (popover.parentPopover != null)
            {
                // Remove first, then add, so that a listener already registered on the parent is
                // not added a second time.
                attachListener(popover.parentPopover, popover, false);
                attachListener(popover.parentPopover, popover, true);
                Popover.navigationLocked = false;
                if (popover.parentPopover.isPopup())
                {
                    // A child of a popup reuses the popup's cached action bar helper rather than
                    // building its own.
                    popover.actionBar = popover.parentPopover.actionBar;
                }
            }
        }

        return popover;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log2.log(this + "casa onConfigurationChanged newConfig=" + newConfig);
        super.onConfigurationChanged(newConfig);

        if (Casa.instance.isTablet())
        {
            if (isPopup() && popupLayout != null)
            {
                // Only a popup whose frame exists gets the delayed task; the 100 ms delay runs it
                // after the current configuration pass has been handled.
                UiUtils.postDelayed(Casa.instance, new ConfigChangeTask(this), 100);
            }
        }

        // The cached helper may belong to the old layout, so it is dropped and
        // getActionBarController builds a new one on its next call.
        actionBar = null;
    }

    public void onPopupLayout()
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Places the content by setting the frame's relative padding. The content box (w×h) is put
     * below, at the end, above or at the start of the source view, or centered on the screen, and
     * then an arrow pointing at the source is added. The view is the popup frame, and padding is
     * what leaves room around the content. A null view does nothing.
     */
    public void positionPopup(ViewGroup view, View sourceView, Rect sourceRect)
    {
        if (view == null)
        {
            return;
        }

        Resources resources = Casa.instance.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        // offy is the visible top inset. The usable height dh excludes it, and the source
        // rectangle is shifted up by the same amount so that every value is measured from the top
        // of the usable area.
        int offy = HelpDialog.getVisibleTopInset(Casa.instance);
        int dw = dm.widthPixels;
        int dh = dm.heightPixels - offy;

        Rect rect = new Rect(0, 0, dw, dh);

        int w;
        int h;

        if (sourceRect != null)
        {
            // The rectangle's size is scaled by density and capped at the usable area. For
            // example, 300×400 at density 2 on a 1200×1800 area gives w=600 and h=800.
            w = sourceRect.width();
            h = sourceRect.height();
            w = Math.min(dw, Math.round(w * dm.density));
            h = Math.min(dh, Math.round(h * dm.density));
        }
        else
        {
            // With no size given, the width is 60% of the shorter side and the height is 4/3 of
            // the width. On a 1200×1800 area that gives w=720 and h=960.
            int size = Math.min(dw, dh);
            w = Math.round(size * 0.6f);
            h = Math.round(w * (4 / 3f));
        }

        Log2.log("cw=" + dw + " ch=" + dh + " w=" + w + " h=" + h);

        Rect sourceRect2 = new Rect();
        if (sourceView != null)
        {
            sourceView.getGlobalVisibleRect(sourceRect2);
        }

        sourceRect2.offset(0, -offy);

        Log2.log("rect=" + rect + " sourceRect=" + sourceRect2 + " statTop=" + HelpDialog.getVisibleTopInset(Casa.instance)
                + " tops=" + HelpDialog.getTopSpace(Casa.instance));

        // centered by default
        int t = (dh - h) / 2;
        // Centered padding: for the 1200×1800 area and a 720×960 box, s=e=240 and t=b=420.
        int s = (dw - w) / 2;
        int e = s;
        int b = t;

        // direction of the popup relative to the source: 'b'elow, 'e'nd, 't'op, 's'tart or 'c'entered
        byte dir = 99;

        // toppad is 15 dp and the arrow is twice that; at density 2 that is 30 px and a 60 px
        // arrow. Each side needs the box plus toppad of room.
        int toppad = Math.round(dm.density * 30.0f / 2.0f);

        int spacetop = sourceRect2.top;
        int spaceleft = sourceRect2.left;
        int spaceright = dw - sourceRect2.right;
        int spacebottom = dh - sourceRect2.bottom;

        // A side is chosen only when the source view is visible with a non-empty area and is
        // attached to a parent; otherwise the box stays centered.
        if (sourceRect2.width() > 0 && sourceRect2.height() > 0 && sourceView != null && sourceView.getParent() != null)
        {
            int needh = h + toppad;
            int needw = w + toppad;

            // Sides are tried in the order below, end, above. If none fits but the start side
            // does, the last else picks the start side.
            if (spacebottom >= needh)
            {
                dir = 98;
            }
            else if (spaceright >= needw)
            {
                dir = 101;
            }
            else if (spacetop >= needh)
            {
                dir = 116;
            }
            else if (spaceleft < needw)
            {
                // Here no side has room. Ties stay with the side picked first, so another side
                // wins only when its shortfall is strictly smaller. Because every side is short,
                // asp1 equals need minus space, so diff is just the space on the chosen side.
                int asp1 = Math.abs(spacebottom - needh);
                int asp2 = Math.abs(spaceright - needw);
                if (asp2 < asp1)
                {
                    asp1 = asp2;
                    dir = 101;
                }
                else
                {
                    dir = 98;
                }

                int asp5 = Math.abs(spacetop - needh);
                if (asp5 < asp1)
                {
                    asp1 = asp5;
                    dir = 116;
                }

                int asp3 = Math.abs(spaceleft - needw);
                if (asp3 < asp1)
                {
                    asp1 = asp3;
                    dir = 115;
                }

                int diff = 0;

                if (dir == 101 || dir == 115)
                {
                    diff = needw - asp1;
                }
                else
                {
                    diff = needh - asp1;
                }

                // The chosen side is kept only when it offers more than 60% of what it needs,
                // otherwise the box is centered. With needh=1000, 900 px below keeps the below
                // side, while 300 px falls back to centered.
                if (diff > Math.round(0.60 * ((dir == 101 || dir == 115) ? needw : needh)))
                {
                    Log2.log("forced to " + (char) dir + " space=" + asp1);
                }
                else
                {
                    dir = 99;
                }
            }
            else
            {
                dir = 115;
            }
        }

        if (dir == 98 || dir == 116)
        {
            // Below or above: the vertical padding starts at the source edge, and the bottom
            // padding is never negative, so a short space shrinks the content rather than moving
            // it off screen.
            if (dir == 98)
            {
                t = sourceRect2.bottom;
                b = spacebottom - h;
                if (b < 0)
                {
                    b = 0;
                }
            }
            else
            {
                t = sourceRect2.top - h;
                if (t < 0)
                {
                    t = 0;
                }
                b = dh - sourceRect2.top;
            }

            // The box is centered horizontally on the source, then clamped to the screen. With
            // dw=1200, w=720 and a source centered at x=1100, s=740 and e=-260, so the box shifts
            // to s=480 and e=0.
            s = sourceRect2.left + sourceRect2.width() / 2 - w / 2;
            if (s < 0)
            {
                s = 0;
            }
            e = dw - (s + w);
            if (e < 0)
            {
                s += e;
                e = 0;
            }
        }
        else if (dir == 101 || dir == 115)
        {
            if (dir == 115)
            {
                // Start side: the end padding reaches from the source's left edge to the screen
                // end, and the start padding is clamped at zero.
                e = dw - sourceRect2.left;
                s = sourceRect2.left - w;
                if (s < 0)
                {
                    s = 0;
                }
            }
            else
            {
                s = sourceRect2.right;
                e = spaceright - w;

                if (e < 0)
                {
                    e = 0;
                }

            }
            // The box is centered vertically on the source; an overflow at the bottom moves it up
            // by the overflow, just as the horizontal case does.
            t = sourceRect2.top + sourceRect2.height() / 2 - h / 2;
            if (t < 0)
            {
                t = 0;
            }
            b = dh - (t + h);
            if (b < 0)
            {
                t += b;
                b = 0;
            }
        }

        // From API 24 the top inset is not added back, so t stays measured from the usable area;
        // on older versions t is moved down by offy.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 24)
        {
            offy = 0;
        }

        t += offy;

        if (dir != 99)
        {
            // An arrow from an earlier call is found by its tag and removed, so repeated
            // positioning leaves exactly one arrow.
            View old = view.findViewWithTag(R.drawable.popover_arrow);
            if (old != null)
            {
                Log2.log("removed old arrow");
                view.removeView(old);
            }
            ImageView arrow = new ImageView(Casa.instance);
            arrow.setTag(R.drawable.popover_arrow);
            Drawable d = UiUtils.getDrawable(Casa.instance, R.drawable.popover_arrow);
            arrow.setImageDrawable(d);

            arrow.setMinimumWidth(toppad * 2);
            arrow.setMaxWidth(toppad * 2);
            arrow.setMinimumHeight(toppad * 2);
            arrow.setMaxHeight(toppad * 2);

            float arrowX = -1;
            float arrowY = -1;
            float angel = 0;

            // Each side rotates the arrow to face the source, anchors it at the middle of the
            // facing source edge, and moves the content a further toppad away from the source so
            // the arrow fits in between.
            if (dir == 116)
            {
                angel = 180;
                arrowX = sourceRect2.centerX();
                arrowY = sourceRect2.top;
                t -= toppad;
                if (t < offy)
                {
                    t = offy;
                }
                b += toppad;
            }
            else if (dir == 98)
            {
                angel = 0;
                arrowX = sourceRect2.centerX();
                arrowY = sourceRect2.bottom;
                t += toppad;
                b -= toppad;
                if (b < 0)
                {
                    b = 0;
                }
            }
            else if (dir == 101)
            {
                angel = 270;
                arrowX = sourceRect2.right;
                arrowY = sourceRect2.centerY();
                s += toppad;
                e -= toppad;
                if (e < 0)
                {
                    e = 0;
                }
            }
            else if (dir == 115)
            {
                angel = 90;
                arrowX = sourceRect2.left;
                arrowY = sourceRect2.centerY();
                e += toppad;
                s -= toppad;
                if (s < 0)
                {
                    s = 0;
                }
            }

            view.addView(arrow, toppad * 2, toppad * 2);

            arrow.setRotation(angel);

            // The pivot is the arrow's center. The translation moves it from the content's
            // top-left corner (s, t - offy) so that its center lands on the source edge point.
            // Turning off padding clipping lets the arrow draw inside the padding area.
            arrow.setPivotX(toppad);
            arrow.setPivotY(toppad);
            arrow.setTranslationX(arrowX - toppad - s);
            arrow.setTranslationY(arrowY - toppad - (t - offy));
            view.setClipToPadding(false);

            Log2.log("set arrow at x=" + arrowX + " y=" + arrowY + " angel=" + angel + " size=" + toppad * 2 + " arrow=" + arrow);
        }

        Log2.log("dir=" + (char) dir + " s=" + s + " t=" + t + " e=" + e + " b=" + b);

        // setPaddingRelative swaps start and end in right-to-left layouts, so s and e follow the
        // layout direction.
        view.setPaddingRelative(s, t, e, b);

        positioned = true;

        updateWindowBackground();
    }

    public final void updateWindowBackground()
    {
        // Only FullScreenPage pages touch the window; the window ends with the shared UI
        // background set.
        if (this instanceof FullScreenPage)
        {
            Window window = Casa.instance.getWindow();
            window.setBackgroundDrawable(new Drawable()
            {
                @Override
                public void draw(Canvas canvas)
                {
                }

                @Override
                public void setAlpha(int alpha)
                {
                }

                @Override
                public void setColorFilter(ColorFilter colorFilter)
                {
                }

                @Override
                public int getOpacity()
                {
                    return 0;
                }
            });
            window.setBackgroundDrawable(Casa.instance.ui.background);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log2.log(this + " onResume");
        // Refreshes the back action of whichever helper currently serves this page.
        ActionBarHelper ah = getActionBarController();
        if (ah != null)
        {
            ah.handleBack();
        }

        View v = getView();
        if (v != null)
        {
            // The scroll task is posted only when scrollY has been set; -1 means none.
            if (scrollY != -1)
            {
                // The scroll is restored 10 ms after resume, through ScrollRunnable with the page
                // and its view.
                UiUtils.postDelayed(Casa.instance, new ScrollRunnable(this, v), 10);
            }
        }
    }

    public void requestCameraPermission(Intent intent, int requestCode)
    {
        // The intent and request code go to CameraPermissionCallback together with this page, to
        // be used once the CAMERA permission request completes.
        Casa.instance.requestPermissions(new CameraPermissionCallback(this, intent, requestCode), new String[]{Manifest.permission.CAMERA});
    }

    @Override
    public void onStart()
    {
        super.onStart();

        ActionBarHelper h = Casa.instance.ui.actionBarHelper;

        if (h != null)
        {
            // List pages show the parent bar and other non-popup pages hide it; popups leave
            // it as it is.
            if (this instanceof ListPage)
            {
                h.parentBar.show();
            }
            else if (!isPopup())
            {
                h.parentBar.hide();
            }
        }

        Log2.log(this + " onStart");

        // The container may have changed since the last start, so the cached helper is dropped and
        // resolved again on demand.
        actionBar = null;

        // A full-screen page shown as a popup or inside another page gets the shared background on
        // both the window and its own view.
        if (this instanceof FullScreenPage && (parentPopover != null || isPopup()))
        {
            updateWindowBackground();
            View view = getView();
            if (view != null)
            {
                view.setBackground(Casa.instance.ui.background);
            }
        }

        if (isPopup())
        {
            // Popups register again on every start; initPopupState removes before adding, so this
            // does not stack listeners.
            initPopupState();
        }

        onPopupLayout();

        // Passing false makes this page the UI's current page unless inNavigation is set.
        updateNavigation(false);

        limitTextToSingleLine(getView());
    }

    /**
     * True when the page is visible and either has no parent, the host back stack is empty, or the
     * top entry's name is the tag of this fragment. A back-stack entry only matches when it was
     * named with this page's tag.
     */
    public boolean isTopOfStack()
    {
        FragmentManager fm = getHostFragmentManager();
        int backStackSize = fm.getBackStackEntryCount();

        return isVisible() && (parentPopover == null || backStackSize == 0
                || fm.findFragmentByTag(fm.getBackStackEntryAt(backStackSize - 1).getName()) == this);
    }

    public static Rect createRect(int width, int height)
    {
        Rect rect = new Rect(0, 0, width, height);
        return rect;
    }

    /**
     * With completed true the page refreshes itself and the method returns false. Otherwise it may
     * become the current page and the method returns true.
     */
    public boolean updateNavigation(boolean completed)
    {
        Log2.log(this + " updateNavigation " + completed);

        if (completed)
        {
            if (isPopup())
            {
                // While restoreNavigation runs on a popup, parentPopover is null, so code reached
                // from the refresh sees no parent; the link is restored right after.
                Popover p = parentPopover;
                parentPopover = null;

                restoreNavigation();

                parentPopover = p;
            }
            else
            {
                restoreNavigation();
            }
            return false;
        }
        else
        {
            if (!inNavigation)
            {
                Casa.instance.ui.setCurrentPage(this);
            }

            return true;
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log2.log(this + " onStop");

        // Only a popup's own helper, not the shared one, has its back action cleared on stop.
        if (isPopup())
        {
            ActionBarHelper h = Casa.instance.ui.actionBarHelper;

            if (h != null)
            {
                if (actionBar != null && actionBar != h)
                {
                    actionBar.setBackAction(null, null);
                }
            }
        }

        if (Casa.instance.ui.currentPage != null)
        {
            // The help view is removed only while the UI has a current page, and from the group
            // getContentGroup picks for this page.
            Casa.instance.ui.removeHelpView(getContentGroup());
        }
    }

    public Casa getCasa()
    {
        return Casa.instance;
    }

    public void restoreNavigation()
    {
        UiUtils.refreshFragment(this);
    }

    /**
     * Walks the tree depth-first. Only TextViews that are not EditTexts and already have maxLines
     * of 1 are made single-line, and they get end ellipsizing only when none is set.
     */
    public static void limitTextToSingleLine(View view)
    {
        if (view instanceof ViewGroup)
        {
            ViewGroup ch = (ViewGroup) view;
            int n = ch.getChildCount();
            for (int i = 0; i < n; i++)
            {
                limitTextToSingleLine(ch.getChildAt(i));
            }
        }
        else if (view instanceof TextView && !(view instanceof EditText))
        {
            TextView tv = (TextView) view;
            if (tv.getMaxLines() == 1)
            {
                tv.setSingleLine();
                if (tv.getEllipsize() == null)
                {
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        }
    }

    /**
     * Depth-first search that checks each view before its children and returns the first one the
     * input method manager reports as active, or null when none is.
     */
    public static View findActiveView(InputMethodManager imm, View view)
    {
        if (view == null)
        {
            return null;
        }

        if (imm.isActive(view))
        {
            Log2.log("foundActiveView " + view);
            return view;
        }

        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            int n = group.getChildCount();
            for (int i = 0; i < n; i++)
            {
                View child = group.getChildAt(i);
                View active = findActiveView(imm, child);
                if (active != null)
                {
                    if (active != child)
                    {
                        Log2.log("foundActive View from " + child);
                    }
                    return active;
                }
            }
        }

        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // On tablets a non-popup ScrollablePage is limited to a 500 dp wide column by adding equal
        // side padding. With dw=2000 and density 2, maxwidth=1000 and pad=500 on each side. The
        // padding is added to the existing padding, on the ScrollView's first child if the root is
        // a ScrollView.
        boolean adjustBounds = Casa.instance.isTablet() && this instanceof ScrollablePage && !isPopup();

        if (adjustBounds)
        {
            Resources resources = Casa.instance.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();

            int dw = dm.widthPixels;

            int maxwidth = Math.round(dm.density * 500.0f);

            int pad = (dw - maxwidth) / 2;

            Log2.log(this + " dw=" + dw + " mw=" + maxwidth + " pad=" + pad);

            if (dw > maxwidth)
            {
                View content = view;
                if (view instanceof ScrollView)
                {
                    content = ((ViewGroup) view).getChildAt(0);
                }

                content.setPadding(pad + content.getPaddingLeft(), content.getPaddingTop(), pad + content.getPaddingRight(), content.getPaddingBottom());
            }
        }

        if (isPopup())
        {
            if (popupLayout != null)
            {
                if (popupLayout == view)
                {
                    // The dialog is created only when the view is the popup frame itself and no
                    // dialog exists yet, and it is shown through the activity's fragment manager
                    // with the tag "Popup".
                    if (popupController == null)
                    {
                        HelpDialog popup = HelpDialog.createForView(Casa.instance, view, anchorView, this, anchorRect);
                        popup.show(Casa.instance.getSupportFragmentManager(), "Popup");
                        popupController = popup;
                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // setOnScrollChangeListener needs API 23. For a popup it goes on the page content
            // inside popupholder, not on the frame.
            if (isPopup() && popupLayout != null && popupLayout == view)
            {
                FrameLayout holder = view.findViewById(R.id.popupholder);
                if (holder != null)
                {
                    view = holder.getChildAt(0);
                }
            }

            view.setOnScrollChangeListener(new ScrollChangeListener(this));
        }

        Casa.instance.ui.relocateIndicators();
    }

    /*
     * Popup behavior. If onCreateView is called with a non null anchor view, this page will behave like a popup.
     */

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log2.log(this + "onCreateView container=" + container);

        if (anchorView != null && popupLayout != null)
        {
            // The frame already exists: the holder's old content is replaced with the newly
            // created child view, and the frame is returned again with its click listener and
            // state restored.
            FrameLayout holder = popupLayout.findViewById(R.id.popupholder);
            View content = (ViewGroup) createChildView(inflater, holder, savedInstanceState);
            holder.removeAllViews();
            if (content != null)
            {
                if (content.getParent() != null)
                {
                    ((ViewManager) content.getParent()).removeView(content);
                }
                holder.addView(content);
            }
            // The tag keeps the dismiss listener on the frame; dismissPopover clears it before
            // dismissing.
            popupLayout.setTag(dismissListener);
            popupLayout.setOnClickListener(dismissListener);
            initPopupState();
            return popupLayout;
        }
        else if (anchorView != null)
        {
            if (container != null)
            {
                // The container is made transparent so the area around the popup content does not
                // paint over the page below.
                container.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.transparent));
            }
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.popup, container, false);
            FrameLayout holder = layout.findViewById(R.id.popupholder);
            /*
             * Block touch.
             */
            holder.setOnTouchListener(TouchBlocker.INSTANCE);
            // detachFromParent makes sure the content has no parent, since addView throws
            // IllegalStateException for a view that already has one.
            View content = (ViewGroup) detachFromParent(createChildView(inflater, holder, savedInstanceState));
            if (content != null)
            {
                holder.addView(content);
                // Content without any EditText gets a hidden one. It goes into the ScrollView's
                // child when the content is a ScrollView, and only into a ViewGroup.
                if (!containsEditText(content))
                {
                    Log2.log("adding dummy edittext to " + content);
                    EditText ed = new EditText(Casa.instance);
                    ed.setVisibility(View.GONE);
                    if (content instanceof ScrollView)
                    {
                        ViewGroup sc = (ViewGroup) content;
                        content = sc.getChildAt(0);
                    }
                    if (content instanceof ViewGroup)
                    {
                        ViewGroup vg = (ViewGroup) content;
                        vg.addView(ed);
                    }
                }
            }

            // Clicks on the frame outside the touch-blocking holder go to BackClickListener for
            // this page.
            dismissListener = new BackClickListener(this);

            layout.setOnClickListener(dismissListener);
            layout.setTag(dismissListener);

            this.popupLayout = layout;

            initPopupState();

            return layout;
        }
        else
        {
            // A non-popup page returns the subclass's content directly, which may be null with the
            // default createChildView.
            View content = detachFromParent(createChildView(inflater, container, savedInstanceState));
            return content;
        }
    }

    /**
     * Depth-first search that returns true at the first EditText found, and false for a null view
     * or a non-group view.
     */
    public static boolean containsEditText(View view)
    {
        if (view instanceof EditText)
        {
            return true;
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup parent = (ViewGroup) view;

            for (int i = 0; i < parent.getChildCount(); i++)
            {
                View child = parent.getChildAt(i);
                if (containsEditText(child))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A popup without a parent becomes its own parentPopover, so it listens to the back stack of
     * its own child manager. Remove-then-add keeps one registration when this runs again from
     * onCreateView and onStart.
     */
    public final void initPopupState()
    {
        if (parentPopover == null)
        {
            parentPopover = this;
        }

        attachListener(parentPopover, this, false);
        attachListener(parentPopover, this, true);
        navigationLocked = false;
    }

    /**
     * Removes the view from any ViewGroup parent so that it can be added to a new holder; a null
     * view is returned unchanged.
     */
    public final View detachFromParent(View holder)
    {
        if (holder != null)
        {
            ViewParent parent = holder.getParent();
            if (parent instanceof ViewGroup)
            {
                Log2.log(this + " should not happen: view " + holder + " has parent " + parent);
                ((ViewGroup) parent).removeView(holder);
            }
        }

        return holder;
    }

    /**
     * Subclasses override this to build their content. The null default leaves a popup's holder
     * empty and a plain page without a view.
     */
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /*
         * Default implementation.
         */
        Log2.log(this + " childCreateView");

        return null;
    }

    /**
     * Does nothing without a popup controller. The controller is cleared afterwards, so the calls
     * from onDestroy and onDetach dismiss only once.
     */
    public void dismissPopover()
    {
        if (popupController != null)
        {
            // The frame's tag is cleared before the controller handles the dismiss click, with a
            // null view.
            popupLayout.setTag(null);

            popupController.onClick(null);

            popupController = null;
        }
        else
        {
            return;
        }
        ActionBarHelper ac = this.actionBar;
        if (ac != null)
        {
            // Only a cached helper of this page has its actions reset.
            ac.resetActions(false, this);
        }
        updateWindowBackground();
    }

    public void onBeforeShow()
    {
    }

    public void onAfterShow()
    {
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    public void onBackStackChanged()
    {
        // A locked state skips both the navigation refresh and the back action update.
        if (navigationLocked)
        {
            return;
        }

        if (isTopOfStack())
        {
            // skip the navigation update when the parent's back stack has grown
            boolean update = true;
            if (parentPopover != null && parentPopover.childManager != null)
            {
                int previous = parentPopover.backStackCount;
                parentPopover.backStackCount = parentPopover.childManager.getBackStackEntryCount();
                if (parentPopover.backStackCount > previous)
                {
                    update = false;
                }
            }

            if (update)
            {
                updateNavigation(true);
            }

            // The back action is refreshed even when the navigation update was skipped.
            ActionBarHelper ah = getActionBarController();
            if (ah != null)
            {
                ah.handleBack();
            }
        }
    }

    /**
     * Returns the container id that holds this page's content. Walking up the parent chain, the
     * first popup ancestor gives popupholder, and the root page gives 0 when it is a popup and the
     * platform content id otherwise. A popup that is its own parent is caught by the first branch,
     * so the recursion ends.
     */
    public int getParentId()
    {
        if (parentPopover != null)
        {
            if (parentPopover.isPopup())
            {
                return R.id.popupholder;
            }
            else
            {
                return parentPopover.getParentId();
            }
        }

        return isPopup() ? 0 : android.R.id.content;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log2.log(this + " onDestroy");
        // Stops listening to the parent's back stack before anything else is torn down.
        attachListener(parentPopover, this, false);
        // For an anchored page, the page underneath is refreshed. That is pendingParent itself
        // when the host back stack is empty, otherwise whatever Popover sits in pendingParent's
        // container id. BigPhotoFragment pages are refreshed and others are made the current page,
        // and the back action of the refreshed page's helper is updated.
        if (pendingParent != null)
        {
            FragmentManager target = getHostFragmentManager();
            ActionBarHelper ac = null;
            if (target.getBackStackEntryCount() == 0)
            {
                Popover parent = pendingParent;
                parent.updateNavigation(parent.isRootPage());
                ac = parent.getActionBarController();
            }
            else
            {
                Fragment fm = target.findFragmentById(pendingParent.getParentId());
                if (fm instanceof Popover)
                {
                    Popover parent = (Popover) fm;
                    parent.updateNavigation(parent.isRootPage());
                    ac = parent.getActionBarController();
                }
            }
            if (ac != null)
            {
                ac.handleBack();
            }
            actionBar = null;
            pendingParent = null;
        }
        // After the dismiss, the page's references to the frame, the dialog and the helper are all
        // cleared.
        dismissPopover();
        actionBar = null;
        popupLayout = null;
        popupController = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log2.log(this + " onDestroyView");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Log2.log(this + " onDetach");
        // dismissPopover clears the controller, so this does nothing when onDestroy has already
        // dismissed it.
        dismissPopover();

        if (this instanceof MainTabsFragment)
        {
            UI ui = Casa.instance.ui;
            MainTabsFragment pg = (MainTabsFragment) this;

            // mainPages is shared, so every change to it locks on the list; onAttach adds pages the same
            // way.
            synchronized (ui.mainPages)
            {
                ui.mainPages.remove(pg);
                Log2.log("removeMainpage size=" + ui.mainPages.size() + " page=" + pg);
            }
        }
    }

    @Override
    public String toString()
    {
        // Used by every log line in this class: simple class name, fragment tag and hash code.
        return getClass().getSimpleName() + "{" + getTag() + ", " + hashCode() + "} ";
    }

    public boolean isPopup()
    {
        boolean pop = false;
        if (anchorView != null)
        {
            try
            {
                // getMethod returns the most-derived public onCreateView, and Method.equals
                // compares the declaring class, name and parameter types. A subclass override
                // therefore makes the two differ, and a page without an anchor is never a popup.
                Method m1 = this.getClass().getMethod("onCreateView", LayoutInflater.class, ViewGroup.class, Bundle.class);
                Method m2 = Popover.class.getMethod("onCreateView", LayoutInflater.class, ViewGroup.class, Bundle.class);

                /*
                 * Only a page that keeps the default onCreateView is shown as a popup.
                 */
                pop = Objects.equals(m1, m2);
            }
            catch (NoSuchMethodException e)
            {
                Log2.error(this + "isPopup " + e, e);
            }
        }

        return pop;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    public void onPrepareAnimation()
    {
    }

    /**
     * Attaching creates the popover's childManager first if needed, while detaching with no
     * manager does nothing; a null popover is ignored in both cases.
     */
    public static void attachListener(Popover popover, FragmentManager.OnBackStackChangedListener listener, boolean attach)
    {
        if (popover != null)
        {
            if (attach)
            {
                if (popover.childManager == null)
                {
                    popover.childManager = popover.resolveFragmentManager();
                }

                popover.childManager.addOnBackStackChangedListener(listener);
            }
            else
            {
                if (popover.childManager != null)
                {
                    popover.childManager.removeOnBackStackChangedListener(listener);
                }
            }
        }
    }

    public void onAnimationStart()
    {
    }

    public void onAnimationEnd()
    {
    }

    /**
     * Selection commands of the scene toolbar, handed to the page it shows; pages that pick
     * lamps override them.
     */
    public void onPlus()
    {
    }

    public void onMinus()
    {
    }

    public void selectAll()
    {
    }

    public void deselectAll()
    {
    }

    public void invertSelection()
    {
    }

    /**
     * Asks the page that holds this one to redraw; pages held by another page pass it on.
     */
    public void refreshParent()
    {
    }

    /**
     * The manager this page lives in: its parent's child manager, or the activity's manager when
     * it has no parent.
     */
    public FragmentManager getHostFragmentManager()
    {
        if (parentPopover != null)
        {
            return parentPopover.resolveFragmentManager();
        }

        return Casa.instance.getSupportFragmentManager();
    }

    /**
     * The manager new pages go into: a popup's own child manager, otherwise the first popup
     * ancestor's manager, or the host manager for a plain root page.
     */
    public FragmentManager getTargetFragmentManager()
    {
        if (isPopup())
        {
            return resolveFragmentManager();
        }

        if (parentPopover != null)
        {
            return parentPopover.getTargetFragmentManager();
        }

        return getHostFragmentManager();
    }

    public FragmentManager resolveFragmentManager()
    {
        // Falls back to the activity's fragment manager when isAdded() is false.
        if (isAdded())
        {
            return getChildFragmentManager();
        }
        else
        {
            return Casa.instance.getSupportFragmentManager();
        }
    }

    /**
     * Climbs the parent chain and stops at the first popup; a self-parented popup stops at once
     * because it is a popup.
     */
    public boolean hasPopupAncestor()
    {
        boolean pop = isPopup();
        if (pop)
        {
            return pop;
        }
        if (parentPopover != null)
        {
            return parentPopover.hasPopupAncestor();
        }
        return pop;
    }

    /**
     * All NavigationListener callbacks from here on are empty; subclasses override the ones they
     * react to.
     */
    @Override
    public void onSceneActivated(Scene scene)
    {
    }

    @Override
    public void onSceneRemoved(Scene scene)
    {
    }

    @Override
    public void onUnitAdded(Unit object)
    {
    }

    @Override
    public void onCellAdded(Cell object)
    {
    }

    @Override
    public void onDeviceFound(Device device)
    {
    }

    @Override
    public void onSceneAdded(Scene object)
    {
    }

    @Override
    public void onUnitChanged(Unit object)
    {
    }

    @Override
    public void onAlbumAdded(Album object)
    {
    }

    @Override
    public void onDeviceConnected(Device object)
    {
    }

    @Override
    public void onDeviceLost(Device object)
    {
    }

    @Override
    public void onUnitRemoved(Unit object)
    {
    }

    @Override
    public void onBrightnessChanged(ControlScene listener)
    {
    }

    @Override
    public void onRegionChanged(Region object)
    {
    }

    @Override
    public void onRegionRemoved(Region object)
    {
    }

    @Override
    public void onDomainChanged(Domain domain)
    {
    }

    @Override
    public void onFixtureInfoChanged(FixtureInfo fixtureInfo)
    {
    }

    @Override
    public void onNetworkSynced(Network2 network)
    {
    }

    @Override
    public void onRegionAdded(Region region)
    {
    }

    @Override
    public void onStatusChanged(ParameterValue listener)
    {
    }

    @Override
    public void onNetworkOpened(Network2 network)
    {
    }

    @Override
    public void onNetworkClosed(Network2 network)
    {
    }

    @Override
    public void onSceneChanged(Scene scene)
    {
    }

    @Override
    public void onNetworkUpdated(Network2 network)
    {
    }

    @Override
    public void onNetworkDisconnected(Network2 network)
    {
    }

    @Override
    public void onDomainRemoved(Domain domain)
    {
    }

    @Override
    public void onNetworkConnected(Network2 network)
    {
    }

    @Override
    public void onAlbumRemoved(Album object)
    {
    }

    @Override
    public void onAlbumChanged(Album object)
    {
    }

    @Override
    public void onDeviceChanged(Device object)
    {
    }

    @Override
    public void onCellRemoved(Cell object)
    {
    }

    @Override
    public void onCellChanged(Cell object)
    {
    }

    @Override
    public void onUnitStateChanged(Unit object)
    {
    }

    @Override
    public void onUnitOnline(Unit object)
    {
    }

    @Override
    public void onUnitOffline(Unit object)
    {
    }

    @Override
    public void onNetworkChanged(Network2 network)
    {
    }

    @Override
    public void onNetworkRemoved(Network2 network)
    {
    }

    @Override
    public void onNetworkAdded(Network2 network)
    {
    }

    @Override
    public void onRefresh()
    {
    }

    public boolean isRootPage()
    {
        // Only BigPhotoFragment counts as a root page; onDestroy passes this as the completed flag
        // when refreshing a parent.
        return this instanceof BigPhotoFragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log2.log(this + " onAttach cotext=" + context);

        if (this instanceof MainTabsFragment)
        {
            UI ui = Casa.instance.ui;
            MainTabsFragment pg = (MainTabsFragment) this;

            synchronized (ui.mainPages)
            {
                // Remove, then add, so the page is listed once and moves to the end when attached
                // again; onDetach removes it under the same lock.
                ui.mainPages.remove(pg);
                ui.mainPages.add(pg);
                Log2.log("addMainpage size=" + ui.mainPages.size() + " page=" + pg);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(null);

        // Pages add no entries to the options menu.
        setHasOptionsMenu(false);

        Log2.log(this + "onCreate");
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Returning false leaves the editor action unhandled, so the default handling still runs.
        return false;
    }
}
