/*
 * Renders one Wi-Fi row from a TitledPageItem: an icon decoded from the item's resource id, a
 * label from its key, a detail line from its title, and an optional click action. createView
 * inflates the layout and binds the three views that bind then fills.
 */
package veldenia.ambi.ui.main.more.gateway;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.ambi.pages.UI;
import veldenia.sylvania.R;

import app.recycler.ItemBinder;
import app.recycler.renderer.Renderer;
import app.reboot.schedule.TitledPageItem;

public class WiFiRenderer extends Renderer {

    @BindView(R.id.wifi_icon)
    public ImageView m_icon;
    @BindView(R.id.wifi_label)
    public TextView m_label;
    @BindView(R.id.wifi_detail)
    public TextView m_detail;

    @Override
    public void bind(Object item) {

        TitledPageItem pageItem = (TitledPageItem)item;
        UI ui = pageItem.ui;
        int resourceID = pageItem.index;

        // set the icon
        if(resourceID != -1) {
            m_icon.setVisibility(View.VISIBLE);
            // The bitmap is decoded again on every bind.
            Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), resourceID);
            m_icon.setImageBitmap(icon);
            ui.applyFilterTo(m_icon, true, false);
        } else {
            m_icon.setVisibility(View.GONE);
        }

        // set title
        String title = pageItem.key;
        if(!TextUtils.isEmpty(title)) {
            m_label.setText(title);
            m_label.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the label's space, so the detail line keeps its position; the hidden
            // view still holds the old text.
            m_label.setVisibility(View.INVISIBLE);
        }

        // set description
        String description = pageItem.title;
        if(!TextUtils.isEmpty(description)) {
            m_detail.setText(description);
            m_detail.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the detail line from the layout entirely.
            m_detail.setVisibility(View.GONE);
        }

        ItemBinder action = pageItem.selectionState;
        // The listener forwards the item and the clicked row view to the action.
        if(action != null) {
            view.setOnClickListener(view -> {
                action.bind(pageItem, view);
            });
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View itemView = inflater.inflate(R.layout.wifi_item,container, false);
        // Binds the fields that bind reads; until this runs they are null.
        ButterKnife.bind(this,itemView);
        return itemView;
    }
}
