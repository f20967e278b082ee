package jp.evnedor.netradio.playservice.ondemand;

import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Receives the playback states a PlayerAdapter publishes.
 */
public interface PlaybackInfoListener {
    void onPlaybackStateChange(PlaybackStateCompat state);
}
