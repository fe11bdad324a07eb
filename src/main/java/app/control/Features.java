package app.control;

/**
 * Switches fixed by the build. skipLicense lets the app start without the licence being
 * accepted; autoTheme adopts the theme that a nearby device advertises; helpLinkEnabled shows the
 * link to the web help in help dialogs.
 */
public class Features {
    public boolean skipLicense;
    public boolean autoTheme;
    public boolean helpLinkEnabled = true;
}
