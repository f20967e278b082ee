/*
 * Detects a flick on a LinearLayout and reports the release velocity to a Callback, taking the
 * touch stream away from children once the callback accepts the drag. Both onInterceptTouchEvent
 * and onTouchEvent feed handleTouchEvent. On ACTION_DOWN it moves drag_mode from DRAG_NONE to
 * DRAG_START, and on a later move to DRAG_MOVE when checkFlingStart agrees. checkFlingFailed drops
 * it back to DRAG_NONE. The VelocityTracker is fed only in DRAG_MOVE and is released on up, on
 * cancel or on failure.
 */
package jp.galdenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.LinearLayout;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.VelocityTrackerCompat;

public class FlickLinearLayout extends LinearLayout {
    public FlickLinearLayout(Context context) {
        super(context);
    }

    public FlickLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlickLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FlickLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    static final int DRAG_NONE = 0;
    static final int DRAG_START = 1;
    static final int DRAG_MOVE = 2;

    /**
     * DRAG_START means a down was seen and the callback has not decided yet. DRAG_MOVE means the
     * fling was accepted.
     */
    int drag_mode = DRAG_NONE;
    float initial_x;
    float initial_y;

    public interface Callback {
        boolean checkFlingFailed(float tx, float ty);
        boolean checkFlingStart(float tx, float ty);
        void onFlingEnd(float vx, float vy);
    }

    Callback callback;

    public void setCallback(Callback cb) {
        callback = cb;
    }

    VelocityTracker mVelocityTracker;

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Returns !is_intercept by default. A false from the intercept path lets children keep
     * receiving events, while a true from the touch path keeps this view receiving the rest of the
     * gesture. Returning true in DRAG_MOVE makes the intercept path take the gesture from
     * children.
     */
    boolean handleTouchEvent(final MotionEvent ev, boolean is_intercept) {
        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }
                drag_mode = DRAG_START;
                initial_x = ev.getX();
                initial_y = ev.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // tx and ty are offsets from the down point. Failure is checked first, so a drag
                // that counts as both failed and started is treated as failed. Without a callback
                // the mode stays DRAG_START and nothing is tracked.
                if (DRAG_START == drag_mode && callback != null) {
                    float tx = ev.getX() - initial_x;
                    float ty = ev.getY() - initial_y;
                    if (callback.checkFlingFailed(tx, ty)) {
                        drag_mode = DRAG_NONE;
                        releaseVelocityTracker();
                        return !is_intercept;
                    }
                    if(!callback.checkFlingStart(tx,ty)){
                        return !is_intercept;
                    }
                    drag_mode = DRAG_MOVE;
                }
                if (DRAG_MOVE == drag_mode) {
                    mVelocityTracker.addMovement(ev);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if(drag_mode == DRAG_MOVE){
                    if (callback != null) {
                        // The argument 1000 gives velocities in pixels per second, read for the
                        // pointer that was lifted.
                        mVelocityTracker.computeCurrentVelocity(1000);
                        int idx = ev.getPointerId(MotionEventCompat.getActionIndex(ev));
                        float v_x = VelocityTrackerCompat.getXVelocity(mVelocityTracker, idx);
                        float v_y = VelocityTrackerCompat.getYVelocity(mVelocityTracker, idx);
                        callback.onFlingEnd(v_x, v_y);
                    }
                    releaseVelocityTracker();
                    return true;
                }else{
                    // A release without an accepted fling reports nothing to the callback.
                    drag_mode = DRAG_NONE;
                    releaseVelocityTracker();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                drag_mode = DRAG_NONE;
                releaseVelocityTracker();
        }

        return !is_intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouchEvent(ev, true) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleTouchEvent(ev, false) || super.onTouchEvent(ev);
    }
}
