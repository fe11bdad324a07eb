/*
 * Renders one settings row from a PageItem: createView inflates the row and binds its label and
 * value text views, then bind fills them from the item each time the row is reused. The start icon
 * appears only for a checked item with a positive drawable id. The trailing arrow and the click
 * handler appear only for an enabled item that carries an action. Each if has an else that resets
 * what it sets, so a recycled row keeps no icon, text or listener from the item it showed before.
 */
package veldenia.ambi.ui.main.more.gateway;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.ambi.pages.UI;
import veldenia.sylvania.R;

import app.recycler.ItemBinder;
import app.recycler.renderer.Renderer;
import app.reboot.schedule.PageItem;

public class GatewayRenderer extends Renderer {

    @BindView(R.id.setting_label) public TextView m_label;
    @BindView(R.id.setting_value) public TextView m_value;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View itemView = inflater.inflate(R.layout.setting_item, container, false);
        // Must run before bind, which dereferences m_label and m_value; they stay null until the
        // binding assigns them.
        ButterKnife.bind(this,itemView);
        return itemView;
    }

    @Override
    public void bind(Object item) {

        PageItem pageItem = (PageItem)item;
        UI ui = pageItem.ui;
        // The item's index is used as a drawable resource id, so 0 or a negative value means no
        // icon.
        int resourceID = pageItem.index;

        // set the icon
        if(pageItem.checked && resourceID > 0) {
            m_label.setCompoundDrawablesRelativeWithIntrinsicBounds(resourceID, 0, 0, 0);
            ui.applyFilterTo(m_label,true,false);
        } else {
            m_label.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,0,0);
        }

        // set title
        String key = pageItem.key;
        if(!TextUtils.isEmpty(key)) {
            m_label.setText(key);
        } else {
            // A null or empty key clears the label instead of leaving the previous item's text.
            m_label.setText("");
        }

        // set description
        String title = pageItem.title;
        if(!TextUtils.isEmpty(title)) {
            m_value.setText(title);
        } else {
            m_value.setText("");
        }

        boolean enabled = pageItem.enabled;
        ItemBinder action = pageItem.selectionState;
        // The listener forwards the item and the clicked row view to the action; without an
        // action, or when disabled, the row gets neither listener nor arrow.
        if(action != null && enabled ) {
            view.setOnClickListener(view -> {
                action.bind(pageItem, view);
            });
            m_value.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, R.drawable.icon_arrow,0);
        } else {
            // Clearing matters because this row may have been bound to an enabled item before.
            view.setOnClickListener(null);
            m_value.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,0,0);
        }
    }
}
