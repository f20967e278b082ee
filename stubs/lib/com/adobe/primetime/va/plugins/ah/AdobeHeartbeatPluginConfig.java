// Stand-in for the video-heartbeat SDK, which no registry serves: only the members this app calls.
package com.adobe.primetime.va.plugins.ah;

public class AdobeHeartbeatPluginConfig {
	final String trackingServer;
	final String publisher;
	public boolean debugLogging;
	public boolean ssl;

	public AdobeHeartbeatPluginConfig(String trackingServer, String publisher) {
		this.trackingServer = trackingServer;
		this.publisher = publisher;
	}
}
