/*
 * Stand-in for com.f2prateek.progressbutton.ProgressButton, which no Maven registry serves: a
 * CompoundButton drawn as a circle with a progress arc (0..max) and, in its middle, the pinned
 * drawable when pinned (checked) or the unpinned one otherwise. Only the members the app calls.
 */
package com.f2prateek.progressbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Unlike the library's ProgressButton, this stub reads no layout attributes and sets no default
 * pin drawables or shadow. So max stays 100, and nothing shows in the middle until
 * setPinnedDrawable or setUnpinnedDrawable is called.
 */
public class ProgressButton extends CompoundButton {

    private int mMax = 100;
    private int mProgress;
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable mPinnedDrawable;
    private Drawable mUnpinnedDrawable;
    private final RectF mTempRect = new RectF();

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCirclePaint.setColor(Color.LTGRAY);
        mProgressPaint.setColor(Color.DKGRAY);
        setClickable(true);
        setFocusable(true);
    }

    public void setProgress(int progress) {
        if (progress > mMax || progress < 0) {
            throw new IllegalArgumentException(String.format("Progress (%d) must be between %d and %d", progress, 0, mMax));
        }
        mProgress = progress;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public boolean isPinned() {
        return isChecked();
    }

    public void setPinned(boolean pinned) {
        setChecked(pinned);
        invalidate();
    }

    public void setPinnedDrawable(Drawable pinnedDrawable) {
        mPinnedDrawable = pinnedDrawable;
        invalidate();
    }

    public void setUnpinnedDrawable(Drawable unpinnedDrawable) {
        mUnpinnedDrawable = unpinnedDrawable;
        invalidate();
    }

    public void setCircleColor(int circleColor) {
        mCirclePaint.setColor(circleColor);
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        mProgressPaint.setColor(progressColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        mTempRect.set(left, top, left + size, top + size);
        canvas.drawOval(mTempRect, mCirclePaint);
        canvas.drawArc(mTempRect, -90, 360f * mProgress / mMax, true, mProgressPaint);

        Drawable drawable = isChecked() ? mPinnedDrawable : mUnpinnedDrawable;
        if (drawable != null) {
            drawable.setBounds((int) left, (int) top, (int) (left + size), (int) (top + size));
            drawable.draw(canvas);
        }
    }
}
