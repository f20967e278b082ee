/*
 * onCreate creates the media session, publishes its token to browser clients and builds a
 * MediaPlayerAdapter that reports back through mPlaybackListener. Commands from clients reach
 * mSessionCallback, which forwards them to the adapter. The adapter's states go through
 * mPlaybackListener to the session, and PLAYING and STOPPED also start the service or stop it.
 */
package jp.evnedor.netradio.playservice.ondemand;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

import jp.evnedor.netradio.playservice.ondemand.players.MediaPlayerAdapter;

/**
 * Plays on-demand audio behind a media session. Clients drive it through the session's transport
 * controls (see MediaBrowserHelper); it has no browsable content. While playing it keeps itself
 * started, so it outlives the unbind of the activity.
 */
public class RadiruOndemandService extends MediaBrowserServiceCompat {
    private MediaSessionCompat mSession;
    private PlayerAdapter mPlayback;
    /**
     * Makes startService run once per playback run and stopSelf run only after it.
     */
    private boolean mServiceInStartedState = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "RadiruOndemandService");
        mSession.setCallback(mSessionCallback);
        // Set in onCreate because clients can connect only after the service has a session token.
        setSessionToken(mSession.getSessionToken());
        mPlayback = new MediaPlayerAdapter(this, mPlaybackListener);
    }

    @Override
    public void onDestroy() {
        // Releases focus, the headphone receiver and the player before the session is released.
        mPlayback.stop();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // A non-null root lets any client connect; null would refuse the connection.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    private final MediaSessionCompat.Callback mSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            // The uri argument is not read; what to play comes only from the serialized info in
            // the extras.
            mPlayback.setPlayInfo((OndemandPlayInfoCore) extras.getSerializable("play_info"));
            // Reuses the callback's own onPlay so the session is activated exactly as for a plain
            // play command.
            onPlay();
        }

        @Override
        public void onPlay() {
            mSession.setActive(true);
            mPlayback.play();
        }

        @Override
        public void onPause() {
            mPlayback.pause();
        }

        @Override
        public void onStop() {
            mPlayback.stop();
            // Deactivated only after the player has stopped and given back focus.
            mSession.setActive(false);
        }

        @Override
        public void onSeekTo(long pos) {
            mPlayback.seekTo(pos);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            mPlayback.onCommand(action, extras, null);
        }
    };

    private final PlaybackInfoListener mPlaybackListener = new PlaybackInfoListener() {
        @Override
        public void onPlaybackStateChange(PlaybackStateCompat state) {
            // The state goes to the session as is, so its "duration" extra reaches the clients.
            mSession.setPlaybackState(state);
            // Other states, such as PAUSED, only update the session, so a paused service stays
            // started; resuming after a pause finds the flag already set and does not call
            // startService again.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    if (!mServiceInStartedState) {
                        startService(new Intent(RadiruOndemandService.this, RadiruOndemandService.class));
                        mServiceInStartedState = true;
                    }
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    if (mServiceInStartedState) {
                        // Only stops the started state; the service lives on while clients are
                        // still bound.
                        stopSelf();
                        mServiceInStartedState = false;
                    }
                    break;
            }
        }
    };
}
