package veldenia.ambi.ui.main.more.network;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import veldenia.sylvania.R;

import app.core.list.more.network.history.NetworkHistoryItem;
import app.recycler.ItemBinder;
import app.recycler.renderer.Renderer;

/**
 * Row of the network history list: the backup's or snapshot's name with its date, or the "create
 * backup" row, which has no date. A tap hands the item and the row to the item's action.
 */
public class ItemRenderer extends Renderer {
    public TextView nameView;
    public TextView dateView;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(R.layout.setting_item, parent, false);
        nameView = itemView.findViewById(R.id.setting_label);
        dateView = itemView.findViewById(R.id.setting_value);
        return itemView;
    }

    @Override
    public void bind(Object object) {
        NetworkHistoryItem item = (NetworkHistoryItem) object;
        nameView.setText(item.name != null ? item.name : "");
        Object date = item.date;
        dateView.setText(date != null ? date.toString() : "");

        ItemBinder action = item.action;
        // Without an action the row is not clickable, so a reused row drops an earlier listener.
        if (action != null) {
            view.setOnClickListener(clicked -> action.bind(item, clicked));
            dateView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_arrow, 0);
        } else {
            view.setOnClickListener(null);
            dateView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
