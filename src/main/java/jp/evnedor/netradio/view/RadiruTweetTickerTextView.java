/*
 * Draws a one-line ticker: coloured text spans, each with its own size and side padding, laid end
 * to end on white and scrolled left from the right edge. It draws nothing until a Callback is set.
 * While the callback allows animation and the view is shown, each draw advances scroll_x by the
 * elapsed time and reposts a redraw every 25 ms. Once the whole run has left the view, it posts
 * onTextEnd instead. White gradients fade both edges.
 */
package jp.evnedor.netradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class RadiruTweetTickerTextView extends View{
	static final long anime_interval = 25;  //  アニメーション間隔
	static final int color_bg_normal = 0xFFFFFFFF;
	static final int color_bg_normal_transparent = 0x00FFFFFF;
	static final float[] grade_positions = new float[] {0f,1f};
	/**
	 * The left fade runs from opaque white at the edge to transparent inward, and the right fade
	 * runs the other way.
	 */
	static final int[] grade_colors_l = new int[]{color_bg_normal,color_bg_normal_transparent};
	static final int[] grade_colors_r = new int[]{color_bg_normal_transparent,color_bg_normal};

	Callback callback;
	LinearGradient lg_l;
	LinearGradient lg_r;
	float scroll_x;
	float grade_width;
	float scroll_speed;
	/**
	 * Set on creation and on size change so that onDraw rebuilds both gradients for the current
	 * width; it is cleared after each draw.
	 */
	boolean bDirty;
	
	public static interface Callback {
		public boolean allowAnimation();
		public void onTextEnd();
	}
	
	public RadiruTweetTickerTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RadiruTweetTickerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RadiruTweetTickerTextView(Context context) {
		super(context);
		init();
	}

	final Runnable proc_invalidate = new Runnable() {
		@Override public void run() {
			if( isShown() ) invalidate();
		}
	};

	/**
	 * Runs once the text has fully scrolled out: it hands over to the callback, or without one
	 * rewinds to the start position at the right edge.
	 */
	final Runnable proc_text_end = new Runnable() {
		@Override
		public void run() {
			if( callback != null ){
				callback.onTextEnd();
			}else{
				scroll_x = 0;
				RadiruTweetTickerTextView.this.invalidate();
			}
		}
	};

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		bDirty = true;
	}

	public void setCallback(Callback callback){

		this.callback =callback;

		this.paint.setAntiAlias( true );
		this.paint.setFilterBitmap( true );

	}

	/**
	 * Null leaves the opacity answer to View.
	 */
	private Boolean bOpaque = null;

	@Override
	public boolean isOpaque(){
		return this.bOpaque != null ? this.bOpaque : super.isOpaque();
	}

	public void set_opaque(Boolean b){
		this.bOpaque = b;
	}

	void init(){
		// The edge fade width is 16 dp, e.g. 32 px at density 2.
		grade_width = getResources().getDisplayMetrics().density * 16;
		bDirty = true;
	}

	static class Span{
		String text;
		int color;
		float size;
		float padding_left;
		float padding_right;
		final Rect rect = new Rect();
		void updateRect( Paint paint ){
			if( ! TextUtils.isEmpty(text) ){
				paint.setTextSize( size );
				paint.getTextBounds( text, 0, text.length(), rect );
			}
		}
	}

	final ArrayList<Span> span_list = new ArrayList<Span>();

	public void clearSpanAll(){
		span_list.clear();
		invalidate();
	}

	public void addSpan(String text,int color,float size,float padding_left,float padding_right){
		Span span = new Span();
		span.text = text;
		span.color = color;
		span.size = size;
		span.padding_left = padding_left;
		span.padding_right = padding_right;
		span.updateRect( paint );

		span_list.add( span );
		invalidate();
	}

	/**
	 * scroll_speed is in pixels per second, and scroll_x is how far the first span has moved left
	 * from the right edge.
	 */
	public void setScrollX(float scroll_x,float scroll_speed){
		this.scroll_x = scroll_x;
		this.scroll_speed = scroll_speed;
		invalidate();
	}

	final Paint paint = new Paint();
	long last_draw = 0;

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if( callback == null ) return;
		if( span_list.isEmpty() ) return;

		final int view_width = getWidth();
		final int view_height = getHeight();

		final boolean bAnimation = isShown() && callback.allowAnimation();

		paint.setColor( color_bg_normal );
		canvas.drawRect( 0,0,view_width,view_height,paint);

		final long now = System.currentTimeMillis();


		if( bAnimation ){
			float delta = (now-last_draw) ;
			
			if( delta < 0 ){
				delta = 0;
			}else if( delta > 1000){
				// 経過時間は最大1秒とする
				delta = 1000;
			}
			// At 100 px/s and a 25 ms frame this adds 2.5 px; last_draw is updated even while
			// paused, so resuming does not jump ahead.
			scroll_x += scroll_speed * delta / 1000;
		}
		last_draw = now;

		// Spans are placed left to right from here; with scroll_x 0 on a 300 px view the first
		// span starts at x 300, just off the right edge.
		float x = view_width - scroll_x;
		int y_center = view_height / 2;

		for( Span span : span_list ){
			float span_left = x + span.padding_left;

			if( ! TextUtils.isEmpty( span.text ) ){
				// Only spans that overlap the view are drawn; the rect offsets put the glyph box's
				// left edge at span_left and its vertical centre on the view's centre.
				if( span.rect.right + span_left >= 0 && span_left - span.rect.left < view_width ){
					paint.setColor( span.color );
					paint.setTextSize( span.size );
					canvas.drawText( span.text,span_left - span.rect.left,y_center - span.rect.centerY(),paint);
				}
				span_left += span.rect.width();
			}
			x = span_left + span.padding_right;
		}

		if( bDirty ){
			lg_l = new LinearGradient(0,0,grade_width,0,grade_colors_l, grade_positions,  Shader.TileMode.CLAMP);
			lg_r = new LinearGradient(view_width - grade_width, 0, view_width,0,grade_colors_r, grade_positions,  Shader.TileMode.CLAMP);
		}
		paint.setShader( lg_l );
		canvas.drawRect( 0,0,grade_width,view_height,paint);
		
		paint.setShader( lg_r );
		canvas.drawRect( view_width - grade_width , 0, view_width,view_height,paint);
		
		paint.setShader( null );
		
		bDirty = false;

		if( bAnimation ){
			// x is now the right end of the last span, padding included, so a value of 0 or less
			// means nothing is left on screen.
			if( x <= 0 && isShown() ){
				post(proc_text_end );
			}else{
				getHandler().postDelayed(proc_invalidate, anime_interval );
			}
		}

	}

}
