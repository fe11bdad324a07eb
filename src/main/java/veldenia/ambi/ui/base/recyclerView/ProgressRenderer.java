/*
 * Renders a loading row. It inflates a progress layout and binds a bar and a label. On each bind
 * it shows the bar tinted with the progress colour, and it shows the label only when the item
 * carries text.
 */
package veldenia.ambi.ui.base.recyclerView;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.sylvania.R;

import app.recycler.renderer.Renderer;
import app.ui.list.ProgressItem;
import app.util.UiUtils;

public class ProgressRenderer extends Renderer
{
    @BindView(R.id.progress_label)
    public TextView progressLabel;

    @BindView(R.id.progress_indicator)
    public ProgressBar progressBar;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup rootView)
    {
        View event = layoutInflater.inflate(R.layout.list_progress_item, rootView, false);

        ButterKnife.bind(this, event);
        return event;
    }

    @Override
    public void bind(Object object)
    {
        // The cast throws ClassCastException if any object other than a ProgressItem is passed in.
        ProgressItem item = (ProgressItem) object;
        this.progressBar.setVisibility(View.VISIBLE);
        this.progressBar.getIndeterminateDrawable().setColorFilter(UiUtils.getColor(getContext(), R.color.progressbackground), PorterDuff.Mode.SRC_IN);
        String text = item.text;
        // Null or empty text hides the label with GONE, so it takes no space. The earlier text
        // stays set but is not seen.
        boolean hasText = !TextUtils.isEmpty(text);
        if (hasText)
        {
            this.progressLabel.setText(text);
        }
        this.progressLabel.setVisibility(hasText ? View.VISIBLE : View.GONE);
    }
}
