// Stand-in for the video-heartbeat SDK, which no registry serves: only the members this app calls.
package com.adobe.primetime.va.plugins.videoplayer;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.core.plugin.IPlugin;

/** Keeps the playback state it is told; no heartbeat is sent. */
public class VideoPlayerPlugin implements IPlugin {
	final VideoPlayerPluginDelegate delegate;
	VideoPlayerPluginConfig config;
	boolean loaded;
	boolean playing;
	boolean destroyed;

	public VideoPlayerPlugin(VideoPlayerPluginDelegate delegate) {
		this.delegate = delegate;
	}

	public void configure(VideoPlayerPluginConfig config) {
		this.config = config;
	}

	public void trackVideoLoad() { loaded = true; }
	public void trackPlay() { playing = true; }
	public void trackPause() { playing = false; }

	/** The session is closed at once, so the callback runs before this returns. */
	public void trackComplete(ICallback callback) {
		playing = false;
		if (callback != null) callback.call(null);
	}

	public void trackVideoUnload() {
		loaded = false;
		playing = false;
	}

	public void destroy() {
		destroyed = true;
	}
}
