package jp.evnedor.netradio.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

/**
 * Draws the small "now playing" equaliser: white bars whose heights move with the clock.
 * The owner view must keep invalidating itself while it wants the bars to move.
 */
public class GraEquDrawer {

	static final int BAR_COUNT = 4;
	// Each bar has its own speed (radians per second) and phase, so they do not move together.
	static final float[] speed = { 7.1f, 9.3f, 5.7f, 8.2f };
	static final float[] phase = { 0f, 1.9f, 3.7f, 0.8f };

	final Paint paint = new Paint();
	float x, y, w, h;

	public GraEquDrawer(){
		paint.setColor(0xFFFFFFFF);
		paint.setAntiAlias(true);
	}

	/**
	 * Left, top, width and height of the area the bars fill.
	 */
	public void setXYWH(float x, float y, float w, float h){
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public void draw(Canvas canvas){
		if( w <= 0 || h <= 0 ) return;
		float t = SystemClock.uptimeMillis() / 1000f;
		// Bars are twice as wide as the gaps between them.
		float unit = w / ( BAR_COUNT * 3 - 1 );
		float bottom = y + h;
		for( int i = 0; i < BAR_COUNT; ++i ){
			float level = 0.2f + 0.8f * Math.abs( (float)Math.sin( t * speed[i] + phase[i] ) );
			float left = x + i * unit * 3;
			canvas.drawRect( left, bottom - h * level, left + unit * 2, bottom, paint );
		}
	}
}
