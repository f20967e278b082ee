package jp.evnedor.netradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports size changes, lets a listener take its touch events and lets a
 * callback draw under the children. Every listener may be null.
 */
public class LinearLayoutEx extends LinearLayout {

	OnSizeChangedListener size_listener;
	ViewTouchEventListener touch_listener;
	DrawCallback draw_callback;

	public LinearLayoutEx(Context context) {
		super(context);
	}

	public LinearLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener){
		size_listener = listener;
	}

	public void setViewTouchEventListener(ViewTouchEventListener listener){
		touch_listener = listener;
	}

	/**
	 * The caller must also call setWillNotDraw(false), or onDraw is never reached.
	 */
	public void setDrawCallback(DrawCallback callback){
		draw_callback = callback;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if( size_listener != null ) size_listener.onSizeChanged(this, w, h, oldw, oldh);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if( touch_listener != null ) return touch_listener.onInterceptTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if( touch_listener != null ) return touch_listener.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Runs before dispatchDraw, so the children are drawn on top.
		if( draw_callback != null ) draw_callback.onDraw(this, canvas);
	}
}
