package app.ui.list;

import android.text.TextUtils;
import android.view.View;

import veldenia.ambi.ui.base.recyclerView.BaseEmptyListRenderer;

/**
 * Draws an EmptyListItem. The action button shows only when the item has an action text.
 */
public class EmptyListRenderer extends BaseEmptyListRenderer<EmptyListItem> {
    @Override
    public void bind(EmptyListItem item) {
        iconView.setImageDrawable(item.icon);
        iconView.setVisibility(item.icon != null ? View.VISIBLE : View.GONE);
        labelView.setText(item.text);
        boolean hasAction = !TextUtils.isEmpty(item.action);
        actionView.setText(hasAction ? item.action : "");
        actionView.setOnClickListener(hasAction ? item.actionListener : null);
        actionView.setVisibility(hasAction ? View.VISIBLE : View.GONE);
    }
}
