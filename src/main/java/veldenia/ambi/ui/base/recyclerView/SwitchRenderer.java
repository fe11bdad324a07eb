/*
 * Renders a settings row with a label and a toggle. On each bind it sets an optional start icon,
 * the label text and the toggle state. It then wires the toggle's listener and a label click
 * handler only when the item has a listener and its visible flag is set.
 */
package veldenia.ambi.ui.base.recyclerView;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.ambi.pages.UI;
import veldenia.sylvania.R;

import app.recycler.renderer.Renderer;
import app.ui.list.SettingItem;
import app.ui.list.SwitchClickListener;

public class SwitchRenderer extends Renderer
{
    @BindView(R.id.switch_label)
    public TextView m_label;

    @BindView(R.id.switch_button)
    public ToggleButton m_button;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup rootView)
    {
        View event = layoutInflater.inflate(R.layout.switch_item, rootView, false);

        ButterKnife.bind(this, event);
        return event;
    }

    @Override
    public void bind(Object object)
    {
        SettingItem item = (SettingItem) object;
        UI ui = item.ui;
        int iconResource = item.labelRes;
        // The icon is drawn only when the item is checked and labelRes is above zero. Otherwise
        // the drawables are cleared, so an icon from an earlier bind does not remain.
        if (item.checked && iconResource > 0)
        {
            this.m_label.setCompoundDrawablesRelativeWithIntrinsicBounds(iconResource, 0, 0, 0);
            ui.applyFilterTo(this.m_label, true, false);
        }
        else
        {
            this.m_label.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }

        String label = item.key;
        if (!TextUtils.isEmpty(label))
        {
            this.m_label.setText(label);
        }
        else
        {
            this.m_label.setText("");
        }
        boolean on = item.visible;
        boolean enabled = item.enabled;

        CompoundButton.OnCheckedChangeListener listener = item.checkedListener;
        // Clearing the listener before setChecked keeps the state change from firing a listener
        // left over from an earlier bind.
        this.m_button.setOnCheckedChangeListener(null);
        // The checked state comes from the enabled flag, while the visible flag decides whether
        // the row reacts to input.
        this.m_button.setChecked(enabled);
        if ((listener != null) && (on))
        {
            this.m_button.setOnCheckedChangeListener(listener);
            this.m_button.setEnabled(true);
            this.m_label.setOnClickListener(new SwitchClickListener(this));
        }
        else
        {
            this.m_button.setOnCheckedChangeListener(null);
            // With no listener, or with visible false, the toggle is disabled and the label
            // ignores clicks.
            this.m_button.setEnabled(false);
            this.m_label.setOnClickListener(null);
        }
    }
}
