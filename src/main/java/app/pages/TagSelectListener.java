/*
 * Click handler for a network mode choice. It reads the NetworkMode stored as the clicked view's
 * tag and closes the mode page. Only if that mode differs from the NetworkPage's current one does
 * it store it, mark unsaved changes, update the mode label and refresh the buttons.
 */
package app.pages;

import android.view.View;

import app.control.NetworkMode;
import veldenia.ambi.ui.Casa;

import app.util.UiUtils;

import java.util.Objects;

public final class TagSelectListener implements View.OnClickListener {

    public final NetworkModePage owner;

    @Override
    public void onClick(final View view) {
        final NetworkModePage owner = this.owner;
        Objects.requireNonNull(owner);
        final NetworkMode tag = (NetworkMode) view.getTag();
        UiUtils.closePage(Casa.instance, owner.parentPopover, owner);
        final NetworkPage networkPage = owner.networkPage;
        // Modes are compared by reference, so picking the current mode closes the page without
        // marking changes.
        if (tag != networkPage.networkMode) {
            networkPage.networkMode = tag;
            networkPage.hasChanges = true;
            networkPage.modeText.setText(PairingPage.getModeLabel(Casa.instance, tag));
            networkPage.updateButtons();
        }
    }

    public TagSelectListener(final NetworkModePage owner) {
        this.owner = owner;
    }
}
