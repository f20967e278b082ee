// Stand-in for the video-heartbeat SDK, which no registry serves: only the members this app calls.
package com.adobe.primetime.va.plugins.aa;

import com.adobe.primetime.va.ErrorInfo;

public abstract class AdobeAnalyticsPluginDelegate {
	public abstract void onError(ErrorInfo errorInfo);
}
