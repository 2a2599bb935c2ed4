/*
 * Three-segment selector for a Yes, No or Any choice, with Any represented by a null Boolean. The
 * constructors read the styled attributes first when they are given, then inflate the segment
 * layout. Each segment's click handler stores its value through setChecked, which redraws the
 * backgrounds in updateUI, and then notifies the OnChoiceChangedListener. Calling setChecked
 * directly redraws the segments but notifies no one.
 */
package com.fenvelin.libs.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.fenvelin.libs.ui.R;

/**
 * Helpers view that displays a Yes / No / Any criteria choice.
 * "null" is the "Any" value
 */
public class BooleanCriteriaSwitchView extends FrameLayout {

    public interface OnChoiceChangedListener {
        public void onChoiceChanged(Boolean value);
    }

    private FrameLayout flIgnore;
    private FrameLayout flYes;
    private FrameLayout flNo;
    /**
     * Read from the tint attribute, defaulting to 0 when the attribute is absent. The one-argument
     * constructor never reads attributes, so the value stays 0 there.
     */
    private int mBackgroundColor;
    /**
     * Starts at null, so a new view shows Any as selected.
     */
    private Boolean mChecked = null;

    private OnChoiceChangedListener mListener;

    public BooleanCriteriaSwitchView(Context context) {
        super(context);
        setupLayout();
    }

    public BooleanCriteriaSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        extractAttributes(context, attrs);
        setupLayout();
    }

    public BooleanCriteriaSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        extractAttributes(context, attrs);
        setupLayout();
    }

    public BooleanCriteriaSwitchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        extractAttributes(context, attrs);
        setupLayout();
    }

    public void setOnChoiceChangedListener(OnChoiceChangedListener listener) {
        mListener = listener;
    }

    private void extractAttributes(Context context, AttributeSet attrs) {
        // The TypedArray is recycled in finally, so it is released even if reading the color
        // throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OldSchoolSwitchView);
        try {
            mBackgroundColor = a.getColor(R.styleable.OldSchoolSwitchView_tint, 0);
        } finally {
            a.recycle();
        }
    }

    private void setupLayout() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_osswitch, null);
        flIgnore = (FrameLayout) root.findViewById(R.id.flIgnore);
        flIgnore.setFocusable(true);
        flIgnore.setClickable(true);
        flIgnore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is updated before the listener is called, so a listener that queries
                // the view sees the new choice.
                setChecked(null);
                if(mListener!=null) {
                    mListener.onChoiceChanged(null);
                }
            }
        });

        flYes = (FrameLayout) root.findViewById(R.id.flYes);
        flYes.setFocusable(true);
        flYes.setClickable(true);
        flYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(true);
                if(mListener!=null) {
                    mListener.onChoiceChanged(true);
                }
            }
        });

        flNo = (FrameLayout) root.findViewById(R.id.flNo);
        flNo.setFocusable(true);
        flNo.setClickable(true);
        flNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(false);
                if(mListener!=null) {
                    mListener.onChoiceChanged(false);
                }
            }
        });

        // updateUI needs all three segment fields, so it can run only after they are assigned
        // above.
        updateUI();
        
        // The inflated root was created without a parent, so it is attached here to fill this
        // view.
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Programmatic change that redraws the segments but does not notify the listener.
     */
    public void setChecked(Boolean value) {
        mChecked = value;
        updateUI();
    }

    /**
     * The segments own the click listeners, so disabling only this container would leave them
     * tappable; the enabled state is passed to each one.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        flIgnore.setEnabled(enabled);
        flYes.setEnabled(enabled);
        flNo.setEnabled(enabled);
    }

    /**
     * Exactly one segment gets its selected background: null selects the left one, true the center
     * one and false the right one. The null case is checked first so that unboxing mChecked cannot
     * fail.
     */
    private void updateUI() {
        if(mChecked == null) {
            flIgnore.setBackgroundResource(R.drawable.bg_toggle_selector_left_selected);
            flYes.setBackgroundResource(R.drawable.bg_toggle_selector_center);
            flNo.setBackgroundResource(R.drawable.bg_toggle_selector_right);
        } else if(mChecked) {
            flIgnore.setBackgroundResource(R.drawable.bg_toggle_selector_left);
            flYes.setBackgroundResource(R.drawable.bg_toggle_selector_center_selected);
            flNo.setBackgroundResource(R.drawable.bg_toggle_selector_right);
        } else {
            flIgnore.setBackgroundResource(R.drawable.bg_toggle_selector_left);
            flYes.setBackgroundResource(R.drawable.bg_toggle_selector_center);
            flNo.setBackgroundResource(R.drawable.bg_toggle_selector_right_selected);
        }
    }

}
