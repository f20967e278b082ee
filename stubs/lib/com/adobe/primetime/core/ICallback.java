// Stand-in for the video-heartbeat SDK, which no registry serves: only the members this app calls.
package com.adobe.primetime.core;

public interface ICallback {
	Object call(Object message);
}
