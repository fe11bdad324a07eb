package app.control;

/**
 * What the build is: its brand variant, the build product and the build's feature switches.
 */
public class AppConfig {
    public final Profile.Vendor variant;
    public final Product build;
    public final Features options;

    public AppConfig(Branding branding, Features options) {
        this.variant = branding.vendor;
        this.build = new Product(branding.vendor);
        this.options = options;
    }
}
