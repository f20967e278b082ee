// Stand-in for the video-heartbeat SDK, which no registry serves: only the members this app calls.
package com.adobe.primetime.va.plugins.aa;

public class AdobeAnalyticsPluginConfig {
	public boolean debugLogging;
}
