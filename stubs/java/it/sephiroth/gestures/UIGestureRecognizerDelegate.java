/*
 * Stand-in for it.sephiroth.gestures.UIGestureRecognizerDelegate (the android-gestures-recognizer
 * library), which no Maven registry serves: passes the touch events of a view to each of its
 * recognizers. Only the members the app uses.
 */
package it.sephiroth.gestures;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UIGestureRecognizerDelegate {

    /**
     * Asked whether recognizers may start; the app passes none.
     */
    public interface Callback {
        boolean shouldBegin(UIGestureRecognizer recognizer);
    }

    private final Callback mCallback;
    private final List<UIGestureRecognizer> mRecognizers = new ArrayList<>();

    public UIGestureRecognizerDelegate(Callback callback) {
        mCallback = callback;
    }

    public void addGestureRecognizer(UIGestureRecognizer recognizer) {
        mRecognizers.add(recognizer);
    }

    /**
     * @return true when a recognizer recognized its gesture with this event
     */
    public boolean onTouchEvent(View view, MotionEvent event) {
        boolean recognized = false;
        for (UIGestureRecognizer recognizer : mRecognizers) {
            if (mCallback != null && !mCallback.shouldBegin(recognizer)) continue;
            recognized |= recognizer.onTouchEvent(event);
        }
        return recognized;
    }
}
