/*
 * Stand-in for it.sephiroth.gestures.UITapGestureRecognizer (the android-gestures-recognizer
 * library), which no Maven registry serves: recognizes a number of quick taps made with a number
 * of fingers. Only the members the app uses.
 */
package it.sephiroth.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class UITapGestureRecognizer extends UIGestureRecognizer {

    private final int mTouchSlop;
    private final long mTapTimeout;
    private final long mDoubleTapTimeout;

    private int mNumberOfTapsRequired = 1;
    private int mNumberOfTouchesRequired = 1;

    private int mTaps = 0;
    private int mMaxTouches = 0;
    private long mDownTime;
    private long mLastUpTime;
    private float mDownX, mDownY;
    private boolean mFailed;

    public UITapGestureRecognizer(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTapTimeout = ViewConfiguration.getLongPressTimeout();
        mDoubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    }

    public void setNumberOfTapsRequired(int value) {
        mNumberOfTapsRequired = value;
    }

    public void setNumberOfTouchesRequired(int value) {
        mNumberOfTouchesRequired = value;
    }

    @Override
    protected boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new tap too long after the previous one starts a new sequence.
                if (mTaps > 0 && event.getEventTime() - mLastUpTime > mDoubleTapTimeout) {
                    mTaps = 0;
                }
                mFailed = false;
                mMaxTouches = 1;
                mDownTime = event.getEventTime();
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMaxTouches = Math.max(mMaxTouches, event.getPointerCount());
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mFailed = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mFailed || mMaxTouches != mNumberOfTouchesRequired || event.getEventTime() - mDownTime > mTapTimeout) {
                    mTaps = 0;
                    break;
                }
                mTaps++;
                mLastUpTime = event.getEventTime();
                if (mTaps == mNumberOfTapsRequired) {
                    mTaps = 0;
                    fireActionEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mTaps = 0;
                mFailed = true;
                break;
            default:
                break;
        }
        return false;
    }
}
