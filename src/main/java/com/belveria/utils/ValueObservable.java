/*
 * Stores one value and synchronously calls a single optional listener on every setValue, even when
 * the new value equals the old one. Setting another listener replaces the previous one, and null
 * removes it.
 */
package com.belveria.utils;

/**
 * Holds one value and tells its listener each time a new value is set.
 */
public class ValueObservable<T> {

    public interface Listener<T> {
        void onValueChanged(T value);
    }

    private T mValue;
    private Listener<T> mListener;

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        mValue = value;
        if (mListener != null) {
            mListener.onValueChanged(value);
        }
    }

    public void setListener(Listener<T> listener) {
        mListener = listener;
    }
}
