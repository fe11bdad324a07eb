package shared.app.ui.toolbar;

import shared.app.core.view.menu.ToolbarMenuItem;

import java.util.List;

/**
 * What a fragment's primary toolbar shows: background color (a color resource), title, the menu
 * items on each side and the listener for their taps (null for none).
 */
public class ToolbarConfig {
    public final int background;
    public final String title;
    public final List<ToolbarMenuItem> leftItems;
    public final List<ToolbarMenuItem> rightItems;
    public final ToolbarMenuItem.ClickListener clickListener;

    public ToolbarConfig(int background, String title, List<ToolbarMenuItem> leftItems,
                         List<ToolbarMenuItem> rightItems, ToolbarMenuItem.ClickListener clickListener) {
        this.background = background;
        this.title = title;
        this.leftItems = leftItems;
        this.rightItems = rightItems;
        this.clickListener = clickListener;
    }
}
