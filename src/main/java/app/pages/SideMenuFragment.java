package app.pages;

/**
 * A page shown as a menu along the left edge on tablets. Help for such a page starts its rows to
 * the right of the menu, at the menu's top (HelpDialog.updatePadding).
 */
public interface SideMenuFragment {
}
