/*
 * play() asks for audio focus and, only when granted, registers the headphone receiver and calls
 * onPlay. pause() and stop() unregister the receiver before calling onPause or onStop. The
 * system's focus changes arrive in mFocusListener, which calls back into play(), pause() and
 * setVolume(). mPlayOnAudioFocus links a transient loss to the later gain, and decides whether
 * pause() keeps the focus.
 */
package jp.evnedor.netradio.playservice.ondemand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Base of the on-demand players. play(), pause() and stop() take and give back audio focus and
 * listen for headphones being unplugged, then call the player's own hooks.
 */
public abstract class PlayerAdapter {
    /**
     * Full volume, restored on focus gain after ducking.
     */
    private static final float MEDIA_VOLUME_DEFAULT = 1.0f;
    /**
     * Volume used while another app briefly takes focus but allows others to keep playing quietly.
     */
    private static final float MEDIA_VOLUME_DUCK = 0.2f;
    private static final IntentFilter AUDIO_NOISY_INTENT_FILTER =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private final Context mApplicationContext;
    private final AudioManager mAudioManager;
    /**
     * Guards both directions: registering twice is avoided, and unregisterReceiver is never called
     * for a receiver that is not registered, which would throw IllegalArgumentException.
     */
    private boolean mAudioNoisyReceiverRegistered = false;
    // Set when a transient focus loss paused playback, so that regaining focus resumes it.
    private boolean mPlayOnAudioFocus = false;

    // Unplugged headphones pause playback instead of switching to the speaker.
    private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only acts while playing, so the broadcast does nothing when already paused.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying()) {
                pause();
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Example: a call brings LOSS_TRANSIENT while playing, the flag is set and
                    // playback pauses with focus kept; on GAIN, play() resumes it. If playback is
                    // running, only the ducked volume is restored.
                    if (mPlayOnAudioFocus && !isPlaying()) {
                        play();
                    } else if (isPlaying()) {
                        setVolume(MEDIA_VOLUME_DEFAULT);
                    }
                    mPlayOnAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    setVolume(MEDIA_VOLUME_DUCK);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isPlaying()) {
                        mPlayOnAudioFocus = true;
                        pause();
                    }
                    break;
                // The flag is cleared before pause(); otherwise pause would keep focus as after a
                // transient loss.
                case AudioManager.AUDIOFOCUS_LOSS:
                    // pause() gives the focus back.
                    mPlayOnAudioFocus = false;
                    pause();
                    break;
            }
        }
    };

    public PlayerAdapter(Context context) {
        // The application context is kept, so the receiver registration and audio manager do not
        // hold the caller's context.
        mApplicationContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mApplicationContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public abstract void setPlayInfo(OndemandPlayInfoCore info);

    public abstract OndemandPlayInfoCore getCurrentPlayInfo();

    public abstract boolean isPlaying();

    protected abstract void onPlay();

    protected abstract void onPause();

    /** Called by stop(); the player releases its resources here. */
    public abstract void onStop();

    public abstract void seekTo(long position);

    public abstract void setVolume(float volume);

    public abstract void onCommand(String command, Bundle extras, ResultReceiver cb);

    public final void play() {
        // If focus is refused nothing happens: no receiver, no onPlay, so the player never reports
        // a new state.
        if (mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            registerAudioNoisyReceiver();
            onPlay();
        }
    }

    public final void pause() {
        // Focus is kept after a transient loss so that regaining it can resume playback.
        if (!mPlayOnAudioFocus) {
            mAudioManager.abandonAudioFocus(mFocusListener);
        }
        unregisterAudioNoisyReceiver();
        onPause();
    }

    public final void stop() {
        // Focus is given back even after a transient loss, so a later GAIN cannot resume a stopped
        // player.
        mAudioManager.abandonAudioFocus(mFocusListener);
        unregisterAudioNoisyReceiver();
        onStop();
    }

    private void registerAudioNoisyReceiver() {
        if (!mAudioNoisyReceiverRegistered) {
            mApplicationContext.registerReceiver(mAudioNoisyReceiver, AUDIO_NOISY_INTENT_FILTER);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            mApplicationContext.unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }
}
