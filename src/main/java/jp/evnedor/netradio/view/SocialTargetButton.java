/*
 * Draws an icon and a one-line label as one block centred in the view, with both read from styled
 * XML attributes in init. The label's bounds are measured once there at the styled text size and
 * reused for horizontal centring and baseline placement. A fake text width above zero replaces the
 * measured width in the centring sum only. Accessibility events and node info report this class's
 * name.
 */
package jp.evnedor.netradio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.content.ContextCompat;

import jp.evnedor.netradio.R;

public class SocialTargetButton extends View{
	
	public SocialTargetButton(Context context) {
		super(context);
	}

	public SocialTargetButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	public SocialTargetButton(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context,attrs);
	}

	public SocialTargetButton(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context,attrs);
	}

	@Override public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(SocialTargetButton.class.getName());
	}

	@Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(SocialTargetButton.class.getName());
	}

	final Paint paint= new Paint();
	Drawable icon;
	/**
	 * This is the gap between the icon and the text, used only when an icon is set.
	 */
	float icon_padding;
	String text;
	/**
	 * These are the label's glyph bounds relative to its baseline, measured in init; top is
	 * negative for ink above the baseline.
	 */
	final Rect text_rect = new Rect();
	int textColor;
	float textSize;
	void init(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes( attrs,R.styleable.SocialTargetButton,0, 0);
		try {
			// インデックスは R.styleable.SocialTargetButton の並び順
			int icon_id = a.getResourceId(0, -1 );
			if( icon_id != -1 ){
				this.icon = ContextCompat.getDrawable(context,icon_id );
			}
			this.icon_padding = a.getDimension(4,0);
			this.textColor = a.getColor(2, 0xff000000);
			this.textSize  = a.getDimension(1, 0);
			this.text = a.getString(3 );
		} finally {
			a.recycle();
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(this.textColor);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(this.textSize);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		if( this.text != null ) {
			this.paint.getTextBounds(this.text, 0, this.text.length(),this. text_rect);
		}
	}

	/**
	 * Returns the measured label width in pixels, or 0 when no text was set.
	 */
	public float getTextWidth() {
		return this.text_rect.width();
	}

	@Override protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		int view_width = getWidth();
		int view_height = getHeight();

		float content_width;

		int icon_width = 0;
		int icon_height = 0;
		if( this.icon != null ) {
			icon_width = this.icon.getIntrinsicWidth();
			icon_height = this.icon.getIntrinsicHeight();
			content_width = 0 + icon_width + this.icon_padding;
		} else {
			content_width = 0;
		}

		if( this.fakeTextWidth > 0f ){
			content_width += this.fakeTextWidth;
		}else if( this.text != null ) {
			content_width += this.text_rect.width();
		}

		// This is the left edge of the centred block; e.g. width 200, icon 48, gap 8 and text 80
		// give content 136 and x 32, so the text starts at 88.
		float x = (view_width - content_width ) / 2;

		if( this.icon != null ) {
			int icon_left = (int)(x+0.5f);
			int icon_top = (view_height - icon_height ) / 2;
			this.icon.setBounds( icon_left, icon_top, icon_left + icon_width, icon_top + icon_height );
			this.icon.draw(canvas);
			x += icon_width + this.icon_padding;
		}

		if( this.text != null ) {
			float text_main_y = (this.text_rect.top + this.text_rect.bottom ) / 2f;
			// Subtracting rect.left puts the first glyph's ink at x, and the baseline shift puts
			// the ink's vertical centre on the view's centre.
			canvas.drawText(this.text, x - this.text_rect.left, view_height/2 - text_main_y , this.paint);
		}
	}
	
	float fakeTextWidth = 0f;
	
	/**
	 * The value takes effect on the next draw, and 0 or less falls back to the measured width.
	 */
	public void setFakeTextWidth( float fakeTextWidth ){
		this.fakeTextWidth = fakeTextWidth;
	}

}
