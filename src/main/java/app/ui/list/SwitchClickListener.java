package app.ui.list;

import android.view.View;

import veldenia.ambi.ui.base.recyclerView.SwitchRenderer;

/**
 * A tap on the label of a switch row flips the switch, as a tap on the switch itself does.
 */
public final class SwitchClickListener implements View.OnClickListener {
    public final SwitchRenderer renderer;

    public SwitchClickListener(SwitchRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onClick(View view) {
        if (renderer.m_button.isEnabled()) {
            renderer.m_button.toggle();
        }
    }
}
