/*
 * Stand-in for com.qwerjk.MagicTextView (a TextView with outline, shadow and stroke effects),
 * which no Maven registry serves. The app only inflates it from layouts and sets its text, so it
 * is a plain TextView here.
 */
package com.qwerjk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MagicTextView extends TextView {

    public MagicTextView(Context context) {
        super(context);
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MagicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
