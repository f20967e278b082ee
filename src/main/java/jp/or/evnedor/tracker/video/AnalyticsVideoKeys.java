/*
 * Holds key names for video analytics: a version string, a property key, an event key and an
 * action name.
 */
package jp.or.evnedor.tracker.video;

/**
 * アナリティクス用のkey名
 */
public class AnalyticsVideoKeys {
    public static final String NHKVideoTrackerVersion = "3.0.0";

    /* プロパティ */
    public static final String PrVideoLogVer = "pr_video_log_ver";
    /* イベント */
    public static final String EvVodContentsID = "ev_vod_contents_id";
    /* Analyticsアクション */
    public static final String AcAlive = "ac_alive";

}
