/*
 * Plays one sound from a URI when the view is tapped, through a MediaPlayer on the music stream.
 * setSoundURI prepares the player and sets mPrepared, which playSound checks before starting. The
 * attach and detach callbacks create and release the player, and on re-attach the stored URI is
 * prepared again.
 */
package com.belveria.ui.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvelin.apps.belveria.R;
import com.fenvelin.libs.util.GLog;

/**
 * Tapping anywhere on the view plays the sound; the MediaPlayer is released while the view is detached.
 */
public class SoundView extends FrameLayout {

    private Uri mSoundURI;
    private ImageView imgPreview;
    private MediaPlayer mMediaPlayer;
    /**
     * True only after prepare succeeded for the current URI; it is cleared on every new URI and on
     * detach.
     */
    private boolean mPrepared;

    public SoundView(Context context) {
        super(context);
        setupLayout();
    }

    public SoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    public SoundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout();
    }

    public SoundView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout();
    }

    private void setupLayout()
    {
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.view_sound_player, null);
        addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The player exists from construction, so setSoundURI can prepare it before the view is
        // attached.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound();
            }
        });
    }

    /**
     * Prepares the player at once, so the call blocks until the source is ready; on failure it
     * only logs, and a later tap plays nothing.
     */
    public void setSoundURI(Uri uri)
    {
        mSoundURI = uri;
        mPrepared = false;
        if (mMediaPlayer == null) {
            // While detached the URI is only stored, and onAttachedToWindow prepares it with the
            // new player.
            return;
        }
        try {
            // reset returns a player that may already hold a source to the idle state, which
            // setDataSource requires.
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(getContext(), mSoundURI);
            mMediaPlayer.prepare();
            mPrepared = true;
        }
        catch (Exception e)
        {
            GLog.w("SoundView", "Unable to setup media player!", e);
        }
    }

    private void playSound()
    {
        if (mPrepared) {
            // start is reached only on a prepared player, so a tap before any URI is set, or after
            // a failed prepare, does nothing.
            mMediaPlayer.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first attach keeps the player made in setupLayout; a new one is built only after a
        // detach has released the old one.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (mSoundURI != null) {
                setSoundURI(mSoundURI);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the player when the view leaves the window; it is recreated on attach.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }
}
