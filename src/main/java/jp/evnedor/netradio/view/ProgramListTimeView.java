/*
 * Draws a row's start time as two centred lines sized from the view height. set stores the strings
 * and picks the colours, then invalidate makes onDraw lay them out again. For the programme on air
 * both lines take the same colour, read from V5Style by station_index; otherwise they take fixed
 * greys. onDraw shrinks both lines by one factor when the time is too wide and centres the whole
 * block vertically.
 */
package jp.evnedor.netradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import jp.evnedor.netradio.V5Style;

/**
 * Start time of a programme list row: "午前"/"午後" in small text above "h:mm", centred.
 * The row of the programme on air uses the station's text colour.
 */
public class ProgramListTimeView extends View {

	/**
	 * At h=100 these give a 22px label, a 4px gap and a 36px time, so the block is 62px tall and
	 * starts at y=19.
	 */
	static final float AMPM_HEIGHT = 0.22f;
	static final float TIME_HEIGHT = 0.36f;
	static final float LINE_GAP = 0.04f;

	String time = "";
	String ampm = "";
	int color_time = 0xFF333333;
	int color_ampm = 0xFF888888;
	final TextPaint paint = new TextPaint();

	public ProgramListTimeView(Context context) {
		super(context);
		init();
	}

	public ProgramListTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void init(){
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void set(boolean is_current, String time, String ampm, int station_index){
		this.time = time;
		this.ampm = ampm;
		if( is_current ){
			color_time = color_ampm = V5Style.program_list_item_text_current[station_index];
		}else{
			color_time = 0xFF333333;
			color_ampm = 0xFF888888;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		float ampm_size = h * AMPM_HEIGHT;
		float time_size = h * TIME_HEIGHT;

		// Both lines shrink together when the time is wider than the view.
		paint.setTextSize( time_size );
		float time_w = paint.measureText( time );
		float max_w = w * 0.9f;
		// Only the time is measured, and the label is scaled by the same factor. For example, w=50
		// gives max_w=45, and time_w=60 gives a factor of 0.75.
		if( time_w > max_w ){
			ampm_size *= max_w / time_w;
			time_size *= max_w / time_w;
		}
		float gap = h * LINE_GAP;
		float block_h = ampm_size + gap + time_size;
		float y = ( h - block_h ) / 2;
		float cx = w / 2f;

		paint.setTextSize( ampm_size );
		paint.setColor( color_ampm );
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Each line is centred on the middle of its own slot: the slot top plus half its size,
		// corrected by the font's ascent and descent.
		canvas.drawText( ampm, cx, y + ampm_size / 2 - ( fm.ascent + fm.descent ) / 2, paint );

		y += ampm_size + gap;
		paint.setTextSize( time_size );
		paint.setColor( color_time );
		fm = paint.getFontMetrics();
		canvas.drawText( time, cx, y + time_size / 2 - ( fm.ascent + fm.descent ) / 2, paint );
	}
}
