/*
 * onDraw paints the button first and then hands the same canvas to the callback, so the callback's
 * drawing lands on top of the background and text. With a null callback the view draws as a plain
 * Button.
 */
package jp.evnedor.netradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * A Button that lets a callback draw over it after the normal drawing.
 */
public class DrawExtraButton extends Button {

	public interface Callback {
		void onDrawExtra(View v, Canvas c);
	}

	Callback callback;

	public DrawExtraButton(Context context) {
		super(context);
	}

	public DrawExtraButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawExtraButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setCallback(Callback callback){
		this.callback = callback;
		// Redraws at once so the new callback's drawing appears without waiting for another
		// invalidation.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if( callback != null ) callback.onDrawExtra(this, canvas);
	}
}
