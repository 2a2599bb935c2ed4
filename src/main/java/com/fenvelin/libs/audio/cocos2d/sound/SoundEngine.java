/*
 * A single shared engine maps each sound's key, the boxed resource id or the Uri, to its current
 * player, under the engine's lock. Playing creates a prepared player with MediaPlayer.create,
 * stops and releases any player under the same key, then starts the new one. Non-looping players
 * remove themselves and are released when they finish; looping ones stay until replayed or until
 * every sound is released.
 */
package com.fenvelin.libs.audio.cocos2d.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays sounds (raw resources or URIs) with MediaPlayer, in the manner of cocos2d-android's
 * SoundEngine: one player per sound, restarted when the sound is played again, released when it
 * ends (unless it loops) or by realesAllSounds.
 */
public class SoundEngine {

    private static SoundEngine sSharedEngine;

    private final Map<Object, MediaPlayer> mPlayers = new HashMap<>();

    private SoundEngine() {
    }

    public static synchronized SoundEngine sharedEngine() {
        if (sSharedEngine == null) {
            sSharedEngine = new SoundEngine();
        }
        return sSharedEngine;
    }

    public void playSound(Context context, int resId, boolean loop) {
        playSound(context, resId, loop, 1.0f);
    }

    public void playSound(Context context, int resId, boolean loop, float volume) {
        // The int id is boxed to an Integer key, so each resource has its own entry, apart from
        // any Uri key.
        play(resId, MediaPlayer.create(context, resId), loop, volume);
    }

    public void playSound(Context context, Uri uri, boolean loop) {
        playSound(context, uri, loop, 1.0f);
    }

    public void playSound(Context context, Uri uri, boolean loop, float volume) {
        play(uri, MediaPlayer.create(context, uri), loop, volume);
    }

    private synchronized void play(final Object key, MediaPlayer player, boolean loop, float volume) {
        // The same sound played again starts over.
        stop(key);
        // MediaPlayer.create gives null when the sound cannot be read.
        if (player == null) return;
        player.setLooping(loop);
        // Same volume on both channels; 1.0f, the default of the shorter overloads, is full
        // volume.
        player.setVolume(volume, volume);
        if (!loop) {
            player.setOnCompletionListener(mp -> {
                synchronized (SoundEngine.this) {
                    // A replayed sound already has a new player under the key, so an old player
                    // removes only itself and never its successor.
                    if (mPlayers.get(key) == mp) mPlayers.remove(key);
                }
                // Released outside the lock; a finished player is never reused.
                mp.release();
            });
        }
        mPlayers.put(key, player);
        player.start();
    }

    private void stop(Object key) {
        MediaPlayer previous = mPlayers.remove(key);
        if (previous != null) {
            previous.stop();
            previous.release();
        }
    }

    /**
     * Stops and releases every sound.
     */
    public synchronized void realesAllSounds() {
        // Looping players are only ever released here or when their key is played again.
        for (MediaPlayer player : mPlayers.values()) {
            player.stop();
            player.release();
        }
        mPlayers.clear();
    }
}
