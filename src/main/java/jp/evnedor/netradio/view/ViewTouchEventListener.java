/*
 * Declares callbacks that take a MotionEvent for touch interception and for touch handling, each
 * returning a boolean.
 */
package jp.evnedor.netradio.view;

import android.view.MotionEvent;

public interface ViewTouchEventListener {
	
	boolean onInterceptTouchEvent(MotionEvent ev);
	boolean onTouchEvent(MotionEvent ev);
}
