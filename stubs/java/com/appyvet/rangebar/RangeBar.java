/*
 * Stand-in for com.appyvet.rangebar.RangeBar (materialrangebar), which no Maven registry serves:
 * a bar of ticks from tickStart to tickEnd every tickInterval, with one seek pin (rangeBar false)
 * or two range pins; pins snap to ticks, PinTextFormatter gives the text of a pin (its tick value
 * formatted), which the listener gets with the pin indexes. The layout attributes are read by name:
 * mrb_tickStart, mrb_tickEnd, mrb_tickInterval, mrb_rangeBar. Only the members the app calls.
 */
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pins are drawn as plain filled circles with their text above them, not as the library's pin
 * bubbles, and nothing is animated when a pin is pressed.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
    }

    public interface PinTextFormatter {
        String getText(String value);
    }

    private float mTickStart = 0;
    private float mTickEnd = 5;
    private float mTickInterval = 1;
    private boolean mIsRangeBar = true;
    private int mTickCount;

    private int mLeftIndex;
    private int mRightIndex;

    private OnRangeBarChangeListener mListener;
    private PinTextFormatter mPinTextFormatter = new PinTextFormatter() {
        @Override
        public String getText(String value) {
            return value;
        }
    };

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mConnectingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mDraggingLeft;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only these four attributes are read, and only as written on the tag itself. The library
        // reads styled attributes, so values from a style or theme are ignored here, as are all
        // colour and size attributes.
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("mrb_tickStart".equals(name)) mTickStart = readFloat(attrs, i, mTickStart);
                else if ("mrb_tickEnd".equals(name)) mTickEnd = readFloat(attrs, i, mTickEnd);
                else if ("mrb_tickInterval".equals(name)) mTickInterval = readFloat(attrs, i, mTickInterval);
                else if ("mrb_rangeBar".equals(name)) mIsRangeBar = attrs.getAttributeBooleanValue(i, mIsRangeBar);
            }
        }
        mTickCount = (int) ((mTickEnd - mTickStart) / mTickInterval) + 1;
        mLeftIndex = 0;
        mRightIndex = mTickCount - 1;

        float density = context.getResources().getDisplayMetrics().density;
        mBarPaint.setColor(Color.LTGRAY);
        mBarPaint.setStrokeWidth(2 * density);
        mConnectingPaint.setColor(Color.DKGRAY);
        mConnectingPaint.setStrokeWidth(4 * density);
        mPinPaint.setColor(Color.DKGRAY);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
    }

    private static float readFloat(AttributeSet attrs, int index, float defValue) {
        String value = attrs.getAttributeValue(index);
        if (value != null) {
            try {
                return Float.parseFloat(value);
            } catch (NumberFormatException e) {
                // not a plain number: typed value below
            }
        }
        return attrs.getAttributeFloatValue(index, defValue);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    public void setPinTextFormatter(PinTextFormatter pinTextFormatter) {
        mPinTextFormatter = pinTextFormatter;
        invalidate();
    }

    /**
     * Places both pins on the ticks of the given values.
     *
     * @throws IllegalArgumentException when a value lies outside the ticks or left is over right
     */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        if (leftPinValue < mTickStart || leftPinValue > mTickEnd || rightPinValue < mTickStart || rightPinValue > mTickEnd) {
            throw new IllegalArgumentException("Pin value left or right is out of bounds. Check that it is greater than the minimum ("
                    + mTickStart + ") and less than the maximum value (" + mTickEnd + ")");
        }
        setRangePinsByIndices(valueToIndex(leftPinValue), valueToIndex(rightPinValue));
    }

    /**
     * Places the seek pin (the right one) on the given tick index.
     *
     * @throws IllegalArgumentException when the index is outside the ticks
     */
    public void setSeekPinByIndex(int pinIndex) {
        if (pinIndex < 0 || pinIndex >= mTickCount) {
            throw new IllegalArgumentException("Pin index " + pinIndex + " is out of bounds. Check that it is greater than the minimum (0)"
                    + " and less than the maximum value (" + (mTickCount - 1) + ")");
        }
        setRangePinsByIndices(mIsRangeBar ? Math.min(mLeftIndex, pinIndex) : 0, pinIndex);
    }

    /**
     * Places the seek pin (the right one) on the tick of the given value.
     *
     * @throws IllegalArgumentException when the value is outside the ticks
     */
    public void setSeekPinByValue(float pinValue) {
        if (pinValue < mTickStart || pinValue > mTickEnd) {
            throw new IllegalArgumentException("Pin value " + pinValue + " is out of bounds. Check that it is greater than the minimum ("
                    + mTickStart + ") and less than the maximum value (" + mTickEnd + ")");
        }
        setSeekPinByIndex(valueToIndex(pinValue));
    }

    private int valueToIndex(float value) {
        return Math.round((value - mTickStart) / mTickInterval);
    }

    private void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        if (leftPinIndex > rightPinIndex) {
            throw new IllegalArgumentException("Left pin index " + leftPinIndex + " is over right pin index " + rightPinIndex);
        }
        mLeftIndex = leftPinIndex;
        mRightIndex = rightPinIndex;
        invalidate();
        notifyListener();
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeChangeListener(this, mLeftIndex, mRightIndex, getPinValue(mLeftIndex), getPinValue(mRightIndex));
        }
    }

    /**
     * The text of an index's pin: its tick value (whole values without decimals, "5" not "5.0")
     * through the PinTextFormatter. The listener gets the same texts.
     */
    private String getPinValue(int tickIndex) {
        float tickValue = (tickIndex == (mTickCount - 1)) ? mTickEnd : (tickIndex * mTickInterval) + mTickStart;
        if (tickValue == Math.ceil(tickValue)) {
            return mPinTextFormatter.getText(String.valueOf((int) tickValue));
        }
        return mPinTextFormatter.getText(String.valueOf(tickValue));
    }

    private float barLeft() {
        return getPaddingLeft() + mTextPaint.getTextSize() * 2;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - mTextPaint.getTextSize() * 2;
    }

    private float indexToX(int index) {
        if (mTickCount <= 1) return barLeft();
        return barLeft() + (barRight() - barLeft()) * index / (mTickCount - 1);
    }

    private int xToIndex(float x) {
        if (mTickCount <= 1 || barRight() <= barLeft()) return 0;
        int index = Math.round((x - barLeft()) * (mTickCount - 1) / (barRight() - barLeft()));
        return Math.max(0, Math.min(mTickCount - 1, index));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wantedHeight = (int) (mTextPaint.getTextSize() * 5) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() - getPaddingBottom() - mTextPaint.getTextSize() * 1.5f;
        float radius = mTextPaint.getTextSize() / 2;
        canvas.drawLine(barLeft(), y, barRight(), y, mBarPaint);
        float leftX = indexToX(mIsRangeBar ? mLeftIndex : 0);
        float rightX = indexToX(mRightIndex);
        canvas.drawLine(leftX, y, rightX, y, mConnectingPaint);
        if (mIsRangeBar) {
            canvas.drawCircle(leftX, y, radius, mPinPaint);
            canvas.drawText(getPinValue(mLeftIndex), leftX, y - radius * 2, mTextPaint);
        }
        canvas.drawCircle(rightX, y, radius, mPinPaint);
        canvas.drawText(getPinValue(mRightIndex), rightX, y - radius * 2, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int index = xToIndex(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                mDraggingLeft = mIsRangeBar && Math.abs(index - mLeftIndex) < Math.abs(index - mRightIndex);
                moveDraggedPin(index);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveDraggedPin(index);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveDraggedPin(int index) {
        if (mDraggingLeft) {
            index = Math.min(index, mRightIndex);
            if (index != mLeftIndex) setRangePinsByIndices(index, mRightIndex);
        } else {
            index = mIsRangeBar ? Math.max(index, mLeftIndex) : index;
            if (index != mRightIndex) setRangePinsByIndices(mIsRangeBar ? mLeftIndex : 0, index);
        }
    }
}
