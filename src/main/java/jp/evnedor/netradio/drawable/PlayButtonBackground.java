/*
 * Draws a play button background as a left half-disc joined to a rectangle, filled with the
 * pressed colour while pressed and the normal colour otherwise. onStateChange tracks the pressed
 * state, and setColor supplies both colours and the bottom padding left empty below the shape.
 */
package jp.evnedor.netradio.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import jp.evnedor.netradio.App1;

/**
 * 再生ボタン背景
 */
public class PlayButtonBackground extends Drawable
{
	final Paint paint = new Paint();
	float padding_bottom;
	final RectF rect_f = new RectF();
	final float density;
	public PlayButtonBackground(Context context){
		density = context.getResources().getDisplayMetrics().density;
	}
	
	int normal_color;
	int pressed_color;
	boolean is_pressed;
	
	@Override public void setAlpha(int alpha){}
	@Override public void setColorFilter(ColorFilter cf){}
	@Override public boolean isStateful() {
		return true;
	}
	/**
	 * Only state_pressed matters; the flag is recomputed from the full state set each time, and a
	 * redraw is always requested.
	 */
	@Override protected boolean onStateChange(int[] stateSet){
		is_pressed = false;
		for(int state : stateSet){
			switch( state ){
			case android.R.attr.state_pressed: is_pressed = true; break;
			case android.R.attr.state_focused: break;
			case android.R.attr.state_enabled: break;
			}
		}
		invalidateSelf();
		return true;
	}
	@Override public int getOpacity(){ return PixelFormat.TRANSLUCENT; }
	
	public void setColor(int normal_color,int pressed_color){
		this.pressed_color = pressed_color;
		// Padding and anti-aliasing are set only when the normal colour differs from the stored
		// one; the padding is 13.5 or 19.25 dp, chosen by App1.pl_float and scaled by the screen
		// density.
		if(this.normal_color != normal_color){
			this.normal_color = normal_color;
			paint.setAntiAlias(true);
			padding_bottom = App1.pl_float(
				13.5f
				,19.25f //情報面のパディング
			) * density ;
			invalidateSelf();
		}
	}
	
	@Override
	public void draw(Canvas canvas){
		paint.setColor( is_pressed ? pressed_color : normal_color );

		Rect rect = this.getBounds();

		// 丸い部分
		rect_f.set( rect.left, rect.top, rect.right, rect.bottom);
		// Example: 200x60 bounds at density 2 with 13.5dp padding leave a 33px-high shape; the
		// arc's box is 33px square and sweeps 180 degrees from the bottom through the left to the
		// top.
		rect_f.bottom -= padding_bottom;
		// カーブの右端
		rect_f.right = rect.left +  rect_f.height(); 
		canvas.drawArc( rect_f, 90f,180f, true, paint);

		// 四角部分
		rect_f.left = rect.left +  rect_f.height() /2f -1f; // 丸い部分と四角形の間に隙間ができないように1pixelのオーバーラップを持たせる
		rect_f.right = rect.right;
		canvas.drawRect(rect_f, paint);
	}
}
