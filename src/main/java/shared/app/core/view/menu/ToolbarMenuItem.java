package shared.app.core.view.menu;

/**
 * An action button of a toolbar menu: an icon (drawable resource) or, without an icon, a text
 * label (string resource). The id tells the click listener which item was tapped.
 */
public class ToolbarMenuItem {
    public final int id;
    public final int icon;
    public final int title;

    public ToolbarMenuItem(int id, int icon, int title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }

    /**
     * Receives the taps on the items of a toolbar's menus.
     */
    public interface ClickListener {
        void onItemClick(ToolbarMenuItem item);
    }
}
