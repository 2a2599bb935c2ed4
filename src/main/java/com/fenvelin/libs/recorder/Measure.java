/*
 * Holds one time and value pair that never changes: the constructor sets both final fields once,
 * and the getters only read them back.
 */
package com.fenvelin.libs.recorder;

import java.io.Serializable;

/**
 * One timestamped value of a measure (speed, distance, duration...), as stored by a
 * {@link TrackWriter}. Serializable, since measures are sent to the watch inside event maps.
 */
public class Measure implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long mTime;
	/**
	 * Serializing a measure serializes this value too, so the value must itself be Serializable,
	 * as Double, Long and Integer are.
	 */
	private final Object mValue;

	/**
	 * @param time  When the measure happened (epoch milliseconds)
	 * @param value The value of the measure; its type depends on the measure key (Double, Long, Integer...)
	 */
	public Measure(long time, Object value) {
		mTime = time;
		mValue = value;
	}

	public long getTime() {
		return mTime;
	}

	public Object getValue() {
		return mValue;
	}
}
