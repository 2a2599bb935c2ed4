/*
 * Fixed-capacity ring of ints that overwrites its oldest value once full. compute() walks adjacent
 * pairs from oldest to newest, counting rises in mLower and falls in mHigher, and the getters
 * expose these as counts or as fractions of capacity - 1.
 */
package com.fenvelin.libs.tracking.logic;

public class CircularIntBuffer {
    private final int[] mBuffer;
    private int mHead = 0, mTail = 0;
    private boolean mFull = false;
    private final int mCapacity;
    private int mLower = 0;
    private int mHigher = 0;
    private final double mDenominator;

    public CircularIntBuffer(final int capacity) {
        this.mCapacity = capacity;
        // capacity - 1 is the number of adjacent pairs in a full buffer, which is the only state
        // in which compute() sees that many pairs.
        this.mDenominator = capacity - 1;
        mBuffer = new int[capacity];
    }

    /**
     * Array contents are left in place; resetting head and tail makes the old values unreachable.
     */
    public final void reset() {
        this.mTail = 0;
        this.mHead = 0;
        this.mHigher = 0;
        this.mLower = 0;
        this.mFull = false;
    }

    public final void put(final int item) {
        this.mBuffer[mHead] = item;

        if (++mHead == mCapacity) {
            mHead = 0;
        }

        if (mFull) {
            if (++mTail == mCapacity) {
                mTail = 0;
            }
        } else {
            // The buffer becomes full when head wraps around to meet tail; from then on each put
            // also advances tail.
            mFull = mHead == mTail;
        }
    }

    public final void compute() {
        this.mHigher = 0;
        this.mLower = 0;
        int tailIndex = this.mTail, nextTailIndex;
        int currentValue, nextValue;
        // A partial buffer holds head values starting at index 0, which gives head - 1 pairs, and
        // an empty one gives -1 so the loop is skipped. Example: values 10, 20, 15, 15 form pairs
        // up, down and equal, so mLower is 1 and mHigher is 1.
        final int count = mFull ? mCapacity - 1 : this.mHead - 1;
        for (int i = 0; i < count ; ++i) {
            nextTailIndex = tailIndex + 1;
            if (nextTailIndex == mCapacity) {
                nextTailIndex = 0;
            }
            currentValue = this.mBuffer[tailIndex];
            nextValue = this.mBuffer[nextTailIndex];
            if (currentValue < nextValue) {
                mLower++;
            } else if (currentValue > nextValue) {
                mHigher++;
            }
            tailIndex = nextTailIndex;
        }
    }

    public final boolean isFull() {
        return mFull;
    }

    public final int getLower() {
        return mLower;
    }

    public final int getHigher() {
        return mHigher;
    }

    public final double getLowerPercentage() {
        return mLower / this.mDenominator;
    }

    public final double getHigherPercentage() {
        return mHigher / this.mDenominator;
    }
}
