package app.pages;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

/**
 * Menu of actions for a row or an icon, shown as a dialog next to the view it belongs to. Each item
 * is a row whose view id is the item id (usually the id of its label string), so the page's
 * onClick tells the choice by view.getId(). A chosen item is handed to its listener before the
 * menu closes; closing the menu calls the page's onDestroyOptionsMenu, where pages drop the row
 * they highlighted.
 */
public class MenuDialog extends DialogFragment {
    /** True while a menu is shown; UI does not navigate by itself meanwhile. */
    public static boolean showing;

    public Casa activity;
    public String title;
    public LinearLayout content;
    /** The page that showed the menu; told through onDestroyOptionsMenu when the menu closes. */
    public Fragment owner;
    public View anchor;
    /** This menu while it is shown, null once it is closed. onDestroyOptionsMenu on it closes it. */
    public MenuDialog dialog;

    public static MenuDialog create(Casa casa) {
        return createWithTitle(casa, null);
    }

    public static MenuDialog createWithTitle(Casa casa, String title) {
        MenuDialog menu = new MenuDialog();
        menu.activity = casa;
        menu.title = title;
        menu.content = new LinearLayout(casa);
        menu.content.setOrientation(LinearLayout.VERTICAL);
        return menu;
    }

    /** Adds an item labelled with the string textId; the row's id is textId too. */
    public void addItem(int textId, View.OnClickListener listener) {
        addNamedItem(textId, UiUtils.getString(activity, textId), listener);
    }

    /**
     * Adds an item with its own label. An id of 0 leaves the row without an id, so the listener
     * has to tell it apart by itself.
     */
    public void addNamedItem(int id, String text, View.OnClickListener listener) {
        TextView row = new TextView(activity);
        if (id != 0) {
            row.setId(id);
        }
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(UiUtils.dpToPx(activity, 48));
        int pad = UiUtils.dpToPx(activity, 16);
        row.setPadding(pad, 0, pad, 0);
        row.setBackgroundResource(R.drawable.row_background);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log2.debug(MenuDialog.this + " chose " + ((TextView) v).getText());
                if (listener != null) {
                    listener.onClick(v);
                }
                // The listener may have closed the menu already.
                if (dialog != null) {
                    onDestroyOptionsMenu();
                }
            }
        });
        content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the menu for page next to anchor; with no items nothing is shown.
     */
    public void show(Fragment page, String tag, View anchor) {
        if (content.getChildCount() == 0 || activity.isClosing()) {
            return;
        }
        this.owner = page;
        this.anchor = anchor;
        dialog = this;
        showing = true;
        UiUtils.showDialog(this, activity.getSupportFragmentManager(), tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored by the system without its rows and listeners; there is nothing to show.
        if (content == null || activity == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The rows may still hang in the window of a menu shown before.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setView(scroll);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        return alert;
    }

    /**
     * Places the menu below its anchor when the anchor is on screen; otherwise it stays centred.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        Window window = d != null ? d.getWindow() : null;
        if (window != null && anchor != null && anchor.isShown()) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = location[0];
            params.y = location[1] + anchor.getHeight();
            window.setAttributes(params);
        }
    }

    /** Closes the menu. */
    @Override
    public void onDestroyOptionsMenu() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        } else {
            closed();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        closed();
    }

    public final void closed() {
        if (dialog == null) {
            return;
        }
        dialog = null;
        showing = false;
        if (owner != null) {
            owner.onDestroyOptionsMenu();
        }
    }
}
