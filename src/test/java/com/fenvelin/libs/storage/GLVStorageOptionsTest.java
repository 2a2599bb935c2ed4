/*
 * Exercises GLVStorageOptions under Robolectric with the app's App class. Setting the current
 * storage path tells a static listener the old and new paths, saves the path under "storagepath"
 * in the app preferences and moves the cache path with it. A null path falls back to the main
 * storage. The listener and the paths list are static, so tearDown resets both after every test.
 */
package com.fenvelin.libs.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.fenvelin.libs.app.App;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GLVStorageOptionsTest {

	@After
	public void tearDown() {
		// An empty listener stops one test's capturing lambda from being called by the next test.
		GLVStorageOptions.setOnStorageLocationChangeListener((oldPath, newPath) -> { });
		// null means no storage list, under which any path is valid.
		GLVStorageOptions.paths = null;
	}

	@Test
	public void aNewStoragePathIsToldToTheListenerAndKeptInThePreferences() {
		String main = GLVStorageOptions.getMainStoragePath();
		// Starting on the main path gives the listener a known old value.
		GLVStorageOptions.setCurrentStoragePath(main);
		// An array lets the lambda record the values while the local stays effectively final.
		final String[] seen = new String[2];
		GLVStorageOptions.setOnStorageLocationChangeListener((oldPath, newPath) -> {
			seen[0] = oldPath;
			seen[1] = newPath;
		});

		// Built with File.separator so the expected strings match on any platform.
		String other = File.separator + "storage" + File.separator + "card" + File.separator + "files";
		GLVStorageOptions.setCurrentStoragePath(other);

		assertEquals(main, seen[0]);
		assertEquals(other, seen[1]);
		assertEquals(other, GLVStorageOptions.getCurrentStoragePath());
		assertEquals(other, App.getPreferences().getString("storagepath", null));
		// The cache of a storage other than the main one sits beside its files folder.
		assertEquals(File.separator + "storage" + File.separator + "card" + File.separator + "cache", GLVStorageOptions.getCurrentCachePath());
	}

	@Test
	public void withoutAStoredPathTheMainStorageIsUsed() {
		// With null, the main path is both returned and written to the preferences.
		GLVStorageOptions.setCurrentStoragePath(null);
		assertEquals(GLVStorageOptions.getMainStoragePath(), GLVStorageOptions.getCurrentStoragePath());
		assertEquals(GLVStorageOptions.getMainStoragePath(), App.getPreferences().getString("storagepath", null));
	}

	@Test
	public void onlyListedStoragesAreValidOnceListed() {
		GLVStorageOptions.paths = null;
		assertTrue(GLVStorageOptions.isStoragePathValid("/anything"));
		GLVStorageOptions.paths = new String[]{"/a/files", "/b/files"};
		assertTrue(GLVStorageOptions.isStoragePathValid("/b/files"));
		// Once a list is set, a path outside it is refused.
		assertFalse(GLVStorageOptions.isStoragePathValid("/c/files"));
	}
}
