/*
 * Lets an optional gesture detector see every touch that passes through this FrameLayout, while
 * children still receive all the events.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class PageWrapperLayout extends FrameLayout {

    private GestureDetectorCompat mDetector;

    public PageWrapperLayout(Context context) {
        super(context);
    }

    public PageWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageWrapperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // We do not wish to intercept the event, simply forward it to the gesture detector
        if (mDetector != null)
            mDetector.onTouchEvent(event);
        return false;
    }

    /**
     * Passing null stops forwarding; events still reach the children.
     */
    public void setGestureDetector(GestureDetectorCompat gestureDetector) {
        mDetector = gestureDetector;
    }
}
