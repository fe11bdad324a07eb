package app.pages;

/**
 * A page whose sections are tabs of the action bar. EmbeddedTabsEnabler moves the tabs out of
 * the bar into their own row and sets embeddedTabs, then redraws the page.
 */
public abstract class TabbedPage extends Popover {
    public boolean embeddedTabs;
}
