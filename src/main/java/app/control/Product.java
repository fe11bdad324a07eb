package app.control;

/**
 * The build the app was made from: its brand variant, sent with feedback.
 */
public class Product {
    public final Profile.Vendor variant;

    public Product(Profile.Vendor variant) {
        this.variant = variant;
    }
}
