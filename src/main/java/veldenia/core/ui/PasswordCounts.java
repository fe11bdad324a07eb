package veldenia.core.ui;

import veldenia.ambi.pages.PasswordStrengthView;

import java.util.HashMap;

/**
 * The character counts of PasswordStrengthView.updateStrength: lowercase, uppercase, numbers and
 * symbols, each starting at 0.
 */
public class PasswordCounts extends HashMap<String, Integer> {
    public PasswordCounts(PasswordStrengthView view) {
        put("lowercase", 0);
        put("uppercase", 0);
        put("numbers", 0);
        put("symbols", 0);
    }
}
