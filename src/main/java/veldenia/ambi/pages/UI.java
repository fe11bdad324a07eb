/*
 * Acts as the app's central screen controller, bound to an Android lifecycle. On create it applies
 * the theme, locale and background and builds the scanner page; on start it adds that page and
 * schedules a DelayedUiTask every 1000 after 500, and `run` wraps `pollStatus`. Each poll updates
 * the cloud and connection indicators. While no overlay or controls page is showing, it advances
 * `ticks`, which gate update and message dialogs, firmware reminders, device and Hue discovery
 * pages, and automatic network opening. Flags such as `navigationAllowed`, `networkPageOpened` and
 * `networksShown` are shared between polling and the navigation methods, so no page is opened
 * twice. Stop and destroy cancel the timer, reset the indicator singletons and release pages and
 * devices.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.hue.HueConnector;
import veldenia.ambi.gcm.Gcm;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import lighting.core.ui.ConflictPage;

import app.core.bluetooth.Device;
import app.bluetooth.device.BooleanCallback;
import app.bluetooth.device.BtDevice;
import app.cloud.request.CloudRequest;
import app.gateway.hue.GatewayState;
import app.gateway.hue.HueGateway;
import app.util.Log2;
import app.util.UiUtils;
import app.util.Util;

import app.control.ColorControl;
import app.control.ColorSource2;
import app.control.FixtureControlType;
import app.control.FirmwareGrade;
import app.control.FixtureInfo;
import app.control.Network2;
import app.control.NetworkStatus;
import app.control.Profile;
import app.control.Site;
import app.control.SliderControl;
import app.control.Unit;

import app.pages.AboutPage;
import app.pages.ActionBarHelper;
import app.pages.BaseControlView;
import app.pages.ColorWheelPicker;
import app.pages.ControlsPage;
import app.pages.DeviceFoundPage;
import app.pages.DevicePage;
import app.pages.ClearFlagClickListener;
import app.pages.DomainSelectListener;
import app.pages.FormListener;
import app.pages.FullScreenPage;
import app.pages.HelpClickListener;
import app.pages.HelpDialog;
import app.pages.HelpViewAttachListener;
import app.pages.HueGatewayPage;
import app.pages.JsonDialogListener;
import app.pages.ListPage;
import app.pages.MainTabsFragment;
import app.pages.MenuDialog;
import app.pages.NetworkListPage;
import app.pages.NetworkUpgradePage;
import app.pages.NfcSettingsFragment;
import app.pages.NoOpDialogListener;
import app.pages.OverlayMover;
import app.pages.Popover;
import app.pages.ScanIndicator;
import app.pages.ScanScheduler;
import app.pages.SelectNetworkCallback;
import app.pages.ShowDevicesListener;
import app.pages.SitesPage;
import app.pages.StoreLinkClickListener;
import app.pages.SyncFeedback;
import app.pages.DelayedUiTask;
import app.pages.UpdateNotifyListener;
import app.pages.UserPage;
import app.pages.ViewMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Doubles as a LifecycleObserver, so its annotated methods follow the activity's lifecycle, and as
 * a Runnable whose `run` performs one status poll.
 */
public class UI extends BaseControlView implements LifecycleObserver, Runnable {
    /**
     * Static, so it outlives this instance. The constructor seeds it from the "previousNetwork"
     * preference, `openNetwork` rewrites it for non-demo networks, and `refreshNetworks` uses it
     * to reopen that network when `rememberLastNetwork` is set.
     */
    public static String previousNetworkName;
    public final Casa activity;
    public final Gcm gcm;
    public final Domain domain;
    public final CloudConnector cloudConnector;
    public final BluetoothConnector bluetoothConnector;
    public Drawable background;
    public final FragmentManager fragmentManager;
    public ControlsPage controlsPage;
    public ListPage scannerPage;
    public DeviceFoundPage deviceFoundPage;
    /**
     * Starts true and is set true again on each start. `refreshNetworks` clears it when it asks
     * for a login on a failed network, so that prompt appears at most once per start.
     */
    public boolean autoOpenPending;
    /**
     * Set once a network, device-found or Hue page has been opened automatically. While it is set,
     * `pollStatus` skips Hue discovery and limits device checks to an existing, hidden
     * device-found page.
     */
    public boolean networkPageOpened;
    public UiUtils.DialogHandle scanHelpDialog;
    /**
     * Makes sure the "nothing found" help dialog is shown only once until `returnToSplashScreen`
     * resets it.
     */
    public boolean scanHelpShown;
    /**
     * Set by `openNetworkList`. It stops `refreshNetworks` from navigating on its own after the
     * user has been shown the list.
     */
    public boolean networksShown;
    /**
     * Automatic navigation in `refreshNetworks` needs this to be true. Opening any page, whether
     * by the user or automatically, clears it.
     */
    public boolean navigationAllowed;
    /**
     * These three counts feed the scanner badges in `updateCounts`. The device badge shows
     * `deviceCount` plus `hueCount`.
     */
    public int networkCount;
    public int deviceCount;
    public int hueCount;
    /**
     * Incremented once per poll, but only while nothing covers the splash screen. Discovery waits
     * until `ticks` exceeds 3, and the badges wait until it reaches 2.
     */
    public int ticks;
    /**
     * Catches up with `ticks` only on polls where the scanner page is not visible. The difference
     * `ticks - lastTicks` therefore counts the polls the scanner has been visible in a row.
     */
    public int lastTicks;
    public Popover currentPage;
    public ScanScheduler schedulerTask;
    public NfcSettingsFragment nfcPage;
    public Network2 currentNetwork;
    public final HueConnector hueConnector;
    /**
     * Guarded by synchronizing on the list itself. `getPage(false)` reads the first entry and
     * `getPage(true)` reads the last.
     */
    public final List<MainTabsFragment> mainPages = new ArrayList<>();
    /**
     * Filled by `bluetoothConnector.collectDevices`. Every loop over it, here and in
     * `clearNotifications`, synchronizes on this list.
     */
    public final ArrayList<Device> foundDevices = new ArrayList<>();
    /**
     * Devices that have already caused a device-found page. A device is announced only once until
     * `clearNotifications` empties this list.
     */
    public final Collection<Device> notifiedDevices = new ArrayList<>();
    public MessageCallback messageCallback;
    public DimmerView dimmerView;
    /**
     * Non-null while the dimmer is on screen. `hasOverlay` counts it, and `closeDimmer` acts only
     * when it is set.
     */
    public DimmerView shownDimmerView;
    public final SharedPreferences preferences;
    /**
     * The tag of each help view holds the ViewGroup it belongs to. `findHelpView`,
     * `removeHelpViews` and `reattachHelpViews` all use that tag as the key.
     */
    public final List<View> helpViews = new ArrayList<>();
    public ActionBarHelper actionBarHelper;
    public HelpDialog overlayPage;
    public WebView webView;
    public ConflictPage conflictPage;
    public ActivityResultCallback<ActivityResult> barcodeCallback;
    public ActivityResultCallback<ActivityResult> scanResultListener;

    public interface MessageCallback {
        void onMessage(String text);
    }

    /**
     * Registers as a lifecycle observer only after every field is assigned. If the lifecycle is
     * already past CREATED, the missed events are delivered during `addObserver`, so `onCreate`
     * may run inside this constructor.
     */
    public UI(Lifecycle lifecycle, Casa activity, FragmentManager fm, SharedPreferences prefs, Gcm gcm,
              Domain domain, CloudConnector cloudConnector, BluetoothConnector bluetoothConnector,
              HueConnector hueConnector) {
        this.activity = activity;
        this.fragmentManager = fm;
        preferences = prefs;
        this.gcm = gcm;
        this.domain = domain;
        this.cloudConnector = cloudConnector;
        this.bluetoothConnector = bluetoothConnector;
        this.hueConnector = hueConnector;

        navigationAllowed = autoOpenPending = true;
        // Uses the current static value as the default, so a name already known in this process
        // survives when the preference is missing.
        previousNetworkName = prefs.getString("previousNetwork", previousNetworkName);
        lifecycle.addObserver(this);
    }

    /**
     * A non-null `timer` means polling is active. `pollStatus` stops itself if it finds `timer`
     * null.
     */
    public Timer timer;
    public TimerTask timerTask;
    public boolean running;

    /**
     * Lazily builds the process-wide ScanIndicator under the class lock. `onStop` sets the
     * instance to null, so the first call after a restart builds a new indicator for the current
     * activity.
     */
    public final synchronized ScanIndicator getScanIndicator() {
        ScanIndicator indicator;
        synchronized (ScanIndicator.class) {
            if (ScanIndicator.instance == null) {
                ScanIndicator.instance = new ScanIndicator(activity);
            }
            indicator = ScanIndicator.instance;
        }
        return indicator;
    }

    /**
     * Same lazy singleton pattern as `getScanIndicator`, applied to SyncFeedback. `onStop` also
     * resets this instance.
     */
    public synchronized SyncFeedback getStatusBanner() {
        SyncFeedback feedback;
        synchronized (SyncFeedback.class) {
            if (SyncFeedback.instance == null) {
                SyncFeedback.instance = new SyncFeedback(activity);
            }
            feedback = SyncFeedback.instance;
        }
        return feedback;
    }

    /**
     * Null or empty arrays are ignored. Each remaining view goes through `applyFilterTo` with the
     * same flags.
     */
    public void applyFilterToViews(View[] views, boolean horizontal, boolean off) {
        if (views != null && views.length > 0) {
            for (View v : views) applyFilterTo(v, horizontal, off);
        }
    }

    /**
     * Returns true only when an update dialog was shown. A null or empty object, or an installed
     * version that Util.parseVersion does not rank below the offered one, shows nothing.
     */
    public boolean checkUpdate(JSONObject update) {
        // Returns with no dialog when there is no update information at all.
        if (update == null || update.length() == 0) return false;
        String v = update.optString("version", null);
        // With no "version" key, the comparison is skipped and the offer counts as newer than the
        // installed version.
        if (v != null && Util.parseVersion(activity.getVersionName()) >= Util.parseVersion(v)) return false;
        boolean forced = update.optBoolean("forced");
        // A dialog that is not forced appears once per offered version. For example, with v "2.0"
        // and `lastUpdateVersion` "2.0", nothing is shown. A missing version matches a null
        // `lastUpdateVersion` in the same way.
        if (!forced && Objects.equals(v, domain.lastUpdateVersion)) {
            return false;
        }
        // Saves the offered version before showing the dialog, so the once-per-version check in
        // later polls already sees it.
        if (v != null && !Objects.equals(domain.lastUpdateVersion, v)) {
            domain.lastUpdateVersion = v;
            domain.save();
        }
        // A forced update passes -1 in place of a cancel label and uses the forced title and
        // message.
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(activity, forced ? R.string.app_update_forced_title : R.string.app_update_title,
            null,
            forced ? R.string.app_update_forced_message_android : R.string.app_update_message_android,
            null, R.string.btn_goto_play_store, new StoreLinkClickListener(this),
            forced ? -1 : R.string.btn_cancel, null);
        builder.setNeutralButton(R.string.btn_more_info, new JsonDialogListener(this, update));
        UiUtils.showDialog(activity, "Update", builder, false);
        return true;
    }

    /**
     * Runs only once: after the next layout of the view it is attached to, it brings the anchor to
     * the front and then removes itself.
     */
    public static final class BringToFrontListener implements View.OnLayoutChangeListener {
        final private View anchorView;

        public BringToFrontListener(View v) {
            anchorView = v;
        }

        @Override public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            anchorView.bringToFront();
            view.removeOnLayoutChangeListener(this);
        }
    }

    /**
     * Dimmer layout is used by every vendor except Occhio and SkyLux.
     */
    public boolean usesDimmerLayout() {
        return isStandardVendor() && !domain.hasFeature(Profile.Vendor.SkyLux);
    }

    /**
     * A ViewGroup is followed down through its first child only. A TextView loses only its leading
     * compound drawable. Any other view becomes GONE.
     */
    public static void hideView(View view) {
        if (view instanceof ViewGroup) {
            hideView(((ViewGroup) view).getChildAt(0));
        } else if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            Drawable[] drawables = textView.getCompoundDrawablesRelative();
            // Drop the leading icon, keep the other compound drawables
            if (drawables != null && drawables[0] != null) {
                drawables[0] = null;
                textView.setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3]);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Always passes `off` as false.
     */
    public void applyFilter(View view, boolean horizontal) {
        applyFilterTo(view, horizontal, false);
    }

    /**
     * Tints the leading compound drawable of a TextView, or the image of an ImageView, for the
     * vendors listed below. For a ViewGroup, the first child goes through `applyFilter`, which
     * uses `off` = false. A horizontal view on an Occhio domain is hidden through `hideView`
     * instead of tinted.
     */
    public void applyFilterTo(View view, boolean horizontal, boolean off) {
        if (view == null) return;
        if (view instanceof ViewGroup) {
            applyFilter(((ViewGroup) view).getChildAt(0), horizontal);
            return;
        }
        if (!horizontal || isStandardVendor()) {
            LightingColorFilter f = UiUtils.highlightFilter;
            if (domain.hasFeature(Profile.Vendor.Osram, Profile.Vendor.Tridonic,
                Profile.Vendor.Zumtobel, Profile.Vendor.RIDI,
                Profile.Vendor.Sylvania, Profile.Vendor.SylvaniaDark, Profile.Vendor.PRACHT,
                Profile.Vendor.SkyLux, Profile.Vendor.Siteco, Profile.Vendor.Duravit, Profile.Vendor.Schreder,
                Profile.Vendor.DesignOffices, Profile.Vendor.Coelux, Profile.Vendor.LuceLight)) {
                // Checks run in order and the first match wins. SkyLux with `off` false gets the
                // tab filter. SkyLux with `off` true falls through to the Duravit, Coelux and
                // Schreder checks. Schreder tints only when `off` is true and returns untouched
                // otherwise. All other listed vendors keep `highlightFilter`.
                if (domain.hasFeature(Profile.Vendor.SkyLux) && !off) f = UiUtils.highlightTabFilter;
                else if (domain.hasFeature(Profile.Vendor.Duravit)) f = UiUtils.alternateFilter;
                else if (domain.hasFeature(Profile.Vendor.Coelux)) f = UiUtils.highlightDarkFilter;
                else if (domain.hasFeature(Profile.Vendor.Schreder)) {
                    if (!off) return;
                    else f = UiUtils.highlightDarkFilter;
                }
                if (view instanceof TextView) {
                    final TextView tf = (TextView) view;
                    Drawable[] d2 = tf.getCompoundDrawablesRelative();
                    if (d2 != null && d2[0] != null) {
                        // `mutate` gives this view its own drawable state. Without it, the tint
                        // would spread to other views that share the drawable loaded from
                        // resources.
                        d2[0].mutate().setColorFilter(f);
                    }
                } else if (view instanceof ImageView) {
                    final ImageView im = (ImageView) view;
                    im.setColorFilter(f);
                }
            }
        } else hideView(view);
    }

    /**
     * While this is true, `pollStatus` neither advances `ticks` nor opens dialogs or pages. Any
     * one of the dimmer, the help overlay, a menu, a dialog or the web view is enough.
     */
    public Boolean hasOverlay() {
        return shownDimmerView != null || overlayPage != null ||
            MenuDialog.showing || UiUtils.dialogShown || webView != null;
    }

    public static void hideViews(View[] views) {
        if (views.length > 0) {
            for (View view : views) {
                hideView(view);
            }
        }
    }

    /**
     * Rebuilds the fragment stack so that only the scanner page remains and the auto-navigation
     * state starts fresh, with ticks (and the mark the splash passes count from) back at 0. A
     * network that resolves to a fresh domain instance becomes current.
     */
    public void returnToSplashScreen(Network2 currentId) {
        Log2.log(this + "returnToSplashScreen " + currentId);
        // `scannerPage` is created in `onCreate`. Before that there is no splash screen to return
        // to, so no state is reset.
        if (scannerPage == null) return;
        navigationAllowed = true;
        networksShown = networkPageOpened = scanHelpShown = false;
        ticks = lastTicks = 0;
        Network2 d2 = null;
        // Only networks in an online state are resolved again. Demo networks map to the domain's
        // demo instance, and others are looked up by place id.
        if (currentId != null && currentId.isOnlineState()) {
            d2 = currentId.isDemoNetwork()
                ? domain.getDemoNetwork()
                : domain.findNetworkByPlace(currentId.placeIdValue)
            ;
        }
        // If a network resolves, it becomes current. If the given network does not resolve, the
        // current non-demo network is closed while the field keeps its value. A null argument
        // clears the current network.
        if (d2 != null) this.currentNetwork = d2;
        else if (currentId != null) {
            if (currentNetwork != null && !currentNetwork.isDemoNetwork())
                domain.closeNetwork(currentNetwork);
        } else currentNetwork = null;
        // The flags above are reset even when the activity is already destroyed. Only the fragment
        // work is skipped.
        if (activity.isDestroyed()) return;
        final FragmentManager fm = fragmentManager;
        if (fm == null) return;
        // The back stack is cleared and popped to its root first. If the scanner is then already
        // the content fragment, nothing else needs to change.
        UiUtils.clearBackStack(fm);
        fm.popBackStackImmediate(null, 0);
        Fragment f = fm.findFragmentById(android.R.id.content);
        Log2.log("cur = " + f);
        if (f == scannerPage) {
            return;
        }
        final List<Fragment> fragmentList = fm.getFragments();
        final FragmentTransaction t = fm.beginTransaction();
        int c = 0;
        // Every fragment the manager holds is hidden in the same transaction that attaches the
        // scanner. The main-page list is also emptied before the commit.
        for (final Fragment fr : fragmentList) {
            Log2.log("fr" + c++ + ": " + fr);
            t.hide(fr);
        }
        t.attach(scannerPage);
        resetMainPages();
        t.commit();
    }

    public boolean usesDesignLayout() {
        return domain.hasFeature(Profile.Vendor.Occhio, Profile.Vendor.Flos,
            Profile.Vendor.Centrsvet, Profile.Vendor.Coelux);
    }

    public boolean isTopVendor() {
        return domain.hasFeature(Profile.Vendor.Occhio, Profile.Vendor.Reggiani,
            Profile.Vendor.Hafele, Profile.Vendor.Ligman, Profile.Vendor.Sylvania,
            Profile.Vendor.OktaLite, Profile.Vendor.SkyLux, Profile.Vendor.Siteco);
    }

    public boolean isGroupedVendor() {
        return domain.hasFeature(Profile.Vendor.Flos, Profile.Vendor.SkyLux,
            Profile.Vendor.Tobias, Profile.Vendor.LuceLight,
            Profile.Vendor.Coelux);
    }

    public boolean hasLegacyVendor() {
        return domain.hasFeature(Profile.Vendor.Occhio, Profile.Vendor.Easilite, Profile.Vendor.Flos);
    }

    public boolean usesClassicLayout() {
        return domain.hasFeature(Profile.Vendor.Easilite, Profile.Vendor.Osram, Profile.Vendor.RIDI);
    }

    public boolean isMinimalVendor() {
        return domain.hasFeature(Profile.Vendor.Occhio);
    }

    /**
     * This is the exact negation of `isMinimalVendor`. Both depend only on the Occhio feature.
     */
    public boolean isStandardVendor() {
        return !domain.hasFeature(Profile.Vendor.Occhio);
    }

    /**
     * Adds `delta` only for Centrsvet or Coelux domains. For example, offset 10 with delta 5
     * becomes 15 for those vendors and stays 10 for all others.
     */
    public float adjustOffset(float offset, float delta) {
        return domain.hasFeature(Profile.Vendor.Centrsvet, Profile.Vendor.Coelux) ? offset + delta : offset;
    }

    /**
     * Reads `mcc` before `changeTheme` overwrites it, then compares it with the configuration
     * afterwards to detect a real theme change. Help views are detached and forgotten, and a new
     * action bar helper is created, on every call.
     */
    public void resetTheme(int current, boolean force) {
        final Configuration configuration = activity.getResources().getConfiguration();
        int mcc = configuration.mcc;
        changeTheme(current);
        actionBarHelper = new ActionBarHelper(activity, false);
        removeHelpViews();
        helpViews.clear();
        if (mcc != configuration.mcc) {
            Log2.log(this + " changing theme");
            // Only a forced change with an existing scanner rebuilds the stack. A demo network is
            // mapped to the domain's demo instance first.
            if (force && scannerPage != null) {
                final Network2 d2 = domain.currentNetwork;
                returnToSplashScreen(d2 != null && d2.isDemoNetwork() ? domain.getDemoNetwork() : d2);
            }
        }
    }

    /**
     * An invalid theme id falls back to the branding default. For example, theme 3 sets mcc 803,
     * so resources with that mcc qualifier are selected once the configuration is applied.
     */
    public void changeTheme(int themeId) {
        UiUtils.trace("changeTheme " + themeId);
        if (!domain.isValidTheme(themeId)) {
            Log2.log("illegal vendor, force default theme");
            themeId = activity.domain.branding.defaultTheme;
        }
        final Resources r = activity.getResources();
        final Configuration configuration = r.getConfiguration();
        Log2.log(this + " configuration0 " + configuration);

        // Themes are selected through the mcc resource qualifier
        configuration.mcc = themeId + 800;
        final String currentLang = configuration.locale != null
            ? configuration.locale.getLanguage() : null;
        final String newLang = domain.language;
        // The locale is replaced only when the domain's language differs from the current one. A
        // null language falls back to the device default.
        if (!Objects.equals(currentLang, newLang)) {
            configuration.locale = newLang != null ? new Locale(newLang) : Locale.getDefault();
        }
        Log2.log(this + " configuration1 " + configuration);
        r.updateConfiguration(configuration, null);
        // Colors are read again after `updateConfiguration`, so they come from the new theme's
        // resources.
        UiUtils.highlightColor = UiUtils.getColor(activity, R.color.highlightColor);
        UiUtils.highlightColorDark = UiUtils.getColor(activity, R.color.highlightColorDark);
        UiUtils.highlightColorTab = UiUtils.getColor(activity, R.color.highlightColorTab);
        UiUtils.tabGray = UiUtils.getColor(activity, R.color.tabgray);
        UiUtils.lightGray = UiUtils.getColor(activity, R.color.lightgray);
        UiUtils.red = UiUtils.getColor(activity, R.color.red);
        UiUtils.bubbleColorInfo = UiUtils.getColor(activity, R.color.bubleColorInfo);
        // `LightingColorFilter(0, c)` multiplies every channel by 0 and adds `c`, so tinted icons
        // become solid `c` while their alpha is kept.
        UiUtils.highlightFilter = new LightingColorFilter(0, UiUtils.highlightColor);
        UiUtils.highlightDarkFilter = new LightingColorFilter(0, UiUtils.highlightColorDark);
        UiUtils.highlightTabFilter = new LightingColorFilter(0, UiUtils.highlightColorTab);
        UiUtils.alternateFilter = new LightingColorFilter(0, UiUtils.tabGray);
        UiUtils.redFilter = new LightingColorFilter(0, UiUtils.red);
        UiUtils.lightGrayFilter = new LightingColorFilter(0, UiUtils.lightGray);
        UiUtils.bubbleInfoFilter = new LightingColorFilter(0, UiUtils.bubbleColorInfo);
        UiUtils.trace("changeBackground");
        final Drawable background0 = UiUtils.getDrawable(activity, R.drawable.background);
        UiUtils.trace("changeBackground, background loaded");
        Drawable background1;
        // When the plain background resource is a bitmap, a separate `background_image` resource
        // is used in its place. Otherwise the same drawable is kept.
        if (background0 instanceof BitmapDrawable) {
            background1 = UiUtils.getDrawable(activity, R.drawable.background_image);
            UiUtils.trace("changeBackground, background image loaded");
        } else background1 = background0;
        // Only theme 3 crops its bitmap background to the screen.
        if (themeId == 3 && background1 instanceof BitmapDrawable) {
            Log2.log("bg " + background1);
            final BitmapDrawable bd = (BitmapDrawable) background1;
            final Bitmap bitmap = bd.getBitmap();
            final int w = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            final int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            Log2.log("w=" + w + " h=" + height + " W=" + screenWidth + " H=" + screenHeight);
            // For example, an image of 1200x2000 on a 1080x1920 screen is cut at offset (60, 40)
            // to 1080x1920. An axis that already fits keeps offset 0 and its full length.
            if (w > screenWidth || height > screenHeight) {
                // Center-crop the image to the screen size
                final Bitmap crop = Bitmap.createBitmap(
                    bitmap, w > screenWidth ? (w - screenWidth) / 2 : 0, height > screenHeight ? (height - screenHeight) / 2 : 0,
                    Math.min(w, screenWidth), Math.min(height, screenHeight));
                background1 = new BitmapDrawable(activity.getResources(), crop);
            }
            UiUtils.trace("changeBackground, background cropped");
        }
        activity.getWindow().setBackgroundDrawable(background1);
        background = background1;
        UiUtils.trace("changeBacground, done");
    }

    /**
     * Applies only to manager networks. A regular firmware grade must reach `min(maxVersion, 5)`,
     * and any other grade `min(maxVersion, 11)`. For example, protocol 4 with `maxVersion` 7 is
     * outdated (4 < 5), while `maxVersion` 3 is not.
     */
    public static boolean showUpgradeIfOutdated(Network2 network, Popover parent, View view, int maxVersion) {
        if (network != null && network.isManager()) {
            final boolean outdated;
            if (network.grade == FirmwareGrade.FirmwareGradeRegular) {
                outdated = network.protocolVersion < Math.min(maxVersion, 5);
            } else {
                outdated = network.protocolVersion < Math.min(maxVersion, 11);
            }
            if (outdated) {
                Rect rect = Popover.createRect(400, 600);
                Popover page = Popover.newPopover(NetworkUpgradePage.class.getName(), parent, view, rect);
                // The page's fields are filled after `openPage` commits. Because a commit runs
                // later, the values are in place before the page's lifecycle methods run when this
                // is called on the main thread.
                openPage(page, "NetworkUpgradePage", true, true);
                final NetworkUpgradePage upgradePage = (NetworkUpgradePage) page;
                upgradePage.network = network;
                upgradePage.upgradeState = 1;
                upgradePage.fixtures = new ArrayList<>();
                upgradePage.batterySwitches = new ArrayList<>();
                return true;
            }
        }
        return false;
    }

    /**
     * Counts self-owned, online networks that are either loaded or failed their login, and
     * remembers the last one of each kind. Automatic navigation needs `first`, more than 3 ticks,
     * `navigationAllowed` and no list shown yet. For example, one loaded network and one failed
     * network give `networkCount` 2; with no preferred network, the list opens.
     */
    public final void refreshNetworks(boolean first) {
        if (domain == null || scannerPage == null) return;
        int onlineNetworks = 0;
        int failedNetworks = 0;
        Network2 onlineNetwork = null;
        Network2 failedNetwork = null;
        final List<Network2> sites = domain.getNetworks();
        for (Network2 site : sites) {
            if (site.isOnlineState() && site.isSelfOwned()) {
                if (site.isLoaded()) {
                    ++onlineNetworks;
                    onlineNetwork = site;
                } else if (site.status == NetworkStatus.NetworkStatusLoginFailed) {
                    ++failedNetworks;
                    failedNetwork = site;
                }
            }
        }
        networkCount = onlineNetworks + failedNetworks;
        updateCounts();
        if (first && ticks > 3 && navigationAllowed && !networksShown) {
            // The remembered network is used only if it exists, is loaded and is self-owned. When
            // remembering is turned off, any current network is cleared so the decision below
            // starts from nothing.
            if (domain.rememberLastNetwork && previousNetworkName != null && currentNetwork == null) {
                currentNetwork = domain.findNetworkByName(previousNetworkName, false);
                if (currentNetwork != null && (!currentNetwork.isLoaded() || !currentNetwork.isSelfOwned()))
                    currentNetwork = null;
            } else if (!domain.rememberLastNetwork) currentNetwork = null;
            // Several networks and none preferred: let the user choose
            if (networkCount > 1 && currentNetwork == null) {
                cancelScanHelp();
                final View view = scannerPage.getView();
                openNetworkList(
                    view != null ? view.findViewById(R.id.networks_label) : null, scannerPage);
                return;
            }
            // A preferred network wins over the last loaded one. A failed network only triggers a
            // login request, and only while `autoOpenPending` is still set.
            if (onlineNetwork != null || currentNetwork != null) {
                networkPageOpened = true;
                cancelScanHelp();
                openNetwork(currentNetwork != null ? currentNetwork : onlineNetwork, false);
            } else if (failedNetwork != null && autoOpenPending) {
                autoOpenPending = false;
                networkPageOpened = true;
                cancelScanHelp();
                failedNetwork.requestLogin(new SelectNetworkCallback(this, failedNetwork));
            }
        }
    }

    /**
     * Works only on the first main page. Pages are closed until that page is the content fragment.
     * The loop also stops when `closePage` leaves the same fragment on top, so it cannot spin
     * forever.
     */
    public void returnToMainPage() {
        final MainTabsFragment page = getPage(false);
        if (page == null || activity.isDestroyed()) return;
        Log2.log("returnToMainPage");
        Popover cur = null, lc = null;
        for (; ; ) {
            cur = (Popover) fragmentManager.findFragmentById(android.R.id.content);
            if (page == cur || cur == lc) break;
            UiUtils.closePage(activity, null, null);
            Log2.log("popped cur=" + cur);
            lc = cur;
        }
        // Selects the first tab and, when a network is selected, puts the unit grid back into
        // normal view mode.
        page.selectedTabIndex = 0;
        if (page.selectedNetwork != null) {
            final FullScreenPage unitPager = page.findUnitGridPage();
            if (unitPager != null) unitPager.setViewMode(ViewMode.UnitViewModeNormal);
        }
        Log2.log("mainPage=" + page + " cur=" + cur);
        // Shows the page directly when it is already on top or the container is empty. Otherwise
        // the top fragment is swapped for it.
        if (cur == null || cur == page) {
            UiUtils.showPage(page);
        } else {
            final FragmentTransaction t = fragmentManager.beginTransaction();
            UiUtils.switchFragment(t, cur, page);
            t.commit();
        }
    }

    /**
     * Returns true when the key was consumed. The web view handles its own history first. When it
     * has no history, an AboutPage can refuse the back step. Then a visible controls page is
     * closed for any key code. Only after that do the action bar's navigation and back listeners
     * get the BACK key.
     */
    public boolean handleBack(int k) {
        Log2.log("onKeyDown " + k);
        if (webView != null && k == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                if (webView.getTag() instanceof AboutPage) {
                    if (!((AboutPage) webView.getTag()).allowBack()) {
                        return true;
                    }
                }
            }
        }
        Fragment controls = fragmentManager.findFragmentByTag("CasaControls");
        if (controls != null && controls.isVisible()) {
            closeControls();
            return true;
        }
        if (k == KeyEvent.KEYCODE_BACK) {
            final ActionBarHelper helper = actionBarHelper;
            if (helper != null) {
                Log2.log(helper + " onBack local=" + helper.navClickListener + " global=" + helper.backClickListener);
                if (helper.navClickListener != null && helper.navTag != null) {
                    // A temporary View carries `navTag`, so the navigation listener receives the
                    // tag as it would from a real click.
                    final View view = new View(helper.context);
                    view.setTag(helper.navTag);
                    helper.navClickListener.onClick(view);
                    return true;
                }
                final TextView left = (TextView) helper.actionBar.getCustomView().findViewById(R.id.actionBarLeft);
                if (left != null && helper.backClickListener != null) {
                    // The stored back tag is added to the left button only if the button has no
                    // tag of its own.
                    if (left.getTag() == null && helper.backTag != null) {
                        left.setTag(helper.backTag);
                    }
                    helper.backClickListener.onClick(left);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Does nothing while the controls page is animating or controlsPage is hidden. Otherwise it
     * reports success to the caller's callback before closing.
     */
    public void closeControls() {
        if (controlsPage != null) {
            if (controlsPage.isHidden() || controlsPage.isAnimating()) {
                return;
            }
            final ControlsPage cr = controlsPage;
            final View cv = cr.getView();
            // Setting alpha to 0 hides the view at once, before the detach is committed.
            if (cv != null) cv.setAlpha(0);
            if (cr.callback != null) cr.callback.onResult(true);
            cr.close();
            // The page is detached, not removed, so `showControls` can attach the same fragment
            // again.
            final FragmentTransaction t = fragmentManager.beginTransaction();
            t.detach(controlsPage);
            t.commit();
            // Puts back the help views that `showControls` removed.
            reattachHelpViews();
        }
    }

    /**
     * Acts only while the dimmer is shown. An idle dimmer is reset. While the slider is showing,
     * its touch handling is removed, and if both a handler and a dialog exist, the dimmer is
     * posted as a Runnable and the dialog is cancelled.
     */
    public void closeDimmer() {
        if (dimmerView != null && shownDimmerView != null) {
            shownDimmerView = null;
            if (!DimmerView.sliderShowing) dimmerView.reset();
            else {
                // remove in progress animation
                dimmerView.mode = 7;
                if (dimmerView.rootView != null)
                    dimmerView.rootView.setOnTouchListener(null);
                if (dimmerView.handler != null) {
                    if (dimmerView.alertDialog != null) {
                        dimmerView.handler.post(dimmerView);
                        dimmerView.alertDialog.cancel();
                        dimmerView.alertDialog = null;
                    }
                }
            }
            reattachHelpViews();
        }
    }

    /**
     * Site list and user pages both open as 400x600 popovers above `parent`, using the given
     * animation flag.
     */
    public static void openSiteListPage(Popover parent, boolean animate, View view) {
        Rect rect = Popover.createRect(400, 600);
        Popover page = Popover.newPopover(SitesPage.class.getName(), parent, view, rect);
        openPage(page, "SiteListPage", animate, true);
    }

    public static void openUserPage(Popover parent, boolean animate, View view) {
        final Rect rect = Popover.createRect(400, 600);
        openPage(Popover.newPopover(UserPage.class.getName(), parent, view, rect), "UserPage", animate, true);
    }

    public void openAbout() {
        AboutPage page = (AboutPage) Popover.newPopover(AboutPage.class.getName(), null, null,
            null);
        openPage(page, "AboutPage", true, true);
        // The help URL is assigned after the page is committed, before the page runs.
        page.url = UiUtils.getString(activity, R.string.app_help_link);
    }

    /**
     * A site and a network are never current at the same time. Setting a non-null site clears the
     * network here, and `setCurrentNetwork` with a network clears the site. The recursion stops
     * because `setActiveGroup(null)` makes no further call.
     */
    public void setActiveGroup(Site g) {
        if (domain.currentSite != g) domain.currentSite = g;
        if (domain.currentSite != null) setCurrentNetwork(null, false);
    }

    public void setCurrentNetwork(Network2 d1, boolean update) {
        Network2 d = domain.currentNetwork;
        // Passing the network that is already current leaves `d` null. Nothing is reset or closed,
        // but the site is still cleared.
        if (d == d1) d = null;
        else domain.currentNetwork = d1;
        // The demo network that is being replaced loses its runtime state.
        if (d != null && d.isDemoNetwork()) d.resetRuntimeState();
        // Returns to the splash screen only when clearing an existing network with `update` set. A
        // network that is not self-owned is passed as null.
        if (domain.currentNetwork == null && d != null && update) {
            returnToSplashScreen(d.isSelfOwned() ? d : null);
        }
        if (domain.currentNetwork != null) setActiveGroup(null);
    }

    /**
     * Compares with the first main page that has a network, not with `domain.currentNetwork`. When
     * no such page exists, only a null network matches.
     */
    public boolean isCurrentNetwork(Network2 network) {
        final MainTabsFragment p = getMainPage();
        final Network2 d = p != null ? p.domain : null;
        return d == network;
    }

    /**
     * When the "license" preference was never written, the result is the negation of
     * `skipLicense`. `onStart` returns before starting the timer when this is false.
     */
    public boolean isLicensed() {
        return preferences.getBoolean("license", !activity.domain.features.skipLicense);
    }

    /**
     * Each call performs one poll. At most one dialog or page is opened per poll, because every
     * branch that opens one returns right away. The poll stops the timer when the timer is gone,
     * the activity is shutting down, or there is no Bluetooth connector.
     */
    public final void pollStatus() {
        if (timer == null || activity.isShuttingDown() || bluetoothConnector == null) {
            Log2.log("Thread still running");
            stopTimer();
            return;
        }
        gcm.syncGcm();
        int queued = 0;
        // Counts requests that are not done while holding the list's own lock.
        synchronized (cloudConnector.pendingRequests) {
            for (final CloudRequest r : cloudConnector.pendingRequests)
                if (!r.done) ++queued;
        }
        // Show sync status notifications
        final boolean flushQueued = cloudConnector.flushPending;
        final boolean cloudConnected = cloudConnector.isNetworkConnected();
        final ScanIndicator indicator = getScanIndicator();
        int i;
        // The label reads "communicating" only when no flush is pending and the cloud is
        // connected. Otherwise it reads "offline".
        if (!flushQueued && cloudConnected) {
            i = R.string.indicator_communicating;
        } else {
            i = R.string.indicator_offline;
        }
        // Queued requests show the cloud status, with the third flag set only for "communicating".
        // A pending flush with an empty queue is shown once: the flag is cleared and indicator
        // slot 1 is set.
        if (queued > 0) {
            indicator.showCloudStatus(true, i, R.string.indicator_communicating == i);
        } else if (flushQueued) {
            cloudConnector.flushPending = false;
            indicator.showCloudStatus(true, i, false);
            indicator.setIndicator(1, false, -1, false, 7000);
        } else indicator.showCloudStatus(false, -1, false);
        // Show connection status notifications
        final ScanIndicator connectionIndicator = getScanIndicator();
        final Network2 cdd = domain.currentNetwork;
        // With no current network or no gateway, the phase defaults to 1, which hides the
        // connection status. Phases 1, 5, 6 and 9 hide it, and phases 2, 3, 4, 7 and 8 show the
        // mapped text. For example, phase 4 shows "connecting". Other phases leave the indicator
        // unchanged.
        final int phase = cdd != null && cdd.controller.gateway != null ? cdd.controller.gateway.connectPhase
            : 1;
        switch (phase - 1) {
            case 0:
            case 4:
            case 5:
            case 8:
                connectionIndicator.showConnectionStatus(false, -1, false);
                break;
            case 1:
                i = R.string.indicator_accessDenied;
                connectionIndicator.showConnectionStatus(true, i, false);
                break;
            case 2:
                i = R.string.indicator_networkLost;
                connectionIndicator.showConnectionStatus(true, i, false);
                break;
            case 3:
                i = R.string.indicator_connecting;
                connectionIndicator.showConnectionStatus(true, i, true);
                break;
            case 6:
                i = R.string.indicator_synchronizing;
                connectionIndicator.showConnectionStatus(true, i, true);
                break;
            case 7:
                i = R.string.indicator_networkOutOfDate;
                connectionIndicator.showConnectionStatus(true, i, false);
                break;
            default:
                break;
        }
        // Counts as the splash screen when no overlay is present and no controls page is fully
        // shown. Otherwise the poll ends after the indicators, and `ticks` stays frozen.
        final boolean onSplasScreen = !hasOverlay() &&
            !(controlsPage != null && !controlsPage.isHidden() && !controlsPage.isAnimating());
        if (onSplasScreen) {
            ++ticks;
            boolean handled = false;
            final JSONObject init;
            if (bluetoothConnector.initState == 2) {
                // Simulated init data that forces the update dialog once
                init = new JSONObject();
                // The simulated update has no version, so `checkUpdate` skips both version checks
                // and, because the update is forced, always shows it. Moving `initState` to 3
                // makes later polls read `domain.cloudConfig` again.
                final JSONObject forcedUpdate = new JSONObject();
                try {
                    forcedUpdate.put("forced", true);
                    init.put("update", forcedUpdate);
                    bluetoothConnector.initState = 3;
                } catch (JSONException e) {
                    Log2.error("fake init data " + e, e);
                }
            } else init = domain.cloudConfig;
            if (init != null && init.length() != 0) {
                final JSONObject update = init.optJSONObject("update");
                final JSONObject motd = init.optJSONObject("motd");
                // An update dialog takes priority. The message of the day appears only when its
                // "published" value differs from `domain.lastMotd`, and that value is passed to
                // the button listener.
                handled = checkUpdate(update);
                if (!handled) {
                    if (motd != null && motd.length() != 0) {
                        final String subject = motd.optString("subject", null);
                        final String text = motd.optString("message", null);
                        final long pub = motd.optLong("published");
                        if (pub != domain.lastMotd) {
                            UiUtils.showAlert(activity, "MOTD", subject, text,
                                R.string.btn_ok, new DomainSelectListener(this, pub), -1, null);
                            handled = true;
                        }
                    }
                }
            }
            if (handled) return;
        } else return;
        // The firmware reminder needs a visible first main page and a manager network that allows
        // updates and whose gateway has an active unit. At least four days (345,600,000 ms) must
        // have passed since the last reminder.
        final Fragment current = getPage(false);
        if (current != null && current.isVisible()) {
            final Network2 d = domain.currentNetwork;
            if (d != null && d.isManager()
                && d.getSecurityOptions().allowUpdates) {
                final long now = System.currentTimeMillis();
                if (d.controller.gateway != null
                    && d.controller.gateway.hasActiveUnit
                    && now - d.lastUpdateNotify > DateUtils.DAY_IN_MILLIS * 4) {
                    // The time is recorded and the network marked changed before the dialog
                    // appears, so the next poll does not show it again.
                    d.lastUpdateNotify = now;
                    d.markChanged();
                    UiUtils.showAlert(activity, "updateNotify",
                        R.string.update_title,
                        R.string.update_autoMessage,
                        R.string.btn_updateFirmware, new UpdateNotifyListener(this, d),
                        R.string.btn_remindLater, NoOpDialogListener.INSTANCE);
                    return;
                }
            }
        }
        if (bluetoothConnector != null && !bluetoothConnector.disabled && scannerPage != null) {
            final List<? extends Device> iDevices = bluetoothConnector.getDevices();
            // `deviceCount` is refreshed on every poll that reaches this point, even when
            // discovery is suppressed.
            deviceCount = iDevices.size();
            updateCounts();
            if (!domain.suppressDiscovery) {
                // Adopt the theme advertised by a nearby device
                if (activity.domain.features.autoTheme
                    && !domain.themeSelected
                    && domain.getTheme() < 0) {
                    for (final Device dd : iDevices) {
                        // The theme is the low byte of `vendorId`; for example, 0x0103 gives 3.
                        // Devices that are not BtDevice give 0 and are skipped. Only the first
                        // match is used, and only if that device's network is loaded and the theme
                        // is valid.
                        final int theme = dd instanceof BtDevice ? ((BtDevice) dd).vendorId & 0xFF : 0;
                        if (theme > 0 && dd.getNetwork() != null && dd.getNetwork().isLoaded()
                            && domain.isValidTheme(theme)) {
                            domain.setTheme(theme);
                            resetTheme(theme, true);
                            break;
                        }
                    }
                }
                // Once a page has been opened, or while the scanner is hidden, devices are checked
                // only when a device-found page exists, is not visible and was not dismissed.
                boolean checkDevices = true;
                if (networkPageOpened || !scannerPage.isVisible()) {
                    final Fragment found = deviceFoundPage;
                    if (found == null || found.isVisible() || deviceFoundPage.dismissed) checkDevices = false;
                }
                if (checkDevices) {
                    bluetoothConnector.collectDevices(foundDevices, notifiedDevices);
                    // Announcements start only after 3 ticks. Each device that is not yet locked
                    // or announced is locked and recorded, so it is announced once until
                    // `clearNotifications` runs.
                    if (!foundDevices.isEmpty() && ticks > 3) {
                        boolean notify = false;
                        synchronized (foundDevices) {
                            for (final Device device : foundDevices) {
                                if (!device.hasDevice()) continue;
                                final BtDevice btDevice = (BtDevice) device;
                                if (btDevice.isLocked || notifiedDevices.contains(btDevice)) continue;
                                btDevice.isLocked = true;
                                if (!notifiedDevices.contains(btDevice)) notifiedDevices.add(btDevice);
                                notify = true;
                            }
                        }
                        if (notify) {
                            cancelScanHelp();
                            // At most one device-found page exists at a time. Opening it also
                            // blocks automatic network navigation.
                            if (deviceFoundPage == null) {
                                networkPageOpened = true;
                                navigationAllowed = false;
                                final ListPage scanner = scannerPage;
                                final View view = scanner.getAnchorView();
                                final Rect rect = Popover.createRect(400, 600);
                                final Popover page = Popover.newPopover(DeviceFoundPage.class.getName(), scanner, view, rect);
                                openPage(page, "DeviceFoundPage", true, true);
                                deviceFoundPage = (DeviceFoundPage) page;
                            }
                        }
                    }
                    // While a device-found page exists, the Hue checks and the scanner status
                    // update are skipped.
                    if (deviceFoundPage != null) return;
                }
            }
        }
        if (!networkPageOpened && bluetoothConnector != null && !bluetoothConnector.disabled && scannerPage != null) {
            int gateways = 0;
            HueGateway unpaired = null;
            // Counts every gateway and picks the first unpaired one that has not been announced.
            // When Hue is disabled, `hueCount` becomes 0.
            if (hueConnector.isEnabled()) {
                for (final HueGateway gateway : hueConnector.getGateways()) {
                    gateways++;
                    if (gateway.state == GatewayState.GatewayUnpaired && !gateway.notified && unpaired == null) {
                        unpaired = gateway;
                    }
                }
            }
            hueCount = gateways;
            updateCounts();
            if (!domain.suppressDiscovery && ticks > 3 && unpaired != null) {
                // The gateway is marked as announced before its page opens, so each unpaired
                // gateway gets the page only once.
                unpaired.notified = true;
                cancelScanHelp();
                navigationAllowed = false;
                networkPageOpened = true;
                final ListPage scanner = scannerPage;
                final View view = scanner.getAnchorView();
                final Rect rect = Popover.createRect(400, 480);
                final Popover page = Popover.newPopover(HueGatewayPage.class.getName(), scanner, view, rect);
                openPage(page, "HueGatewayPage", true, true);
                final HueGatewayPage gatewayPage = (HueGatewayPage) page;
                gatewayPage.gateway = unpaired;
                gatewayPage.selection = null;
                gatewayPage.lights = new ArrayList<>();
                return;
            }
        }
        final ListPage sn = this.scannerPage;
        // The status panel is updated only when the scanner view exists and is visible. The
        // Bluetooth state is read from the connector on `Casa.instance`, not from the field.
        if (sn != null && sn.isVisible() && sn.viewCreated) {
            final BluetoothConnector connector = Casa.instance.bluetoothConnector;
            sn.bluetoothState = connector != null ? connector.getState() : 0;
            if (sn.connectivityManager != null) {
                final NetworkInfo n = sn.connectivityManager.getActiveNetworkInfo();
                sn.wifiConnected = n != null && n.getType() == ConnectivityManager.TYPE_WIFI
                    && n.isConnected();
                sn.networkConnected = n != null && n.isConnected();
            }
            // The Hue connector restarts only when Wi-Fi changes from off to on and a restart is
            // needed. `wasWifiConnected` records the state for the next comparison.
            if (sn.wifiConnected && !sn.wasWifiConnected
                && Casa.instance.hueConnector.isRestartNeeded()) {
                Casa.instance.hueConnector.restart(false);
            }
            sn.wasWifiConnected = sn.wifiConnected;
            final boolean localAvailable = Casa.instance.domain.isLanAvailable()
                || sn.wifiConnected;
            // The panel hides only when Bluetooth is on, local access exists (LAN or Wi-Fi) and
            // the network is connected. Otherwise each warning shows its own failing condition.
            // For example, with Bluetooth on, LAN available and no connection, only the network
            // warning appears.
            if (sn.bluetoothState > 0 && localAvailable && sn.networkConnected) {
                sn.statusPanel.setVisibility( View.INVISIBLE );
            } else {
                sn.statusPanel.setVisibility( View.VISIBLE );
                sn.bluetoothWarning.setVisibility(sn.bluetoothState == 0 ? View.VISIBLE : View.INVISIBLE);
                sn.lanWarning.setVisibility(localAvailable ? View.INVISIBLE : View.VISIBLE);
                sn.networkWarning.setVisibility(sn.networkConnected ? View.INVISIBLE : View.VISIBLE);
            }
            if ( Casa.instance.domain.profile != null ) {
                final String name = Casa.instance.domain.profile.name;
                if ( name != null )
                    sn.siteLabel.setText( name );
            }
            sn.updateStatus();
            // Automatic navigation is allowed after more than 5 polls of visible scanner. The
            // "nothing found" help follows after more than 10, once. For example, `lastTicks` 0
            // and `ticks` 11 with all counts 0 shows it.
            refreshNetworks(ticks - lastTicks > 5);
            if (ticks - lastTicks > 10 && networkCount <= 0 && deviceCount <= 0 && hueCount <= 0
                && !scanHelpShown) {
                scanHelpShown = true;
                scanHelpDialog = UiUtils.showAlert(activity, "scanHelp",
                    R.string.scan_helpNoneFound, R.string.btn_ok, ClearFlagClickListener.INSTANCE,
                    R.string.btn_showDevices, new ShowDevicesListener(this));
            }
            updateCounts();
            // Returning here leaves `lastTicks` unchanged, which lets `ticks - lastTicks` keep
            // growing while the scanner stays visible.
            return;
        }
        refreshNetworks(false);
        lastTicks = ticks;
    }

    /**
     * Dismisses the dialog and forgets it, so calling this again does nothing.
     */
    public final void cancelScanHelp() {
        if (scanHelpDialog != null) {
            UiUtils.dismiss(scanHelpDialog);
            scanHelpDialog = null;
        }
    }

    /**
     * The pairing target is set after the page is committed and uses whatever network is current
     * at that moment.
     */
    public void openNearbyDevices(View view, Popover parent) {
        navigationAllowed = false;
        Rect rect = Popover.createRect(400, 600);
        Popover page = Popover.newPopover(DevicePage.class.getName(), parent, view, rect);
        openPage(page, "NearbyDevicesPage", true, true);
        ((DevicePage) page).setPairingTarget(currentNetwork, null);
    }

    /**
     * `resetTheme` runs before `scannerPage` exists, so its forced return to the splash screen
     * cannot trigger here. The scanner page is only created here; `onStart` adds it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        final EventDispatcher dispatcher = domain.eventDispatcher;
        if ( dispatcher != null )
            dispatcher.register(this, null, -1L);
        resetTheme(domain.getTheme(), true);
        resetMainPages();
        scannerPage = (ListPage) Popover.newPopover(ListPage.class.getName(), null, null, null);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // The scanner is added only when the content container is empty, so a fragment that is
        // already present is not duplicated.
        if (scannerPage != null) {
            final Fragment f = fragmentManager.findFragmentById(android.R.id.content);
            Log2.log(this + "addScanner cur " + f + " scanner " + scannerPage);
            if (f == null) {
                final FragmentTransaction t = fragmentManager.beginTransaction();
                t.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left,
                        R.animator.slide_in_right, R.animator.slide_out_right);
                t.add(android.R.id.content, scannerPage, "scanner");
                t.commit();
            }
            Log2.log(this + "addScanner done");
        }
        // Without a license, the scanner is shown but no timer starts and nothing is activated.
        if (!isLicensed()) {
            return;
        }
        collectDevices();
        autoOpenPending = true;
        networkPageOpened = false;
        // Removing the listener before adding it keeps the activity registered only once across
        // repeated starts.
        fragmentManager.removeOnBackStackChangedListener(activity);
        fragmentManager.addOnBackStackChangedListener(activity);
        // The first poll runs after 500 and then every 1000. An existing timer is kept.
        if ( timer == null ) {
            timer = new Timer();
            timerTask = new DelayedUiTask(this);
            timer.schedule(timerTask, 500, 1000);
        }
        // Activates the current network and every network of the current site.
        final Network2 currentNetwork = domain.currentNetwork;
        if ( currentNetwork != null )
            currentNetwork.activate();
        final Site group = domain.currentSite;
        if ( group != null ) {
            for ( Network2 site: group.networks ) {
                site.activate();
            }
        }
        // The color wheel bitmap is built on a separate thread so it does not block starting up.
        new Thread(ColorWheelPicker::createWheelBitmap).start();
    }

    /**
     * Opens only when a network or a unit is given. A unit's controller replaces the given
     * network, and with neither, `nfcPage` is cleared.
     */
    public void openNfcPage(Network2 network, Unit unit, Popover parent, boolean sensor) {
        if (network != null || unit != null) {
            final Popover page = Popover.newPopover(NfcSettingsFragment.class.getName(), parent, null, null);
            openPage(page, "DolphinNfcPage", true, true);
            nfcPage = (NfcSettingsFragment) page;
            nfcPage.domain = network;
            final NfcSettingsFragment nfcPage = this.nfcPage;
            nfcPage.nfcTag = unit;
            nfcPage.sensorMode = sensor;
            if (unit != null) nfcPage.domain = unit.controller;
        } else nfcPage = null;
    }

    /**
     * Clears both indicator slots (0 and 1) and drops the indicator and feedback singletons, so
     * `onStart` gets fresh instances bound to the activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        fragmentManager.removeOnBackStackChangedListener( activity );
        stopTimer();
        cancelScanHelp();
        if (ScanIndicator.instance != null) {
            ScanIndicator.instance.setIndicator(0, false, -1, false, 0);
            ScanIndicator.instance.setIndicator(1, false, -1, false, 0);
            ScanIndicator.instance = null;
        }
        if (SyncFeedback.instance != null) {
            SyncFeedback.instance.cancelFeedback(0);
            SyncFeedback.instance = null;
        }
        if ( schedulerTask != null ) {
            schedulerTask.cancel();
            schedulerTask = null;
        }
    }

    /**
     * Cancels the task, then purges and cancels the timer. Setting both fields to null lets the
     * next start create a new timer.
     */
    public final void stopTimer() {
        if ( timerTask != null ) {
            timerTask.cancel();
            timerTask = null;
        }
        if ( timer != null ) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        running = false;
        Log2.log( this + "stopTimer");
    }

    /**
     * Help views are only forgotten, not removed from their parents. Found devices are unlocked
     * and forgotten, and this object stops listening to the domain.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        helpViews.clear();
        clearNotifications();
        actionBarHelper = null;
        resetMainPages();
        domain.removeListener(this);
    }

    /**
     * Clearing `deviceFoundPage` allows `pollStatus` to open a new device-found page, and
     * re-enables automatic navigation.
     */
    public void resetScanner() {
        deviceFoundPage = null;
        networkPageOpened = false;
        navigationAllowed = true;
    }

    /**
     * The list is copied and emptied under its lock. Each page's network is then reset outside the
     * lock.
     */
    public final void resetMainPages() {
        List<MainTabsFragment> pages;
        synchronized (mainPages) {
            pages = copyMainPages();
            mainPages.clear();
        }
        for (final MainTabsFragment page : pages) {
            page.currentDomain = null;
            final Network2 network = page.domain;
            if (network != null) network.resetRuntimeState();
        }
    }

    /**
     * Unlocks every found BtDevice, but only when a connector exists. Both lists are then emptied,
     * so every device can be announced again.
     */
    public final void clearNotifications() {
        synchronized (foundDevices) {
            if ( bluetoothConnector != null ) {
                for ( Device device: foundDevices ) {
                    if ( device.hasDevice() )
                        ( (BtDevice)device ).isLocked = false;
                }
            }
            foundDevices.clear();
            notifiedDevices.clear();
            Log2.log(this + "usernotified cleared");
        }
    }

    /**
     * Returns a copy made under the list's lock, so callers can iterate while polling changes the
     * list.
     */
    public List<Device> collectDevices() {
        if ( bluetoothConnector != null && !bluetoothConnector.disabled ) {
            bluetoothConnector.collectDevices(foundDevices, notifiedDevices);
        }
        synchronized (foundDevices) {
            return new ArrayList<>(foundDevices);
        }
    }

    @Override
    public void onNetworkDisconnected(Network2 d) {
        // Reacts only when the network is the one the main page shows. Not-found or login-failed
        // networks are cleared with `update` set, which can return to the splash screen. Otherwise
        // one reconnect is tried when the tab was restored.
        if (isCurrentNetwork(d)) {
            final MainTabsFragment p = getMainPage();
            getStatusBanner().syncFeedback(d, false);
            if (d.status == NetworkStatus.NetworkStatusNotFound ||
                d.status == NetworkStatus.NetworkStatusLoginFailed) {
                setCurrentNetwork(null, true);
            } else if (p != null && p.isTabRestored) {
                d.activate(); // retry connect
                p.notifyPagesUpdated();
            }
            // Clearing the flag allows at most one retry per successful connect, because
            // `onNetworkConnected` sets it again.
            if (p != null) p.isTabRestored = false;
        }
    }

    @Override
    public void onNetworkConnected(Network2 d) {
        if (isCurrentNetwork(d)) {
            final MainTabsFragment p = getMainPage();
            getStatusBanner().syncFeedback(d, true);
            // Marks the tab as restored, which allows one reconnect attempt after the next
            // disconnect.
            if (p != null) p.isTabRestored = true;
        }
    }

    @Override
    public void onDomainChanged(Domain domain0) {
        if (domain0 == domain) refreshHelpViews();
    }

    public void openNetworkList(View view, Popover parent) {
        // Setting `networksShown` stops `refreshNetworks` from navigating on its own once the list
        // has been shown.
        navigationAllowed = false;
        networksShown = true;
        final Rect rect = Popover.createRect(400, 600);
        final Fragment page = openPage(
            Popover.newPopover(NetworkListPage.class.getName(), parent, view, rect),
            "showNetworks", true, true);
        ((NetworkListPage) page).setup(UiUtils.getString(activity, R.string.networks_title), scannerPage);
    }

    @Override
    public void onNetworkClosed(Network2 d) {
        if (isCurrentNetwork(d)) {
            // The closed network is passed on, so `returnToSplashScreen` can resolve it again or
            // close it.
            returnToSplashScreen(d);
        }
    }

    @Override
    public void run() {
        // Any Throwable from the poll is logged instead of thrown, and `running` is cleared even
        // when the poll fails.
        try {
            pollStatus();
        } catch (Throwable t) {
            Log2.error( this + " run: " + t, t );
        } finally {
            running = false;
        }
    }

    /**
     * Badges update only from 2 ticks on and only after the scanner view is created. `scannerPage`
     * must be non-null by then. For example, 3 devices and 1 Hue gateway show 4 on the device
     * badge.
     */
    public final void updateCounts() {
        if ( ticks >= 2 ) {
            final ListPage page = scannerPage;
            if ( page.viewCreated ) {
                ListPage.setCount( page.networksCount, networkCount );
                ListPage.setCount( page.devicesCount, deviceCount + hueCount );
                ListPage.setCount( page.sitesCount, Casa.instance.domain.getSites().size() );
            }
        }
    }

    @Override public String toString() {
        // Serves as the prefix of this object's log lines.
        return "UI: ";
    }

    /**
     * Returns null when the activity has no window.
     */
    public ViewGroup findContentView(int integer) {
        final Window wnd = activity.getWindow();
        if (wnd == null) {
            Log2.log("findContentView: window null");
            return null;
        }
        return wnd.findViewById(integer);
    }

    public MainTabsFragment getTopPageOrNull() {
        return getPage(true);
    }

    public final MainTabsFragment getMainPage() {
        // Searches a copy, so no lock is held, and returns the first page that has a network.
        for (final MainTabsFragment next : copyMainPages()) {
            if (next.domain != null) return next;
        }
        return null;
    }

    /**
     * Returns the first or last page, or null when there are none.
     */
    public final MainTabsFragment getPage(boolean last) {
        synchronized (mainPages) {
            final int size = mainPages.size();
            return size > 0 ? mainPages.get(last ? size - 1 : 0) : null;
        }
    }

    public List<MainTabsFragment> copyMainPages() {
        synchronized (mainPages) {
            return new ArrayList<>(mainPages);
        }
    }

    /**
     * Passes `animate` to `openPage` as its `stackable` argument and false as its `animate`, so
     * the main page never gets a back-stack entry. The page then gets its network or site and a
     * reference to itself.
     */
    public final void openMainPage(Network2 networkPointer, Site site, boolean animate) {
        if ( activity.isDestroyed()) return;
        Log2.log("openMainPage");
        final Popover page = Popover.newPopover(MainTabsFragment.class.getName(), null, null, null);
        openPage(page, "mainPage", false, animate);
        final MainTabsFragment tabsPages = (MainTabsFragment) page;
        tabsPages.setDomainAndNetwork(networkPointer, site);
        tabsPages.mainPageRef = tabsPages;
    }

    public void openNetwork(Network2 networkPointer, boolean animate) {
        Log2.log(this + "openNetwork");
        // Navigation is blocked from now on. A non-demo network's name is saved for the next
        // start.
        currentNetwork = networkPointer;
        navigationAllowed = false;
        if (networkPointer != null) {
            if (!networkPointer.isDemoNetwork()) {
                previousNetworkName = networkPointer.name;
                preferences.edit().putString("previousNetwork", previousNetworkName).apply();
            }
            networkPointer.activate();
        }
        final MainTabsFragment p = getPage(false);
        // Without a main page, a new one is opened with the network and this method ends.
        if (p == null) {
            openMainPage(networkPointer, null, animate);
            return;
        }
        // Switching networks deactivates the old one unless the user owns it. Any selected
        // sub-network is released, `domain.currentNetwork` is synced without going back to the
        // splash screen, and the page is told about the change, with true when the network is
        // null.
        if (networkPointer != p.domain) {
            if (p.domain != null &&
                !p.domain.isOwnedByUser()) {
                p.domain.deactivate();
            }
            p.domain = networkPointer;
            if (p.selectedNetwork != null) {
                p.selectedNetwork.release();
                p.selectedNetwork = null;
                p.updateNavigation2(false);
            }
            Casa.instance.ui.setCurrentNetwork(p.domain, false);
            if (networkPointer != null) {
                p.domain = networkPointer;
                networkPointer.activate();
            }
            p.onNavigationChanged(networkPointer == null);
        }
        returnToMainPage();
    }

    public void showControls( ColorSource2 source, boolean dimmer, BooleanCallback response) {
        // Null sources and sources without units are ignored.
        if (source != null && !source.getUnits().isEmpty()) {
            Unit unit = null;
            if (dimmer && domain.hasFeature(Profile.Vendor.Occhio)) {
                // On an Occhio dimmer request, a simple source has a single control and no
                // temperature or RGB. It must also have no attributes, or else have a height
                // slider. Such a source gets the dimmer, and only if a vertical text control or
                // the slider exists; otherwise nothing opens. A source with attributes and no
                // slider gets the full controls page.
                final boolean hasColor =
                    source.getControlCount() != 1 || source.hasTemperature() || source.hasRgb();
                final boolean hasText = source.hasVerticalControl(null);
                final boolean hasAttributes = source.hasAttributes();
                SliderControl slider = findSliderControl(source);
                int secondLine = hasText ? 1 : 0;
                if (slider != null) secondLine++;
                Log2.log("hasColor=" + hasColor + ", hasAttributes=" + hasAttributes +
                    ", heightControl=" + slider + ", vertical=" + secondLine);
                // Simple sources get the dimmer instead of the full controls page
                if (!hasColor && (!hasAttributes || slider != null)) {
                    if (secondLine > 0) {
                        getDimmer().setControl(source, slider);
                    }
                    return;
                }
            }
            closeDimmer();
            final Fragment fragment = fragmentManager.findFragmentByTag("CasaControls");
            final boolean isControls = fragment instanceof ControlsPage;
            final ControlsPage controlsPage;
            // Reuses a visible controls fragment. A hidden one is attached again. The first
            // request creates one, added under the "CasaControls" tag that `handleBack` looks for.
            // Help views are removed whenever the page is newly shown.
            if (isControls && fragment.isVisible()) {
                controlsPage = (ControlsPage) fragment;
                this.controlsPage = controlsPage;
            } else {
                final FragmentTransaction tr = fragmentManager.beginTransaction();
                if (isControls) {
                    tr.attach(fragment);
                    this.controlsPage = (ControlsPage) fragment;
                } else if (this.controlsPage == null) {
                    tr.add(this.controlsPage = (ControlsPage) Popover
                        .newPopover(ControlsPage.class.getName(), null, null, null), "CasaControls");
                } else tr.attach(this.controlsPage);
                tr.commit();
                removeHelpViews();
                controlsPage = this.controlsPage;
            }
            controlsPage.source = source;
            // A Unit source is its own unit. A non-group source uses its unit only when it has
            // exactly one; otherwise the unit is null.
            if (source instanceof Unit) {
                unit = (Unit) source;
                controlsPage.unit = unit;
            } else if (!source.isGroup()) {
                final List<? extends Unit> units = controlsPage.source.getUnits();
                if (units.size() == 1) unit = units.get(0);
                controlsPage.unit = unit;
            }
            // Old pending values are dropped. The callback receives true when `closeControls`
            // closes the page.
            controlsPage.pendingValues.clear();
            controlsPage.callback = response;
        }
    }

    /**
     * Returns the first slider named "$control_pos_h" among the fixture's controls. Without
     * attributes, fixture info or such a slider, it returns null.
     */
    public static SliderControl findSliderControl(ColorSource2 source) {
        final boolean hasAttributes = source.hasAttributes();
        SliderControl positionControl = null;
        final FixtureInfo info = ControlsPage.findFixtureInfo( source.getUnits());
        if (hasAttributes && info != null) {
            final Iterator<? extends ColorControl> it = info.getControls().iterator();
            while (it.hasNext()) {
                final ColorControl control = it.next();
                if (control.getType() != FixtureControlType.FixtureControlTypeSlider) continue;
                final String code = control.getName();
                if (Objects.equals(code, "$control_pos_h")) {
                    positionControl = (SliderControl) control;
                    break;
                }
            }
        }
        return positionControl;
    }

    public DimmerView getDimmer() {
        // While the slider is showing, the dimmer already on screen is returned unchanged.
        if (DimmerView.sliderShowing && shownDimmerView != null) return shownDimmerView;
        if (dimmerView == null) {
            dimmerView = new DimmerView();
            // mirrored is set once, when the dimmer is created.
            dimmerView.mirrored = (dimmerView.domain = (dimmerView.activity = activity).domain)
                .hasFeature( Profile.Vendor.Occhio );
        }
        // Each call marks the dimmer as shown and removes help views. `closeDimmer` later
        // reattaches them.
        removeHelpViews();
        return shownDimmerView = dimmerView;
    }

    /**
     * Only Tobias domains swap the gallery, lamp and scene icons for their tab-bar versions. Every
     * other id is returned as given.
     */
    @SuppressLint("NonConstantResourceId")
    public int mapIconForTheme(int resId) {
        if ( activity.domain.hasFeature( Profile.Vendor.Tobias ) )
            switch ( resId ) {
                case R.drawable.icon_gallery:
                    resId = R.drawable.icon_tab_bar_gallery;
                    break;
                case R.drawable.icon_lamp:
                    resId = R.drawable.icon_tab_bar_luminaire;
                    break;
                case R.drawable.icon_scene:
                    resId = R.drawable.icon_tab_bar_scene;
                    break;
            }
        return resId;
    }

    /**
     * Slide animations are used for stackable pages that are not popups and have no parent or are
     * animated. A back-stack entry is added under `tag` only when `animate` is set; otherwise a
     * page with a parent clears the back stack.
     */
    public static Fragment openPage(Popover p, final String tag, boolean animate, boolean stackable) {
        final FragmentManager f = p.getHostFragmentManager();
        final FragmentTransaction t = f.beginTransaction();
        final Popover parentPage = p.parentPopover;
        if ( stackable && (parentPage == null || animate) && !p.isPopup() ) {
            t.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left,
                    R.animator.slide_in_right, R.animator.slide_out_right);
        }
        final int containerId = p.getParentId();
        final Fragment current = f.findFragmentById( containerId );
        final boolean p0 = current instanceof Popover;
        // Replace the previous page unless it is a child that should stay below
        if (p0 && !p.isPopup() && (((Popover) current).parentPopover == null || !animate)) {
            // Popups are added on top of the current page, which stays attached.
            t.detach(current);
        }
        t.add( containerId, p, tag);
        if ( animate ) t.addToBackStack(tag);
        else
            if (parentPage != null) {
                UiUtils.clearBackStack(f);
            }
        t.commit();
        return p;
    }

    /**
     * Detaches help views from their parents but keeps them in the list, so `reattachHelpViews`
     * can restore them.
     */
    public void removeHelpViews() {
        for (final View helpView : helpViews) {
            final ViewGroup parent = (ViewGroup) helpView.getTag();
            if ( parent != null ) {
                final int indexOfChild = parent.indexOfChild(helpView);
                if (indexOfChild != -1) parent.removeView( helpView );
            }
        }
    }

    /**
     * Does nothing while help is disabled. A missing view is added at index 0 and brought to the
     * front after the next layout. A view that already has another parent is not added.
     */
    public void reattachHelpViews() {
        if ( !domain.isHelpDisabled() ) {
            for (final View helpView : helpViews) {
                final ViewGroup parent = (ViewGroup) helpView.getTag();
                if ( parent != null ) {
                    final int indexOfChild = parent.indexOfChild(helpView);
                    if (indexOfChild == -1) {
                        parent.addOnLayoutChangeListener(new BringToFrontListener(helpView) );
                        if ( helpView.getParent() == null )
                            parent.addView(helpView, 0);
                    }
                }
            }
        }
    }

    /**
     * Only attached help views are affected. They are removed once help is disabled, or else
     * brought to the front and laid out again.
     */
    public void refreshHelpViews() {
        for (final View helpView : helpViews) {
            final ViewGroup parent = (ViewGroup) helpView.getTag();
            if ( parent != null ) {
                if (parent.indexOfChild(helpView) != -1) {
                    if ( domain.isHelpDisabled() ) parent.removeView( helpView );
                    else {
                        parent.addOnLayoutChangeListener(new BringToFrontListener(helpView) );
                        helpView.requestLayout();
                    }
                }
            }
        }
    }

    /**
     * Each indicator view whose parent is not the current container is moved by an OverlayMover
     * run through `runOnView`. This is checked under the indicator's lock and only while its
     * activity has a window.
     */
    public void relocateIndicators() {
        final ScanIndicator indicator = getScanIndicator();
        for (final View view : indicator.views) {
            if (view != null) {
                synchronized (indicator) {
                    if (indicator.activity.getWindow() != null) {
                        final ViewGroup parent = (ViewGroup) view.getParent();
                        if (parent != null) {
                            final ViewGroup group = indicator.findContainer(false);
                            if (group != null && group != parent) {
                                Log2.log("trying to change");
                                UiUtils.runOnView(indicator.activity, view, new OverlayMover(indicator, group, view));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike `removeHelpViews`, this also clears the tag and drops the view from the list, so it
     * is gone for good.
     */
    public void removeHelpView(ViewGroup group) {
        if (group == null) return;
        final View helpView = findHelpView(group);
        if (helpView != null) {
            group.removeView(helpView);
            helpView.setTag(null);
            helpViews.remove(helpView);
        }
    }

    /**
     * Ensures the page's content group has one help icon, then shows or hides it depending on
     * whether the page is a FormListener (a page with help). A null page removes all help views.
     */
    public void setCurrentPage(final Popover page) {
        currentPage = page;
        if (page == null) {
            removeHelpViews();
            return;
        }
        // Remembers which page was current when it was created. A delayed retry does nothing if
        // another page has become current in the meantime.
        final Runnable f = new Runnable() {
            final private Popover expected = currentPage;

            @Override public void run() {
                final Popover page = currentPage;
                if (page == expected) setCurrentPage(page);
            }
        };
        // Fragment view may have been attached but height not yet measured
        if (page.getContentGroup().getHeight() <= 0) {
            UiUtils.postDelayed(activity, f, 10);
            return;
        }
        final ViewGroup contentGroup = currentPage.getContentGroup();
        if (contentGroup != null) {
            final int id = contentGroup.getId();
            // A right split pane first removes the help view registered for the window's content
            // view.
            if (id == R.id.split_right) removeHelpView(findContentView(android.R.id.content));
            View helpView = findHelpView(contentGroup);
            if (helpView != null) {
                contentGroup.addOnLayoutChangeListener(new BringToFrontListener(helpView));
                helpView.requestLayout();
            } else if ( findHelpView( contentGroup ) == null ) {
                // A new help view is created only when help is enabled. Its tag is set to the
                // content group because `findHelpView` matches on that tag.
                if ( domain != null && !domain.isHelpDisabled() ) {
                    final LayoutInflater li = activity.getLayoutInflater();
                    helpView = li.inflate(R.layout.help, null);
                    final ImageView im = helpView.findViewById(R.id.help);
                    UiUtils.setTintedIcon(activity, im, R.drawable.icon_help, R.color.helpicon);
                    final View container = helpView.findViewById(R.id.help_container);
                    container.setOnClickListener(new HelpClickListener(this, helpView, container));
                    contentGroup.addOnLayoutChangeListener(new BringToFrontListener(helpView));
                    UiUtils.runOnView(activity, helpView, new HelpViewAttachListener(contentGroup, helpView));
                    helpView.setTag(contentGroup);
                    final View oldView = findHelpView((ViewGroup) helpView.getTag());
                    if (oldView != null && oldView != helpView) helpViews.remove(oldView);
                    helpViews.add(helpView);
                }
            }
        }
        final View help = findHelpView(contentGroup);
        if (help == null) return;
        setHelpIcon(help, page);
        // Runs at once and then posts itself again with a delay of 10 until the help view is
        // attached to the group. Once it is attached, a FormListener page gets a visible, tagged
        // icon, and any other page hides it. While help is disabled, visibility is left unchanged.
        new Runnable() {
            final private Popover expected = currentPage;

            @Override public void run() {
                if (currentPage == expected) {
                    if (contentGroup.indexOfChild(help) >= 0) {
                        final UI self = UI.this;
                        final View helpView = help;
                        final Popover page = currentPage;
                        final View container = helpView.findViewById(R.id.help_container);
                        if (container != null) {
                            if (page != container.getTag()) {
                                final boolean filtered = self.domain != null && self.domain
                                    .isHelpDisabled();
                                if ( page instanceof FormListener) {
                                    container.setTag(page);

                                    if ( !filtered ) {
                                        helpView.setVisibility(View.VISIBLE);
                                        self.setHelpIcon(helpView, page);
                                        helpView.bringToFront();
                                    }
                                } else {
                                    container.setTag(null);
                                    if ( !filtered )
                                        helpView.setVisibility(View.GONE);
                                }
                            } else {
                                ((View)helpView.getTag()).addOnLayoutChangeListener(new BringToFrontListener(helpView) );
                                helpView.requestLayout();
                            }

                        }
                    } else UiUtils.postDelayed(activity, this, 10);
                }
            }
        }.run();
    }

    /**
     * Matches the tag by identity and returns the first match, or null.
     */
    public final View findHelpView(ViewGroup contentGroup) {
        for ( final View child: helpViews ) {
            if ( child.getTag() == contentGroup )
                return child;
        }
        return null;
    }

    public final void setHelpIcon(View helpLayout, Popover helpPage) {
        final ImageView im = helpLayout.findViewById(R.id.help);
        // For SkyLux and Siteco scanner pages, the icon background becomes transparent. `mutate`
        // keeps other icons that share the drawable unchanged.
        if ( domain != null && domain.hasFeature( Profile.Vendor.SkyLux, Profile.Vendor.Siteco ) ) {
            if ( helpPage instanceof ListPage ) {
                final GradientDrawable bg = (GradientDrawable)im.getBackground().mutate();
                bg.setColor( UiUtils.getColor(activity, R.color.transparent ) );
                im.setBackground(bg);
            }

        }
        UiUtils.setTintedIcon(activity, im, R.drawable.icon_help,
            helpPage instanceof ListPage ? R.color.scannerhelpicon : R.color.helpicon);
        im.setVisibility(View.VISIBLE);
    }

}
