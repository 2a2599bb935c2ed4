/*
 * A serializable summary record whose figures are plain ints that start at values meaning "not
 * given". Readers should test thl against THL_UNKNOWN and difficulty against DIFFICULTY_UNKNOWN
 * rather than against 0. For the other figures 0 is both the default and a possible real value.
 */
package com.fenvelin.parser;

import java.io.Serializable;

/**
 * The summary of a GPX track (trk) or route (rte): its name and the figures of its trkinfos or
 * rteinfos extension. A figure the file does not give keeps its "unknown" value: 0, except the
 * total elevation loss (-999999) and the difficulty (-1), for which 0 is a real value.
 */
public class GPXTrack implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This sentinel lies far below any real loss in meters, so a real loss of 0 can still be told
	 * from an absent one.
	 */
	public static final int THL_UNKNOWN = -999999;
	public static final int DIFFICULTY_UNKNOWN = -1;

	/**
	 * Null until setName is called.
	 */
	private String name;
	/** Length in meters. */
	private int distance = 0;
	/** Total elevation gain in meters. */
	private int thg = 0;
	/** Total elevation loss in meters. */
	private int thl = THL_UNKNOWN;
	/**
	 * Both stay 0 when absent, so a missing range cannot be told apart from a real range of 0 m to
	 * 0 m.
	 */
	private int eleMin = 0;
	private int eleMax = 0;
	/** Activity type, numbered as in the old SityTrail platform. */
	private int activity = 0;
	/** Duration as written in the file. */
	private int duration = 0;
	/**
	 * Starts at DIFFICULTY_UNKNOWN, so test for it before reading the value as a level.
	 */
	private int difficulty = DIFFICULTY_UNKNOWN;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getThg() {
		return thg;
	}

	public void setThg(int thg) {
		this.thg = thg;
	}

	public int getThl() {
		return thl;
	}

	public void setThl(int thl) {
		this.thl = thl;
	}

	public int getEleMin() {
		return eleMin;
	}

	public void setEleMin(int eleMin) {
		this.eleMin = eleMin;
	}

	public int getEleMax() {
		return eleMax;
	}

	public void setEleMax(int eleMax) {
		this.eleMax = eleMax;
	}

	public int getActivity() {
		return activity;
	}

	public void setActivity(int activity) {
		this.activity = activity;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}
}
