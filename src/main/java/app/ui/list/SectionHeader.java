package app.ui.list;

/**
 * Section title of a list; drawn like a ListItem by SectionHeaderRenderer.
 */
public class SectionHeader extends ListItem {
    public SectionHeader(int id, String text) {
        super(id, text);
    }
}
