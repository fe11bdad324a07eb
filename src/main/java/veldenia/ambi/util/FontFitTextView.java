package veldenia.ambi.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that shrinks its text until the text fits its width on one line, down to half of the
 * size set in the layout. A longer text is then cut with an ellipsis.
 */
public class FontFitTextView extends AppCompatTextView {
    public float maxTextSize;
    public final Paint measurePaint = new Paint();

    public FontFitTextView(Context context) {
        this(context, null);
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
        setMaxLines(1);
        setEllipsize(android.text.TextUtils.TruncateAt.END);
    }

    /**
     * Steps down 1 px at a time; for example, a 40 px label in a 100 px wide cell shrinks until
     * its measured width is at most 100 px or it reaches 20 px.
     */
    public void fitText(CharSequence text, int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // The super constructor sets the text before maxTextSize is known; nothing is fitted then.
        if (available <= 0 || text == null || maxTextSize <= 0) {
            return;
        }
        float size = maxTextSize;
        float minSize = maxTextSize / 2.0f;
        measurePaint.set(getPaint());
        measurePaint.setTextSize(size);
        while (size > minSize && measurePaint.measureText(text, 0, text.length()) > available) {
            size -= 1.0f;
            measurePaint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(text, getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            fitText(getText(), w);
        }
    }
}
