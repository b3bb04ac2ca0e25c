/*
 * Extends the zoomable image view so that a parent can ask whether the image still has room to pan
 * sideways. canScroll compares the bitmap's bounds on screen with the view's visible rectangle. It
 * reports room to move only when the gap exceeds one pixel. The scale setters just forward to the
 * base class.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageViewTouchScroll extends ImageViewTouch {
    public ImageViewTouchScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouchScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canScroll(int direction) {
        RectF bitmapRect = getBitmapRect();
        updateRect(bitmapRect, mScrollPoint);
        Rect imageViewRect = new Rect();
        getGlobalVisibleRect(imageViewRect);

        if (null == bitmapRect) {
            return false;
        }

        // Example with a negative direction: a bitmap edge at 1082 against a view edge at 1080
        // leaves a gap of 2, so scrolling is allowed, while an edge at 1080.5 is refused.
        if (bitmapRect.right >= imageViewRect.right && direction < 0) {
            // allows move left for more than 1px
            return Math.abs(bitmapRect.right - imageViewRect.right) > 1.0f;
        } else if (bitmapRect.left <= imageViewRect.left && direction > 0) {
            return Math.abs(bitmapRect.left - imageViewRect.left) > 1.0f;
        }

        return false;
    }

    @Override
    public void setMinScale(float minScale) {
        super.setMinScale(minScale);
    }

    @Override
    public void setMaxScale(float maxScale) {
        super.setMaxScale(maxScale);
    }
}
