// Stand-in for the video-heartbeat SDK, which no registry serves: only the members this app calls.
package com.adobe.primetime.va.plugins.ah;

import com.adobe.primetime.va.ErrorInfo;

public abstract class AdobeHeartbeatPluginDelegate {
	public abstract void onError(ErrorInfo errorInfo);
}
