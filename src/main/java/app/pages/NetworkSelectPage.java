/*
 * Lists every network that Casa.instance.domain.getNetworks() returns as one row, inside the list
 * layout inflated by createChildView. createChildView keeps that list in a field, and each
 * onPopupLayout rebuilds the rows through updateViews. The check mark follows selectedNetwork, and
 * each row carries its Network2 as its tag. A tap is handled outside this class, and the back
 * button closes the page.
 */
package app.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.control.Network2;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Picks one of the networks of the account, the chosen one checked. A tap on a network row
 * (GatewayTagClickListener) closes the page and takes that network as selectedNetwork. Rows are
 * built the way NetworkTypePage builds its rows, in the same list layout.
 */
public class NetworkSelectPage extends Popover {
    /**
     * Compared by reference with each listed network; null leaves every row unchecked.
     */
    public Network2 selectedNetwork;
    public LinearLayout list;

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView ");
        View root = inflater.inflate(R.layout.network_type_page, container, false);
        // Stays null until the view is created, so updateViews before then does nothing.
        list = (LinearLayout) root.findViewById(R.id.network_type_list);
        return root;
    }

    @Override
    public void onPopupLayout() {
        View root = getView();
        if (root != null) {
            root.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        }
        updateViews();
    }

    /**
     * One row per network of the account, the selected network checked.
     */
    public void updateViews() {
        if (list == null) {
            return;
        }
        // Each layout pass rebuilds from scratch; without this the rows would pile up again on
        // every pass.
        list.removeAllViews();
        float density = Casa.instance.getResources().getDisplayMetrics().density;
        int padding = Math.round(16.0F * density);
        // A divider goes only between rows, so 3 networks give 2 dividers, and an account with no
        // networks gives an empty list.
        boolean first = true;
        for (Network2 network : Casa.instance.domain.getNetworks()) {
            if (!first) {
                UiUtils.addDivider(Casa.instance, list);
            }
            first = false;
            LinearLayout row = UiUtils.createLayout(Casa.instance, 60, 0);
            TextView title = new TextView(Casa.instance);
            // Zero width with weight 1 lets the title take whatever width the check column leaves,
            // at full row height.
            title.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0F));
            title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            title.setPadding(padding, 0, padding, 0);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            title.setTextColor(UiUtils.getColor(Casa.instance, R.color.tableText));
            title.setText(network.name);
            row.addView(title);
            ImageView check = new ImageView(Casa.instance);
            // The check column keeps its 60dp width even without an image, so titles line up
            // across checked and unchecked rows.
            check.setMinimumWidth(Math.round(60.0F * density));
            check.setPadding(padding, padding, padding, padding);
            if (network == selectedNetwork) {
                // mutate() gives this row its own drawable state, so the highlight filter does not
                // tint other uses of the icon.
                Drawable drawable = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate();
                drawable.setColorFilter(UiUtils.highlightFilter);
                check.setImageDrawable(drawable);
            }
            row.addView(check);
            // The click listener reads the chosen network back from this tag.
            row.setTag(network);
            row.setOnClickListener(new GatewayTagClickListener(this));
            list.addView(row);
        }
    }

    @Override
    public boolean updateNavigation(boolean animated) {
        if (super.updateNavigation(animated)) {
            ActionBarHelper bar = getActionBarController();
            if (bar != null) {
                bar.resetActions(false, this);
                bar.setTitle(R.string.tab_networks_title);
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                        UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Matches the "back" tag given to the left action button in updateNavigation.
        if (v.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        }
    }
}
