package com.fenvelin.libs.util.android;

import android.content.Context;
import android.net.Uri;

import com.fenvelin.libs.audio.cocos2d.sound.SoundEngine;

public class AudioUtils {
	public static void releaseAllSounds() {
		SoundEngine.sharedEngine().realesAllSounds();
	}

	public static void playSound(Context appContext, int sound) {
		playSound(appContext, sound, false);
	}

	/**
	 * A SecurityException while playing is swallowed, so a sound without permission just stays
	 * silent.
	 */
	public static void playSound(Context appContext, int sound, boolean loop) {
		try {
			SoundEngine.sharedEngine().playSound(appContext, sound, loop);
		} catch (SecurityException e) {
			// If the device does not have rights to play the sound.
		}
	}

	public static void playSound(Context appContext, Uri soundPath) {
		try {
			SoundEngine.sharedEngine().playSound(appContext, soundPath, false);
		} catch (SecurityException e) {
			// If the device does not have rights to play the sound.
		}
	}

	public static void playSound(Context appContext, Uri soundPath, boolean loop) {
		try {
			SoundEngine.sharedEngine().playSound(appContext, soundPath, loop);
		} catch (SecurityException e) {
			// If the device does not have rights to play the sound.
		}
	}

	public static void playSound(Context appContext, int sound, boolean loop, float rangeValue) {
		try {
			SoundEngine.sharedEngine().playSound(appContext, sound, loop, rangeValue);
		} catch (SecurityException e) {
			// If the device does not have rights to play the sound.
		}
	}

	/**
	 * The match ignores case; any other text, such as "off", means volume 0.
	 */
	public static float getVolumeFromStringVolume(Context appContext, String volume) {
		if (volume.equalsIgnoreCase("low")) {
			return 0.3f;
		} else if (volume.equalsIgnoreCase("medium")) {
			return 0.6f;
		} else if (volume.equalsIgnoreCase("high")) {
			return 1f;
		} else {
			return 0f;
		}
	}
}
