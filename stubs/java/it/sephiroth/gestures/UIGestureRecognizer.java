/*
 * Stand-in for it.sephiroth.gestures.UIGestureRecognizer (the android-gestures-recognizer
 * library), which no Maven registry serves: a recognizer fed with touch events by its delegate,
 * telling its action listener when it recognizes its gesture. Only the members the app uses.
 */
package it.sephiroth.gestures;

import android.view.MotionEvent;

public abstract class UIGestureRecognizer {

    public interface OnActionListener {
        void onGestureRecognized(UIGestureRecognizer recognizer);
    }

    private OnActionListener mActionListener;

    public void setActionListener(OnActionListener listener) {
        mActionListener = listener;
    }

    protected void fireActionEvent() {
        if (mActionListener != null) {
            mActionListener.onGestureRecognized(this);
        }
    }

    /**
     * @return true when the event completed the gesture
     */
    protected abstract boolean onTouchEvent(MotionEvent event);
}
