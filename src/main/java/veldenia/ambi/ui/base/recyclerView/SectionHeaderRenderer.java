/*
 * Renders a section header row. The label is shown when the item has text; otherwise it is hidden
 * and a spacer view is shown in its place.
 */
package veldenia.ambi.ui.base.recyclerView;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.sylvania.R;

import app.recycler.renderer.Renderer;
import app.ui.list.ListItem;

public class SectionHeaderRenderer extends Renderer
{
    @BindView(R.id.section_header_label)
    public TextView headerLabel;

    @BindView(R.id.section_header_spacer)
    public View headerSpacer;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup rootView)
    {
        View event = layoutInflater.inflate(R.layout.section_header_item, rootView, false);

        ButterKnife.bind(this, event);
        return event;
    }

    @Override
    public void bind(Object object)
    {
        // Any ListItem works here, since only its text field is read.
        String text = ((ListItem) object).text;
        boolean hasText = !TextUtils.isEmpty(text);
        if (hasText)
        {
            this.headerLabel.setText(text);
        }
        this.headerLabel.setVisibility(hasText ? View.VISIBLE : View.GONE);
        // The spacer and the label always have opposite visibility: non-empty text shows the label
        // and hides the spacer, and null or empty text does the reverse.
        this.headerSpacer.setVisibility(hasText ? View.GONE : View.VISIBLE);
    }
}
