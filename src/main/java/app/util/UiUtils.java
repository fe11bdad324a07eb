package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.control.Cell;
import app.control.CellType;
import app.control.ColorSource2;
import app.control.Unit;
import app.control.Network2;
import app.control.Scene;
import app.control.SceneEntry;
import app.dali.device.ReadCallback;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Shared static helpers of the pages and the model: resources and the theme's colours, alert
 * dialogs, page navigation on the fragment back stack, small views, drag and drop, keyboard,
 * images, text checks, number formats and the byte, hex, file and JSON helpers.
 */
public final class UiUtils {

    // ----- Theme colours and filters: UI.changeTheme sets them from the resources -----

    public static int highlightColor;
    public static int highlightColorDark;
    public static int highlightColorTab;
    public static int tabGray;
    public static int lightGray;
    public static int red;
    public static int bubbleColorInfo;

    /** Checked marks, help and row icons, edit text lines. */
    public static LightingColorFilter highlightFilter;
    public static LightingColorFilter highlightDarkFilter;
    public static LightingColorFilter highlightTabFilter;
    /** Badges and the low-battery icon. */
    public static LightingColorFilter redFilter;
    /** Disabled icons and fields. */
    public static LightingColorFilter lightGrayFilter;
    public static LightingColorFilter bubbleInfoFilter;
    /** The tab icon filter of the vendors that use neither highlight filter. */
    public static LightingColorFilter alternateFilter;

    /** Set while an alert of this class is showing; UI counts it as an overlay. */
    public static boolean dialogShown;

    public static final byte[] EMPTY_BYTES = new byte[0];

    /** Fields of a pairing code that did not split into product, address and key. */
    public static final String[] DEFAULT_IDS = new String[0];

    public static final SecureRandom random = new SecureRandom();

    public static Handler mainHandler;

    public static long lastTrace;

    // ----- Resources -----

    /**
     * @return the string, or "" for the ids 0 and -1 that callers use for "no text"
     */
    public static String getString(Context context, int id) {
        if (id == 0 || id == -1) {
            return "";
        }
        return context.getString(id);
    }

    /**
     * @return the string with the arguments filled in; arguments the string does not use are
     *     ignored
     */
    public static String formatString(Context context, int id, Object... args) {
        return context.getString(id, args);
    }

    /**
     * Looks a string up by its resource name, e.g. "control_priority_2".
     *
     * @return fallback, the same object, when there is no such string
     */
    public static String getStringByName(Context context, String name, String fallback) {
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fallback;
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static Drawable getDrawable(Resources resources, int id) {
        return ResourcesCompat.getDrawable(resources, id, null);
    }

    public static Resources getResources(Context context) {
        return context.getResources();
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** "1 lamp" or "5 lamps". */
    public static String formatFixtureCount(Context context, int count) {
        return count == 1 ? getString(context, R.string.lamps_count1)
                : formatString(context, R.string.lamps_countN, count);
    }

    /** "1 device" or "5 devices". */
    public static String formatCount(Context context, int count) {
        return count == 1 ? getString(context, R.string.devices_count1)
                : formatString(context, R.string.devices_countN, count);
    }

    /**
     * A page title numbered from 1, e.g. "Button %d" with index 0 gives "Button 1"; titles without
     * a number ignore the index.
     */
    public static String formatTitle(Context context, int titleId, int index) {
        return formatString(context, titleId, index + 1);
    }

    // ----- Alerts -----

    /**
     * An alert shown as a fragment under a tag. It closes when a button is pressed; when the
     * system recreates it without its content it closes at once.
     */
    public static class DialogHandle extends DialogFragment {
        public AlertDialog.Builder builder;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (builder == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            dialogShown = false;
        }
    }

    /**
     * Title and message each come from the id, or from the text when the id is -1; a button with
     * id -1 is left out. A null listener just closes the alert.
     */
    public static AlertDialog.Builder createDialogBuilder(Context context, int titleId, CharSequence title,
            int messageId, CharSequence message, int positiveId, DialogInterface.OnClickListener positive,
            int negativeId, DialogInterface.OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleId != -1) {
            builder.setTitle(titleId);
        } else if (title != null) {
            builder.setTitle(title);
        }
        if (messageId != -1) {
            builder.setMessage(messageId);
        } else if (message != null) {
            builder.setMessage(message);
        }
        if (positiveId != -1) {
            builder.setPositiveButton(positiveId, positive);
        }
        if (negativeId != -1) {
            builder.setNegativeButton(negativeId, negative);
        }
        return builder;
    }

    /**
     * Shows the alert under tag. While an alert with the same tag is showing, no second one is
     * shown and that one is returned.
     *
     * @return the shown alert, or null when context is no activity or its state is saved
     */
    public static DialogHandle showDialog(Context context, String tag, AlertDialog.Builder builder, boolean cancelable) {
        if (!(context instanceof FragmentActivity)) {
            return null;
        }
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        Fragment existing = fm.findFragmentByTag(tag);
        // A closed alert's fragment may still be on its way out: it counts no more.
        if (existing instanceof DialogHandle && existing.isAdded() && ((DialogHandle) existing).getDialog() != null
                && ((DialogHandle) existing).getDialog().isShowing()) {
            return (DialogHandle) existing;
        }
        if (fm.isStateSaved()) {
            return null;
        }
        DialogHandle handle = new DialogHandle();
        handle.builder = builder;
        handle.setCancelable(cancelable);
        handle.show(fm, tag);
        dialogShown = true;
        return handle;
    }

    public static DialogHandle showAlert(Context context, String tag, int titleId, int messageId,
            int positiveId, DialogInterface.OnClickListener positive, int negativeId,
            DialogInterface.OnClickListener negative) {
        return showDialog(context, tag, createDialogBuilder(context, titleId, null, messageId, null,
                positiveId, positive, negativeId, negative), true);
    }

    public static DialogHandle showAlert(Context context, String tag, CharSequence title, CharSequence message,
            int positiveId, DialogInterface.OnClickListener positive, int negativeId,
            DialogInterface.OnClickListener negative) {
        return showDialog(context, tag, createDialogBuilder(context, -1, title, -1, message,
                positiveId, positive, negativeId, negative), true);
    }

    /** An alert without a title. */
    public static DialogHandle showAlert(Context context, String tag, int messageId, int positiveId,
            DialogInterface.OnClickListener positive, int negativeId, DialogInterface.OnClickListener negative) {
        return showAlert(context, tag, -1, messageId, positiveId, positive, negativeId, negative);
    }

    /** An alert without a title. */
    public static DialogHandle showAlert(Context context, String tag, CharSequence message, int positiveId,
            DialogInterface.OnClickListener positive, int negativeId, DialogInterface.OnClickListener negative) {
        return showAlert(context, tag, null, message, positiveId, positive, negativeId, negative);
    }

    /** Shows a dialog fragment under tag unless the manager's state is already saved. */
    public static void showDialog(DialogFragment dialog, FragmentManager fm, String tag) {
        // Through a transaction: a dialog whose show(FragmentManager, String) override comes here
        // (HelpDialog) is not called back.
        if (!fm.isStateSaved()) {
            dialog.show(fm.beginTransaction(), tag);
        }
    }

    /** Closes the dialog; null is allowed. */
    public static void dismiss(DialogFragment dialog) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismissAllowingStateLoss();
        } catch (IllegalStateException e) {
            // Never shown, so there is nothing to close.
            Log2.debug("dismiss " + e);
        }
    }

    /** Closes every dialog fragment of the manager. */
    public static void dismissDialogs(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Asks for one line of text. OK gives the callback (true, text); cancel gives (false, null).
     */
    public static DialogHandle showInputDialog(Context context, String tag, String hint, String text,
            String message, ReadCallback callback) {
        EditText input = new EditText(context);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(hint);
        input.setText(text);
        if (text != null) {
            input.setSelection(text.length());
        }
        styleEditText(context, input);
        FrameLayout frame = new FrameLayout(context);
        int pad = dpToPx(context, 20);
        frame.setPadding(pad, 0, pad, 0);
        frame.addView(input);
        AlertDialog.Builder builder = createDialogBuilder(context, -1, message, -1, null,
                android.R.string.ok, (d, which) -> callback.onReadComplete(true, input.getText().toString()),
                android.R.string.cancel, (d, which) -> callback.onReadComplete(false, null));
        builder.setView(frame);
        return showDialog(context, tag, builder, false);
    }

    /**
     * Asks whether to leave the shown network; yes closes it and returns to the scanner.
     */
    public static DialogHandle showLeaveDialog(Casa casa, Fragment parent, Fragment page) {
        return showAlert(casa, "LeaveNetwork", R.string.msg_leaveNetwork, R.string.btn_leave,
                (d, which) -> casa.ui.returnToSplashScreen(null), R.string.btn_cancel, null);
    }

    /** Makes the dialog window as wide as its content, at most 90% of the screen. */
    public static void fitDialog(Dialog dialog, DialogFragment fragment) {
        Window window = dialog != null ? dialog.getWindow() : null;
        View content = fragment.getView();
        if (window == null) {
            return;
        }
        int screen = fragment.getResources().getDisplayMetrics().widthPixels;
        int width = content != null && content.getWidth() > 0 ? content.getWidth() : screen;
        window.setLayout(Math.min(width, screen * 9 / 10), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // ----- Pages on the back stack -----

    /**
     * Closes page: pops the back stack it was pushed on, which is the parent's child manager when
     * there is a parent and the activity's otherwise. A page that is not stacked is removed.
     */
    public static void closePage(FragmentActivity activity, Fragment parent, Fragment page) {
        FragmentManager fm = parent != null && parent.isAdded() ? parent.getChildFragmentManager()
                : activity.getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        } else if (page != null && page.isAdded()) {
            page.getParentFragmentManager().beginTransaction().remove(page).commit();
        }
    }

    /**
     * Pops the back stack down to and including the entry named name; without such an entry it
     * closes page as {@link #closePage} does.
     */
    public static void closePopoverNamed(String name, FragmentActivity activity, Fragment parent, Fragment page) {
        FragmentManager fm = parent != null && parent.isAdded() ? parent.getChildFragmentManager()
                : activity.getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if (TextUtils.equals(name, fm.getBackStackEntryAt(i).getName())) {
                if (!fm.isStateSaved()) {
                    fm.popBackStackImmediate(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                return;
            }
        }
        closePage(activity, parent, page);
    }

    /** Pops every back stack entry. */
    public static void clearBackStack(FragmentManager fm) {
        if (fm.getBackStackEntryCount() > 0 && !fm.isStateSaved()) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** Runs the pending transactions, so the back stack count and the shown fragments are current. */
    public static void executePending(FragmentManager fm) {
        try {
            fm.executePendingTransactions();
        } catch (IllegalStateException e) {
            // Already executing: the transactions run when that pass ends.
            Log2.debug("executePending " + e);
        }
    }

    public static void logBackStack(FragmentManager fm) {
        int n = fm.getBackStackEntryCount();
        Log2.log("backstack " + fm + " count=" + n);
        for (int i = 0; i < n; i++) {
            Log2.log("  " + i + ": " + fm.getBackStackEntryAt(i).getName());
        }
    }

    public static FragmentTransaction beginTransaction(FragmentManager fm) {
        return fm.beginTransaction();
    }

    /** Lets the manager order the operations of the transaction as one change. */
    public static void prepare(FragmentTransaction transaction) {
        transaction.setReorderingAllowed(true);
    }

    /** Puts to into the transaction in place of from: from is detached, to attached. */
    public static void switchFragment(FragmentTransaction transaction, Fragment from, Fragment to) {
        if (from != null && from != to) {
            transaction.detach(from);
        }
        if (to != null) {
            transaction.attach(to);
        }
    }

    /** Shows page again when it is hidden or detached. */
    public static void showPage(Fragment page) {
        if (page == null || page.getActivity() == null) {
            return;
        }
        FragmentManager fm = page.getParentFragmentManager();
        if (fm.isStateSaved() || !(page.isHidden() || page.isDetached())) {
            return;
        }
        FragmentTransaction t = fm.beginTransaction();
        if (page.isHidden()) {
            t.show(page);
        }
        if (page.isDetached()) {
            t.attach(page);
        }
        t.commit();
    }

    /**
     * Builds the fragment's views anew: a detach and then an attach, each in its own transaction
     * (in one transaction the two cancel out and the view stays). Safe from any thread; a fragment
     * that is not added is left alone.
     */
    public static void refreshFragment(Fragment fragment) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            postDelayed((Context) null, () -> refreshFragment(fragment), 0);
            return;
        }
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        FragmentManager fm = fragment.getParentFragmentManager();
        if (!fm.isStateSaved()) {
            fm.beginTransaction().detach(fragment).commit();
            fm.beginTransaction().attach(fragment).commit();
        }
    }

    public static void reportMissingView(Object page) {
        Log2.error(page + " missing view", null);
    }

    // ----- Views -----

    /** Inflates layout for container without attaching it. */
    public static View inflatePage(Context context, LayoutInflater inflater, int layout, ViewGroup container) {
        return inflater.inflate(layout, container, false);
    }

    /**
     * Inflates layout into a new ScrollView. Scrolling content shows a scroll bar; other content
     * (an empty page) fills the view port.
     */
    public static ScrollView inflateScrollView(Context context, LayoutInflater inflater, ViewGroup container,
            int layout, boolean scrollable) {
        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        scroll.setFillViewport(!scrollable);
        scroll.setVerticalScrollBarEnabled(scrollable);
        scroll.addView(inflater.inflate(layout, scroll, false));
        return scroll;
    }

    /** Styles every EditText under root. */
    public static void setupView(Context context, View root) {
        if (root instanceof EditText) {
            styleEditText(context, (EditText) root);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupView(context, group.getChildAt(i));
            }
        }
    }

    /** Styles every EditText under root and hands its keyboard actions to listener. */
    public static void setupView(Context context, View root, TextView.OnEditorActionListener listener) {
        if (root instanceof EditText) {
            styleEditText(context, (EditText) root);
            ((EditText) root).setOnEditorActionListener(listener);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupView(context, group.getChildAt(i), listener);
            }
        }
    }

    /** Tints the field's line with the highlight colour and its hint light gray. */
    public static void styleEditText(Context context, EditText field) {
        Drawable line = field.getBackground();
        if (line != null && highlightFilter != null) {
            line.mutate().setColorFilter(highlightFilter);
        }
        if (lightGray != 0) {
            field.setHintTextColor(lightGray);
        }
    }

    public static void showKeyboard(Context context, EditText field) {
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            field.post(() -> imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT));
        }
    }

    /**
     * Hides the soft keyboard of the window that holds view, or the parent's view, or the focused
     * view of the activity.
     */
    public static void hideKeyboard(View view, Context context, Fragment parent) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View target = view != null ? view : parent != null ? parent.getView() : null;
        if (target == null && context instanceof Activity) {
            target = ((Activity) context).getCurrentFocus();
        }
        if (imm != null && target != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /** A one-pixel line in light gray, as wide as its parent. */
    public static LinearLayout createDivider(Context context) {
        LinearLayout line = new LinearLayout(context);
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dpToPx(context, 0.5f))));
        line.setBackgroundColor(lightGray != 0 ? lightGray : Color.LTGRAY);
        return line;
    }

    public static void addDivider(Context context, ViewGroup list) {
        list.addView(createDivider(context));
    }

    /** Empty space of 16 dp between sections. */
    public static LinearLayout createSpacer(Context context) {
        LinearLayout spacer = new LinearLayout(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, 16)));
        return spacer;
    }

    /**
     * A full-width row at least heightDp high, its children centred vertically.
     *
     * @param orientation LinearLayout.HORIZONTAL (0) or VERTICAL (1)
     */
    public static LinearLayout createLayout(Context context, int heightDp, int orientation) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(orientation);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setMinimumHeight(dpToPx(context, heightDp));
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * A tool bar or tab button: the text in the highlight colour, centred in a frame.
     *
     * @param viewId id of the frame, which click handlers test; 0 for none
     * @param minWidth in pixels
     */
    public static FrameLayout createTextLayout(Context context, int textId, int viewId, int minWidth) {
        FrameLayout frame = createFrame(context, viewId, minWidth);
        TextView text = new TextView(context);
        text.setText(textId);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        text.setSingleLine();
        if (highlightColor != 0) {
            text.setTextColor(highlightColor);
        }
        int pad = dpToPx(context, 8);
        text.setPadding(pad, 0, pad, 0);
        frame.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return frame;
    }

    /** Like {@link #createTextLayout} with an icon tinted in the highlight colour. */
    public static FrameLayout createIconLayout(Context context, int iconId, int viewId, int minWidth) {
        FrameLayout frame = createFrame(context, viewId, minWidth);
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(getDrawable(context, iconId));
        icon.setColorFilter(highlightFilter);
        int pad = dpToPx(context, 8);
        icon.setPadding(pad, 0, pad, 0);
        frame.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return frame;
    }

    public static FrameLayout createFrame(Context context, int viewId, int minWidth) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        frame.setMinimumWidth(minWidth);
        if (viewId != 0) {
            frame.setId(viewId);
        }
        return frame;
    }

    /** The help icon in a row of its own, as the pages' help views show it. */
    public static View createHelpRow(Context context) {
        View row = LayoutInflater.from(context).inflate(R.layout.help, null);
        ImageView icon = row.findViewById(R.id.help);
        setTintedIcon(context, icon, R.drawable.icon_help, R.color.helpicon);
        return row;
    }

    /** Shows the icon tinted with the colour resource. */
    public static void setTintedIcon(Context context, ImageView image, int drawableId, int colorId) {
        Drawable icon = getDrawable(context, drawableId);
        image.setImageDrawable(icon != null ? icon.mutate() : null);
        image.setColorFilter(new LightingColorFilter(0, getColor(context, colorId)));
    }

    /** Tints the image with the highlight colour, or removes the tint. */
    public static void tintImage(Context context, ImageView image, boolean tinted) {
        image.setColorFilter(tinted ? highlightFilter : null);
    }

    /** Fades the icon in. */
    public static void animateIcon(View icon) {
        icon.setAlpha(0f);
        icon.animate().alpha(1f).setDuration(300).start();
    }

    /** Sets the text from textId, or text when textId is -1. */
    public static void setLabel(Context context, TextView label, int textId, CharSequence text) {
        if (textId != -1) {
            label.setText(textId);
        } else {
            label.setText(text);
        }
    }

    /** Shows the label at half strength. */
    public static void dimLabel(View label) {
        label.setAlpha(0.5f);
    }

    /** Moves the view up or down by offset times its height. */
    public static void applyOffset(View view, float offset) {
        view.setTranslationY(offset * view.getHeight());
    }

    public static void setClipping(ViewGroup group, boolean clipChildren, boolean clipToPadding) {
        group.setClipChildren(clipChildren);
        group.setClipToPadding(clipToPadding);
    }

    /**
     * Scrolls while a drag is within margin of the top or bottom of the visible rect, faster the
     * closer it gets to the edge.
     *
     * @param y the drag position in screen coordinates, as visible is
     */
    public static void autoScroll(ScrollView scroll, Rect visible, int y, int margin) {
        int top = y - (visible.top + margin);
        int bottom = y - (visible.bottom - margin);
        if (top < 0) {
            scroll.scrollBy(0, top / 2);
        } else if (bottom > 0) {
            scroll.scrollBy(0, bottom / 2);
        }
    }

    // ----- Threads -----

    /** Runs task on the main thread after delay milliseconds; 0 still runs it later. */
    public static void postDelayed(Context context, Runnable task, long delay) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(task, delay);
    }

    public static void postDelayed(Handler handler, Runnable task, long delay) {
        handler.postDelayed(task, delay);
    }

    /** Runs task on the view's thread once the view is attached. */
    public static void runOnView(Context context, View view, Runnable task) {
        if (view.isAttachedToWindow()) view.post(task); else postDelayed(context, task, 0);
    }

    /** Logs message with the milliseconds since the previous trace. */
    public static void trace(String message) {
        long now = System.currentTimeMillis();
        Log2.debug("trace " + message + (lastTrace != 0 ? " +" + (now - lastTrace) + "ms" : ""));
        lastTrace = now;
    }

    // ----- Drag and drop -----

    public static boolean startDrag(Context context, View view, ClipData data, View.DragShadowBuilder shadow,
            Object localState, int flags) {
        return view.startDragAndDrop(data, shadow, localState, flags);
    }

    /** @return the object that started the drag (its local state) */
    public static Object getDragData(Context context, DragEvent event) {
        return event.getLocalState();
    }

    /**
     * Marks a view during a drag: 0 the dragged view (faded), 1 or 3 a drop target under the drag
     * (highlighted), -1 a drag moving over it (highlighted), 4 a place where it cannot be dropped
     * (red, faded), 2 normal.
     */
    public static void setDragState(Context context, View view, int state) {
        switch (state) {
            case 0:
                view.setAlpha(0.4f);
                view.setForeground(null);
                break;
            case -1:
            case 1:
            case 3:
                view.setAlpha(1f);
                view.setForeground(new ColorDrawable((highlightColor & 0x00ffffff) | 0x40000000));
                break;
            case 4:
                view.setAlpha(0.4f);
                view.setForeground(new ColorDrawable((red & 0x00ffffff) | 0x40000000));
                break;
            default:
                view.setAlpha(1f);
                view.setForeground(null);
                break;
        }
    }

    /**
     * Moves first to where second is in the list.
     *
     * @return false when either is not in the list
     */
    public static <T> boolean swapAlbums(List<T> list, T first, T second) {
        int i = list.indexOf(first);
        int j = list.indexOf(second);
        if (i < 0 || j < 0 || i == j) {
            return false;
        }
        list.add(j, list.remove(i));
        return true;
    }

    /**
     * Moves the dragged cell among its siblings to the place of target; the cells between shift by
     * one and every index is renumbered.
     *
     * @return true when an index changed
     */
    public static boolean insertInto(List<Cell> siblings, Object dragged, Cell target) {
        List<Cell> order = new ArrayList<>(siblings);
        int to = order.indexOf(target);
        if (to < 0 || !order.remove(dragged)) {
            return false;
        }
        order.add(to, (Cell) dragged);
        boolean changed = false;
        for (int k = 0; k < order.size(); k++) {
            Cell cell = order.get(k);
            if (cell.index != k) {
                cell.moveTo(k, true);
                changed = true;
            }
        }
        return changed;
    }

    // ----- Model helpers -----

    /** The lamp groups (group cells) of the unit's network, which a group control targets. */
    public static void addGroups(List<? super Cell> list, Unit unit) {
        Network2 network = unit != null ? unit.controller : null;
        if (network != null) {
            for (Cell cell : network.grid.getCellsNoRoot()) {
                if (cell.type == CellType.CellTypeGroup) {
                    list.add(cell);
                }
            }
        }
    }

    public static void applyColor(int color, ColorSource2 target) {
        if (target != null) {
            target.setColor(color);
        }
    }

    /** The length of an animation: the sum of its step times. */
    public static String formatSteps(List<SceneEntry> steps, String zeroText) {
        int seconds = 0;
        if (steps != null) {
            for (SceneEntry step : steps) {
                seconds += step.time;
            }
        }
        return formatDuration(seconds, zeroText);
    }

    /**
     * The colour of a white light of that colour temperature, darkened by brightness (0 to 1).
     */
    public static int colorForTemperature(float kelvin, float brightness) {
        double t = Math.max(1000, Math.min(40000, kelvin)) / 100.0;
        double r;
        double g;
        double b;
        if (t <= 66) {
            r = 255;
            g = 99.4708025861 * Math.log(t) - 161.1195681661;
            b = t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307;
        } else {
            r = 329.698727446 * Math.pow(t - 60, -0.1332047592);
            g = 288.1221695283 * Math.pow(t - 60, -0.0755148492);
            b = 255;
        }
        float f = clamp(brightness);
        return Color.rgb(channel(r * f), channel(g * f), channel(b * f));
    }

    public static int channel(double value) {
        return (int) Math.round(Math.max(0, Math.min(255, value)));
    }

    // ----- Text -----

    /** @return true when text holds more than white space */
    public static boolean hasText(CharSequence text) {
        return text != null && TextUtils.getTrimmedLength(text) > 0;
    }

    /** A name needs text and no emoji. */
    public static boolean isValidName(String name) {
        return hasText(name) && !containsEmoji(name);
    }

    public static boolean containsEmoji(CharSequence text) {
        if (text == null) {
            return false;
        }
        String s = text.toString();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (cp >= 0x1F000 || (cp >= 0x2600 && cp <= 0x27BF) || cp == 0xFE0F || cp == 0x200D) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /** Control characters and characters outside the basic plane (emoji) are not allowed. */
    public static boolean containsInvalidChars(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (isInvalidChar(cp)) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /** Replaces each character that {@link #containsInvalidChars} rejects. */
    public static String replaceInvalidChars(String text, String replacement) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (isInvalidChar(cp)) {
                out.append(replacement);
            } else {
                out.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return out.toString();
    }

    public static boolean isInvalidChar(int cp) {
        return Character.isISOControl(cp) || cp > 0xFFFF || (cp >= 0xD800 && cp <= 0xDFFF);
    }

    public static String orDefault(String value, String fallback) {
        return value != null ? value : fallback;
    }

    /**
     * @return the number, or -1 when text is null or no number in that radix
     */
    public static int parseInt(String text, int radix) {
        if (text == null) {
            return -1;
        }
        try {
            return Integer.parseInt(text.trim(), radix);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Reads an id written as an unsigned number, e.g. 16 hex digits.
     *
     * @return 0 when text is null or no number
     */
    public static long parseUuid(String text, int radix) {
        if (text == null) {
            return 0;
        }
        try {
            return Long.parseUnsignedLong(text.trim(), radix);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** @return the number, or 0 when text is no number */
    public static float parseFloat(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * A firmware number from JSON: a number as it is, a string in decimal or with a 0x prefix in
     * hex; anything else gives 0.
     */
    public static int toFirmwareCode(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                if (s.startsWith("0x") || s.startsWith("0X")) {
                    return (int) Long.parseLong(s.substring(2), 16);
                }
                return (int) Long.parseLong(s);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** A value for a parameter row: bytes in hex, anything else as its text. */
    public static String toDisplayString(Object value) {
        if (value instanceof byte[]) {
            return toHex((byte[]) value);
        }
        return String.valueOf(value);
    }

    /** Major and minor number from the high and low byte, e.g. 0x0213 gives "2.19". */
    public static String formatVersion(long version) {
        long v = version < 0 ? version & 0xffff : version;
        return String.format(Locale.US, "%d.%d", v >> 8, v & 0xff);
    }

    /** A 16-bit code in hex, e.g. "0x00A1". */
    public static String formatValue(int value) {
        return String.format(Locale.US, "0x%04X", value);
    }

    public static String formatGtin(long gtin) {
        return Long.toString(gtin);
    }

    /**
     * The low width bits as 0 and 1, highest first when msbFirst is set; a separator other than
     * '\0' goes between groups of four, counted from the lowest bit. 0xA5 in 8 bits with ':'
     * gives "1010:0101".
     */
    public static String toBitString(long value, int width, boolean msbFirst, char separator) {
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < width; i++) {
            int bit = msbFirst ? width - 1 - i : i;
            bits.append(((value >>> bit) & 1) != 0 ? '1' : '0');
            if (separator != '\0' && i < width - 1 && (msbFirst ? bit % 4 == 0 : bit % 4 == 3)) {
                bits.append(separator);
            }
        }
        return bits.toString();
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour on.
     *
     * @param zeroText shown for 0 when not null
     */
    public static String formatDuration(int seconds, String zeroText) {
        if (seconds == 0 && zeroText != null) {
            return zeroText;
        }
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Minutes as "h:mm", e.g. 1440 gives "24:00".
     *
     * @param zeroText shown for 0 when not null
     */
    public static String formatMinutes(int minutes, String zeroText) {
        if (minutes == 0 && zeroText != null) {
            return zeroText;
        }
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Splits "key=value" parts; a part without "=" maps to "". Empty parts are skipped.
     */
    public static HashMap<String, String> parseStyleMap(String[] parts) {
        HashMap<String, String> map = new HashMap<>();
        if (parts != null) {
            for (String part : parts) {
                if (part == null || part.isEmpty()) {
                    continue;
                }
                int eq = part.indexOf('=');
                if (eq < 0) {
                    map.put(part, "");
                } else {
                    map.put(part.substring(0, eq), part.substring(eq + 1));
                }
            }
        }
        return map;
    }

    // ----- Numbers -----

    /** Limits value to 0..1. */
    public static float clamp(float value) {
        return value < 0f ? 0f : value > 1f ? 1f : value;
    }

    /** Degrees as a whole number of 10^-7 degrees, as the lamps take coordinates. */
    public static long toFixedPoint(double degrees) {
        return Math.round(degrees * 1e7);
    }

    // ----- Bytes and hex -----

    /** Lower-case hex, two digits a byte; null gives null. */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /** @return the bytes of hex text, or null when text is null or not hex of whole bytes */
    public static byte[] fromHex(CharSequence text) {
        if (text == null || text.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(text.charAt(2 * i), 16);
            int lo = Character.digit(text.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            bytes[i] = (byte) (hi << 4 | lo);
        }
        return bytes;
    }

    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    /** The text's UTF-8 bytes; null gives no bytes. */
    public static byte[] toBytes(String text) {
        return text != null ? text.getBytes(StandardCharsets.UTF_8) : EMPTY_BYTES;
    }

    /**
     * CRC-32 (the zip checksum) of length bytes from offset, continuing from crc; 0 starts a new
     * checksum.
     */
    public static int checksum(int crc, byte[] data, int offset, int length) {
        int c = ~crc;
        for (int i = offset; i < offset + length; i++) {
            c ^= data[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
            }
        }
        return ~c;
    }

    /**
     * An unsigned number of length bytes (at most 8) from offset, most significant byte first, as
     * DALI memory banks store them.
     */
    public static long readUnsigned(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (data[offset + i] & 0xff);
        }
        return value;
    }

    /** The first count bytes, or all when there are fewer. */
    public static byte[] copyPrefix(byte[] data, int count) {
        byte[] copy = new byte[Math.max(0, Math.min(count, data.length))];
        System.arraycopy(data, 0, copy, 0, copy.length);
        return copy;
    }

    // ----- Files and JSON -----

    /** Reads the stream to its end and closes it; null gives no bytes. */
    public static byte[] readAll(InputStream stream) throws IOException {
        if (stream == null) {
            return EMPTY_BYTES;
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** @return the file's JSON object, or null when it is missing or not JSON */
    public static JSONObject readJson(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new JSONObject(new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log2.error("readJson " + file + " " + e, e);
            return null;
        }
    }

    /**
     * Writes the object to the file through a temporary file, so a failed write leaves the old
     * file.
     *
     * @return false when writing failed; the failure is logged
     */
    public static boolean writeJson(File file, JSONObject object) {
        File temp = new File(file.getPath() + ".tmp");
        try {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) {
                throw new IOException("rename to " + file + " failed");
            }
            return true;
        } catch (IOException e) {
            Log2.error("writeJson " + file + " " + e, e);
            temp.delete();
            return false;
        }
    }

    /** @return a JSON object as it is, text parsed as JSON, otherwise null */
    public static JSONObject parseJson(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /** Deletes the file; null is allowed. */
    public static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log2.log("deleteFile failed " + file);
        }
    }

    /** Deletes the folder with everything in it. */
    public static void deleteRecursive(File file) {
        if (file == null) {
            return;
        }
        clearDirectory(file);
        deleteFile(file);
    }

    /** Deletes everything in the folder and keeps the folder. */
    public static void clearDirectory(File dir) {
        File[] children = dir != null ? dir.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
    }

    public static <T> List<T> unmodifiable(List<T> list) {
        return Collections.unmodifiableList(list);
    }

    // ----- Images -----

    /**
     * Prepares intent to take a photo into a new file in the cache, shared with the camera app
     * through the FileProvider "&lt;package&gt;.fileprovider" (path "camera/" in the cache).
     *
     * @return the file the photo will be in, or null when it cannot be created
     */
    public static File createCameraFile(Context context, Intent intent) {
        try {
            File dir = new File(context.getCacheDir(), "camera");
            dir.mkdirs();
            File file = File.createTempFile("photo", ".jpg", dir);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return file;
        } catch (IOException | IllegalArgumentException e) {
            Log2.error("createCameraFile " + e, e);
            return null;
        }
    }

    /**
     * Reads the picture that the camera (request cameraRequest, into cameraFile) or the gallery
     * (request galleryRequest, in data) returned, scaled down to at most maxSize pixels a side and,
     * with square set, cut to the middle square.
     *
     * @return null for another request, a cancelled one or an unreadable picture
     */
    public static Bitmap decodeImageResult(Context context, int requestCode, int cameraRequest, int galleryRequest,
            int resultCode, Intent data, File cameraFile, int maxSize, boolean square) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            if (requestCode == cameraRequest && cameraFile != null) {
                bitmap = BitmapFactory.decodeFile(cameraFile.getPath());
            } else if (requestCode == galleryRequest && data != null && data.getData() != null) {
                ContentResolver resolver = context.getContentResolver();
                try (InputStream in = resolver.openInputStream(data.getData())) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log2.error("decodeImageResult " + e, e);
        }
        if (bitmap == null) {
            return null;
        }
        if (square) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2,
                    side, side);
        }
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largest > maxSize) {
            float scale = maxSize / (float) largest;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    /** Scales the bitmap to width pixels wide, keeping its proportions. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        if (width <= 0 || bitmap.getWidth() == width) {
            return bitmap;
        }
        int height = Math.max(1, Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth())));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }
}
