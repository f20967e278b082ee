// Stand-in for the video-heartbeat SDK, which no registry serves: only the members this app calls.
package com.adobe.primetime.va;

public class ErrorInfo {
	String message;
	String details;

	public String getMessage() { return message; }
	public String getDetails() { return details; }
}
