package app.pages;

import app.util.UiUtils;

/**
 * Part of the {@link DaylightSettingsPage} class.
 */
public final class IndexChangeHandler implements IntegerCallback {
    public final DaylightSettingsPage page;

    @Override
    public final void onValue(int index) {
        DaylightSettingsPage page = this.page;
        // The index is stored before the label is read, so the label matches the new selection; a
        // null label shows as empty text.
        page.setSelectedIndex(index);
        page.valueText.setText(UiUtils.orDefault(page.getLabel(), ""));
    }


    /**
     * Constructor just takes the page reference.
     * @param page Page reference.
     */
    public IndexChangeHandler(DaylightSettingsPage page) {
        this.page = page;
    }
}
