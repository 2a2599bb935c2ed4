/*
 * Gives a LinearLayout padding equal to the system bar insets on selected sides. The sides come
 * from four boolean XML attributes read in init, which every constructor calls, or later from
 * setInsetSides. init also registers a window-insets listener that checks the flags each time it
 * runs. Sides that are off are set to zero, so layout-defined padding does not survive an insets
 * pass, and changing the flags only shows after insets are requested again.
 */
package com.fenvelin.libs.ui.compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fenvelin.libs.ui.R;

public class SafeLinearLayout extends LinearLayout {

        /**
         * These flags are read by the insets listener on every pass, not just once at setup.
         */
        private boolean applyTopInset = false;
        private boolean applyBottomInset = false;
        private boolean applyLeftInset = false;
        private boolean applyRightInset = false;

        public SafeLinearLayout(@NonNull Context context) {
            super(context);
            init(null);
        }

        public SafeLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs){
            super(context, attrs);
            init(attrs);
        }

        public SafeLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr){
            super(context, attrs, defStyleAttr);
            init(attrs);
        }

        private void init(AttributeSet attrs) {

            // The single-argument constructor passes null, so all four sides stay off until
            // setInsetSides is called.
            if (attrs != null){
                TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.InsetAwareEdgeToEdge);
                applyTopInset = typedArray.getBoolean(R.styleable.InsetAwareEdgeToEdge_systemInsetTop, false);
                applyBottomInset = typedArray.getBoolean(R.styleable.InsetAwareEdgeToEdge_systemInsetBottom, false);
                applyLeftInset = typedArray.getBoolean(R.styleable.InsetAwareEdgeToEdge_systemInsetLeft, false);
                applyRightInset = typedArray.getBoolean(R.styleable.InsetAwareEdgeToEdge_systemInsetRight, false);
                // Recycling returns the TypedArray to the framework and must come after the last
                // getBoolean.
                typedArray.recycle();
            }

            // Apply padding from system insets
            ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
                // Only system bar insets are used, so insets from other sources such as the
                // keyboard do not change the padding.
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Example: with left and bottom on and insets of 24 left and 48 bottom, the
                // padding becomes 24, 0, 0, 48.
                setPadding(
                        applyLeftInset ? systemBars.left : 0,
                        applyTopInset ? systemBars.top : 0,
                        applyRightInset ? systemBars.right : 0,
                        applyBottomInset ? systemBars.bottom : 0
                );
                // Returning the insets unchanged keeps them available to children.
                return insets;
            });
        }

        /**
         * Enable or disable insets on each side.
         */
        public void setInsetSides(boolean top, boolean bottom, boolean left, boolean right) {
            // All four sides are replaced at once; pass the current values for sides that should
            // not change.
            applyTopInset = top;
            applyBottomInset = bottom;
            applyLeftInset = left;
            applyRightInset = right;
            // Without this request the listener would not run again until the system sends new
            // insets.
            ViewCompat.requestApplyInsets(this);
        }
}
