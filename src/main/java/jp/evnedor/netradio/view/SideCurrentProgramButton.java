/*
 * Draws a one-row button: an optional left label, an optional right icon, and a center text
 * shortened with an ellipsis to fit between them, all centered vertically. set() stores the
 * content and measures the text bounds that onDraw uses for placement. The shortened center text
 * is cached and reset by set(), setFakeTextLeftWidth() and size changes. The left column width can
 * be forced with setFakeTextLeftWidth(), and the icon's space is reserved whether or not it is
 * shown.
 */
package jp.evnedor.netradio.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public class SideCurrentProgramButton extends View {
/**
 * Reports this class's name to accessibility services in place of the plain View class name.
 */
@Override
public void onInitializeAccessibilityEvent(@NonNull AccessibilityEvent event) {
	super.onInitializeAccessibilityEvent(event);
	event.setClassName(SideCurrentProgramButton.class.getName());
}
@Override
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public void onInitializeAccessibilityNodeInfo(@NonNull AccessibilityNodeInfo info) {
	super.onInitializeAccessibilityNodeInfo(info);
	info.setClassName(SideCurrentProgramButton.class.getName());
}
	
	public SideCurrentProgramButton(Context context) {
		super(context);
	}
	public SideCurrentProgramButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SideCurrentProgramButton(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SideCurrentProgramButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	

	String textLeft;
	int textLeftColor;
	float textLeftSize;
	String textCenter;
	int textCenterColor;
	float textCenterSize;
	Drawable iconRight;
	float paddingCenterLeft;
	float paddingCenterRight;
	final TextPaint paint = new TextPaint();
	final Rect rectTextLeft = new Rect();
	final Rect rectTextCenter = new Rect();
	/**
	 * Left column width forced by the caller; 0 means use the measured left text width.
	 */
	int fakeTextLeftWidth = 0;
	boolean iconVisible = false;

	public void set(
		String textLeft,int textLeftColor,float textLeftSize
		,String textCenter,int textCenterColor,float textCenterSize
		,int iconRight_id
		,float paddingCenterLeft
		,float paddingCenterRight
	){
		this.textLeft = textLeft;
		this.textLeftColor = textLeftColor;
		this.textLeftSize = textLeftSize;
		this.textCenter = textCenter;
		this.textCenterColor = textCenterColor;
		this.textCenterSize = textCenterSize;
		this.iconRight = getResources().getDrawable(iconRight_id);
		this.paddingCenterLeft = paddingCenterLeft;
		this.paddingCenterRight = paddingCenterRight;

		// One paint serves both texts, so onDraw sets color and size again before each drawText.
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		// Bounds are measured at the size they will be drawn with; they fix the left text's right
		// edge and both vertical centers.
		if(!TextUtils.isEmpty(textLeft)){
			paint.setTextSize(textLeftSize);
			paint.getTextBounds(textLeft,0,textLeft.length(),rectTextLeft);
		}

		if(!TextUtils.isEmpty(textCenter)){
			paint.setTextSize(textCenterSize);
			paint.getTextBounds(textCenter,0,textCenter.length(),rectTextCenter);
		}

		text_center_cache = null;
		invalidate();
	}
	
	// for single view layout in scroll view
	public int getTextLeftWidth(){
		// Width of the left text bounds measured by set().
		return (int)(0.5f+rectTextLeft.width());
	}
	public void setFakeTextLeftWidth(int width){
		this.fakeTextLeftWidth = width;
		// The center text's available width depends on this value, so the cached ellipsized text
		// is dropped.
		this.text_center_cache = null;
		invalidate();
	}

	// mylist button
	public void setIconVisible(boolean visible) {
		// The cache is kept because the icon's space is reserved even when hidden, so the center
		// width does not change.
		this.iconVisible = visible;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		text_center_cache = null;
	}

	/**
	 * Ellipsized center text for the current content and size; null means recompute in the next
	 * onDraw.
	 */
	String text_center_cache = null;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int view_width = getWidth();
		int view_height = getHeight();
		
		// xs ～ xe の範囲を、番組名と着火ボタンが使える
		float xs = getPaddingLeft();

		if(!TextUtils.isEmpty(textLeft)) {
			// 左から来るテキスト
			//  左にfakeWidth, ヴィューの右端 とインデントする
			float fakeWidth;
			// Example: with fakeTextLeftWidth 120 and left text 80 wide, the label is drawn
			// right-aligned in a 120 px column.
			if(fakeTextLeftWidth > 0){
				fakeWidth = fakeTextLeftWidth;
			}else{
				fakeWidth  =  rectTextLeft.width();
			}

			// Bounds are relative to the baseline with top negative, so subtracting their midpoint
			// from half the height centers the glyphs. Example: top -30, bottom 0 and height 100
			// give baseline 65 and glyphs from 35 to 65.
			float text_y_center = (rectTextLeft.top + rectTextLeft.bottom) / 2.0f;

			paint.setColor(textLeftColor);
			paint.setTextSize(textLeftSize);
			// x = xs + fakeWidth - right puts the glyphs' right edge at xs + fakeWidth.
			canvas.drawText(textLeft, xs + fakeWidth - rectTextLeft.right, view_height / 2 - text_y_center, paint);

			// The center text starts after the column plus paddingCenterLeft.
			xs += paddingCenterLeft + fakeWidth;
		} else if(fakeTextLeftWidth > 0) {
			// 単独レイアウトのインデントの受け入れ
			xs += fakeTextLeftWidth +  paddingCenterLeft;
		}

		float xe = view_width - getPaddingRight();

		if(iconRight != null) {
			int icon_w = iconRight.getIntrinsicWidth();
			int icon_h = iconRight.getIntrinsicHeight();
			// The icon keeps its intrinsic size, sits against the right edge and is centered
			// vertically.
			iconRight.setBounds(
				(int) (0.5f + xe - icon_w), (view_height - icon_h) / 2
				, (int) (0.5f + xe), (view_height - icon_h) / 2 + icon_h
			);
			if(iconVisible) {
				iconRight.draw(canvas);
			}
			// Reserved even when the icon is hidden, so toggling visibility never shifts the
			// center text.
			xe -= icon_w + paddingCenterRight;
		}

		if(!TextUtils.isEmpty(textCenter)){
			// テキストを書く
			paint.setColor(textCenterColor);
			paint.setTextSize(textCenterSize);

			if( text_center_cache==null){
				CharSequence t = textCenter;
				// 省略符号を...でなく…にする
				t = TextUtils.ellipsize(t, paint, xe - xs, TextUtils.TruncateAt.END);
				int len = t.length();
				// Only a result whose last three characters are all '.' is rewritten; text that
				// fits is kept as returned.
				if(len >=3 && t.charAt(len-1)=='.' && t.charAt(len-2)=='.' && t.charAt(len-3)=='.'){
					text_center_cache =
						new StringBuilder()
						.append( t.subSequence(0,len-3) )
						.append("\u2026")
						.toString()
					;
				}else{
					text_center_cache = t.toString();
				}
			}
			float text_y_center = (rectTextCenter.top + rectTextCenter.bottom) / 2.0f;
			// x = xs - bounds.left puts the first glyph's left edge at xs.
			canvas.drawText(
				text_center_cache,0,text_center_cache.length()
				, xs - rectTextCenter.left
				, view_height / 2 - text_y_center
				, paint
			);
		}
	}
}
