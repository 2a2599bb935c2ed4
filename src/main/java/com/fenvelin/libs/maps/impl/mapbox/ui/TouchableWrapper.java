/*
 * Wraps a map view in a FrameLayout and turns the touch stream it sees into higher-level callbacks
 * on one TouchWrapperListener. Every event passes through dispatchTouchEvent. It goes first to a
 * gesture delegate holding two tap recognizers, then to onMapTouched, then through a small
 * down/move/up state machine, and finally to the children. The state machine shares lastTouched
 * and mStartEventRun across events, so it depends on receiving ACTION_DOWN before the moves and
 * the up of the same gesture. Recognized taps come back through onGestureRecognized. Layout passes
 * come back through onGlobalLayout.
 */
package com.fenvelin.libs.maps.impl.mapbox.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import it.sephiroth.gestures.UIGestureRecognizer;
import it.sephiroth.gestures.UIGestureRecognizerDelegate;
import it.sephiroth.gestures.UITapGestureRecognizer;

public class TouchableWrapper extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener, UIGestureRecognizer.OnActionListener {

    /**
     * Grace period after ACTION_DOWN. Moves that come sooner are not reported, and an up that
     * comes sooner does not request a map update.
     */
    private static final long SCROLL_TIME = 200L;// 200ms
    private boolean mMapIsTouched = false;
    private boolean mMapLayoutIsReady = false;

    /**
     * True once onStartUserInteraction has fired for the current gesture, so it fires at most once
     * per drag. ACTION_UP clears it.
     */
    private boolean mStartEventRun;

    private TouchWrapperListener mTouchWrapperListener;
    private UIGestureRecognizerDelegate mDelegate;
    private UITapGestureRecognizer mZoomGestureRecognizer;
    private UITapGestureRecognizer mDezoomGestureRecognizer;

    /**
     * Uptime in milliseconds of the last ACTION_DOWN. SCROLL_TIME is measured against it.
     */
    private long lastTouched = 0;
    private int mNumberOfTouches = 0;



    public TouchableWrapper(Context context) {
        super(context);
        // Registers for layout passes, so onGlobalLayout can mark the layout ready and notify the
        // listener.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        setupRecognizers(context);
    }

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupRecognizers(context);
    }

    public TouchableWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupRecognizers(context);
    }

    private void setupRecognizers(Context context) {
        // The delegate is what feeds each touch event to the recognizers added below.
        mDelegate = new UIGestureRecognizerDelegate(null);

        // the double-tap gesture recognizer
        mZoomGestureRecognizer = new UITapGestureRecognizer(context);
        // Two taps with one finger are reported as onMapZoomed through onGestureRecognized.
        mZoomGestureRecognizer.setNumberOfTapsRequired(2);
        mZoomGestureRecognizer.setNumberOfTouchesRequired(1);
        mZoomGestureRecognizer.setActionListener(this);

        // the zoom out (2 fingers touch) gesture recognizer
        mDezoomGestureRecognizer = new UITapGestureRecognizer(context);
        // A single tap with two fingers at once is reported as onMapDezoomed.
        mDezoomGestureRecognizer.setNumberOfTapsRequired(1);
        mDezoomGestureRecognizer.setNumberOfTouchesRequired(2);
        mDezoomGestureRecognizer.setActionListener(this);

        // delegate
        mDelegate.addGestureRecognizer(mZoomGestureRecognizer);
        mDelegate.addGestureRecognizer(mDezoomGestureRecognizer);
    }

    public void setListener(TouchWrapperListener customEvent)
    {
        this.mTouchWrapperListener = customEvent;
    }


    /**
     * Observes every touch without consuming it. Whatever the listener does, the event still goes
     * to super, so the wrapped map keeps its own gestures.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // call delegate
        mDelegate.onTouchEvent(this, event);

        long curTime = SystemClock.uptimeMillis();

        if(mTouchWrapperListener != null) {
            mTouchWrapperListener.onMapTouched(event);
        }

        // getAction() keeps the pointer index bits for extra fingers, so ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP events match no case here and change no state.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                mMapIsTouched = false;
                mStartEventRun = false;

                if(mTouchWrapperListener != null) {
                    // Fires on every ACTION_UP, including quick taps where onStartUserInteraction
                    // never ran.
                    mTouchWrapperListener.onEndUserInteraction();
                }

                // Example: down at 1000 ms and up at 1150 ms gives 150, which is not over 200, so
                // a quick tap requests no update. An up at 1300 ms gives 300, which does.
                if ((curTime - lastTouched) > SCROLL_TIME) {
                    if(mTouchWrapperListener != null) {
                        mTouchWrapperListener.onUpdateMapAfterUserInteraction();
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                lastTouched = SystemClock.uptimeMillis();
                mMapIsTouched = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with down at 1000 ms, moves at 1100 and 1180 are ignored. The move at
                // 1250 fires start once and then an update, and every later move fires only an
                // update.
                if ((curTime - lastTouched) > SCROLL_TIME) {
                    if(!mStartEventRun) {
                        mStartEventRun = true;
                        if (mTouchWrapperListener != null) {
                            mTouchWrapperListener.onStartUserInteraction();
                        }
                    }
                    if(mTouchWrapperListener != null) {
                        mTouchWrapperListener.onUpdateMapAfterUserInteraction();
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    public boolean isMapTouched()
    {
        return mMapIsTouched;
    }

    /**
     * Runs on each global layout pass, not only the first, so onMapReady can reach the listener
     * many times. A listener set after the first pass misses the earlier calls.
     */
    @Override
    public void onGlobalLayout() {
        mMapLayoutIsReady = true;
        if(mTouchWrapperListener != null) {
            mTouchWrapperListener.onMapReady();
        }
    }

    public boolean isMapLayoutReady() {
        return mMapLayoutIsReady;
    }

    /**
     * Tells the recognizers apart by reference identity, which matches the two instances built in
     * setupRecognizers.
     */
    @Override
    public void onGestureRecognized(final UIGestureRecognizer recognizer) {

        if (recognizer == mZoomGestureRecognizer) {

            if(mTouchWrapperListener != null) {
                mTouchWrapperListener.onMapZoomed();
            }

        } else if (recognizer == mDezoomGestureRecognizer) {
            if(mTouchWrapperListener != null) {
                mTouchWrapperListener.onMapDezoomed();
            }
        }
    }

}
