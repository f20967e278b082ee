/*
 * Draws plain text straight onto the canvas, wrapping it to the width inside the padding. Lines
 * stack down from the top, or up from the bottom when the vertical gravity is BOTTOM. The text,
 * size and typeface setters and onSizeChanged set a dirty flag. The next draw then re-splits the
 * text into line ranges, caches them in lines, and reuses them until something marks them dirty
 * again. Color and gravity only change how the lines are painted, so their setters just
 * invalidate.
 */
package jp.galdenia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;

public class TinyTextView extends View{

	public TinyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public TinyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public TinyTextView(Context context) {
		super(context);
	}

	String text;
	int text_color;
	Typeface typeface;
	float text_size;
	int gravity;
	
	/**
	 * When true, draw rebuilds lines before painting. It starts true so the first draw with text
	 * always splits it.
	 */
	boolean bDirty = true;
	Paint.FontMetrics fm = new Paint.FontMetrics();
	/**
	 * Flat pairs of start offset and length into text, one pair per drawn line; {0,5,6,3} means
	 * text[0..5) then text[6..9).
	 */
	int[] lines;
		
	public void setText(String text){
		this.text = text;
		setContentDescription(text);
		bDirty = true;
		invalidate();
	}
	
	public void setTextColor(int text_color){
		this.text_color = text_color;
		invalidate();
	}

	public void setTextSize(float text_size){
		this.text_size = text_size;
		bDirty = true;
		invalidate();
	}

	public void setTypeface(Typeface typeface){
		this.typeface = typeface;
		bDirty = true;
		invalidate();
	}
	
	public void setGravity(int gravity){
		this.gravity = gravity;
		invalidate();
	}
	
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		bDirty = true;
	}
	
	final Paint paint = new Paint();
	@Override public void draw(Canvas canvas) {
		super.draw(canvas);
		if( text == null ) return;

		int w  = getWidth();
		int h  = getHeight();

		int pl = getPaddingLeft();
		int pr = getPaddingRight();
		int pt = getPaddingTop();
		int pb = getPaddingBottom();

		paint.setTextSize(text_size);
		paint.setTypeface(typeface);
		paint.setColor(text_color);
		paint.setAntiAlias(true);
		// The return value is the recommended line spacing and is used as the step between
		// baselines; fm is filled with top and bottom for the first baseline.
		float text_height = paint.getFontMetrics(fm);

		if( bDirty ){
			bDirty = false;

			ArrayList<Integer> array = new ArrayList<Integer>();

			int offset =0;
			int text_length = text.length();
			int breaktext_length;
			// If breakText fits nothing in this width and returns 0, the guard below still
			// advances one character, so the loop always ends.
			int wrap_width = w - pl - pr;

			while( offset < text_length ){
				while( offset < text_length && text.charAt(offset) <= ' ' ) ++offset; // 空白や制御文字を読み飛ばす
				if( offset >= text_length ) break;
				// Counts how many characters from offset fit in wrap_width when measured forward.
				breaktext_length = paint.breakText(text,offset,text_length,true,wrap_width,null);

				if( breaktext_length < 1 ) breaktext_length = 1; // 最低でも1要素は進むようにする
				
				// 改行コードを探す
				// 半角スペースとかのタブ文字は改行に使えるが、Wordwarpではその場所での改行がされないので問題はない。
				// ただし改行コードの位置で最低1文字が進むようにしてある。
				for(int i=offset+1,ie=offset+breaktext_length;i<ie;++i)
				{
					char c = text.charAt(i);
					if( c == 0x0D || c == 0x0A ){
						// Cuts the line just before a CR or LF; the next pass skips that character
						// as whitespace. For "ab\ncd" in a wide view, breakText returns 5, the
						// scan finds '\n' at 2, giving (0,2), then (3,2).
						breaktext_length = i - offset;
						break;
					}
				}

				array.add(offset);
				array.add(breaktext_length);
				offset += breaktext_length;
			}
			int size = array.size();
			lines = new int[ size ];
			for( int i=0;i<size;++i){
				lines[i] = array.get(i);
			}
		}
		
		float x = pl;
		if( (gravity & Gravity.VERTICAL_GRAVITY_MASK ) ==Gravity.BOTTOM ){
			// The lowest baseline sits fm.bottom above the bottom padding. Walking the pairs
			// backwards draws the last line lowest and each earlier line text_height higher.
			float y = h - pb - fm.bottom;
			for( int i=lines.length - 2;i >= 0; i-=2,y-=text_height ){
				int offset = lines[i];
				int length = lines[i+1];
				canvas.drawText(text,offset,offset+length, x, y, paint);
			}
		}else{
			// fm.top is negative, so subtracting it lowers the first baseline until the tallest
			// glyph touches the top padding.
			float y = pt - fm.top;
			for( int i=0,ie=lines.length;i < ie;i+=2,y+=text_height){
				int offset = lines[i];
				int length = lines[i+1];
				canvas.drawText(text,offset,offset+length, x, y, paint);
			}
		}
	}
}
