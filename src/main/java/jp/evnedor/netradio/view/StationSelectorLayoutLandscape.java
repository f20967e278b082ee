/*
 * Draws four station buttons in landscape, with the selected one large and the others small, and
 * moves them between preset positions with a short animation when the user picks another.
 * Attaching to a window loads each button's bitmaps and creates transparent ImageButtons that act
 * only as click targets, and detaching recycles them, so allocateResources must run before layout
 * or drawing uses button_list. A click goes through onClick to setSelection, which snapshots each
 * button's last drawn position, recomputes child margins in updateLayout and notifies the
 * callback. onDraw paints the icons itself, interpolating from those snapshots over
 * ANIME_DURATION. It then overlays a buffering text, a still image or an animation frame on the
 * button that setCurrentPlaying marked.
 */
package jp.evnedor.netradio.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.galdenia.util.UIUtil;
import jp.evnedor.netradio.R;

public class StationSelectorLayoutLandscape extends StationSelectorBase implements View.OnClickListener {

	static final String buffering_text = "バッファ中…";
	static final int bg_color = 0xfff4efe8;
	/**
	 * Length in milliseconds of a move between layouts; at 83 ms into it the interpolation factor
	 * in onDraw is 0.5.
	 */
	static final long ANIME_DURATION = 166;
	/**
	 * Minimum milliseconds between advances of the shared frame counter, and also the delay before
	 * each redraw posted while an animation frame is shown.
	 */
	static final long graequ_anime_interval = 40;
	
	// レイアウト数値
	
	// 選択中のボタンごとに4個ずつ並んだ各ボタンのY座標(dp)
	static final float[] icon_y_dp = new float[]{
		251.125f , 45.000f , 110.750f , 175.750f , 255.750f , 45.875f , 131.000f , 193.500f , 255.750f , 33.500f , 107.625f , 193.500f , 255.750f , 33.500f , 97.750f , 171.125f
	};
	/**
	 * Display density from init, the factor dp2px multiplies by.
	 */
	private float density;
	private int bg_width;
	private int small_icon_size;
	private int small_icon_size_enlarge;
	private int small_icon_x;
	private int large_icon_size;
	private int large_icon_x;
	/**
	 * Pixel form of icon_y_dp, indexed selection * 4 + button index; with selection 2 and button 1
	 * the entry is icon_y_dp[9], 33.5 dp. The values are icon centers, not top edges.
	 */
	final int[] icon_y = new int[ icon_y_dp.length ];
	private int buffering_text_offset_y;
	private float buffering_text_size;
	private int graequ_large_width;
	private int graequ_large_height;
	private int graequ_large_x;
	private int graequ_large_y;
	private int graequ_small_width;
	private int graequ_small_height;
	private int graequ_small_x;
	private int graequ_small_y;

	/**
	 * Stays -1 until setSelection accepts an index; onDraw draws nothing while it is out of range.
	 */
	int current_selection;
	int previous_selection;
	/**
	 * Starts at -1, which matches no button; playing_mode is compared with PLAYING_BUFFERING,
	 * PLAYING_SILENT and PLAYING_ANIME.
	 */
	int current_playing;
	int playing_mode;
	/**
	 * Bounds of the current move on the SystemClock.elapsedRealtime clock; onDraw interpolates
	 * only while now is before animation_end.
	 */
	long animation_start;
	long animation_end;
	
	/**
	 * Indexed by button index; the slots are null before allocateResources and after
	 * releaseResources.
	 */
	private final ButtonInfo[] button_list = new ButtonInfo[ BUTTON_COUNT ];
	
	public StationSelectorLayoutLandscape(Context context) {
		super(context);
		current_selection = -1;
		previous_selection = -1;
		current_playing = -1;
		init(context);
	}

	public StationSelectorLayoutLandscape(Context context, AttributeSet attrs) {
		super(context, attrs);
		current_selection = -1;
		previous_selection = -1;
		current_playing = -1;
		init(context);
	}

	@TargetApi(11)
	public StationSelectorLayoutLandscape(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		current_selection = -1;
		previous_selection = -1;
		current_playing = -1;
		init(context);
	}

	@TargetApi(21)
	public StationSelectorLayoutLandscape(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		current_selection = -1;
		previous_selection = -1;
		current_playing = -1;
		init(context);
	}	
	
	@Override protected void onAttachedToWindow() {
		log.d("onAttachedToWindow");
		super.onAttachedToWindow();
		// Bitmaps and child buttons exist only while attached, so they are rebuilt on each attach
		// and freed on each detach.
		allocateResources();
	}
	
	@Override protected void onDetachedFromWindow() {
		log.d("onDetachedFromWindow");
		super.onDetachedFromWindow();
		releaseResources();
	}

	@Override public void onClick(View v) {
		// The tag set in allocateResources carries the button index, so a tap selects that button
		// with animation.
		int idx = (Integer) v.getTag();
		setSelection(idx,true);
	}

	private int dp2px(float dp){
		// Rounds to the nearest pixel for non-negative values: at density 1.5, 60.5 dp gives 90.75
		// + 0.5, truncated to 91.
		return (int) ( 0.5f + density * dp );
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	void init(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		bg_width        = dp2px(  87.250f );
		small_icon_size = dp2px(  60.500f );
		small_icon_size_enlarge = dp2px(  73.79957f );
		small_icon_x    = dp2px(  43.500f );
		large_icon_size = dp2px(  82.250f );
		large_icon_x    = dp2px(  55.375f );
		for(int i=0;i<icon_y_dp.length;++i){
			icon_y[i] = dp2px( icon_y_dp[i] );
		}
		
		buffering_text_offset_y = dp2px(10f);
		// Kept as a float in pixels without rounding because it feeds Paint.setTextSize.
		buffering_text_size  = 7.75f * density;

		// グレちゃんのアニメ関連
		graequ_large_width  = dp2px( 15.25f );
		graequ_large_height = dp2px( 8f );
		// Negated after rounding, so the large indicator starts left of the icon center by the
		// same pixel count the positive value would give.
		graequ_large_x = - dp2px( 43.75f );
		graequ_large_y =   dp2px( 34.5f );
		
		graequ_small_width  = dp2px( 9.75f );
		graequ_small_height = dp2px( 6.25f );
		graequ_small_x =   dp2px( 20.5f );
		graequ_small_y =   dp2px( 22.5f );
	}

	public void setCurrentPlaying(int button_idx, int mode ){
		current_playing = button_idx;
		playing_mode = mode;
		// Only triggers a redraw; onDraw shows the indicator for this button once no move is in
		// progress.
		invalidate();
	}
	
	public int getSelection() {
		return current_selection;
	}

	public void setSelection( int idx, boolean from_user) {
		// Out-of-range indexes and reselecting the current button are ignored, so the callback
		// fires only on a real change.
		if(idx >= 0 && idx < BUTTON_COUNT &&  idx != current_selection){
			previous_selection = current_selection;
			current_selection = idx;
			log.d("setSelection %s",idx);
			if(from_user) {
				// A user change restarts the move and copies each button's last target into its
				// start, so the icons glide from where they were last placed; without it, onDraw
				// draws the new layout directly unless an earlier move is still running.
				animation_start = SystemClock.elapsedRealtime();
				animation_end = animation_start + ANIME_DURATION;
				for(ButtonInfo v : button_list ) {
					v.anime_start_x = v.anime_end_x;
					v.anime_start_y = v.anime_end_y;
					v.anime_start_size = v.anime_end_size;
				}
			}
			// Before the first attach the buttons do not exist, so only the index is stored and
			// allocateResources lays them out later.
			if(button_list[0] != null) updateLayout();
			invalidate();
			if(callback != null) callback.onSelectionChanged(this,current_selection,from_user);
		}
	}

	void releaseResources(){
		for(int i=0;i<BUTTON_COUNT;++i){
			// Recycles each button's bitmaps and empties its slot; allocateResources creates all
			// of them again on the next attach.
			button_list[i].release();
			button_list[i] = null;
		}
		removeAllViews();
	}
	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "Recycle" })
	void allocateResources(){
		Resources resources = getResources();

		for(int i=0,ie=button_list.length;i<ie;++i){
			// Button 0 uses station index -1, which the icon lookups send to their default case;
			// every other button i uses station i - 1.
			int station_index = i - 1;
			ButtonInfo info = button_list[i] = new ButtonInfo();
			info.icon_small = BitmapFactory.decodeResource(resources,getIconSmallImageId(station_index,small_icon_size));
			info.icon_big   = BitmapFactory.decodeResource(resources,getIconLargeImageId(station_index,large_icon_size));
			info.graequ_anime = (AnimationDrawable) resources.getDrawable(getGraEquAnimeImageId(station_index));
			info.graequ_silent = BitmapFactory.decodeResource(resources,getGraEquSilentImageId(station_index));
			info.text_color = getTextColor(station_index);
			info.idx = i;
		}
		
		for(int i=0;i<BUTTON_COUNT;++i){
			// 子ビューは idx 3,0,1,2 の順に並ぶ
			ButtonInfo info = button_list[(i + 4 - 1) % 4 ];
			ImageButton btn = info.button = new ImageButton(getContext());
			// With no background and no image the button is an invisible hit area that
			// updateLayout sizes and places, while onDraw paints the icon.
			UIUtil.setBackground(btn, null);
			btn.setPadding(0,0,0,0);
			btn.setTag(Integer.valueOf(info.idx));
			btn.setOnClickListener(this);
			btn.setImageDrawable(null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(small_icon_size,small_icon_size);
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.topMargin = 0;
			btn.setLayoutParams(lp);
			addView( btn );
		}
		
		paint.setFilterBitmap(true);
		// A ViewGroup skips onDraw by default; this flag makes the icons painted there appear.
		setWillNotDraw(false);
		
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		updateLayout();
	}
	
	
	static int getIconSmallImageId(int idx,int icon_size){
		int small_id;
		// Station indexes 0 to 2 have their own icons; any other value, including the -1 of button
		// 0, falls to the default.
		switch(idx){
		case 0: 
			small_id = R.drawable.y_small_r1;
			break;
		case 1: 
			small_id = R.drawable.y_small_r2;
			break;
		case 2: 
			small_id = R.drawable.y_small_fm;
			break;
		default:
			small_id = R.drawable.y_small_ondemand;
			break;
		}
		return small_id;
	}
	static int getIconLargeImageId(int idx,int icon_size){
		int large_id;
		switch(idx){
		case 0: 
			large_id = R.drawable.y_large_r1;
			break;
		case 1: 
			large_id = R.drawable.y_large_r2;
			break;
		case 2: 
			large_id = R.drawable.y_large_fm;
			break;
		default:
			large_id = R.drawable.y_large_ondemand;
			break;
		}
		return large_id;
	}
	
	void updateLayout(){

		int selection_idx = current_selection;

		// With no selection the positions use the row for selection 0, and no button is enlarged
		// because none matches -1.
		if(selection_idx < 0) {
			selection_idx = 0;
		}
		
		int last_y_end = 0;

		for(int i=0;i<BUTTON_COUNT;++i){
			// 子ビューは idx 3,0,1,2 の順に並ぶ
			ButtonInfo info = button_list[(i + 4 - 1) % 4];
			if(info == null) continue;
			ImageButton btn= info.button;
			if(btn == null) continue;

			// 現在選択中のボタンはdisabledになる
			btn.setEnabled(info.idx != current_selection);

			int w,h,x;
			if(current_selection == info.idx) {
				w = h = large_icon_size;
				x = large_icon_x;
			} else {
				w = h = small_icon_size;
				x = small_icon_x;
			}
			// Turns the center column x into the button's left edge.
			x -= w/2;
			
			int y = icon_y[ selection_idx * 4 + info.idx ] - h/2;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn.getLayoutParams();
			lp.width = w;
			lp.height = h;
			lp.leftMargin = x;
			// topMargin is a gap after the previous child's bottom in child order, so the running
			// last_y_end turns the absolute y into that gap. At density 2 with selection 0, button
			// 3 comes first: size 121, y = 352 - 60 = 292, margin 292, last_y_end 413; button 0 is
			// large at 165, y = 502 - 82 = 420, margin 7.
			lp.topMargin = y - last_y_end;
			btn.setLayoutParams(lp);
			last_y_end = y + h;
		}
		requestLayout();
	}

	final Paint paint = new Paint();
	final Matrix matrix = new Matrix();
	final Rect rect = new Rect();

	long graequ_last_anime = 0;
	int graequ_frame_next = 0;
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(callback == null) return;
		
		if(current_selection < 0 || current_selection >= BUTTON_COUNT) {
			log.d("onDraw: current_selection is not in range");
			return;
		}
		
		int view_height = getHeight();
		
		paint.setStyle(Paint.Style.FILL);
		
		paint.setColor(bg_color);
		// Fills only the left bg_width pixels behind the icons, over the full height.
		rect.set( 0,0,bg_width,view_height);
		canvas.drawRect(rect, paint);
		
		boolean want_invalidate = false;
		
		long now = SystemClock.elapsedRealtime();
		// One counter serves every button and advances at most once per 40 ms however often onDraw
		// runs; each indicator branch wraps it back to 0 once it passes the frame count.
		if(now - graequ_last_anime >= graequ_anime_interval ){
			++ graequ_frame_next;
			graequ_last_anime = now;
		}
		
		for(int i=0;i<BUTTON_COUNT;++i){
			ButtonInfo info = button_list[i];
			// Targets are recomputed on every draw from the current selection, and these end
			// values become the next move's starting point in setSelection.
			if(current_selection == info.idx ) {
				info.anime_end_x = large_icon_x;
				info.anime_end_size = small_icon_size_enlarge;
			} else {
				info.anime_end_x = small_icon_x;
				info.anime_end_size = small_icon_size;
			}
			info.anime_end_y = icon_y[ current_selection * 4 + info.idx ];

			if(now < animation_end ) {
				want_invalidate = true;
				
				// t runs from 0 to 1 over the move: 83 ms after the start it is 0.5, and a button
				// going from x 100 to 200 px is drawn at 150.
				float t = (float)( now - animation_start ) / (float)( animation_end - animation_start );
				
				float cur_x    = info.anime_start_x    + ( info.anime_end_x - info.anime_start_x )       * t;
				float cur_y    = info.anime_start_y    + ( info.anime_end_y - info.anime_start_y )       * t;
				float cur_size = info.anime_start_size + ( info.anime_end_size - info.anime_start_size ) * t;
				
				Bitmap bitmap;
				if(i == current_selection) {
					bitmap = info.icon_big;
					// The selected button's size target is small_icon_size_enlarge, but the big
					// bitmap is drawn, so the size is rescaled by large_icon_size /
					// small_icon_size_enlarge and reaches exactly large_icon_size when t is 1.
					cur_size *= (float)large_icon_size / (float)small_icon_size_enlarge;
				} else {
					bitmap = info.icon_small;
				}
				
				if(bitmap != null){
					matrix.reset();
					// Moves the bitmap center to the origin, scales by target width over bitmap
					// width keeping the aspect ratio, then places the center on the interpolated
					// point.
					matrix.postTranslate( - (float) bitmap.getWidth()  / 2f, -(float) bitmap.getHeight()  / 2f );
					float bitmap_scaling = cur_size / (float)bitmap.getWidth();
					matrix.postScale(bitmap_scaling,bitmap_scaling);
					matrix.postTranslate( cur_x, cur_y );
					canvas.drawBitmap(bitmap,matrix,paint);
				}
				
			} else {

				// Once the move has ended, icons sit at their targets and the playing indicator is
				// drawn; during a move it is left out.
				if(i == current_selection ){
					
					Bitmap bitmap = info.icon_big;
					if(bitmap != null){
						matrix.reset();
						matrix.postTranslate( - (float) bitmap.getWidth()  / 2f,-(float) bitmap.getHeight()  / 2f );
						float bitmap_scaling = (float) large_icon_size / (float)bitmap.getWidth();
						matrix.postScale(bitmap_scaling,bitmap_scaling);
						matrix.postTranslate(info.anime_end_x,info.anime_end_y);
						canvas.drawBitmap(bitmap,matrix,paint);
					}
					
					if(i == current_playing){
						switch(playing_mode){
						// Any mode other than silent or animated, buffering included, shows the
						// buffering text centered below the large icon's bottom edge by
						// buffering_text_offset_y; the paint color is then set back to white.
						default:
							paint.setTextAlign(Paint.Align.CENTER);
							paint.setTextSize(buffering_text_size);
							paint.setColor(info.text_color);
							canvas.drawText(buffering_text, info.anime_end_x, info.anime_end_y + buffering_text_offset_y + large_icon_size/2f, paint);
							paint.setColor(0xffFFFFFF);
							break;
						case PLAYING_SILENT:
							{
								bitmap = info.graequ_silent;
								matrix.reset();
								float bitmap_scaling = (float) graequ_large_width / (float) bitmap.getWidth();
								matrix.postScale(bitmap_scaling,bitmap_scaling);
								// The still image is scaled to graequ_large_width, and its
								// top-left corner is offset from the icon center by graequ_large_x
								// and graequ_large_y.
								matrix.postTranslate(info.anime_end_x + graequ_large_x,info.anime_end_y + graequ_large_y);
								canvas.drawBitmap(bitmap,matrix,paint);
							}
							break;
							
						case PLAYING_ANIME:
							{
								int graequ_frame_count = info.graequ_anime.getNumberOfFrames();
								if(graequ_frame_count >= 1){
									if(graequ_frame_next >= graequ_frame_count) {
										graequ_frame_next = 0;
									}
									Drawable frame = info.graequ_anime.getFrame(graequ_frame_next);
									// Rounds the icon center to whole pixels before adding the
									// indicator offset.
									int l = (int)(0.5f + info.anime_end_x) + graequ_large_x;
									int t = (int)(0.5f + info.anime_end_y) + graequ_large_y;
									frame.setBounds(l, t, l + graequ_large_width, t + graequ_large_height );
									frame.draw(canvas);
									// Each shown frame schedules proc_invalidate after
									// graequ_anime_interval, which redraws and advances the frame;
									// when allowAnimation returns false nothing is scheduled and
									// the frame stays until another redraw.
									if(callback.allowAnimation()) {
										getHandler().postDelayed(proc_invalidate, graequ_anime_interval);
									}
								}
							}
							break;
						}
					}
				} else {
					Bitmap bitmap = info.icon_small;
					if(bitmap != null){
						matrix.reset();
						matrix.postTranslate( - (float) bitmap.getWidth()  / 2f,-(float) bitmap.getHeight()  / 2f );
						float bitmap_scaling = (float) small_icon_size / (float)bitmap.getWidth();
						matrix.postScale(bitmap_scaling,bitmap_scaling);
						matrix.postTranslate(info.anime_end_x,info.anime_end_y);
						canvas.drawBitmap(bitmap,matrix,paint);
					}
					if(i == current_playing){
						switch(playing_mode){
						// On a small button, buffering and silent both show the still image and
						// every other mode animates; on the selected button only the animated mode
						// moves.
						case PLAYING_BUFFERING:
						case PLAYING_SILENT:
							{
								bitmap = info.graequ_silent;
								matrix.reset();
								float bitmap_scaling = (float) graequ_small_width / (float) bitmap.getWidth();
								matrix.postScale(bitmap_scaling,bitmap_scaling);
								matrix.postTranslate(info.anime_end_x + graequ_small_x,info.anime_end_y + graequ_small_y);
								canvas.drawBitmap(bitmap,matrix,paint);
							}
							break;
							
						default:
							{
								int graequ_frame_count = info.graequ_anime.getNumberOfFrames();
								if(graequ_frame_count >= 1){
									if(graequ_frame_next >= graequ_frame_count) {
										graequ_frame_next = 0;
									}
									Drawable frame = info.graequ_anime.getFrame(graequ_frame_next);
									int l = (int)(0.5f + info.anime_end_x) + graequ_small_x;
									int t = (int)(0.5f + info.anime_end_y) + graequ_small_y;
									frame.setBounds(l, t, l + graequ_small_width, t + graequ_small_height );
									frame.draw(canvas);
									if(callback.allowAnimation()) {
										getHandler().postDelayed(proc_invalidate, graequ_anime_interval);
									}
								}
							}
							break;
						}
					}
				}
			}
		}
		if(want_invalidate){
			// Keeps frames coming on the display's animation timing until animation_end passes.
			ViewCompat.postInvalidateOnAnimation( this );
		}
	}

	final Runnable proc_invalidate = new Runnable(){
		@Override public void run() {
			// Skips the redraw while the view is not shown, which ends the posted frame loop until
			// something draws again.
			if(isShown()) invalidate();
		}
	};

	/**
	 * Per-button state: loaded images, the hit-area button, and the center and size in pixels that
	 * a move starts from and heads to.
	 */
	static class ButtonInfo{
		Bitmap icon_small;
		Bitmap icon_big;
		AnimationDrawable graequ_anime;
		Bitmap graequ_silent;
		ImageButton button;
		float anime_start_x;
		float anime_start_y;
		float anime_end_x;
		float anime_end_y;
		float anime_start_size;
		float anime_end_size;
		int idx;
		int text_color;

		/**
		 * A recycled bitmap cannot be drawn again, so releaseResources discards this entry right
		 * after the call.
		 */
		void release(){
			icon_small.recycle();
			icon_big.recycle();
			graequ_anime = null;
			graequ_silent.recycle();
		}
	}
}
