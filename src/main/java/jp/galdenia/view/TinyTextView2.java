/*
 * Wraps and draws text like a plain text view, but paints the first drawn line in text_color1 and
 * every later one in text_color2. With top gravity the first drawn line is the top line; with
 * BOTTOM gravity it is the last line, since lines are drawn in reverse. Line splitting lives in
 * the static breakLines, which works with any Paint and width. draw caches its result in lines
 * until the text, size, typeface or view size changes.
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

// 1行目、あるいは最終行を別の色で表示できる

public class TinyTextView2 extends View{

	public TinyTextView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public TinyTextView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public TinyTextView2(Context context) {
		super(context);
	}

	String text;
	int text_color1;
	int text_color2;
	Typeface typeface;
	float text_size;
	int gravity;
	
	boolean bDirty = true;
	Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
		
	public void setText(String text){
		this.text = text;
		bDirty = true;
		invalidate();
	}
	
	public void setTextColor1(int text_color1){
		this.text_color1 = text_color1;
		invalidate();
	}

	public void setTextColor2(int text_color2){
		this.text_color2 = text_color2;
		invalidate();
	}

	public void setTextSize(float text_size){
		this.text_size = text_size;
		bDirty = true;
		// postInvalidate can be called off the UI thread, unlike the invalidate used by setText
		// and the color setters.
		postInvalidate();
	}

	public void setTypeface(Typeface typeface){
		this.typeface = typeface;
		bDirty = true;
		postInvalidate();
	}
	
	public void setGravity(int gravity){
		this.gravity = gravity;
		postInvalidate();
	}
	
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		bDirty = true;
	}
	
	/**
	 * Same layout as the result of breakLines: pairs of start offset and length into text.
	 */
	int lines[];
	
	/**
	 * Returns offset and length pairs for each wrapped line. Leading whitespace and control
	 * characters of each line are dropped, so text that is empty or all whitespace gives an empty
	 * array. A null text throws on length(); draw returns early on null before calling this.
	 */
	public static int[] breakLines( Paint paint, int wrap_width ,String text ){
			
		ArrayList<Integer> array = new ArrayList<Integer>();

		// Keeps the width passed to breakText positive even when padding is wider than the view.
		if( wrap_width < 1 ) wrap_width = 1;

		int offset =0;
		int text_length = text.length();
		int breaktext_length;
		
		while( offset < text_length ){
			while( offset < text_length && text.charAt(offset) <= ' ' ) ++offset; // 空白や制御文字を読み飛ばす
			if( offset >= text_length ) break;
			breaktext_length = paint.breakText(text,offset,text_length,true,wrap_width,null);

			// Without this, a zero result would append a zero-length pair forever without moving
			// offset.
			if( breaktext_length < 1 ) breaktext_length = 1; // 最低でも1要素は進むようにする
			
			// 改行コードを探す
			// 半角スペースとかのタブ文字は改行に使えるが、Wordwarpではその場所での改行がされないので問題はない。
			// ただし改行コードの位置で最低1文字が進むようにしてある。
			for(int i=offset+1,ie=offset+breaktext_length;i<ie;++i)
			{
				char c = text.charAt(i);
				if( c == 0x0D || c == 0x0A ){
					// Starting the scan at offset+1 keeps the length at least 1; the character at
					// offset is never a break, because the skip loop already passed it.
					breaktext_length = i - offset;
					break;
				}
			}

			array.add(offset);
			array.add(breaktext_length);
			offset += breaktext_length;
		}
		int size = array.size();
		int lines[] = new int[ size ];
		for( int i=0;i<size;++i){
			lines[i] = array.get(i);
		}
		return lines;
	}

	@Override public void draw(Canvas canvas) {
		super.draw(canvas);
		if( text == null ) return;

		int w  = getWidth();
		int h  = getHeight();

		int pl = getPaddingLeft();
		int pr = getPaddingRight();
		int pt = getPaddingTop();
		int pb = getPaddingBottom();

		// A fresh Paint each draw restarts at text_color1, so the color switch in the loops below
		// does not carry into the next frame.
		Paint paint = new Paint();
		
		paint.setTextSize(text_size);
		paint.setTypeface(typeface);
		paint.setColor(text_color1);
		paint.setAntiAlias(true);
		// Integer metrics put every baseline on a whole pixel; the return value is the line step.
		int text_height = paint.getFontMetricsInt(fm);

		if( bDirty ){
			bDirty = false;
			lines = breakLines( paint, w - pl - pr, text );
		}
		
		float x = pl;
		if( (gravity & Gravity.VERTICAL_GRAVITY_MASK ) ==Gravity.BOTTOM ){
			int y = h - pb - fm.bottom;
			for( int i=lines.length - 2;i >= 0; i-=2,y-=text_height ){
				int offset = lines[i];
				int length = lines[i+1];
				canvas.drawText(text,offset,offset+length, x, y, paint);
				// After the bottom line is drawn in text_color1, switch so every higher line uses
				// text_color2.
				if( i == lines.length - 2 ) paint.setColor(text_color2);
			}
		}else{
			int y = pt - fm.top;
			for( int i=0,ie=lines.length;i < ie;i+=2,y+=text_height){
				int offset = lines[i];
				int length = lines[i+1];
				canvas.drawText(text,offset,offset+length, x, y, paint);
				// After the top line is drawn in text_color1, switch so every following line uses
				// text_color2.
				if( i == 0 ) paint.setColor(text_color2);
			}
		}
	}
}
