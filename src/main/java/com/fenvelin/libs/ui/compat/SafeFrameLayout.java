/*
 * Pads a FrameLayout by the system bar insets on the sides chosen through XML attributes or
 * setInsetSides. Every constructor runs init, which reads four boolean attributes (all off by
 * default) and installs a window-insets listener. The listener reads the current flags each time
 * insets arrive, so changing the flags and requesting insets again re-pads the view. Sides that
 * are off get zero padding, so any padding given in the layout is replaced whenever insets are
 * applied.
 */
package com.fenvelin.libs.ui.compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fenvelin.libs.ui.R;

public class SafeFrameLayout extends FrameLayout {

    private boolean applyTopInset = false;
    private boolean applyBottomInset = false;
    private boolean applyLeftInset = false;
    private boolean applyRightInset = false;

    public SafeFrameLayout(@NonNull Context context) {
        super(context);
        init(null);
    }

    public SafeFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs){
        super(context, attrs);
        init(attrs);
    }

    public SafeFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        // Null attrs come from the code-only constructor and leave every side off.
        if (attrs != null){
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.InsetAwareEdgeToEdge);
            applyTopInset = typedArray.getBoolean(R.styleable.InsetAwareEdgeToEdge_systemInsetTop, false);
            applyBottomInset = typedArray.getBoolean(R.styleable.InsetAwareEdgeToEdge_systemInsetBottom, false);
            applyLeftInset = typedArray.getBoolean(R.styleable.InsetAwareEdgeToEdge_systemInsetLeft, false);
            applyRightInset = typedArray.getBoolean(R.styleable.InsetAwareEdgeToEdge_systemInsetRight, false);
            // The TypedArray is recycled only after all four flags have been read from it.
            typedArray.recycle();
        }

        // Apply padding from system insets
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Each side takes either its system bar inset or zero; for example, with only the top
            // flag on and a 63-pixel status bar, the padding becomes 0, 63, 0, 0.
            setPadding(
                    applyLeftInset ? systemBars.left : 0,
                    applyTopInset ? systemBars.top : 0,
                    applyRightInset ? systemBars.right : 0,
                    applyBottomInset ? systemBars.bottom : 0
            );
            // The insets are returned as received rather than consumed, so they keep being
            // dispatched to child views.
            return insets;
        });
    }

    /**
     * Enable or disable insets on each side.
     */
    public void setInsetSides(boolean top, boolean bottom, boolean left, boolean right) {
        applyTopInset = top;
        applyBottomInset = bottom;
        applyLeftInset = left;
        applyRightInset = right;
        // Requesting insets runs the listener again, so the new flags take effect now instead of
        // at the next inset change.
        ViewCompat.requestApplyInsets(this);
    }
}
