// Stand-in for the video-heartbeat SDK, which no registry serves: only the members this app calls.
package com.adobe.primetime.va.plugins.aa;

import com.adobe.primetime.core.plugin.IPlugin;

public class AdobeAnalyticsPlugin implements IPlugin {
	final AdobeAnalyticsPluginDelegate delegate;
	AdobeAnalyticsPluginConfig config;

	public AdobeAnalyticsPlugin(AdobeAnalyticsPluginDelegate delegate) {
		this.delegate = delegate;
	}

	public void configure(AdobeAnalyticsPluginConfig config) {
		this.config = config;
	}
}
