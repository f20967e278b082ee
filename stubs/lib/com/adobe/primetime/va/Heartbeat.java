// Stand-in for the video-heartbeat SDK, which no registry serves: only the members this app calls.
package com.adobe.primetime.va;

import com.adobe.primetime.core.plugin.IPlugin;

import java.util.List;

/** Holds the plugins; no heartbeat is sent. */
public class Heartbeat {
	final HeartbeatDelegate delegate;
	final List<IPlugin> plugins;
	boolean destroyed;

	public Heartbeat(HeartbeatDelegate delegate, List<IPlugin> plugins) {
		this.delegate = delegate;
		this.plugins = plugins;
	}

	public void destroy() {
		destroyed = true;
	}
}
