/*
 * Takes the text size the view was constructed with, from XML or a style, as the maximum. It
 * shrinks the text to the largest size that fits the current box whenever the text or the size
 * changes. Each candidate size is measured with a StaticLayout on a copy of the paint, so only the
 * final setTextSize touches the view.
 */
package gr.zaltelin.di.madgik.fernweh.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A TextView that shrinks its text, from the size it was given down to 8sp, until it fits.
 */
public class AutoResizeTextView extends AppCompatTextView {

    private float mMaxTextSize;
    private float mMinTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Captured once. fitText's own setTextSize calls leave it unchanged, so the text can grow
        // back to this size when the view gets larger.
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Before the first layout, the width and height are 0 and fitText returns at once.
        // onSizeChanged fits the text when the real size arrives.
        fitText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            fitText(w, h);
        }
    }

    /**
     * Sets the largest text size, found by bisection, at which the text fits width x height.
     */
    private void fitText(int width, int height) {
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        if (availableWidth <= 0 || availableHeight <= 0 || text == null || text.length() == 0) {
            return;
        }
        // A copy, so trying sizes does not change the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float low = mMinTextSize;
        float high = mMaxTextSize;
        // If the text fits at the maximum size, that size is used with no search. Otherwise the
        // bisection keeps low as a size that fits, or the floor, and high as one that does not,
        // until they are within 0.5 px.
        if (textHeight(text, paint, availableWidth, high) > availableHeight) {
            while (high - low > 0.5f) {
                float mid = (low + high) / 2;
                if (textHeight(text, paint, availableWidth, mid) <= availableHeight) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
            // Example: maximum 48 px, floor 16 px, and the text fits up to 30 px. The loop closes
            // in just below 30 and sets low. If even the floor does not fit, low stays at the
            // floor and the text may still overflow.
            high = low;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, high);
    }

    /**
     * Measures with the view's own line spacing and font padding so the measured height matches
     * what the view will lay out.
     */
    private int textHeight(CharSequence text, TextPaint paint, int width, float textSize) {
        paint.setTextSize(textSize);
        return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding()).getHeight();
    }
}
