/*
 * Renders one help row made of an icon and an HTML-formatted text. createView inflates the row
 * layout and binds the three view fields through ButterKnife, and bind then fills them from an
 * IconHelpItem, so createView must run before bind. For both width and color, -1 means "leave the
 * layout's value as it is".
 */
package veldenia.ambi.ui.help.renderer;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.ambi.ui.help.items.IconHelpItem;
import veldenia.sylvania.R;

import app.recycler.renderer.Renderer;
import app.util.UiUtils;

/**
 * Help renderer that shows a Drawable next to some text content.
 */

public class IconHelpRenderer extends Renderer {
  @BindView(R.id.help_icon_container)
  public FrameLayout iconContainer;
  @BindView(R.id.help_icon)
  public ImageView iconView;
  @BindView(R.id.help_content)
  public TextView contentView;

  @Override
  public View createView(LayoutInflater inflater, ViewGroup parent) {
    View view = inflater.inflate(R.layout.help_item_icon_label, parent, false);
    ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void bind(Object object) {

    // The cast throws ClassCastException unless only IconHelpItem objects are routed to this
    // renderer.
    IconHelpItem item = (IconHelpItem) object;
    int width = item.width;
    int icon = item.icon;
    int color = item.color;
    final Drawable d = UiUtils.getDrawable(getContext(), icon);
    iconView.setImageDrawable(d);
    // -1 skips tinting; any other value is resolved as a color resource id against the current
    // context.
    if (color != -1) {
      iconView.setColorFilter(UiUtils.getColor(getContext(), color));
    }
    // The width is in pixels: for example, 96 keeps the icon container at least 96 px wide, and -1
    // keeps the layout's own minimum.
    if (width != -1) {
      iconContainer.setMinimumWidth(width);
    }

    final int content = item.content;
    // content is a string resource id, and its text is parsed as HTML so that markup in the
    // resource shows as styled text.
    contentView.setText(Html.fromHtml(getContext().getString(content)));
  }

}
