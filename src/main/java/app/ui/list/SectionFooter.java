package app.ui.list;

/**
 * Explanation below a section, or a plain spacer when it has no text (SectionFooterRenderer).
 */
public class SectionFooter extends ListItem {
    public SectionFooter(int id) {
        super(id);
    }

    public SectionFooter(int id, String text) {
        super(id, text);
    }
}
