package jp.evnedor.netradio.playservice.ondemand;

import java.io.Serializable;

/**
 * What the playback service needs to play one on-demand file. It is passed to the service in the
 * "play_info" extra of playFromUri.
 */
public class OndemandPlayInfoCore implements Serializable {
    /** HLS playlist url. */
    public String url;
    /** "clip" (any case) marks a clip for the video tracker; anything else is VOD. */
    public String aaMeasurementId;
    public String aaVinfo1;
    public String aaVinfo2;
    public String aaVinfo3;
    public String aaVinfo4;
    public boolean isMute;
    /** Playback position in ms. */
    public int seek;
    public float volum;
}
