package veldenia.ambi.core.view.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import veldenia.sylvania.R;

import app.util.UiUtils;

/**
 * Second bar below a CasaFragmentV2's primary toolbar, for views a page adds there. ToolbarView
 * hides it unless the page asks for it.
 */
public class SecondaryToolbar extends LinearLayout {

    public SecondaryToolbar(Context context) {
        this(context, null);
    }

    public SecondaryToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(UiUtils.dpToPx(context, 48.0F));
        setBackgroundColor(UiUtils.getColor(context, R.color.toolbarbg));
    }
}
