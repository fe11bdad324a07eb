package app.control;

/**
 * The brand the app is built for and the theme it starts with when no valid theme is chosen.
 */
public class Branding {
    public final Profile.Vendor vendor;
    public final int defaultTheme;

    public Branding(Profile.Vendor vendor, int defaultTheme) {
        this.vendor = vendor;
        this.defaultTheme = defaultTheme;
    }

    /**
     * True when the app's brand is one of the given vendors.
     */
    public boolean hasFeature(Profile.Vendor... vendors) {
        if (vendors != null) {
            for (Profile.Vendor v : vendors) {
                if (v == vendor) {
                    return true;
                }
            }
        }
        return false;
    }
}
