/*
 * Lets the user pick one of four network types, each shown as a row built in code with an icon, a
 * title, an explanatory subtitle and a checkmark on the type networkPage currently holds.
 * onPopupLayout clears the list container and pairs each NetworkType, by index, with a string from
 * the networktypes array. It then calls createTypeRow for the closed, protected, open and private
 * types, in that order. createTypeRow uses createColumn for the side columns and tags each row
 * with its type for NetworkTypeClickListener. networkPage must be assigned before layout, because
 * every row compares against its networkType.
 */
package app.pages;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.control.NetworkType;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.LinkedHashMap;

public class NetworkTypePage extends Popover {
    public NetworkPage networkPage;

    public NetworkTypePage() {
    }

    @Override
    public boolean updateNavigation(boolean animated) {
        // The action bar is set up only when the base update succeeds, and the result of super is
        // passed back unchanged.
        if(super.updateNavigation(animated)) {
            ActionBarHelper bar = this.getActionBarController();
            if(bar != null) {
                bar.setTitle(R.string.network_selectNetworkType);
                bar.resetActions(false, this);
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }

            return true;
        } else {
            return false;
        }
        
    }

    public final LinearLayout createTypeRow(NetworkType type, String description) {
        LinearLayout row = UiUtils.createLayout(Casa.instance, 90, 0);
        LinearLayout leftColumn = this.createColumn(Gravity.CENTER_HORIZONTAL);
        ImageView leftImageView = new ImageView(Casa.instance);
        // Sizes are given in dp and scaled by display density; at density 2.0 the 60 dp minimum
        // width becomes 120 px and the 16 dp padding becomes 32 px.
        leftImageView.setMinimumWidth(Math.round(60.0F * Casa.instance.getResources().getDisplayMetrics().density));
        int padding = Math.round(16.0F * Casa.instance.getResources().getDisplayMetrics().density);
        leftImageView.setPadding(padding, padding, padding, padding);
        leftColumn.addView(leftImageView);
        row.addView(leftColumn);
        LinearLayout centerColumn = new LinearLayout(Casa.instance);
        // With width WRAP_CONTENT and weight 1, the center column takes all the horizontal space
        // the two side columns leave.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        centerColumn.setLayoutParams(layoutParams);
        centerColumn.setOrientation(LinearLayout.VERTICAL);
        centerColumn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        TextView title = new TextView(Casa.instance);
        layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(layoutParams);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        title.setTextColor(UiUtils.getColor(Casa.instance, R.color.tableText));
        title.setCompoundDrawablePadding(Math.round(16.0F * Casa.instance.getResources().getDisplayMetrics().density));
        title.setText(description);
        centerColumn.addView(title);
        TextView subtitle = new TextView(Casa.instance);
        layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitle.setLayoutParams(layoutParams);
        subtitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        subtitle.setTextColor(UiUtils.getColor(Casa.instance, R.color.listtext));
        centerColumn.addView(subtitle);
        row.addView(centerColumn);
        int iconRes;
        int descriptionRes;
        // The icon and subtitle depend on the type's ordinal. Ordinals 1, 2 and 3 pick the admin,
        // protected and public icons with the closed, protected and open texts. Every other
        // ordinal falls through to the not-shared icon with the private text.
        switch(type.ordinal()) {
        case 1:
            iconRes = R.drawable.icon_admin;
            descriptionRes = R.string.network_typeClosedInfo;
            break;
        case 2:
            iconRes = R.drawable.icon_protected;
            descriptionRes = R.string.network_typeProtectedInfo;
            break;
        case 3:
            iconRes = R.drawable.icon_public;
            descriptionRes = R.string.network_typeOpenInfo;
            break;
        default:
            iconRes = R.drawable.icon_not_shared;
            descriptionRes = R.string.network_typePrivateInfo;
        }

        // Without the dimmer layout, the left icon is replaced by a transparent drawable and its
        // padding is removed, so the column shrinks to a spacer one padding wide (32 px at density
        // 2.0).
        if(Casa.instance.ui.usesDimmerLayout()) {
            leftImageView.setImageDrawable(UiUtils.getDrawable(Casa.instance, iconRes));
            Casa.instance.ui.applyFilterTo(leftImageView, false, false);
        } else {
            leftImageView.setImageDrawable(new ColorDrawable(0));
            leftImageView.setMinimumWidth(padding);
            leftImageView.setPadding(0, 0, 0, 0);
        }

        subtitle.setText(descriptionRes);
        // The tag lets the shared click listener tell which type the tapped row stands for.
        row.setTag(type);
        row.setOnClickListener(new NetworkTypeClickListener(this));
        LinearLayout rightColumn = this.createColumn(Gravity.END);
        ImageView rightImageView = new ImageView(Casa.instance);
        rightImageView.setMinimumWidth(Math.round(60.0F * Casa.instance.getResources().getDisplayMetrics().density));
        rightImageView.setPadding(padding, padding, padding, padding);
        // networkPage must be set before the rows are built, or this dereference throws.
        if(type == this.networkPage.networkType) {
            Drawable drawable = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked);
            // mutate gives this drawable its own state, so the highlight filter does not tint
            // other uses of the same icon resource.
            drawable = drawable.mutate();
            drawable.setColorFilter(UiUtils.highlightFilter);
            rightImageView.setImageDrawable(drawable);
        }

        // The right image view is added even when it is empty, so every row keeps the same width
        // for the checkmark column.
        rightColumn.addView(rightImageView);
        row.addView(rightColumn);
        return row;
    }

    /**
     * A column fills the row's height and centers its children vertically, using the horizontal
     * gravity the caller chooses.
     */
    public final LinearLayout createColumn(int gravity) {
        LinearLayout layout = new LinearLayout(Casa.instance);
        layout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setGravity(gravity | Gravity.CENTER_VERTICAL);
        return layout;
    }

    @Override
    public void onPopupLayout() {
        View root = this.getView();
        if(root == null)
            return;

        root.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        LinearLayout list = (LinearLayout)root.findViewById(R.id.network_type_list);
        // Clearing first keeps a repeated layout pass from appending a second set of rows.
        list.removeAllViews();
        LinkedHashMap enumDescriptions = new LinkedHashMap();
        AppCompatActivity activity = Casa.instance;
        String[] descriptions = activity.getResources().getStringArray(R.array.networktypes);

        // fromIndex(i) is paired with the i-th array entry; if the array holds fewer entries than
        // there are types, the lookup for a missing type yields null and that row gets a null
        // title.
        for(int i = 0; i < descriptions.length; ++i) {
            enumDescriptions.put(NetworkType.fromIndex(i), descriptions[i]);
        }

        // The rows are added in a fixed order, whatever the array order, with three dividers
        // between the four rows.
        list.addView(this.createTypeRow(NetworkType.NetworkTypeClosed, (String)enumDescriptions.get(NetworkType.NetworkTypeClosed)));
        UiUtils.addDivider(Casa.instance, list);
        list.addView(this.createTypeRow(NetworkType.NetworkTypeProtected, (String)enumDescriptions.get(NetworkType.NetworkTypeProtected)));
        UiUtils.addDivider(Casa.instance, list);
        list.addView(this.createTypeRow(NetworkType.NetworkTypeOpen, (String)enumDescriptions.get(NetworkType.NetworkTypeOpen)));
        UiUtils.addDivider(Casa.instance, list);
        list.addView(this.createTypeRow(NetworkType.NetworkTypePrivate, (String)enumDescriptions.get(NetworkType.NetworkTypePrivate)));
    }

    @Override
    public void onClick(View v) {
        // Matches the "back" tag given to the left action button.
        if(v.getTag() == "back") {
            UiUtils.closePage(Casa.instance, this.parentPopover, this);
        }

    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false, so the caller attaches the view.
        Log2.log(this + "onCreateView ");
        return inflater.inflate(R.layout.network_type_page, container, false);
    }

}
