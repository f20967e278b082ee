package jp.evnedor.netradio.playservice.ondemand;

import java.util.Date;

/**
 * The UI-side play info of an on-demand file: what the player screens show and share, plus the
 * fields copied into the OndemandPlayInfoCore sent to the service.
 */
public class OndemandPlayInfo extends OndemandPlayInfoCore {
    public String programName;
    public String cornerName;
    public String thumbnailUrl;
    public String imgUrl;
    public String mediaCode;
    public String siteId;
    public String mediaName;
    public String shareUrl;
    public String detailJsonUrl;
    public String fileTitle;
    public String headline;
    public String onAirStr;
    /** Playback is refused after this time; null means no limit. */
    public Date closeTime;
}
