/*
 * Draws a station tab in proportions of the view height. setData sets the background, loads the
 * icon, stores the labels, builds the accessibility description and asks for a redraw. onDraw
 * places the icon in the upper part and the name with its area label on one shared baseline below
 * it, scaling both to fit. reset clears the fields but does not call invalidate, so the last drawn
 * frame stays until something else redraws the view. drawableStateChanged redraws so the text
 * colour follows isSelected().
 */
package jp.evnedor.netradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Station tab of the programme list: the station image above one line of name and area label.
 * The background drawable shows the selected state (View.setSelected); the text turns white on it.
 */
public class ProgramListStationButton extends View {

	/**
	 * Fractions of the view height: the image spans 10% to 58% of it, and the text line is centred
	 * at 78% with a size of 20%. The area label's size is 80% of the name's.
	 */
	static final float IMAGE_TOP = 0.1f;
	static final float IMAGE_HEIGHT = 0.48f;
	static final float TEXT_CENTER = 0.78f;
	static final float TEXT_HEIGHT = 0.2f;
	static final float AREA_TEXT_SCALE = 0.8f;

	Drawable icon;
	String name;
	String area_text;
	final TextPaint paint = new TextPaint();

	public ProgramListStationButton(Context context) {
		super(context);
		init();
	}

	public ProgramListStationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void init(){
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
	}

	/**
	 * area_text may be null (no area label).
	 */
	public void setData(int icon_res, int bg_res, String name, String name_read, String area_text){
		setBackgroundResource(bg_res);
		this.icon = ContextCompat.getDrawable(getContext(), icon_res);
		if( icon != null ) icon.setFilterBitmap(true);
		this.name = name;
		this.area_text = area_text;
		// The reading, the area label and the suffix are joined with no separators; a null area
		// adds nothing.
		setContentDescription( name_read + ( area_text != null ? area_text : "" ) + "ボタン" );
		invalidate();
	}

	public void reset(){
		icon = null;
		name = null;
		area_text = null;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();

		// The image height is fixed and its width follows the intrinsic aspect ratio. For example,
		// h=100 and a 200x100 icon give dh=48, dw=96 and top=10. The positive-height check keeps
		// the division from using a drawable with no intrinsic size.
		if( icon != null && icon.getIntrinsicHeight() > 0 ){
			int dh = (int)( h * IMAGE_HEIGHT + 0.5f );
			int dw = (int)( (float)dh * icon.getIntrinsicWidth() / icon.getIntrinsicHeight() + 0.5f );
			int left = ( w - dw ) / 2;
			int top = (int)( h * IMAGE_TOP + 0.5f );
			icon.setBounds( left, top, left + dw, top + dh );
			icon.draw( canvas );
		}

		if( name == null ) return;
		String area = ( area_text != null ? area_text : "" );

		// The name and the smaller area label share one baseline and shrink together to fit.
		float size = h * TEXT_HEIGHT;
		paint.setTextSize( size );
		float name_w = paint.measureText( name );
		paint.setTextSize( size * AREA_TEXT_SCALE );
		float area_w = paint.measureText( area );
		float max_w = w * 0.92f;
		// For example, w=100 gives max_w=92, and widths of 80 and 23 give a scale of 92/103, about
		// 0.89. The area size is later derived from size, so it shrinks by the same factor.
		if( name_w + area_w > max_w ){
			float scale = max_w / ( name_w + area_w );
			size *= scale;
			name_w *= scale;
			area_w *= scale;
		}

		paint.setColor( isSelected() ? 0xFFFFFFFF : 0xFF555555 );
		paint.setTextSize( size );
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Subtracting half of ascent+descent puts the middle of the glyphs on the 78% line, not
		// the baseline.
		float baseline = h * TEXT_CENTER - ( fm.ascent + fm.descent ) / 2;
		float x = ( w - name_w - area_w ) / 2;
		canvas.drawText( name, x, baseline, paint );
		paint.setTextSize( size * AREA_TEXT_SCALE );
		canvas.drawText( area, x + name_w, baseline, paint );
	}
}
