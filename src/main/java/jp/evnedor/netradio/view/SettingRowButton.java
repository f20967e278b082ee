/*
 * Draws a settings-row caption: an optional badge dot at the left padding, then the caption
 * vertically centred after a fixed slot for the dot. The text size shrinks until the caption fits
 * the remaining width.
 */
package jp.evnedor.netradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import jp.galdenia.util.UIUtil;
import jp.evnedor.netradio.R;

public class SettingRowButton extends View{
	public SettingRowButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public SettingRowButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public SettingRowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SettingRowButton(Context context) {
		super(context);
		init();
	}
	
	static final int badge_color = 0xffff4200;
	public static final int text_color = 0xFF3B3736;
	float badge_circle_r;
	float badge_right_padding;
	
	final Paint paint = new Paint();
	String caption;
	float text_y_offset;
	Paint.FontMetrics fm;
	
	void init(){

		float density = getResources().getDisplayMetrics().density;
		
		this.badge_circle_r = 6f * density;
		this.badge_right_padding = 6.5f;
				
		paint.setTextSize( 14f * density );

		fm = paint.getFontMetrics();
		// This baseline offset centres the font's top-to-bottom box on a y; e.g. top -30 and
		// bottom 8 give 30 - 19 = 11.
		text_y_offset = - fm.top - (fm.bottom - fm.top)/2f;
		
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		UIUtil.setBackground(this, ContextCompat.getDrawable(getContext(),R.drawable.v502_btn_bg_setting) );

	}
	
	public void setCaption( String caption ){
		this.caption =caption;
		invalidate();
	}
	
	public void setBadge( boolean badge ){
		this.badge = badge;
		invalidate();
	}

	boolean badge = false;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		float center_y = height/2f;
		
		float x = getPaddingLeft();

		if( badge ){
			paint.setColor(badge_color);
			canvas.drawCircle(x + badge_circle_r ,center_y,badge_circle_r ,paint);
		}
		// The dot's width and gap are reserved even without a badge, so the caption starts at the
		// same x either way.
		x += badge_circle_r *2f + badge_right_padding;
		

		String caption = this.caption;
		
		if( caption != null ){
			float caption_width = paint.measureText(caption);

			// The caption may use the width minus 1.25 times the left inset. The size then drops 1
			// px at a time and stops at 1 px, and the smaller size stays on the paint for later
			// draws.
			int max_width = width - (int)( x*1.25 );
			while( max_width  < caption_width && paint.getTextSize() > 1f ){
				paint.setTextSize(paint.getTextSize()-1f);
				caption_width = paint.measureText(this.caption);
			}
			paint.setColor(text_color);
			canvas.drawText(this.caption,x,center_y + text_y_offset,paint);
		}
	}
	
	
}
