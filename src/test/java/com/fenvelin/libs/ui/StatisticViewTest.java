/*
 * Draws a three-point line in a StatisticView inside a Robolectric activity. It reads the drawn
 * circles from the shadow canvas to check how x values map across the frame.
 */
package com.fenvelin.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.fenvelin.libs.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

/**
 * A line drawn in the statistic view's frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class StatisticViewTest {

	@Test
	public void aLineSpansTheFrameWhateverItsFirstX() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StatisticView view = new StatisticView(activity);
		activity.setContentView(view);
		// Running pending main-looper work lays the view out, so getWidth() is set before drawing.
		shadowOf(Looper.getMainLooper()).idle();
		StatisticView.LineStatInfo line = new StatisticView.LineStatInfo();
		// The x values run from 100 to 150, so 100 must land on the left edge and 150 near the
		// right one.
		line.set(100, 5);
		line.set(125, 8);
		line.set(150, 6);
		view.addStatInfo(line, Color.BLUE);
		view.setMustDrawPoints(true);
		Canvas canvas = new Canvas();
		view.draw(canvas);

		// Density turns the dp offsets into pixels, since the circle centres are in pixels.
		float scale = activity.getResources().getDisplayMetrics().density;
		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals(3, drawn.getCirclePaintHistoryCount());
		// The first x sits on the frame's left edge, the last one 15 dp short of its right edge.
		assertEquals(30 * scale, drawn.getDrawnCircle(0).centerX, 0.5);
		assertEquals(view.getWidth() - 20 * scale, drawn.getDrawnCircle(2).centerX, 0.5);
	}
}
