/*
 * Builds vibration patterns from an integer side code and plays them on the system vibrator.
 * vibratePatternForSide puts a fixed prefix from Vibrate.fromPattern first, then a run of
 * SHORT_GAP durations whose length depends on the side code. vibrateForSide hands that array to
 * android.os.Vibrator together with a repeat index.
 */
package com.fenvelin.libs.ui;

import android.content.Context;

import com.fenvelin.libs.util.Vibrate;

public class Vibrator {
	private android.os.Vibrator mVibrator;

	public static final long LONG_GAP = 500;
	public static final long SHORT_GAP = 200;

	public static final int IMMEDIATE = 0;

	public Vibrator(Context c) {
		mVibrator = (android.os.Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private long[] vibratePatternForSide(int side) {
		/*
		 negative side : .
		 positive side : ...
		 8, -8, -98 : .....
		 0 or unknown : nothing
		 */

		long[] forSide = {};
		long[] forGapPattern = Vibrate.fromPattern(0, LONG_GAP, SHORT_GAP);

		switch (side) {
			case -1:
			case -2:
			case -3:
			case -7:
				forSide = new long[]{SHORT_GAP};
				break;

			case 1:
			case 2:
			case 3:
			case 7:
				forSide = new long[]{SHORT_GAP, SHORT_GAP, SHORT_GAP, SHORT_GAP, SHORT_GAP};
				break;

			case -8:
			case -98:
			case 8:
				forSide = new long[]{SHORT_GAP, SHORT_GAP, SHORT_GAP, SHORT_GAP, SHORT_GAP, SHORT_GAP, SHORT_GAP, SHORT_GAP, SHORT_GAP};
				break;

			case 0:
				forSide = new long[]{};
				break;
		}
		
		// The side run is appended after the prefix: side 1 adds five entries, so the length is
		// the prefix length plus 5. A side code not in the switch, such as 4, leaves forSide
		// empty, so only the prefix is returned.
		long[] resultingArray = new long[forGapPattern.length+forSide.length];

		for(int i = 0; i < forGapPattern.length; i++) {
			resultingArray[i] = forGapPattern[i];
		}
		for(int i = 0; i < forSide.length; i++) {
			resultingArray[forGapPattern.length+i] = forSide[i];
		}

		return resultingArray;
	}


	/**
	 * repeatAt is the index in the pattern that Android loops back to; Android treats -1 as
	 * playing the pattern once.
	 */
	public void vibrateForSide(int s, int repeatAt) {
		long[] mPattern = vibratePatternForSide(s);
		mVibrator.vibrate(mPattern, repeatAt);
	}

}
