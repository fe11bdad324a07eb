package app.pages;

/**
 * A page with its own help. UI shows the help icon only for pages that implement it, and
 * HelpClickListener calls showHelp when that icon is tapped.
 */
public interface FormListener {
    void showHelp();
}
