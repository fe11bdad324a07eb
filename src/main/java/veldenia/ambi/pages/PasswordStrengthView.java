/*
 * Shows an icon, a label and a progress bar that rate a password. updateStrength gives each
 * character points by kind, adds a bonus for how many kinds appear, and scales the capped total to
 * a strength from 0 to 100. It then sets the bar's value and color from the band that strength
 * falls in. onAttachedToWindow must have run first, because that is where the progress bar is
 * found.
 */
package veldenia.ambi.pages;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import veldenia.sylvania.R;

import veldenia.core.StyleableAttrs;
import veldenia.core.ui.PasswordCounts;
import app.util.UiUtils;

import java.util.HashMap;
import java.util.regex.Pattern;

public class PasswordStrengthView extends FrameLayout {
    public String label;
    public int iconResId;
    public int strength;
    public ProgressBar progressBar;

    public enum PasswordState {
        NO_PASSWORD,
        INVALID,
        WEAK,
        STRONG
    }

    public PasswordStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.PasswordStrength, 0, 0);
        // Index 1 of the styleable array is the icon, which is -1 when unset, and index 0 is the
        // label.
        iconResId = a.getResourceId(1, -1);
        label = a.getString(0);
        strength = 0;

        LayoutInflater.from(context).inflate(R.layout.password_strength_layout, this, true);

        a.recycle();
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();

        ((ImageView) findViewById(R.id.password_icon)).setImageResource(iconResId);
        ((TextView)findViewById(R.id.password_label)).setText(label);
        // This is null until the view is attached, so updateStrength fails if it is called
        // earlier.
        progressBar = (ProgressBar) findViewById(R.id.password_strength);
    }

    public void updateStrength(Context context, String password) {
        HashMap<String, Integer> counts = new PasswordCounts(this);
        int pwScore = 0;
        for (int i = 0; i < password.length(); i++) {
            char ch = password.charAt(i);
            String str = String.valueOf(ch);

            // Points per character are 3 for a lowercase letter, 4 for an uppercase letter, 1 for
            // a digit and 5 for a symbol or punctuation mark.
            if (Pattern.compile("\\p{L}\\p{M}*+").matcher(str).find() && Character.isLowerCase(ch)) {
                Integer lower = counts.get("lowercase");
                counts.put("lowercase", lower != null ? lower + 1 : 0);
                pwScore += 3;
            }

            if (Pattern.compile("\\p{L}\\p{M}*+").matcher(str).find() && Character.isUpperCase(ch)) {
                Integer upper = counts.get("uppercase");
                counts.put("uppercase", upper != null ? upper + 1 : 0);
                pwScore += 4;
            }

            if (Pattern.compile("\\p{N}").matcher(str).find()) {
                Integer numbers = counts.get("numbers");
                counts.put("numbers", numbers != null ? numbers + 1 : 0);
                pwScore += 1;
            }

            if (Pattern.compile("\\p{S}").matcher(str).find() || Pattern.compile("\\p{P}").matcher(str).find()) {
                Integer symbols = counts.get("symbols");
                counts.put("symbols", symbols != null ? symbols + 1 : 0);
                pwScore += 5;
            }
        }

        int countScore = 0;
        // Counts each kind whose count is above 0. Two, three or four kinds add 20, 30 or 50, and
        // fewer add nothing.
        for (int count : counts.values()) {
            countScore += count > 0 ? 1 : 0;
        }
        int multiplier;
        switch (countScore) {
            case 2:
                multiplier = 20;
                break;
            case 3:
                multiplier = 30;
                break;
            case 4:
                multiplier = 50;
                break;
            default:
                multiplier = 0;
        }

        pwScore += multiplier;
        // For example, a score of 13 plus a 50 bonus is 63, which is capped to 60 and gives
        // strength 100. Without a bonus, 100*13/60 gives 21.
        pwScore = Math.min(pwScore, 60);

        strength = 100 * pwScore / 60;

        // mutate keeps this bar's tint from reaching other views that share the same drawable
        // state, and the tint goes on the layer at index 1.
        LayerDrawable progressDrawable = (LayerDrawable) progressBar.getProgressDrawable().mutate();
        Drawable d = progressDrawable.getDrawable(1);

        // An empty rating resets the bar without changing its color, and STRONG always shows the
        // bar full.
        switch (getPasswordState()) {
            case NO_PASSWORD:
                progressBar.setProgress(0);
                break;
            case STRONG:
                d.setColorFilter(UiUtils.getColor(context, R.color.passwordBarStrengthGood), PorterDuff.Mode.SRC_IN);
                progressBar.setProgress(100);
                break;
            case WEAK:
                d.setColorFilter(UiUtils.getColor(context, R.color.passwordBarStrengthWeak), PorterDuff.Mode.SRC_IN);
                progressBar.setProgress(strength);
                break;
            case INVALID:
                d.setColorFilter(UiUtils.getColor(context, R.color.passwordBarStrengthError), PorterDuff.Mode.SRC_IN);
                progressBar.setProgress(strength);
                break;
        }
    }

    private PasswordState getPasswordState() {
        // The bands are 0 for no password, 1-62 invalid, 63-95 weak and 96-100 strong. For
        // example, a score of 38 gives 63, which is weak, and 58 gives 96, which is strong.
        return strength > 0
                ? (strength < 63
                ? PasswordState.INVALID
                : (strength < 96
                ? PasswordState.WEAK
                : PasswordState.STRONG))
                : PasswordState.NO_PASSWORD;
    }

    /**
     * Zero strength is not invalid, so an empty rating passes this check.
     */
    public boolean isInvalid() {
        return getPasswordState() == PasswordState.INVALID;
    }
}
