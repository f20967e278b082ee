// Stand-in for the video-heartbeat SDK, which no registry serves: only the members this app calls.
package com.adobe.primetime.va.plugins.ah;

import com.adobe.primetime.core.plugin.IPlugin;

/** Keeps its config; nothing is sent to the tracking server. */
public class AdobeHeartbeatPlugin implements IPlugin {
	final AdobeHeartbeatPluginDelegate delegate;
	AdobeHeartbeatPluginConfig config;

	public AdobeHeartbeatPlugin(AdobeHeartbeatPluginDelegate delegate) {
		this.delegate = delegate;
	}

	public void configure(AdobeHeartbeatPluginConfig config) {
		this.config = config;
	}
}
