/*
 * Renders a section footer row. When the item has text, it shows the content view and hides the
 * spacer; without text, it hides the content and shows the spacer in its place.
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
import app.ui.list.SectionFooter;

public class SectionFooterRenderer extends Renderer
{
    @BindView(R.id.section_footer_content)
    public TextView footerContent;

    @BindView(R.id.section_footer_spacer)
    public View footerSpacer;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup rootView)
    {
        View event = layoutInflater.inflate(R.layout.section_footer_item, rootView, false);

        ButterKnife.bind(this, event);
        return event;
    }

    @Override
    public void bind(Object object)
    {
        // The item must be a SectionFooter; any other object makes the cast throw.
        String text = ((SectionFooter) object).text;
        boolean hasText = !TextUtils.isEmpty(text);
        if (hasText)
        {
            this.footerContent.setText(text);
        }
        this.footerContent.setVisibility(hasText ? View.VISIBLE : View.GONE);
        // Exactly one of the content and the spacer is visible: null or empty text gives content
        // GONE and spacer VISIBLE.
        this.footerSpacer.setVisibility(hasText ? View.GONE : View.VISIBLE);
    }
}
