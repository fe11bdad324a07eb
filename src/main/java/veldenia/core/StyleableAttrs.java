package veldenia.core;

import veldenia.sylvania.R;

/**
 * Styleable attribute sets of the app's custom views, as declared in res/values/attrs.xml.
 */
public final class StyleableAttrs {
    /**
     * PasswordStrengthView's attributes: index 0 is strengthLabel, index 1 strengthLabelIcon.
     */
    public static final int[] PasswordStrength = R.styleable.PasswordStrength;
}
