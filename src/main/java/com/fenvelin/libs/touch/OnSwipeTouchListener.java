/*
 * Forwards every touch to a GestureDetector. The inner listener reacts only to flings and calls
 * onSwipeLeft or onSwipeRight when a fling is mostly horizontal and passes both thresholds. Both
 * hooks do nothing by default, so a subclass overrides just the side it needs.
 */
package com.fenvelin.libs.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that recognizes horizontal swipes (flings) on a view; override onSwipeLeft and
 * onSwipeRight. Touches that are not swipes go on to the view (clicks keep working).
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Both thresholds are raw numbers, not scaled by screen density: the distance is compared with
     * MotionEvent coordinates in pixels, and the speed with the fling velocity in pixels per
     * second.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector mGestureDetector;

    public OnSwipeTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the detector's result. A touch the detector leaves unhandled returns false, and
        // the view's own touch handling then runs.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * The finger moved from right to left.
     */
    public void onSwipeLeft() {
    }

    /**
     * The finger moved from left to right.
     */
    public void onSwipeRight() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The detector can report a fling without its start event, and then there is nothing
            // to measure.
            if (e1 == null || e2 == null) return false;
            // For example, a touch down at x=300, y=500 and up at x=120, y=540 gives diffX=-180
            // and diffY=40. The move is mostly horizontal and longer than 100, so with a velocityX
            // of -900 it counts as a left swipe.
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Mostly horizontal, long and fast enough.
            if (Math.abs(diffX) > Math.abs(diffY)
                    && Math.abs(diffX) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                // A recognised swipe consumes the fling; any other fling returns false.
                return true;
            }
            return false;
        }
    }
}
