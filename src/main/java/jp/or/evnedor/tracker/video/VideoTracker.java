/*
 * Wraps a video heartbeat pipeline, built from the player, analytics and heartbeat plugins of the
 * Adobe Primetime library, and adds periodic alive events sent through Tracker. createVideoTracker
 * builds each instance and adds it to a shared static list, and destroy removes it.
 * trackVideoPlay, or trackVideoReadyToPlay, starts the session and a timer that sends an
 * "ac_alive" action every 15 minutes; pause and resume need a started, undestroyed tracker;
 * trackVideoStop and trackVideoReachEnd unload and destroy. The player plugin pulls its video info
 * from PlayerDelegate, which either forwards to a caller's delegate or builds the info from the
 * type, length, content id and the handler's playhead. A static flag chooses whether misuse throws
 * VideoTrackerException or is only logged.
 */
package jp.or.evnedor.tracker.video;

import android.util.Log;

import com.adobe.mobile.Config;
import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.plugin.IPlugin;
import com.adobe.primetime.va.ErrorInfo;
import com.adobe.primetime.va.Heartbeat;
import com.adobe.primetime.va.HeartbeatDelegate;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPlugin;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPluginConfig;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPluginDelegate;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPlugin;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginConfig;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginDelegate;
import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.ChapterInfo;
import com.adobe.primetime.va.plugins.videoplayer.QoSInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPlugin;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginConfig;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginDelegate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.or.evnedor.tracker.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoTracker {

    static final long ALIVE_INTERVAL_MIN = 15;
    /**
     * 15 * 60 * 1000 = 900000 ms, used both as the first delay and as the period of the alive
     * timer.
     */
    static final long ALIVE_INTERVAL_MILL = ALIVE_INTERVAL_MIN * 60 * 1000;

    static final String ERROR_MSG_TRACK_VIDEO_PLAY_NOT_CALLED = "trackVidePlay method must be called before this method.";
    static final String ERROR_MSG_HEARTBEAT_IS_ALREADY_STARTED = "Heartbeat is already Loaded.";
    static final String ERROR_MSG_HEARTBEAT_IS_NOT_LOADED = "Heartbeat is not Loaded.";
    static final String ERROR_MSG_HEARTBEAT_IS_ALREADY_DESTROYED = "Heartbeat is already Destroyed.";

    /**
     * The playhead from getPlayerPosition goes into every video info that PlayerDelegate builds,
     * and onVideoTrackerDestroyed runs on every call to destroy.
     */
    public interface VideoTrackerHandler {
        long getPlayerPosition();
        void onVideoTrackerDestroyed(VideoTracker videoTracker);
    }

    /**
     * Created on the first createVideoTracker call and stays null before it; destroy removes the
     * instance again.
     */
    static List<VideoTracker> sVideoTrackerList;
    /**
     * Stays null until the first constructor call or setRaiseExceptionOnError. The constructor
     * sets false only when it is null, so a value set earlier survives.
     */
    static Boolean sRaiseExceptionOnError;

    VideoTrackerHandler mVideoTrackerHandler;

    /**
     * Incremented once for each alive event sent.
     */
    int mAliveCheckCount;
    Heartbeat mHeartbeat;
    VideoPlayerPlugin mPlayerPlugin;
    Timer mAliveTimer;
    /**
     * Reset each time startTimer runs.
     */
    Date mStartTime;
    private static final String TAG = Tracker.class.getSimpleName();

    Boolean mIsDestroyed;
    Boolean mIsStarted;

    PlayerDelegate mPlayerDelegate;
    TrackAliveTimerTask mTrackAliveTimerTask;

    String mPlayerName;
    String mVideoLogVersion;

    public enum VideoType {

        Live("live"),
        Clip("clip"),
        Simul("simul"),
        VOD("vod");

        /**
         * Lowercase text used as the type segment of the string from getVideoContentsId.
         */
        String name;

        //コンストラクタ
        private VideoType(String str) {
            name = str;
        }
    };

    /**
     * Null until setVideoLength; while it is null, VOD and Clip report a length of -1.
     */
    Double mLength; // 動画の全体の長さ
    VideoType mVideoType = VideoType.Live;// 動画タイプ live vod clip simul
    String mVideoContentsId; // 動画のコンテンツID
    /**
     * Serves as the delegate the player plugin queries. When a caller's delegate is set, every
     * query goes to it; otherwise video info is built from this tracker's fields and the other
     * info types are null.
     */
    class PlayerDelegate extends VideoPlayerPluginDelegate {
        VideoPlayerPluginDelegate mPlayerPluginDelegate;

        VideoInfo mVideoInfo = new VideoInfo();

        @Override
        public VideoInfo getVideoInfo() {
            // Once a delegate is forwarded to, none of the fields set below are used.
            if (mPlayerPluginDelegate != null) {
                return mPlayerPluginDelegate.getVideoInfo();
            }

            mVideoInfo.playhead = getPlayerPosition();
            // Live and Simul report a "live" stream of length -1; VOD and Clip report "vod" with
            // the set length.
            switch (VideoTracker.this.mVideoType) {
                case Live:
                case Simul:
                    // ライブ
                    mVideoInfo.streamType = "live";
                    mVideoInfo.length = -1;
                    break;
                case VOD:
                case Clip:
                    // 非ライブ
                    mVideoInfo.streamType = "vod";
                    if (VideoTracker.this.mLength != null) {
                        mVideoInfo.length = VideoTracker.this.mLength;
                    } else {
                        mVideoInfo.length = -1;
                    }
                    break;
            }
            // The same composed string serves as both id and name; it needs Tracker major version
            // 2 or it throws.
            String videoContentsId = getVideoContentsId();
            mVideoInfo.id = videoContentsId;
            mVideoInfo.name = videoContentsId;
            mVideoInfo.playerName = VideoTracker.this.mPlayerName;

            return mVideoInfo;
        }

        @Override
        public AdBreakInfo getAdBreakInfo() {
            if (mPlayerPluginDelegate != null) {
                return mPlayerPluginDelegate.getAdBreakInfo();
            }
            return null;
        }
        @Override
        public AdInfo getAdInfo() {
            if (mPlayerPluginDelegate != null) {
                return mPlayerPluginDelegate.getAdInfo();
            }
            return null;
        }
        @Override
        public ChapterInfo getChapterInfo() {
            if (mPlayerPluginDelegate != null) {
                return mPlayerPluginDelegate.getChapterInfo();
            }
            return null;
        }
        @Override
        public QoSInfo getQoSInfo() {
            if (mPlayerPluginDelegate != null) {
                return mPlayerPluginDelegate.getQoSInfo();
            }
            return null;
        }

        public void setPlayerPluginDelegate(VideoPlayerPluginDelegate playerPluginDelegate) {
            mPlayerPluginDelegate = playerPluginDelegate;
        }

        public VideoPlayerPluginDelegate getPlayerPluginDelegate() {
            return mPlayerPluginDelegate;
        }
    }

    /**
     * Package-private; callers go through createVideoTracker. initHeartbeat runs first and can
     * throw from setConfigData when the Tracker version is too old, so no flags are set in that
     * case.
     */
    VideoTracker(AdobeHeartbeatPluginConfig config, VideoTrackerHandler handler) {

        mVideoTrackerHandler = handler;

        initHeartbeat(config);

        mAliveCheckCount = 0;
        mIsDestroyed = false;
        mIsStarted = false;
        if (sRaiseExceptionOnError == null) {
            sRaiseExceptionOnError = false;
        }

        mTrackAliveTimerTask = new TrackAliveTimerTask();
    }

    /**
     * Plugins go into the list in the order player, analytics, heartbeat before the list is handed
     * to Heartbeat. The debugLogging value of the heartbeat config is copied into the other two
     * configs.
     */
    void initHeartbeat(AdobeHeartbeatPluginConfig heartbeatPluginConfig) {

        List<IPlugin> plugins = new ArrayList<IPlugin>();

        mPlayerDelegate = new PlayerDelegate();
        
        VideoPlayerPluginDelegate playerDelegate = mPlayerDelegate;
        mPlayerPlugin = new VideoPlayerPlugin(playerDelegate);
        VideoPlayerPluginConfig config = new VideoPlayerPluginConfig();
        config.debugLogging = heartbeatPluginConfig.debugLogging;
        mPlayerPlugin.configure( config );
        plugins.add(mPlayerPlugin);

        // Plugin and heartbeat errors only log a warning with the message and details; nothing is
        // thrown.
        AdobeAnalyticsPluginDelegate analyticsPluginDelegate = new AdobeAnalyticsPluginDelegate() {
            @Override
            public void onError(com.adobe.primetime.va.ErrorInfo errorInfo) {
                String errinfo = errorInfo.getMessage() + "\n" + errorInfo.getDetails();
                Log.w(TAG, errinfo);
            }
        };
        AdobeAnalyticsPlugin adobeAnalyticsPlugin = new AdobeAnalyticsPlugin(analyticsPluginDelegate);
        AdobeAnalyticsPluginConfig aaconfig = new AdobeAnalyticsPluginConfig();
        aaconfig.debugLogging = heartbeatPluginConfig.debugLogging;
        adobeAnalyticsPlugin.configure(aaconfig);
        plugins.add(adobeAnalyticsPlugin);

        AdobeHeartbeatPluginDelegate ahDelegate = new AdobeHeartbeatPluginDelegate() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                String errinfo = errorInfo.getMessage() + "\n" + errorInfo.getDetails();
                Log.w(TAG, errinfo);
            }
        };
        AdobeHeartbeatPlugin adobeHeartbeatPlugin = new AdobeHeartbeatPlugin(ahDelegate);
        adobeHeartbeatPlugin.configure(heartbeatPluginConfig);
        plugins.add(adobeHeartbeatPlugin);

        HeartbeatDelegate heartbeatDelegate = new HeartbeatDelegate() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                String errinfo = errorInfo.getMessage() + "\n" + errorInfo.getDetails();
                Log.w(TAG, errinfo);
            }
        };
        mHeartbeat = new Heartbeat(heartbeatDelegate, plugins);

        this.setConfigData();
    }

    /**
     * Expects at least three dot-separated integer parts. Fewer parts throw
     * ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException. Example:
     * "1.0.6" passes because 6 > 5, "1.0.5" fails, and "2.0.0" passes on the major part.
     */
    Boolean isConfiDataSupported() {
        String version = Tracker.getVersion();
        String[] versionParts = version.split("\\.");

        int major = Integer.parseInt(versionParts[0]);
        int minor = Integer.parseInt(versionParts[1]);
        int rev = Integer.parseInt(versionParts[2]);

        if (major > 1 || minor > 0 || rev > 5) {
            return (true);
        }

        return (false);
    }

    /**
     * Only the major part is checked: "2.0.0" passes and "1.9.9" fails.
     */
    Boolean isScreenMapSupported() {
        String version = Tracker.getVersion();
        String[] versionParts = version.split("\\.");

        int major = Integer.parseInt(versionParts[0]);

        if (major >= 2) {
            return (true);
        }

        return (false);
    }

    /**
     * Throws when the Tracker version check fails. A null config leaves mVideoLogVersion as it
     * was, a missing key sets "N/A", and a JSONException is printed without changing the field.
     */
    void setConfigData() {
        if (!isConfiDataSupported()) {
            throw new VideoTrackerException("NHKTracker version error. NHKTracker 1.0.6 is required.");
        }

        String key;
        JSONObject config = Tracker.getConfigData();
        if (config == null) {
            return;
        }

        try {
            String log_version;
            key = "videoLogVersion";
            if (config.has(key)){
                log_version = config.getString(key);
            } else {
                log_version = "N/A";
            }
            mVideoLogVersion = log_version;
        } catch (JSONException err){
            err.printStackTrace();
        }
    }

    /**
     * Stopping first keeps two alive timers from running when a session restarts. The first tick
     * comes 15 minutes after the start.
     */
    void startTimer() {
        stopTimer();

        mStartTime = new Date();

        mAliveTimer = new Timer();
        mAliveTimer.schedule(new TrackAliveTimerTask(), ALIVE_INTERVAL_MILL, ALIVE_INTERVAL_MILL);

    }

    void stopTimer() {
        if (mAliveTimer != null) {
            mAliveTimer.cancel();
        }
    }

    /**
     * Runs on the Timer's background thread, not the caller's thread.
     */
    class TrackAliveTimerTask extends TimerTask {
        @Override
        public void run() {
            trackAlive();
        }
    }

    /**
     * After destroy, the next tick cancels the timer instead of sending an event.
     */
    void trackAlive() {
        if (mIsDestroyed) {
            stopTimer();
            return;
        }
        mAliveCheckCount++;

        HashMap<String, Object> parameter = new HashMap<String, Object>();
        bindAlive(parameter);
        // The common content id and log version keys are added inside trackVideo.
        trackVideo("ac_alive", parameter);
    }

    /**
     * Empty hook: nothing is added to the alive parameters here.
     */
    void bindAlive(Map<String, Object> parameters) {
    }

    public Heartbeat getHeartbeat() {
        return (mHeartbeat);
    }

    public VideoPlayerPlugin getPlayerPlugin() {
        return (mPlayerPlugin);
    }

    /**
     * After this, getVideoInfo and the other queries return the given delegate's values.
     */
    public void setPlayerPluginDelegate(VideoPlayerPluginDelegate playerPluginDelegate) {
        mPlayerDelegate.setPlayerPluginDelegate(playerPluginDelegate);
    }

    /**
     * Returns false when trackVideoPlay has not run, or throws instead when sRaiseExceptionOnError
     * is true.
     */
    Boolean checkIsHeartBeatLoaded() {
        if (mIsStarted == false) {
            if (sRaiseExceptionOnError == true) {
                throw new VideoTrackerException(ERROR_MSG_TRACK_VIDEO_PLAY_NOT_CALLED);
            }
            Log.w(TAG, ERROR_MSG_TRACK_VIDEO_PLAY_NOT_CALLED);
            return (false);
        }

        return (true);
    }

    /**
     * Returns true when already destroyed, or throws instead when sRaiseExceptionOnError is true.
     */
    Boolean checkIsHeartBeatDestroyed() {
        if (mIsDestroyed == true) {
            if (sRaiseExceptionOnError == true) {
                throw new VideoTrackerException(ERROR_MSG_HEARTBEAT_IS_ALREADY_DESTROYED);
            }

            Log.w(TAG, ERROR_MSG_HEARTBEAT_IS_ALREADY_DESTROYED);
            return (true);
        }

        return (false);
    }


    /**
     * Safe to repeat in the sense that plugins are torn down only on the first call, but the
     * handler is notified on every call. The flag is set last, so the first call still destroys
     * the plugin and heartbeat.
     */
    public void destroy() {
        stopTimer();

        List<VideoTracker> videoTrackerList = getVideoTrackerInstances();
        if (videoTrackerList != null && videoTrackerList.contains(this) == true) {
            videoTrackerList.remove(this);
        }

        if (mIsDestroyed == false) {
            if (mPlayerPlugin != null) {
                // The plugins are nulled here, so later track calls rely on the destroyed checks
                // before they touch them.
                mPlayerPlugin.destroy();
                mPlayerPlugin = null;
            }

            if (mHeartbeat != null) {
                mHeartbeat.destroy();
                mHeartbeat = null;
            }
        }

        if (mVideoTrackerHandler != null) {
            mVideoTrackerHandler.onVideoTrackerDestroyed(this);
        }

        mIsDestroyed = true;
    }


    /**
     * パラメータ設定系関数
     */
    public void setPlayerName(String name) {
        // mPlayerPluginに渡している値を更新
        mPlayerName = name;
    }
    /**
     * Setters only store values; the player plugin reads them the next time it asks PlayerDelegate
     * for video info.
     */
    public void setVideoLength(double length) {
        // mPlayerPluginに渡している値を更新
        mLength = length;
    }
    public void setVideoType(VideoType type) {
        // mPlayerPluginに渡している値を更新
        mVideoType = type;
    }
    /**
     * Needs Tracker major version 2. Semicolons are stripped from each part so the four fields
     * stay separable, and null becomes empty. Example: ("d;x", null, "c", "o") gives "dx;;c;o".
     */
    public void setVideoContentsId(String videoDomain, String errorDevPlat, String errorDevCode, String errorOption) {
        if (!isScreenMapSupported()) {
            throw new VideoTrackerException("NHKTracker version error. NHKTracker 2.0.0 is required.");
        }
        Tracker.getScreenMap();
        mVideoContentsId = String.format("%s;%s;%s;%s",
                removeSemiColon(videoDomain),
                removeSemiColon(errorDevPlat),
                removeSemiColon(errorDevCode),
                removeSemiColon(errorOption));
    }
    /**
     * Removes every ";" and maps null to "".
     */
    public String removeSemiColon(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll(";", "");
    }
    public void setVideoLogVersion(String videoLogVersion) {
        mVideoLogVersion = videoLogVersion;
    }

    /**
     * パラメータ取得系関数
     */
    public VideoPlayerPluginDelegate getPlayerPluginDelegate() {
        VideoPlayerPluginDelegate ret = mPlayerDelegate.getPlayerPluginDelegate();
        return ((ret != null) ? ret : mPlayerDelegate);
    }
    public String getPlayerName() {
        return mPlayerName;
    }
    public VideoType getVideoType() {
        return mVideoType;
    }
    /**
     * Prefixes the root screen state and the type name. Example: state "top", type VOD and stored
     * id "d;p;c;o" give "[top]vod;d;p;c;o".
     */
    public String getVideoContentsId() {
        String screen_state;
        if (!isScreenMapSupported()) {
            throw new VideoTrackerException("NHKTracker version error. NHKTracker 2.0.0 is required.");
        }
        screen_state = Tracker.getScreenMap().rootScreen.state;
        if (mVideoContentsId != null) {
            return (String.format("[%s]%s;%s", screen_state, mVideoType.name, mVideoContentsId));
        }
        else {
            // With no stored id, four empty fields follow the type, for example "[top]live;;;;".
            return (String.format("[%s]%s;;;;", screen_state, mVideoType.name));
        }
    }
    public String getVideoLogVersion() {
        return mVideoLogVersion;
    }

    /**
     * 動画に関するイベントを送信
     * @param actionName
     * @param parameters
     */
    public void trackVideo(String actionName, Map<String, Object> parameters) {
        // Keys already present are kept; a null map skips the common keys and goes to Tracker as
        // it is.
        bindVideoCommonKey(parameters);
        // The action name is passed as both of the first two arguments.
        Tracker.trackCeAction(actionName, actionName, parameters);
    }
    
    /**
     * 動画再生開始処理
     */
    public void trackVideoPlay() {
        if (Config.getDebugLogging() == true) {
            Log.d(TAG, "trackVideoPlay");
        }
        // A destroyed tracker returns here, or throws when the flag is set.
        if (checkIsHeartBeatDestroyed() == true) {
            return;
        }
        // A second call only logs a warning; the timer and plugin are not restarted.
        if (mIsStarted == true) {
            Log.w(TAG,  ERROR_MSG_HEARTBEAT_IS_ALREADY_STARTED);
            return;
        }

        mIsStarted = true;

        // The alive timer starts before the plugin's load call.
        startTimer();
        mPlayerPlugin.trackVideoLoad();
    }
    
    /**
     * 動画再生可能処理
     * playbackin開始の前に呼ぶ
     */
    public void trackVideoReadyToPlay() {
        if (Config.getDebugLogging() == true) {
            Log.d(TAG, "trackVideoReadyToPlay");
        }
        if (checkIsHeartBeatDestroyed() == true) {
            return;
        }
        
        if (mIsStarted == false) {
            // Lets this method alone start the session, so trackVideoPlay is optional.
            trackVideoPlay();
        }
        
        mPlayerPlugin.trackPlay();
    }
    
    /**
     * 動画停止処理
     */
    public void trackVideoStop() {
        if (Config.getDebugLogging() == true) {
            Log.d(TAG, "trackVideoStop");
        }

        // The timer is stopped first, and every path below ends in destroy, so a stopped tracker
        // cannot be reused.
        stopTimer();

        if (mIsDestroyed == true) {
            Log.w(TAG, ERROR_MSG_HEARTBEAT_IS_ALREADY_DESTROYED);
            destroy();
            return;
        }

        if (mIsStarted == false) {
            Log.w(TAG, ERROR_MSG_HEARTBEAT_IS_NOT_LOADED);
            destroy();
            return;
        }

        mPlayerPlugin.trackVideoUnload();
        destroy();
    }
    
    /**
     * 動画終端処理
     */
    public void trackVideoReachEnd() {
        if (Config.getDebugLogging() == true) {
            Log.d(TAG, "trackVideoReachEnd");
        }

        stopTimer();

        if (mIsDestroyed == true) {
            Log.w(TAG, ERROR_MSG_HEARTBEAT_IS_ALREADY_DESTROYED);
            destroy();
            return;
        }
        
        if (mIsStarted == false) {
            Log.w(TAG, ERROR_MSG_HEARTBEAT_IS_NOT_LOADED);
            destroy();
            return;
        }

        // Unload and destroy wait until the player plugin calls back from trackComplete; the early
        // returns above destroy at once.
        ICallback callback = new ICallback() {
            @Override
            public Object call(Object message) {
                mPlayerPlugin.trackVideoUnload();
                destroy();
                return (null);
            }
        };
        mPlayerPlugin.trackComplete(callback);
    }
    
    /**
     * 動画一時停止処理
     */
    public void trackVideoPause() {
        if (Config.getDebugLogging() == true) {
            Log.d(TAG, "trackVideoPause");
        }

        // mIsStarted stays true after destroy, so a stopped tracker passes this check and the
        // destroyed check below catches it.
        if (checkIsHeartBeatLoaded() == false) {
            return;
        }

        if (checkIsHeartBeatDestroyed() == true) {
            return;
        }

        mPlayerPlugin.trackPause();
    }

    /**
     * 動画再生再開処理
     */
    public void trackVideoReadyToPlayback() {
        if (Config.getDebugLogging() == true) {
            Log.d(TAG, "trackVideoReadyToPlayback");
        }
        
        if (checkIsHeartBeatLoaded() == false) {
            return;
        }

        if (checkIsHeartBeatDestroyed() == true) {
            return;
        }

        mPlayerPlugin.trackPlay();
    }
    
    /**
     * Values the caller already put in the map are kept, and a null log version is sent as "N/A".
     */
    void bindVideoCommonKey(Map<String, Object> parameters) {
        if (parameters == null) {
            return;
        }
        if (parameters.containsKey("ev_vod_contents_id") == false) {
            parameters.put("ev_vod_contents_id", getVideoContentsId());
        }
        if (parameters.containsKey("pr_video_log_ver") == false) {
            String log_version;
            log_version = mVideoLogVersion;
            if (log_version == null) {
                log_version = "N/A";
            }
            parameters.put("pr_video_log_ver", log_version);
        }
    }

    public double getPlayerPosition() {
        // The handler's long is widened to double.
        return mVideoTrackerHandler.getPlayerPosition();
    }

    /**
     * Rejects null arguments, then adds each new tracker to the shared list.
     */
    public static VideoTracker createVideoTracker(AdobeHeartbeatPluginConfig heartbeatPluginConfig, VideoTrackerHandler handler) {
        if (heartbeatPluginConfig == null) {
            throw new VideoTrackerException("Illegal argument. heartbeatPluginConfig cannot be null.");
        }
        if (handler == null) {
            throw new VideoTrackerException("Illegal argument. handler cannot be null.");
        }

        if (sVideoTrackerList == null) {
            sVideoTrackerList = new ArrayList<VideoTracker>();
        }

        VideoTracker videoTracker = new VideoTracker(heartbeatPluginConfig, handler);
        sVideoTrackerList.add(videoTracker);

        return videoTracker;
    }

    public static List<VideoTracker> getVideoTrackerInstances() {
        return sVideoTrackerList;
    }

    /**
     * Static, so it applies to every instance; false means misuse is only logged.
     */
    public static void setRaiseExceptionOnError(Boolean raiseExceptionOnError) {
        sRaiseExceptionOnError = raiseExceptionOnError;
    }

    public static String getVersion() {
        return "3.0.0";
    }
}
