/*
 * Renders a section header with an optional icon. The label and the icon are each shown only when
 * the IconListItem supplies them, and a shown icon is tinted with the shared highlight colour.
 */
package veldenia.ambi.ui.base.recyclerView;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.sylvania.R;

import app.recycler.renderer.Renderer;
import app.ui.list.IconListItem;
import app.util.UiUtils;

public class SectionHeaderWithIconRenderer extends Renderer
{
    @BindView(R.id.section_header_label)
    public TextView headerLabel;

    @BindView(R.id.section_header_icon)
    public ImageView headerIcon;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup rootView)
    {
        View event = layoutInflater.inflate(R.layout.section_header_with_icon_item, rootView, false);

        ButterKnife.bind(this, event);
        return event;
    }

    @Override
    public void bind(Object object)
    {
        // The object must be an IconListItem, since both its text and its icon are read.
        IconListItem item = (IconListItem) object;
        String text = item.text;
        boolean hasText = !TextUtils.isEmpty(text);
        if (hasText)
        {
            this.headerLabel.setText(text);
        }
        // Null or empty text hides the label with GONE, and its earlier text stays set but is not
        // seen.
        this.headerLabel.setVisibility(hasText ? View.VISIBLE : View.GONE);
        Drawable icon = item.icon;
        if (icon != null)
        {
            this.headerIcon.setImageDrawable(icon);
            // A null icon hides the view and leaves its earlier drawable and tint in place.
            this.headerIcon.setColorFilter(UiUtils.highlightColor);
        }
        this.headerIcon.setVisibility(icon != null ? View.VISIBLE : View.GONE);
    }
}
