/*
 * Applies system bar insets as padding on a RelativeLayout, one flag per side. The flags start
 * off, can be set from XML attributes when init runs from a constructor, and can be changed later
 * through setInsetSides. A listener registered in init turns the current flags into padding
 * whenever insets are dispatched, writing zero for sides that are off, so any padding set in the
 * layout is overwritten.
 */
package com.fenvelin.libs.ui.compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fenvelin.libs.ui.R;

public class SafeRelativeLayout extends RelativeLayout {

    /**
     * Each flag selects whether its side takes the system bar inset or zero padding.
     */
    private boolean applyTopInset = false;
    private boolean applyBottomInset = false;
    private boolean applyLeftInset = false;
    private boolean applyRightInset = false;

    public SafeRelativeLayout(@NonNull Context context) {
        super(context);
        init(null);
    }

    public SafeRelativeLayout(@NonNull Context context, @Nullable AttributeSet attrs){
        super(context, attrs);
        init(attrs);
    }

    public SafeRelativeLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        // Without attrs there is nothing to read, and the defaults keep all sides unpadded.
        if (attrs != null){
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.InsetAwareEdgeToEdge);
            applyTopInset = typedArray.getBoolean(R.styleable.InsetAwareEdgeToEdge_systemInsetTop, false);
            applyBottomInset = typedArray.getBoolean(R.styleable.InsetAwareEdgeToEdge_systemInsetBottom, false);
            applyLeftInset = typedArray.getBoolean(R.styleable.InsetAwareEdgeToEdge_systemInsetLeft, false);
            applyRightInset = typedArray.getBoolean(R.styleable.InsetAwareEdgeToEdge_systemInsetRight, false);
            // All four values are read before the TypedArray is recycled, since it must not be
            // used afterwards.
            typedArray.recycle();
        }

        // Apply padding from system insets
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
            // systemBars covers the status and navigation bars together, so each side gets
            // whichever bar lies on that edge.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // setPadding replaces all four sides; for example, with right on and a 48-pixel
            // navigation bar on the right, the padding is 0, 0, 48, 0.
            setPadding(
                    applyLeftInset ? systemBars.left : 0,
                    applyTopInset ? systemBars.top : 0,
                    applyRightInset ? systemBars.right : 0,
                    applyBottomInset ? systemBars.bottom : 0
            );
            // The insets pass through unconsumed, so child views still receive them.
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
        // This makes the listener run again so the new sides apply at once.
        ViewCompat.requestApplyInsets(this);
    }
}
