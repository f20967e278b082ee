/*
 * Plays on-demand HLS audio through an ExoPlayer instance for a media session, and turns player
 * events into PlaybackStateCompat updates for a PlaybackInfoListener. setPlayInfo builds a fresh
 * player for the play info's URL; onPlay, onPause, seekTo and onStop then drive it, and
 * setNewState reports the state, position, duration and allowed actions. While playing, a
 * handler-posted checker keeps mPlayInfo.seek current, and that stored position is shared by
 * rebuilds, retries and the tracker's position callback. Per-URL video trackers in mTrackerMap
 * receive play, pause, end and stop events. A player error near the end counts as completion;
 * other errors schedule timed rebuilds, announced by queued toasts.
 */
package jp.evnedor.netradio.playservice.ondemand.players;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginConfig;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.evnedor.netradio.App1;
import jp.evnedor.netradio.R;
import jp.evnedor.netradio.common.RadiruIconToast;
import jp.evnedor.netradio.playservice.StreamEngine;
import jp.evnedor.netradio.playservice.ondemand.OndemandPlayInfoCore;
import jp.evnedor.netradio.playservice.ondemand.PlaybackInfoListener;
import jp.evnedor.netradio.playservice.ondemand.PlayerAdapter;
import jp.or.evnedor.tracker.Tracker;
import jp.or.evnedor.tracker.video.VideoTracker;

public final class MediaPlayerAdapter extends PlayerAdapter {
    /**
     * onCommand matches this name ignoring case and destroys the tracker kept for the current URL.
     */
    public static final String COMMAND_STOP_TRACKING = "STOP_TRACKING";
    private final Context mContext;
    private SimpleExoPlayer mPlayer;
    /**
     * Last state reported through setNewState; getAvailableActions and the state checker read it
     * back.
     */
    private int mState;
    /**
     * Wall-clock milliseconds, set when a new tracker is created for the current URL.
     */
    private long mStartTime;
    /**
     * True after preparePlayOndemand succeeded; while false, onPlay rebuilds the player before
     * playing.
     */
    private boolean mIsPrepared;
    /**
     * When true, playOndemand gives the existing player a new HLS source before playing; both
     * prepare and play reset it.
     */
    private boolean mIsOndemandError;
    private PlaybackInfoListener mPlaybackInfoListener;
    /**
     * Trackers keyed by the play info URL, so each URL has at most one tracker at a time.
     */
    Map<String, VideoTracker> mTrackerMap = new HashMap<String, VideoTracker>();
    /**
     * Duration in milliseconds, taken from the last setNewState call that had a player; -1 when
     * the player reports it as unknown.
     */
    private int mDuration;
    private String mFilename;
    private OndemandPlayInfoCore mPlayInfo;
    /**
     * Extras carrying "duration"; setNewState rebuilds it only while a player exists, and the
     * state checker resends it as it is.
     */
    private Bundle mBundle;
    private boolean mCurrentMediaPlayedToCompletion;
    /**
     * Shared handler for the state checker, error retries and toasts; removeCallbacks only cancels
     * posts made on this same handler.
     */
    private Handler mHandler;
    /**
     * Target of a seek made while not playing, or -1 when none; setNewState reports it in place of
     * the player position until PLAYING is reported.
     */
    private int mSeekWhileNotPlaying = -1;

    public MediaPlayerAdapter(Context context, PlaybackInfoListener playbackInfoListener) {
        super(context);
        // The application context is used for the player, the strings and the toasts.
        mContext = context.getApplicationContext();
        mPlaybackInfoListener = playbackInfoListener;
        mHandler = App1.getHandler();
    }

    @Override
    public void setPlayInfo(OndemandPlayInfoCore info){
        mPlayInfo = info;
        // Any previous player is released and a new one is built at once. mIsPrepared is false only
        // if building it threw.
        mIsPrepared = preparePlayOndemand();
    }

    @Override
    public OndemandPlayInfoCore getCurrentPlayInfo() {
        return mPlayInfo;
    }

    /**
     * Reports only when the whole-second part of the position differs from the stored seek: a
     * stored 1999 against 2400 gives 1 vs 2 and reports, while 2000 against 2400 gives 2 vs 2 and
     * stays silent.
     */
    Runnable mStateChecker = new Runnable() {
        @Override
        public void run() {
            if(mPlayer != null) {
                PlaybackStateCompat.Builder playbackstate = new PlaybackStateCompat.Builder();
                playbackstate.setActions(getAvailableActions());
                int position_ms = (int) mPlayer.getCurrentPosition();
                if(mPlayInfo.seek / 1000 != position_ms / 1000) {
                    playbackstate.setState(mState, mPlayer.getCurrentPosition(), 1.0f, SystemClock.elapsedRealtime());
                    playbackstate.setExtras(mBundle);
                    mPlaybackInfoListener.onPlaybackStateChange(playbackstate.build());
                }
                // Saved on every tick, so a rebuild, pause or tracker position query resumes from
                // here.
                mPlayInfo.seek = position_ms; //キープ
                // Removing before reposting leaves one pending check; once mPlayer is null nothing
                // is reposted and the loop ends.
                mHandler.removeCallbacks(mStateChecker);
                mHandler.postDelayed(mStateChecker, 500);
            }
        }
    };

    @Override
    public void onStop() {
        // A pending retry is cancelled and the error window is reset, so a later error starts a
        // new timeout.
        mHandler.removeCallbacks(mErrorRetry);
        mErrorSince = 0;
        // The state is reported before release, so the position can still be read from the player.
        setNewState(PlaybackStateCompat.STATE_STOPPED);
        release();
    }

    /**
     * With mPlayer null, isPlaying, seekTo, setVolume and the state checker treat the player as
     * absent.
     */
    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    protected void onPlay() {
        // A player released after an error retry, or one whose build failed, is rebuilt and moved
        // to the stored position before playing.
        if (!mIsPrepared){
            mIsPrepared = preparePlayOndemand();
            mPlayer.seekTo(mPlayInfo.seek);
        }
        if ( mIsPrepared && playOndemand()) {
            setNewState(PlaybackStateCompat.STATE_PLAYING);
            // The first check runs after 1 s; the checker then reposts itself every 500 ms.
            mHandler.removeCallbacks(mStateChecker);
            mHandler.postDelayed(mStateChecker, 1000);
        } else {
            setNewState(PlaybackStateCompat.STATE_STOPPED);
        }
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(mErrorRetry);
        mErrorSince = 0;
        if (mPlayer!=null) {
            // Passing false keeps the tracker and sends it a pause event instead of destroying it.
            pauseOndemand(false);
            setNewState(PlaybackStateCompat.STATE_PAUSED);

            // エラーでリトライした場合は都度リソース開放
            if (mIsErrorRetry){
                // The position is saved before release. Clearing mIsPrepared makes the next onPlay
                // rebuild the player.
                mPlayInfo.seek = (int) mPlayer.getCurrentPosition();
                release();
                mIsErrorRetry=false;
                mIsPrepared=false;
            }
        }
        // Stops position reporting until onPlay restarts it.
        mHandler.removeCallbacks(mStateChecker);
    }

    private void setNewState(@PlaybackStateCompat.State int newPlayerState) {
        mState = newPlayerState;
        if (mState == PlaybackStateCompat.STATE_STOPPED) {
            mCurrentMediaPlayedToCompletion = true;
        }
        long reportPosition;
        // A seek made while not playing may not show in the player position yet, so its target is
        // reported instead; it is cleared once PLAYING is reported.
        if (mSeekWhileNotPlaying >= 0) {
            reportPosition = mSeekWhileNotPlaying;

            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                mSeekWhileNotPlaying = -1;
            }
        } else{
            // Without a pending seek the live position is reported and also stored as seek; with
            // no player it is 0.
            reportPosition = (mPlayer == null) ? 0 : mPlayer.getCurrentPosition();
            if (null != mPlayInfo) {
                mPlayInfo.seek = (int) reportPosition;
            }
        }
        final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        stateBuilder.setState(mState, reportPosition, 1.0f, SystemClock.elapsedRealtime());
        if (null != mPlayer) {
            long l = mPlayer.getDuration();
            // C.TIME_UNSET (unknown duration) becomes -1; a known length such as 600000 is passed
            // through unchanged.
            mDuration = (int)(l == C.TIME_UNSET ? -1 : l);
            mBundle = new Bundle();
            mBundle.putInt("duration", mDuration);
        }
        // Without a player, the previous bundle, possibly null, is sent again.
        stateBuilder.setExtras(mBundle);
        mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }
    /**
     * True from the moment an error schedules a retry until playback recovers or onPause releases
     * the player; while true, an IDLE player is not reported as PAUSED.
     */
    boolean mIsErrorRetry = false;
    /** Start of the current run of errors (0 while none), and the retry that onPlayerError posts. */
    long mErrorSince = 0;
    Runnable mErrorRetry = new Runnable() {
        @Override
        public void run() {
            // Rebuilds the player for the same play info, so mIsPrepared is true and onPlay goes
            // straight to playOndemand, which seeks to the stored position.
            setPlayInfo(getCurrentPlayInfo());
            onPlay();
        }
    };
    private Player.EventListener mEventListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
        }

        @Override
        public void onTracksChanged(
                TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            // Re-reports the current state, so duration and position are refreshed each time
            // loading starts or stops.
            setNewState(mState);
            // When loading starts and no seek-while-stopped is pending, the tracker gets the
            // length in seconds (or -1) and then play and ready events.
            if (isLoading && mSeekWhileNotPlaying < 0) {
                VideoTracker tracker = (mTrackerMap != null) ? mTrackerMap.get(mPlayInfo.url) : null;
                if (tracker != null) {
                    tracker.setVideoLength(mPlayer.getDuration() == C.TIME_UNSET ? -1 : (int) (mPlayer.getDuration() / 1000));
                    tracker.trackVideoPlay();
                    tracker.trackVideoReadyToPlay();
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // On end, the tracker gets an end event and is dropped, the player is rebuilt for the
            // same URL, and STOPPED is reported.
            if (playbackState == Player.STATE_ENDED) {
                VideoTracker tracker = (mTrackerMap != null) ? mTrackerMap.get(mPlayInfo.url) : null;
                if (tracker != null) {
                    tracker.trackVideoReachEnd();
                    mTrackerMap.remove(mPlayInfo.url);
                }
                mPlayer.seekTo(0);
                setPlayInfo(getCurrentPlayInfo());
                setNewState(PlaybackStateCompat.STATE_STOPPED);
            } else {
                // Outside a retry an IDLE player is reported as PAUSED; during a retry this is
                // skipped so the retry can take over.
                if ( !mIsErrorRetry && playbackState == Player.STATE_IDLE){
                    setNewState(PlaybackStateCompat.STATE_PAUSED);
                }
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (isPlaying) { //復旧したら clear
                mIsErrorRetry = false;
                mErrorSince = 0;
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {}

        // For example, a duration of 600000 and a position of 595000 leave 5000 < 10000, so this
        // counts as the end. Otherwise the player is rebuilt after the live player's retry interval
        // and playback restarts from the last stored seek; once the errors have lasted for its
        // timeout, playback pauses.
        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Treat an error close to the end as reaching the end; otherwise retry
            if (mPlayer.getDuration() != C.TIME_UNSET && (mPlayer.getDuration() - mPlayer.getCurrentPosition()) < 10000) {
                VideoTracker tracker = (mTrackerMap != null) ? mTrackerMap.get(mPlayInfo.url) : null;
                if (tracker != null) {
                    tracker.trackVideoReachEnd();
                    mTrackerMap.remove(mPlayInfo.url);
                }

                mPlayer.seekTo(0);
                setPlayInfo(getCurrentPlayInfo());
                setNewState(PlaybackStateCompat.STATE_STOPPED);
            } else {
                long now = SystemClock.elapsedRealtime();
                // The first error of a run stamps its start time; later errors are measured from
                // it until playback recovers or the adapter is paused or stopped.
                if (mErrorSince == 0) mErrorSince = now;
                if (now - mErrorSince > StreamEngine.session_retry_timeout_battery) {
                    // Once the run of errors has lasted longer than the timeout, no further retry
                    // is posted.
                    pause();
                    return;
                }
                showToast(false, mContext.getString(R.string.toast_playlist_retry));
                // The flag makes onPause release the player and keeps IDLE from being reported as
                // PAUSED.
                mIsErrorRetry = true;
                mHandler.postDelayed(mErrorRetry, StreamEngine.session_retry_interval_battery);
            }
        }
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (playWhenReady) {
                setNewState(PlaybackStateCompat.STATE_PLAYING);
            }
        }
    };

    private long getAvailableActions() {
        // Built from the current state; ACTION_PLAY_FROM_URI is offered in every state.
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_URI;

        switch (mState) {
            case PlaybackStateCompat.STATE_STOPPED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                actions |= PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP;
                break;
            // States other than stopped, playing and paused, such as buffering, offer play,
            // play-pause, stop and pause.
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
        }

        return actions;
    }

    @Override
    public void seekTo(long position) {
        if (mPlayer != null) {
            // A seek made while not playing is remembered, so the reported position matches the
            // target until playback resumes.
            if (!mPlayer.isPlaying()) {
                mSeekWhileNotPlaying = (int) position;
            }
            mPlayer.seekTo((int) position);
            mPlayInfo.seek = (int) position;
            // Reports the same state again, now with the new position.
            setNewState(mState);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mPlayer != null) {
            mPlayer.setVolume(volume);
        }
    }

    @Override
    public void onCommand(String command, Bundle extras, ResultReceiver cb) {
        // Nothing is done without a command or without a URL to look up the tracker.
        if (command == null || mTrackerMap == null || mPlayInfo == null || mPlayInfo.url == null)
            return;
        if (command.equalsIgnoreCase(COMMAND_STOP_TRACKING)) {
            VideoTracker tracker = mTrackerMap.get(mPlayInfo.url);
            if (tracker != null) {
                tracker.destroy();
                mTrackerMap.remove(mPlayInfo.url);
            }

        }
    }

    /**
     * Builds a new player with adaptive track selection, extension renderers off and an HLS source
     * typed as M3U8, then prepares it. Any exception makes it return false, which onPlay treats as
     * not prepared.
     */
    private boolean preparePlayOndemand() {
        try{
            mIsOndemandError = false;
            // Every tracker gets a stop event and the map is emptied, so the next playOndemand
            // creates a new tracker for the URL.
            if (mTrackerMap != null && !mTrackerMap.isEmpty()) {
                for (Map.Entry<String, VideoTracker> entry : mTrackerMap.entrySet()) {
                    VideoTracker tracker = entry.getValue();
                    tracker.trackVideoStop();
                }
                mTrackerMap.clear();
            }

            // The old player is rewound and stopped before it is released.
            releaseOndemand();
            release();
            AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(mContext, adaptiveTrackSelectionFactory);
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
            mPlayer = new SimpleExoPlayer.Builder(mContext, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .build();
            mPlayer.setRepeatMode(SimpleExoPlayer.REPEAT_MODE_OFF);
            mPlayer.addListener(mEventListener);
            DataSource.Factory dataSourceFactory =
                    new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, mContext.getString(R.string.app_name)));
            Uri mediaUri = Uri.parse(mPlayInfo.url);
            HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(new MediaItem.Builder()
                            .setUri(mediaUri)
                            .setMimeType(MimeTypes.APPLICATION_M3U8)
                            .build());
            mPlayer.setMediaSource(hlsMediaSource);
            // Foreground mode lets the player keep its resources while idle.
            mPlayer.setForegroundMode(true);
            mPlayer.prepare();
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Acts only when a player exists, is not playing and play info is set. It always returns true,
     * so in onPlay only mIsPrepared decides between PLAYING and STOPPED.
     */
    public boolean playOndemand(){
        try {
            if ( mPlayer != null && !mPlayer.isPlaying() && mPlayInfo != null) { //if not playing
                // After an on-demand error, the same player is given a new HLS source for the URL
                // before playing.
                if (mIsOndemandError){
                    releaseOndemand();
                    DataSource.Factory dataSourceFactory =
                            new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, mContext.getString(R.string.app_name)));
                    Uri mediaUri = Uri.parse(mPlayInfo.url);
                    HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaUri);
                    mPlayer.prepare(hlsMediaSource);
                    mIsOndemandError = false;
                }
                //通常再生
                mPlayer.seekTo(mPlayInfo.seek);
                // Playback starts once the player is ready, from the stored seek set just above.
                mPlayer.setPlayWhenReady(true);

                VideoTracker tracker = (mTrackerMap != null) ? mTrackerMap.get(mPlayInfo.url) : null;
                // The first play of a URL records the "radio_play" state and creates a tracker,
                // typed Clip when aaMeasurementId is "clip" (ignoring case) and VOD otherwise.
                // Later plays of the same URL only send a ready-to-playback event.
                if (tracker == null){
                    Tracker.trackState("radio_play", null, null);

                    AdobeHeartbeatPluginConfig config = new AdobeHeartbeatPluginConfig(
                            "http://tracking-server.example/", "ADOBE_ORG_ID_PLACEHOLDER@AdobeOrg");
                    config.debugLogging = true;
                    config.ssl = true;
                    tracker = VideoTracker.createVideoTracker(config, mVideoTrackerHandler);
                    tracker.setPlayerName("[radio]vod-clip_hb_src_HLS_for_Android");
                    tracker.setVideoType(mPlayInfo.aaMeasurementId.equalsIgnoreCase("clip") ?
                            VideoTracker.VideoType.Clip : VideoTracker.VideoType.VOD);
                    // The length stays -1 until onIsLoadingChanged sends the player duration.
                    tracker.setVideoLength(-1);
                    tracker.setVideoContentsId(mPlayInfo.aaVinfo1, mPlayInfo.aaVinfo2, mPlayInfo.aaVinfo3, mPlayInfo.aaVinfo4);
                    mStartTime = System.currentTimeMillis();
                    mTrackerMap.put(mPlayInfo.url, tracker);
                }else{
                    tracker.trackVideoReadyToPlayback();
                }
            }
        }catch (IllegalStateException e){
            playOndemand();
        }

        return true;
    }

    /**
     * The tracker reads the position in whole seconds from the stored seek, so 125400 ms becomes
     * 125; it gets 0 when no play info is set.
     */
    private VideoTracker.VideoTrackerHandler mVideoTrackerHandler = new VideoTracker.VideoTrackerHandler() {

        @Override
        public void onVideoTrackerDestroyed(VideoTracker videoTracker) {

        }

        @Override
        public long getPlayerPosition() {
            return (mPlayInfo != null) ? mPlayInfo.seek / 1000 : 0;
        }
    };

    /**
     * Pauses and keeps the tracker, sending it a pause event.
     */
    private void pauseOndemand(){
        pauseOndemand(false);
    }


    /**
     * With trackerClose true the tracker is destroyed and removed; otherwise it gets a pause
     * event. In both cases playWhenReady is cleared and the position is saved, or 0 if reading it
     * throws IllegalStateException. All exceptions are swallowed.
     */
    private void pauseOndemand(boolean trackerClose) {
        try {
            if (trackerClose) {
                VideoTracker tracker = mTrackerMap.get(mPlayInfo.url);
                if (tracker != null) {
                    tracker.destroy();
                    mTrackerMap.remove(mPlayInfo.url);
                }
            }
            if (mPlayer != null) {
                mPlayer.setPlayWhenReady(false);
                try{
                    mPlayInfo.seek = (int) mPlayer.getCurrentPosition();
                }catch (IllegalStateException e){
                    mPlayInfo.seek = 0;
                }

                if (!trackerClose) {
                    VideoTracker tracker = mTrackerMap.get(mPlayInfo.url);
                    if (tracker != null) {
                        tracker.trackVideoPause();
                    }
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Destroys the tracker for the current URL, rewinds to 0 and stops the player without
     * releasing it; exceptions are ignored.
     */
    private void releaseOndemand(){
        try{
            //Tracker非依存だがここでリセット
            if (mPlayInfo != null){
                VideoTracker tracker = mTrackerMap.get(mPlayInfo.url);
                if (tracker!=null) {
                    tracker.destroy();
                    mTrackerMap.remove(mPlayInfo.url);
                }
            }
            if (mPlayer!=null){
                mPlayer.seekTo(0);
                mPlayer.setPlayWhenReady(false);
                mPlayer.stop();
            }
        }catch (Exception e){

        }
    }

    /**
     * Toasts may be queued from any thread; the queue is drained on the handler's thread.
     */
    ConcurrentLinkedQueue<ToastItem> toast_queue = new ConcurrentLinkedQueue<ToastItem>();
    Toast current_toast = null;
    Runnable toast_runnable = new Runnable() {

        @Override
        public void run() {
            flush_toast_queue();
        }

    };
    /**
     * Drains the queue and cancels the previous toast before showing each new one, so only the
     * last toast of a burst stays on screen.
     */
    void flush_toast_queue() {
        try {
            for (; ; ) {
                ToastItem i = toast_queue.poll();
                if (i == null)
                    break;
                if (current_toast != null) {
                    try {
                        current_toast.cancel();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                current_toast = RadiruIconToast.show(mContext, i.bLong, i.text);
                SystemClock.elapsedRealtime();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Text and long/short flag of one queued toast.
     */
    static class ToastItem {
        boolean bLong;
        String text;

        public ToastItem(boolean bLong, String text) {
            this.bLong = bLong;
            this.text = text;
        }
    }

    /**
     * Null or empty text is ignored. Each queued item posts the runnable once, and runs that find
     * the queue already drained do nothing.
     */
    private void showToast(boolean bLong, String text) {
        if (text != null && text.length() > 0) {
            ToastItem toast_item = new ToastItem(bLong, text);
            toast_queue.add(toast_item);
            mHandler.post(toast_runnable);
        }
    }

    /**
     * Resolves the string resource, then queues it like text.
     */
    private void showToast(boolean bLong, int resid) {
        showToast(bLong, mContext.getString(resid));
    }
}
