package app.ui.list;

/**
 * Row of a settings list. Drawn by SectionHeaderRenderer as a section title, or as a spacer when
 * it has no text. The id is the row's stable id in the list.
 */
public class ListItem {
    public final int id;
    public final String text;

    public ListItem(int id) {
        this(id, null);
    }

    public ListItem(int id, String text) {
        this.id = id;
        this.text = text;
    }

    /**
     * The list adapter uses the hash code as the stable row id.
     */
    @Override
    public int hashCode() {
        return id;
    }
}
