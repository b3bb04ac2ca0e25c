/*
 * A ViewPager whose paging can be switched off, limited to one swipe direction, and which reports
 * single taps. Both touch handlers need scrollEnabled and isSwipeAllowed to pass before
 * ViewPager's own handling runs. onInterceptTouchEvent first feeds each event to a
 * GestureDetector, whose confirmed single taps reach the OnTapListener. canScroll lets
 * ImageViewTouchScroll children decide whether a horizontal drag belongs to them.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

// A view pager that allows scrolling to be enabled and disabled
public class ScrollableViewPager extends ViewPager {
    /**
     * Read by both touch handlers and by canScroll; both constructors start it as true.
     */
    private boolean scrollEnabled;
    private GestureDetector mGesture;
    private ScrollableViewPager.OnTapListener mOnTapListener;
    private SwipeDirection direction;
    /**
     * X of the last ACTION_DOWN seen, used only when the direction is left or right.
     */
    private float initialXValue;

    public ScrollableViewPager(Context context) {
        super(context);
        scrollEnabled = true;
        init();
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollEnabled = true;
        init();
    }

    private void init() {
        mGesture = new GestureDetector(
                getContext(),
                new GestureDetector.SimpleOnGestureListener(){
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (mOnTapListener != null){
                            mOnTapListener.onTap();
                        }
                        return true;
                    }
                });

        direction = SwipeDirection.all;
    }

    public void enableScroll() {
        scrollEnabled = true;
    }

    public void disableScroll() {
        scrollEnabled = false;
    }

    public void setAllowedSwipeDirection(SwipeDirection direction){
        this.direction = direction;
    }

    public void setOnTapListener(ScrollableViewPager.OnTapListener listener) {
        mOnTapListener = listener;
    }

    public interface OnTapListener {
        void onTap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && scrollEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The detector sees every event first; when it reports the event handled the pager does
        // not intercept, and the later checks are skipped for that event.
        return !mGesture.onTouchEvent(event) && isSwipeAllowed(event) && scrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ImageViewTouchScroll) {
            // For this view type, a disabled pager reports false; otherwise the view's own
            // canScroll(dx) decides.
            return scrollEnabled && ((ImageViewTouchScroll)v).canScroll(dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    /**
     * Example with direction right: ACTION_DOWN at x=100 is stored, a move to x=130 gives diffX 30
     * and is blocked, while a move to x=70 gives -30 and is allowed. Events other than down and
     * move always pass.
     */
    private boolean isSwipeAllowed(MotionEvent event) {
        if (this.direction == SwipeDirection.all) {
            return true;
        }

        if (direction == SwipeDirection.none) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initialXValue = event.getX();
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            try {
                float diffX = event.getX() - initialXValue;
                if (diffX > 0 && direction == SwipeDirection.right) {
                    // swipe from left to right detected
                    return false;
                } else if (diffX < 0 && direction == SwipeDirection.left) {
                    // swipe from right to Left detected
                    return false;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        return true;
    }

    /**
     * all puts no limit on swipes and none blocks every one; left and right each block one sign of
     * diffX in isSwipeAllowed.
     */
    enum SwipeDirection {
        all,left, right, none;
    }
}
