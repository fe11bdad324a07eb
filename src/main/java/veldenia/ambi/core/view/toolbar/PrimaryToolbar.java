package veldenia.ambi.core.view.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import veldenia.sylvania.R;

import shared.app.core.view.menu.ToolbarMenuItem;
import app.util.UiUtils;

import java.util.List;

/**
 * Title bar of a CasaFragmentV2: a menu on each side and the title between them. Taps on the menu
 * items go to the listener set with setOnItemClickListener.
 */
public class PrimaryToolbar extends LinearLayout implements View.OnClickListener {
    public final LinearLayout toolbarLeftMenu;
    public final TextView toolbarTitle;
    public final LinearLayout toolbarRightMenu;
    public ToolbarMenuItem.ClickListener itemClickListener;

    public PrimaryToolbar(Context context) {
        this(context, null);
    }

    public PrimaryToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(UiUtils.dpToPx(context, 56.0F));
        setBackgroundColor(UiUtils.getColor(context, R.color.toolbarbg));

        toolbarLeftMenu = new LinearLayout(context);
        toolbarLeftMenu.setOrientation(HORIZONTAL);
        toolbarLeftMenu.setGravity(Gravity.CENTER_VERTICAL);
        addView(toolbarLeftMenu, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The title takes the width the two menus leave.
        toolbarTitle = new TextView(context);
        toolbarTitle.setGravity(Gravity.CENTER);
        toolbarTitle.setSingleLine();
        toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        toolbarTitle.setTextColor(UiUtils.getColor(context, R.color.black));
        addView(toolbarTitle, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));

        toolbarRightMenu = new LinearLayout(context);
        toolbarRightMenu.setOrientation(HORIZONTAL);
        toolbarRightMenu.setGravity(Gravity.CENTER_VERTICAL);
        addView(toolbarRightMenu, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * background is a color resource.
     */
    public void setToolbarBackground(int background) {
        setBackgroundColor(UiUtils.getColor(getContext(), background));
    }

    public void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }

    public void setOnItemClickListener(ToolbarMenuItem.ClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Replaces the buttons of one of the toolbar's menus; a null list leaves the menu empty. Each
     * button shows the item's icon, or its title when it has no icon, and keeps the item as its
     * tag. The menu must be toolbarLeftMenu or toolbarRightMenu of a PrimaryToolbar.
     */
    public static void setMenuItems(ViewGroup menu, List<ToolbarMenuItem> items) {
        menu.removeAllViews();
        if (items == null) {
            return;
        }
        Context context = menu.getContext();
        PrimaryToolbar toolbar = (PrimaryToolbar) menu.getParent();
        int padding = UiUtils.dpToPx(context, 12.0F);
        for (ToolbarMenuItem item : items) {
            View button;
            if (item.icon > 0) {
                ImageView image = new ImageView(context);
                UiUtils.setTintedIcon(context, image, item.icon, R.color.highlightColor);
                button = image;
            } else {
                TextView text = new TextView(context);
                text.setText(item.title);
                text.setTextColor(UiUtils.getColor(context, R.color.highlightColor));
                text.setGravity(Gravity.CENTER_VERTICAL);
                button = text;
            }
            button.setPadding(padding, padding, padding, padding);
            button.setTag(item);
            button.setOnClickListener(toolbar);
            menu.addView(button, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Taps before a listener is set are dropped.
     */
    @Override
    public void onClick(View view) {
        if (itemClickListener != null && view.getTag() instanceof ToolbarMenuItem) {
            itemClickListener.onItemClick((ToolbarMenuItem) view.getTag());
        }
    }
}
