package jp.evnedor.netradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * "Listen" button under the programme list: a rounded plate in the station colour (the light
 * colour while pressed) with a play mark and the caption in white, centred inside the padding.
 */
public class ProgramListListenButton extends View {

	String caption;
	float text_size;
	int color_normal = 0xFF555555;
	int color_light = 0xFFAAAAAA;
	final TextPaint paint = new TextPaint();
	final Path path = new Path();

	public ProgramListListenButton(Context context) {
		super(context);
		init();
	}

	public ProgramListListenButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void init(){
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
	}

	public void setText(float text_size_px, String caption){
		this.text_size = text_size_px;
		this.caption = caption;
		invalidate();
	}

	public void setButtonColor(int normal, int light){
		this.color_normal = normal;
		this.color_light = light;
		invalidate();
	}

	public void reset(){
		caption = null;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if( caption == null ) return;
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		float cy = getHeight() / 2f;
		int color = isPressed() ? color_light : color_normal;

		paint.setColor( color );
		float corner = getHeight() * 0.15f;
		canvas.drawRoundRect( 0, 0, getWidth(), getHeight(), corner, corner, paint );

		paint.setTextSize( text_size );
		float mark = text_size * 1.25f;
		float gap = text_size * 0.4f;
		float text_w = paint.measureText( caption );
		// A caption too wide for the button is shrunk with its mark.
		float avail = right - left;
		if( mark + gap + text_w > avail && avail > 0 ){
			float scale = avail / ( mark + gap + text_w );
			paint.setTextSize( text_size * scale );
			mark *= scale;
			gap *= scale;
			text_w *= scale;
		}
		float x = left + ( avail - mark - gap - text_w ) / 2;

		// Play mark: a white circle with a triangle in the plate colour
		float r = mark / 2;
		paint.setColor( 0xFFFFFFFF );
		canvas.drawCircle( x + r, cy, r, paint );
		path.reset();
		path.moveTo( x + r * 0.75f, cy - r * 0.5f );
		path.lineTo( x + r * 1.5f, cy );
		path.lineTo( x + r * 0.75f, cy + r * 0.5f );
		path.close();
		paint.setColor( color );
		canvas.drawPath( path, paint );

		paint.setColor( 0xFFFFFFFF );
		Paint.FontMetrics fm = paint.getFontMetrics();
		canvas.drawText( caption, x + mark + gap, cy - ( fm.ascent + fm.descent ) / 2, paint );
	}
}
