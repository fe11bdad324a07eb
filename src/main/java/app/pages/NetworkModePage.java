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

import app.control.FirmwareGrade;
import app.control.NetworkMode;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Picks the radio mode of a network on the network page: one row per mode, the current one
 * checked. A tap goes to TagSelectListener, which closes this page and writes the mode to the
 * network page. Rows are built the way NetworkTypePage builds its rows, in the same list layout.
 */
public class NetworkModePage extends Popover {
    public NetworkPage networkPage;
    /** Grade of the network being edited, set by the network page. */
    public FirmwareGrade firmwareGrade;

    @Override
    public boolean updateNavigation(boolean animated) {
        if (super.updateNavigation(animated)) {
            ActionBarHelper bar = getActionBarController();
            if (bar != null) {
                bar.resetActions(false, this);
                bar.setTitleText(UiUtils.getString(Casa.instance, R.string.label_network_mode));
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView ");
        return inflater.inflate(R.layout.network_type_page, container, false);
    }

    @Override
    public void onPopupLayout() {
        View root = getView();
        if (root == null || networkPage == null) {
            return;
        }
        root.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        LinearLayout list = (LinearLayout) root.findViewById(R.id.network_type_list);
        // Cleared first, so a second layout pass does not add the rows twice.
        list.removeAllViews();
        list.addView(createModeRow(NetworkMode.NetworkMode1M));
        UiUtils.addDivider(Casa.instance, list);
        list.addView(createModeRow(NetworkMode.NetworkMode2M));
    }

    /**
     * A row with the mode's name and a check mark on the network page's current mode; the row's
     * tag is the mode for TagSelectListener.
     */
    public final LinearLayout createModeRow(NetworkMode mode) {
        LinearLayout row = UiUtils.createLayout(Casa.instance, 60, 0);
        float density = Casa.instance.getResources().getDisplayMetrics().density;
        int padding = Math.round(16.0F * density);
        TextView title = new TextView(Casa.instance);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1.0F));
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setPadding(padding, 0, padding, 0);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        title.setTextColor(UiUtils.getColor(Casa.instance, R.color.tableText));
        title.setText(PairingPage.getModeLabel(Casa.instance, mode));
        row.addView(title);
        ImageView check = new ImageView(Casa.instance);
        check.setMinimumWidth(Math.round(60.0F * density));
        check.setPadding(padding, padding, padding, padding);
        if (mode == networkPage.networkMode) {
            Drawable drawable = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate();
            drawable.setColorFilter(UiUtils.highlightFilter);
            check.setImageDrawable(drawable);
        }
        row.addView(check);
        row.setTag(mode);
        row.setOnClickListener(new TagSelectListener(this));
        return row;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        }
    }
}
