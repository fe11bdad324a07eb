/*
 * Renders a help row with a label and an HTML text body taken from a TextHelpItem. createView
 * inflates the layout and binds both TextViews, and bind must come after it.
 */
package veldenia.ambi.ui.help.renderer;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.ambi.ui.help.items.TextHelpItem;
import veldenia.sylvania.R;

import app.recycler.renderer.Renderer;

/**
 * Helprenderer that needs a width, a label and contentview.
 */
public class TextHelpRender extends Renderer {

  @BindView(R.id.help_label)
  public TextView labelView;

  @BindView(R.id.help_content)
  public TextView contentView;

  @Override
  public View createView(LayoutInflater inflater, ViewGroup parent) {
    View view = inflater.inflate(R.layout.help_item_text_label, parent, false);
    ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void bind(Object object) {
    // Only TextHelpItem objects may reach this point; any other type fails the cast.
    TextHelpItem item = (TextHelpItem) object;
    int width = item.width;
    int label = item.label;
    // label is a string resource id, so the int overload of setText resolves it.
    labelView.setText(label);
    // -1 leaves the label's minimum width unchanged; any other value sets it in pixels, so 120
    // makes the label at least 120 px wide.
    if (width != -1) {
      labelView.setMinWidth(width);
    }

    final int content = item.content;
    // content is a string resource id whose text is parsed as HTML.
    contentView.setText(Html.fromHtml(getContext().getString(content)));
  }
}
