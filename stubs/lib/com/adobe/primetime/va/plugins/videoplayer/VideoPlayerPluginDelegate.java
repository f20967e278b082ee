// Stand-in for the video-heartbeat SDK, which no registry serves: only the members this app calls.
package com.adobe.primetime.va.plugins.videoplayer;

/** The plugin asks the player for its state through these. */
public abstract class VideoPlayerPluginDelegate {
	public abstract VideoInfo getVideoInfo();
	public abstract AdBreakInfo getAdBreakInfo();
	public abstract AdInfo getAdInfo();
	public abstract ChapterInfo getChapterInfo();
	public abstract QoSInfo getQoSInfo();
}
