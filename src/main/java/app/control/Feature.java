package app.control;

/**
 * Brand-dependent behaviour handed to pages.
 */
public final class Feature {
    private Feature() {
    }

    /**
     * Given to a help dialog: the brand whose styling the dialog follows.
     */
    public static class HelpListener {
        public final Profile.Vendor feature;

        public HelpListener(Profile.Vendor feature) {
            this.feature = feature;
        }
    }
}
