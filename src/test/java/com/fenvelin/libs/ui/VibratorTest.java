/*
 * Makes the vibrator helper vibrate for a side under Robolectric and counts the pulses in the
 * pattern that the shadow system vibrator recorded.
 */
package com.fenvelin.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.fenvelin.libs.tracking.modules.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VibratorTest {

	/** The short pulses after the gap pattern {0, 500, 200}: a pattern alternates off and on. */
	private static int sidePulses(int side) {
		Context context = RuntimeEnvironment.getApplication();
		new Vibrator(context).vibrateForSide(side, -1);
		// The shadow keeps the last pattern passed to the system vibrator.
		long[] pattern = shadowOf((android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
		// After the three prefix entries, on and off entries alternate and end on a pulse, so a
		// pattern of 8 gives (8 - 3 + 1) / 2 = 3.
		return (pattern.length - 3 + 1) / 2;
	}

	@Test
	public void aLeftSideGivesOnePulseARightSideThreeAUTurnFive() {
		assertEquals(1, sidePulses(Navigation.SIDE_LEFT));
		assertEquals(3, sidePulses(Navigation.SIDE_RIGHT));
		assertEquals(5, sidePulses(Navigation.SIDE_UTURN_RIGHT));
	}
}
