package com.fenvelin.libs.math;

import java.util.ArrayDeque;

/**
 * Low-pass filter of angles (radians): the average of the last angles added, computed on their
 * sines and cosines so that angles around the 0/2π wrap average correctly.
 */
public class AngleLowPassFilter {

    private static final int LENGTH = 10;

    private float mSumSin;
    private float mSumCos;
    private final ArrayDeque<Float> mQueue = new ArrayDeque<>();

    public void add(float radians) {
        mSumSin += (float) Math.sin(radians);
        mSumCos += (float) Math.cos(radians);
        mQueue.add(radians);

        if (mQueue.size() > LENGTH) {
            float old = mQueue.poll();
            mSumSin -= (float) Math.sin(old);
            mSumCos -= (float) Math.cos(old);
        }
    }

    /**
     * @return the average angle in radians (-π to π), 0 when no angle was added.
     */
    public float average() {
        int size = mQueue.size();
        if (size == 0) return 0f;
        return (float) Math.atan2(mSumSin / size, mSumCos / size);
    }

    public void clear() {
        mQueue.clear();
        mSumSin = 0f;
        mSumCos = 0f;
    }
}
