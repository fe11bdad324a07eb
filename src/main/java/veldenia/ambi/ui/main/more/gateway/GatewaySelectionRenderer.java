/*
 * Renders one radio-style option row from a PageOption: the label, optional secondary text, a
 * check icon when selected, and an arrow when enabled. The click listener is attached whenever the
 * option carries an action, whatever its enabled flag; enabled only controls the arrow. Each
 * branch resets the state set by the other, so recycled rows start clean.
 */
package veldenia.ambi.ui.main.more.gateway;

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
import app.reboot.schedule.PageOption;

public class GatewaySelectionRenderer extends Renderer {

    @BindView(R.id.radio_button_icon) public ImageView m_icon;
    @BindView(R.id.radio_button_label) public TextView m_label;
    @BindView(R.id.radio_button_detail) public TextView m_value;
    @BindView(R.id.radio_button_arrow) public ImageView m_arrow;

    @Override
    public void bind(Object item) {

        PageOption pageOption = (PageOption) item;

        // set title
        String title = pageOption.label;
        if(!TextUtils.isEmpty(title)) {
            m_label.setText(title);
        } else {
            // Null clears any text left from a previously bound option.
            m_label.setText(null);
        }

        // set secondary text
        String secondary = pageOption.key;
        if(!TextUtils.isEmpty(secondary)) {
            m_value.setText(secondary);
            m_value.setVisibility(View.VISIBLE);
        } else {
            // Hiding without clearing is enough, because the visible branch always sets new text
            // first.
            m_value.setVisibility(View.GONE);
        }

        // set checkmark icon
        UI ui = pageOption.ui;
        if(pageOption.selected) {
            m_icon.setVisibility(View.VISIBLE);
            ui.applyFilterTo(m_icon,true,false);
        } else {
            // INVISIBLE keeps the icon's space reserved, so the row's layout is the same whether
            // or not the option is selected.
            m_icon.setVisibility(View.INVISIBLE);
        }

        // set arrow image
        m_arrow.setVisibility(pageOption.enabled ? View.VISIBLE : View.GONE);

        ItemBinder action = pageOption.selectionState;
        if(action != null) {
            view.setOnClickListener(view -> {
                action.bind(pageOption, view);
            });
        } else {
            // Removes a listener left over from an earlier option when this one has no action.
            view.setOnClickListener(null);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View itemView = inflater.inflate(R.layout.radio_button_item, container, false);
        // Binds the four views; bind would hit null fields if this had not run.
        ButterKnife.bind(this,itemView);
        return itemView;
    }
}
