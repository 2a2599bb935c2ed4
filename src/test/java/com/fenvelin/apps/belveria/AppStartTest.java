/*
 * Starts the app under Robolectric with native graphics, so the screen can be drawn into a PNG.
 * With no preferences set, the first test expects the first-launch screen, prints its visible
 * texts and saves a screenshot. The second test sets the first-launch flags and expects
 * MainActivity. The StubServer is shared by the class and published before each test's Application
 * is created.
 */
package com.fenvelin.apps.belveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the Application, the launcher activity, then the screen that it opens, with the
 * app's clients pointed at the stand-in server of stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	private static StubServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = AppLaunch.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppLaunch.stopServer(sServer);
	}

	@Test
	public void launcherOpensTheFirstScreen() throws Exception {
		// There is no @Config application here, so this checks the Application that the manifest
		// declares.
		assertTrue(RuntimeEnvironment.getApplication() instanceof BelveriaApp);
		Activity screen = AppLaunch.launch();
		assertEquals("com.belveria.ui.screens.FirstLaunchActivity", screen.getClass().getName());
		System.out.println("Screen: " + screen.getClass().getName());
		List<String> texts = new ArrayList<>();
		collectTexts(screen.getWindow().getDecorView(), texts);
		System.out.println("Visible texts: " + texts);
		// The path is relative to the working directory.
		save(screen.getWindow().getDecorView(), new File("target/start-screen.png"));
	}

	@Test
	public void launcherOpensTheMainScreenOnceTheFirstLaunchIsDone() throws Exception {
		AppLaunch.completeFirstLaunch();
		assertEquals("com.belveria.ui.screens.MainActivity", AppLaunch.launch().getClass().getName());
	}

	private static void collectTexts(View view, List<String> texts) {
		// Same walk as SearchJobTest.collect: pre-order, hidden subtrees skipped, empty texts left
		// out.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	private static void save(View root, File file) throws Exception {
		// draw needs a measured and laid-out tree, and Robolectric lays nothing out by itself; the
		// size matches the bitmap below.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		// @GraphicsMode NATIVE is what makes drawing into this bitmap produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Creates target when it is missing; the boolean result is not checked.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
