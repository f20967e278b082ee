/*
 * Draws and manages a row of station buttons, one of them selected and shown enlarged inside a
 * colored circle above a footer strip. `init` turns screen width into pixel sizes by scaling a
 * 350-wide design. Attaching to a window decodes the bitmaps and builds the spacer views and image
 * buttons, and detaching recycles and removes them. `setSelection`, reached from a button tap or
 * from outside, rewrites the layout params through `updateLayout`, starts a grow/shrink animation
 * and notifies the callback. `onDraw` paints the gradient, circle, footer, station background,
 * icons and a playing indicator. It schedules its own redraws while an animation or an equalizer
 * is running.
 */
package jp.evnedor.netradio.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.galdenia.util.UIUtil;
import jp.evnedor.netradio.App1;
import jp.evnedor.netradio.R;

@SuppressWarnings("NullableProblems")
public class StationSelectorLayout extends StationSelectorBase implements View.OnClickListener {

	/**
	 * Drawn centred under the large button when the playing station is selected and the mode
	 * matches no other case.
	 */
	static final String CAPTION_BUFFERING = "　バッファ中…";

	static final boolean check_fade_width = false;

	/**
	 * Length of the grow/shrink animation in milliseconds, measured against
	 * `SystemClock.elapsedRealtime`.
	 */
	static final long ANIME_DURATION = 250L;

	/**
	 * Design width: every size passed to `scaling_dp2px` is given in quarter units of this width
	 * (n / 4f), and `scaling` = screen pixels / 350 converts them to pixels.
	 */
	static final float BASE_WIDTH = 350f;

	static final int footer_bg_color = 0xfff4efe8;

	/**
	 * Minimum milliseconds between equalizer frame advances, and also the delay used when
	 * re-posting `proc_invalidate`.
	 */
	static final long graequ_anime_interval = 40L;

	/**
	 * One color per button slot, indexed by `current_selection`, used for the top gradient and the
	 * circle behind the large button.
	 */
	static final int[] fade_color = { -13996099, -3735542, -14511046, -1144283 };

	private int screen_width;
	/**
	 * A value of -1 means nothing is selected, and `onDraw` returns without painting until
	 * `setSelection` accepts an index.
	 */
	int current_selection = -1;
	/**
	 * The slot drawn shrinking from large to small while an animation runs.
	 */
	int previous_selection = -1;
	/**
	 * Slot compared against each button in `onDraw` to decide where the playing indicator goes.
	 * `playing_mode` chooses between the `PLAYING_*` cases.
	 */
	int current_playing = -1;
	int playing_mode;

	/**
	 * Every slot is filled in `allocateResources` and nulled in `releaseResources`, so the slots
	 * are null while the view is detached.
	 */
	private final ButtonInfo[] button_list = new ButtonInfo[BUTTON_COUNT];

	private int large_icon_size;
	private int small_icon_size;
	private int circle_border_width;
	private int large_button_margin_bottom;
	private int graequ_large_width;
	private int graequ_large_height;
	private int graequ_large_bottom;
	private int graequ_small_width;
	private int graequ_small_height;
	private int graequ_small_bottom;
	private int graequ_small_offset_x;
	private float scaling;
	private int fading_end;
	private int fading_gradation;
	private int padding_bottom;
	int padding_bottom_radiru_tweet;
	private int padding_top;

	/**
	 * Shared across all drawing and mutated as it goes. The color is set back to opaque white
	 * before bitmaps are drawn, because `drawBitmap` takes its alpha from the paint.
	 */
	final Paint paint = new Paint();
	final Matrix matrix = new Matrix();
	final Rect rect = new Rect();
	/**
	 * Built lazily in `onDraw` from the selected slot's color, and reset to null by `setSelection`
	 * so the next draw picks up the new color.
	 */
	LinearGradient fading;

	// 表示中なら再描画する
	final Runnable proc_invalidate = new Runnable() {
		// Posted with a delay from `onDraw` to advance equalizer frames without drawing while
		// hidden.
		@Override public void run(){
			if( isShown() ) invalidate();
		}
	};

	public StationSelectorLayout( final Context context ){
		super( context );
		init( context );
	}

	public StationSelectorLayout(
		final Context context,
		final AttributeSet attrs
	){
		super( context, attrs );
		init( context );
	}

	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	public StationSelectorLayout(
		final Context context,
		final AttributeSet attrs,
		final int defStyle
	){
		super( context, attrs, defStyle );
		init( context );
	}

	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	public StationSelectorLayout(
		final Context context,
		final AttributeSet attrs,
		final int defStyleAttr,
		final int defStyleRes
	){
		super( context, attrs, defStyleAttr, defStyleRes );
		init( context );
	}

	@Override protected void onMeasure(
		final int widthMeasureSpec,
		final int heightMeasureSpec
	){
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );

		// 必要な最小の高さに満たない場合はそれに合わせる
		final int h = getMeasuredHeight();
		// The result matches the vertical centre of button 0's large icon. For example, with
		// scaling 3 and a large icon of 261 it is 113 − 3.75 + 130.5 = 239.75.
		final float large_y_bottom
			= large_button_margin_bottom
			- scaling * 5f / 4f
			+ large_icon_size / 2f;

		// This is the height needed to fit the top padding, the large button with its border ring,
		// and the footer space below it. At scaling 3 and density 3 it works out to 36 + 261 + 12
		// + 311 = 620.
		final int preferred_h = padding_top + large_icon_size + circle_border_width * 2
			+ (int) ( 0.5f + padding_bottom + large_y_bottom
			- large_icon_size / 2f
			- circle_border_width );

		if( h < preferred_h ){
			// OR-ing the EXACTLY mode bits with the size forms the same spec as `makeMeasureSpec`,
			// as long as the size fits in the size bits.
			super.onMeasure( widthMeasureSpec, MeasureSpec.EXACTLY | preferred_h );
		}

	}

	@Override protected void onAttachedToWindow(){
		log.d( "onAttachedToWindow" );
		super.onAttachedToWindow();
		// Bitmaps and child views exist only between attach and detach.
		allocateResources();
	}

	@Override protected void onDetachedFromWindow(){
		log.d( "onDetachedFromWindow" );
		super.onDetachedFromWindow();
		releaseResources();
	}

	// ボタンがタップされた時の処理
	@Override
	public void onClick( final View v ){
		// The tag is the slot index boxed as an Integer in `allocateResources`.
		final int idx = (Integer) v.getTag();
		setSelection( idx, true );
	}

	private int scaling_dp2px( final float dp ){
		// The 0.5 added before the int cast rounds positive values to the nearest pixel.
		return (int) ( 0.5f + scaling * dp );
	}

	void init( final Context context ){

		this.screen_width = App1.ui_scaler.widthPixels;
		// For example, 1050 pixels gives scaling 3, so the large icon is (int)(0.5 + 3 × 87) = 261
		// and the small icon is (int)(0.5 + 3 × 67) = 201.
		this.scaling = screen_width / BASE_WIDTH;

		log.d( "screen width=%s, scaling=%s", screen_width, scaling );

		this.large_button_margin_bottom = scaling_dp2px( 150 / 4f );
		this.small_icon_size = scaling_dp2px( 268 / 4f );
		this.large_icon_size = scaling_dp2px( 348 / 4f );
		this.circle_border_width = scaling_dp2px( 8 / 4f );

		this.graequ_large_width = scaling_dp2px( 98f / 4f );
		this.graequ_large_height = scaling_dp2px( 51f / 4f );
		this.graequ_large_bottom = scaling_dp2px( 47f / 4f );

		this.graequ_small_width = scaling_dp2px( 42f / 4f );
		this.graequ_small_height = scaling_dp2px( 29f / 4f );
		this.graequ_small_bottom = scaling_dp2px( 37f / 4f );

		this.graequ_small_offset_x = scaling_dp2px( 94f / 4f );

		this.fading_end = scaling_dp2px( 142f / 4f );

		// The gradient fades in over half the large icon height, for example 130 pixels when the
		// icon is 261.
		this.fading_gradation = (int) ( large_icon_size * 0.5f + 0.5f );

		this.padding_top = circle_border_width + scaling_dp2px( 40f / 4f );
		// The footer height follows display density rather than screen width, so it does not grow
		// with the design scaling.
		this.padding_bottom = (int) ( 277f / 4f * App1.ui_scaler.density + 0.5f );
		this.padding_bottom_radiru_tweet = (int) ( App1.ui_scaler.density * 32f + 0.5f );

	}

	public int getFooterHeight(){
		// At scaling 3 and density 3 this gives 273 + 36 + (int)(0.5 + 208 + 96 + 113 − 6) = 720.
		final int button_height = large_icon_size + circle_border_width * 2;
		final int button_margin_top = padding_top;
		final int button_margin_bottom = (int) ( 0.5f + padding_bottom + padding_bottom_radiru_tweet
			+ large_button_margin_bottom - circle_border_width );
		return button_height + button_margin_top + button_margin_bottom;
	}

	public void setCurrentPlaying( final int button_idx, final int mode ){
		current_playing = button_idx;
		this.playing_mode = mode;
		invalidate();
	}

	@SuppressWarnings( "unused" )
	public int getSelection(){
		return current_selection;
	}

	public void setSelection( final int idx, final boolean fromUser ){
		// Out-of-range indexes and re-selecting the current slot are ignored, so neither the
		// callback nor the animation fires for them.
		if( idx < 0 || idx >= BUTTON_COUNT || idx == current_selection ) return;
		previous_selection = current_selection;
		current_selection = idx;
		log.d( "setSelection %s", idx );
		fading = null; // 遅延初期化

		// A programmatic change jumps straight to the final state. A tap animates over
		// `ANIME_DURATION`.
		if( fromUser ){
			animation_start = SystemClock.elapsedRealtime();
			animation_end = animation_start + ANIME_DURATION;
		}

		if( button_list[ 0 ] != null ){
			updateLayout();
		}
		invalidate();

		if( callback != null ){
			callback.onSelectionChanged( this, current_selection, fromUser );
		}
	}

	long animation_start;
	long animation_end;

	static class ButtonInfo {
		Bitmap bg;
		Bitmap icon_small;
		Bitmap icon_big;
		AnimationDrawable graequ_anime;
		Bitmap graequ_silent;
		ImageButton button;
		int idx;
		float large_x;
		float large_y_bottom;
		float small_x;
		float small_y_bottom;
		int text_color;

		/**
		 * The bitmaps cannot be drawn after this, so it must only run once the slot is no longer
		 * used by `onDraw`.
		 */
		void release(){
			bg.recycle();
			icon_small.recycle();
			icon_big.recycle();

			graequ_anime = null;
			graequ_silent.recycle();
		}
	}

	/**
	 * Clearing the slots makes setSelection skip updateLayout while detached. The buttons and
	 * spacers go too, as the next attach adds them anew.
	 */
	void releaseResources(){
		for( int i = 0; i < BUTTON_COUNT; ++i ){
			button_list[ i ].release();
			button_list[ i ] = null;
		}
		removeAllViews();
	}

	void allocateResources(){

		final int small_button_margin_bottom = scaling_dp2px( 32f / 4f );

		final Resources resources = getResources();
		for( int i = 0, e = button_list.length ; i < e ; ++i ){
			final ButtonInfo info = button_list[ i ] = new ButtonInfo();
			// Slot 0 gets -1, which falls through to the default (ondemand) branch of each
			// resource-id switch. Slots 1 to 3 map to r1, r2 and fm.
			final int station_index = i - 1; // 0 str1,1 str2,2 fm
			info.bg = BitmapFactory.decodeResource( resources, getStationBgImageId( station_index, screen_width ) );
			info.icon_small = BitmapFactory.decodeResource( resources, getIconSmallImageId( station_index, small_icon_size ) );
			info.icon_big = BitmapFactory.decodeResource( resources, getIconLargeImageId( station_index, large_icon_size ) );
			info.graequ_anime = (AnimationDrawable) resources.getDrawable( getGraEquAnimeImageId( station_index ) );
			info.graequ_silent = BitmapFactory.decodeResource( resources, getGraEquSilentImageId( station_index ) );
			info.text_color = getTextColor( station_index );
		}

		{
			final ButtonInfo info = button_list[ 0 ];
			// Only button 0 lowers its large centre by 5/4 units, and `onMeasure` uses this same
			// formula for its minimum height.
			info.large_x = scaling * 222.5f / 4f;
			info.large_y_bottom
				= large_button_margin_bottom
				- scaling * 5f / 4f
				+ large_icon_size / 2f;

			info.small_x = scaling * 206f / 4f;
			info.small_y_bottom = small_button_margin_bottom + small_icon_size / 2f;
		}
		{
			final ButtonInfo info = button_list[ 1 ];
			info.large_x = scaling * 536f / 4f;
			info.large_y_bottom = large_button_margin_bottom + large_icon_size / 2f;

			info.small_x = scaling * 529.5f / 4f;
			info.small_y_bottom = small_button_margin_bottom + small_icon_size / 2f;
		}
		{
			final ButtonInfo info = button_list[ 2 ];
			info.large_x = scaling * 853f / 4f;
			info.large_y_bottom = large_button_margin_bottom + large_icon_size / 2f;

			info.small_x = scaling * 854f / 4f;
			info.small_y_bottom = small_button_margin_bottom + small_icon_size / 2f;
		}
		{
			final ButtonInfo info = button_list[ 3 ];
			info.large_x = scaling * 1177f / 4f;
			info.large_y_bottom = large_button_margin_bottom + large_icon_size / 2f;

			info.small_x = scaling * 1178f / 4f;
			info.small_y_bottom = small_button_margin_bottom + small_icon_size / 2f;
		}
		{
			final ButtonInfo info = button_list[ 3 ];
			log.d( "bg=%sx%s,icon_s=%sx%s,icon_l=%sx%s,graequ=%sx%s"
				, info.bg.getWidth(), info.bg.getHeight()
				, info.icon_small.getWidth(), info.icon_small.getHeight()
				, info.icon_big.getWidth(), info.icon_big.getHeight()
				, info.graequ_silent.getWidth(), info.graequ_silent.getHeight()
			);
		}

		// 間隔を空けるための透明なViewとボタンを順に追加する

		for( int i = 0 ; i < BUTTON_COUNT ; ++i ){
			final ButtonInfo info = button_list[ i ];
			info.idx = i;

			// Button centres must land on `small_x`, so the transparent spacer fills the gap
			// between adjacent small icons. At scaling 3, slots 0 and 1 are at 154.5 and 397.125,
			// giving a spacer of (int)(0.5 + 242.625 − 201) = 42.
			if( i > 0 ){
				// 透明スペーサーにいれる余白を計算する
				final ButtonInfo prev = button_list[ i - 1 ];
				// 小ボタンが中心の位置から、透明要素の幅を算出する
				final View v = new View( getContext() );
				v.setLayoutParams( new LinearLayout.LayoutParams( (int) ( 0.5f + info.small_x - prev.small_x - small_icon_size ), 0 ) );

				addView( v );
			}

			final ImageButton btn = new ImageButton( getContext() );
			info.button = btn;

			// ボタンの背景設定をunsetする。
			UIUtil.setBackground( btn, null );

			// The icon is painted on the canvas in `onDraw`, so the button is an empty,
			// transparent tap target.
			btn.setPadding( 0, 0, 0, 0 );
			btn.setTag( i );
			btn.setOnClickListener( this );

			btn.setImageDrawable( null );

			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( small_icon_size, small_icon_size );
			lp.gravity = Gravity.BOTTOM; // 小ボタンの位置合わせ
			lp.topMargin = padding_top;
			// These margins are overwritten by `updateLayout`, which runs at the end of this
			// method.
			lp.bottomMargin = padding_bottom;
			btn.setLayoutParams( lp );

			addView( btn );
		}
		paint.setFilterBitmap( true );
		// ViewGroups skip `onDraw` by default, and this call turns that drawing on.
		setWillNotDraw( false );

		paint.setAntiAlias( true );
		paint.setFilterBitmap( true );

		updateLayout();
	}

	static int getStationBgImageId( final int idx, final int screen_width ){
		// The bitmap is chosen from the width bucket at or above the screen width: ≤480, ≤720,
		// ≤1080, or the unsuffixed set. For example, 1050 picks the 1080 set.
		if( screen_width <= 480 ){
			switch( idx ){
			case 0: return R.drawable.station_bg_480_r1;
			case 1: return R.drawable.station_bg_480_r2;
			case 2: return R.drawable.station_bg_480_fm;
			default: return R.drawable.station_bg_480_ondemand;
			}
		}else if( screen_width <= 720 ){
			switch( idx ){
			case 0: return R.drawable.station_bg_720_r1;
			case 1: return R.drawable.station_bg_720_r2;
			case 2: return R.drawable.station_bg_720_fm;
			default: return R.drawable.station_bg_720_ondemand;
			}
		}else if( screen_width <= 1080 ){
			switch( idx ){
			case 0: return R.drawable.station_bg_1080_r1;
			case 1: return R.drawable.station_bg_1080_r2;
			case 2: return R.drawable.station_bg_1080_fm;
			default: return R.drawable.station_bg_1080_ondemand;
			}
		}else{
			switch( idx ){
			case 0: return R.drawable.station_bg_r1;
			case 1: return R.drawable.station_bg_r2;
			case 2: return R.drawable.station_bg_fm;
			default: return R.drawable.station_bg_ondemand;
			}
		}
	}

	static int getIconSmallImageId( final int idx, final int icon_size ){
		// The smallest bucket that holds the icon size is chosen. A 201-pixel icon is over 134, so
		// it gets the unsuffixed set.
		if( icon_size <= 67 ){
			switch( idx ){
			case 0: return R.drawable.small_67_r1;
			case 1: return R.drawable.small_67_r2;
			case 2: return R.drawable.small_67_fm;
			default: return R.drawable.small_67_ondemand;
			}
		}else if( icon_size <= 134 ){
			switch( idx ){
			case 0: return R.drawable.small_134_r1;
			case 1: return R.drawable.small_134_r2;
			case 2: return R.drawable.small_134_fm;
			default: return R.drawable.small_134_ondemand;
			}
		}else{
			switch( idx ){
			case 0: return R.drawable.small_r1;
			case 1: return R.drawable.small_r2;
			case 2: return R.drawable.small_fm;
			default: return R.drawable.small_ondemand;
			}
		}
	}

	static int getIconLargeImageId( final int idx, final int icon_size ){
		// This uses the same bucketing as the small icons, with 87 and 174 as the thresholds. A
		// 261-pixel icon gets the unsuffixed set.
		if( icon_size <= 87 ){
			switch( idx ){
			case 0: return R.drawable.large_87_r1;
			case 1: return R.drawable.large_87_r2;
			case 2: return R.drawable.large_87_fm;
			default: return R.drawable.large_87_ondemand;
			}
		}else if( icon_size <= 174 ){
			switch( idx ){
			case 0: return R.drawable.large_174_r1;
			case 1: return R.drawable.large_174_r2;
			case 2: return R.drawable.large_174_fm;
			default: return R.drawable.large_174_ondemand;
			}
		}else{
			switch( idx ){
			case 0: return R.drawable.large_r1;
			case 1: return R.drawable.large_r2;
			case 2: return R.drawable.large_fm;
			default: return R.drawable.large_ondemand;
			}
		}
	}

	void updateLayout(){
		for( int i = 0; i < BUTTON_COUNT; ++i ){
			final ButtonInfo info = button_list[ i ];
			final ImageButton b = info.button;
			// The selected button is disabled, so tapping it again does nothing.
			b.setEnabled( i != current_selection );

			final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
			if( current_selection == i ){
				// 大ボタンのレイアウト
				// サイズを大きくし、はみ出す分をマイナスマージンで重ねる
				final int margin = (int) ( large_icon_size + 0.5f - small_icon_size );
				// The large button overflows its small slot by `margin`, and negative margins on
				// both sides cancel this so neighbours keep their place. For a margin of 61, left
				// = -30 and right = -31, a total of -61, so an odd pixel goes to the right.
				lp.width = large_icon_size;
				lp.height = large_icon_size + circle_border_width * 2;
				lp.leftMargin = -margin / 2;
				lp.rightMargin = -( lp.leftMargin + margin );
				// This bottom margin puts the large icon's centre at `large_y_bottom` above the
				// footer line, matching where `onDraw` paints it.
				lp.bottomMargin = (int) ( padding_bottom + 0.5f + info.large_y_bottom
					- large_icon_size / 2f
					- circle_border_width
				);
			}else{
				// 小ボタンのレイアウト
				lp.width = small_icon_size;
				lp.height = small_icon_size;
				lp.leftMargin = 0;
				lp.rightMargin = 0;
				lp.bottomMargin = (int) ( padding_bottom + 0.5f + info.small_y_bottom - small_icon_size / 2f );
			}
			if( i == 0 ){
				// The compound assignment truncates the float sum to int. This margin moves the
				// first button so its centre sits at `small_x`, for example 154.5 − 100.5 = 54.
				lp.leftMargin += button_list[ 0 ].small_x - small_icon_size / 2f;
			}else if( i == 3 ){
				// This mirrors the first button: the last button's right margin leaves
				// `screen_width` − `small_x` − half the icon after its edge.
				lp.rightMargin += screen_width - button_list[ 3 ].small_x - small_icon_size / 2f;
			}
			b.setLayoutParams( lp );
		}
		requestLayout();
	}

	/**
	 * The frame counter is shared by the large and small equalizers. It only advances inside
	 * `onDraw` and wraps when it reaches the frame count.
	 */
	long graequ_last_anime = 0L;
	int graequ_frame_next = 0;

	@Override protected void onDraw( final Canvas canvas ){
		// Nothing is painted until a slot is selected and a callback is set.
		if( current_selection < 0 || callback == null ) return;
		// draw background
		final int view_width = getWidth();
		final int view_height = getHeight();

		final long now = SystemClock.elapsedRealtime();
		// Frames advance at most once per 40 ms, however often the view redraws.
		if( now - graequ_last_anime >= graequ_anime_interval ){
			++graequ_frame_next;
			graequ_last_anime = now;
		}
		int fading_width = view_width;
		if( callback != null ) fading_width = callback.getFadingWidth();
		if( fading == null ){
			// The gradient runs vertically from the slot color with its alpha cleared to the
			// opaque color. CLAMP keeps the area below `fading_gradation` solid.
			fading = new LinearGradient(
				0f, 0f, 0f, fading_gradation,
				( 0xffffff & fade_color[ current_selection ] ), fade_color[ current_selection ],
				Shader.TileMode.CLAMP
			);
		}

		paint.setStyle( Paint.Style.FILL );
		paint.setShader( fading );
		// The gradient covers the callback's width down to `fading_end` above the footer line.
		rect.set( 0, 0, fading_width, view_height - padding_bottom - fading_end );
		canvas.drawRect( rect, paint );
		paint.setShader( null );

		// The colored circle behind the large icon appears only after the animation has finished.
		if( now >= animation_end ){
			final ButtonInfo info = button_list[ current_selection ];
			paint.setColor( fade_color[ current_selection ] );
			canvas.drawCircle(
				info.large_x, view_height - padding_bottom - info.large_y_bottom,
				large_icon_size / 2f + circle_border_width,
				paint
			);
		}

		// フッター部分の背景を描画
		paint.setColor( footer_bg_color );
		// This starts one pixel above the footer line so no gap shows against the background
		// bitmap.
		rect.set( 0, view_height - padding_bottom - 1, view_width, view_height );
		canvas.drawRect( rect, paint );

		// 静的パーツの描画完了。動的部分を描画する

		paint.setColor( 0xFFFFFFFF );
		final Bitmap bg = button_list[ current_selection ].bg;
		matrix.reset();
		// The background is shifted so its bottom edge is at y = 0, scaled to the view width, then
		// moved down so it sits on the footer line. For example, a 1080-wide bitmap in a 1050-wide
		// view is scaled by about 0.972.
		matrix.postTranslate( 0, -bg.getHeight() );
		final float bg_scaling = (float) view_width / bg.getWidth();
		matrix.postScale( bg_scaling, bg_scaling );
		matrix.postTranslate( 0, view_height - padding_bottom );
		canvas.drawBitmap( bg, matrix, paint );

		// 背景の上に丸画像を描画
		for( int i = 0 ; i < BUTTON_COUNT ; ++i ){
			final ButtonInfo info = button_list[ i ];

			//アニメが必要かどうかチェック
			Bitmap x;

			// The phase runs linearly from 0 to 1. The new selection grows and moves toward its
			// large position, while the previous one uses 1 − phase. At 125 ms into 250 ms, both
			// are halfway between the small and large sizes.
			if( now < animation_end && ( i == current_selection || i == previous_selection ) ){
				final float phase = (float) ( now - animation_start ) / ( animation_end - animation_start );
				final float anime_phase = i == current_selection ? phase : 1 - phase;
				// 拡大
				float icon_size = small_icon_size + ( large_icon_size - small_icon_size ) * anime_phase;
				// 移動
				float x_size = info.small_x + ( info.large_x - info.small_x ) * anime_phase;
				float y_size = info.small_y_bottom + ( info.large_y_bottom - info.small_y_bottom ) * anime_phase;

				x = info.icon_big;

				matrix.reset();
				matrix.postTranslate( -x.getWidth() / 2f, -x.getHeight() / 2f );
				final float x_scaling = icon_size / x.getWidth();
				matrix.postScale( x_scaling, x_scaling );
				matrix.postTranslate( x_size, view_height - padding_bottom - y_size );
				// The large bitmap is used for both directions, and redrawing is requested every
				// frame until `animation_end` passes. No playing indicator is drawn during the
				// animation.
				canvas.drawBitmap( x, matrix, paint );
				// アニメが完了するまでは繰り返し実行
				ViewCompat.postInvalidateOnAnimation( this );

			}else if( i == current_selection ){
				// アニメでない場合、現在選択中のボタンのだけ描画する

				// 丸画像の描画
				x = info.icon_big;
				matrix.reset();
				matrix.postTranslate( -x.getWidth() / 2f, -x.getHeight() / 2f );
				final float x_scaling = (float) large_icon_size / x.getWidth();
				matrix.postScale( x_scaling, x_scaling );
				matrix.postTranslate( info.large_x, view_height - padding_bottom - info.large_y_bottom );
				canvas.drawBitmap( x, matrix, paint );

				// The indicator is drawn only once the playing slot is also the selected,
				// non-animating one.
				if( i == current_playing ){
					// 大ボタンの動的要素の描画
					switch( playing_mode ){
					default: // 読み込み中のテキスト
						paint.setTextAlign( Paint.Align.CENTER );
						paint.setTextSize( scaling_dp2px( 40f / 4f ) );
						paint.setColor( info.text_color );
						canvas.drawText(
						    CAPTION_BUFFERING,
						    info.large_x,
						    view_height - padding_bottom - graequ_large_bottom,
						    paint
						);
						paint.setColor( 0xFFFFFFFF );
						break;

					case PLAYING_SILENT: // 静止画のグラフィックイコライザー
						x = info.graequ_silent;
						matrix.reset();
						matrix.postTranslate( -x.getWidth() / 2f, -x.getHeight() );
						final float scale_x = (float) graequ_large_width / x.getWidth();
						matrix.postScale( scale_x, scale_x );
						matrix.postTranslate( info.large_x, view_height - padding_bottom - graequ_large_bottom );
						canvas.drawBitmap( x, matrix, paint );
						break;

					case PLAYING_ANIME:
						// アニメーションのグラフィックイコライザー
						final int graequ_frame_count = button_list[ current_selection ].graequ_anime.getNumberOfFrames();
						// The index wraps to 0 whenever it reaches the frame count. Animations
						// with no frames draw nothing and schedule no redraw.
						if( graequ_frame_count >= 1 ){
							if( graequ_frame_next >= graequ_frame_count ) graequ_frame_next = 0;
							final Drawable frame = info.graequ_anime.getFrame( graequ_frame_next );

							// The frame is centred horizontally on `large_x`, with its bottom
							// `graequ_large_bottom` above the footer line.
							final int graequ_x = (int) ( info.large_x + 0.5f - graequ_large_width / 2f );
							final int graequ_draw_x = graequ_x;
							final int graequ_draw_y = view_height - padding_bottom - graequ_large_bottom - graequ_large_height;
							final int graequ_draw_r = graequ_x + graequ_large_width;
							final int graequ_draw_b = view_height - padding_bottom - graequ_large_bottom;
							frame.setBounds( graequ_draw_x, graequ_draw_y, graequ_draw_r, graequ_draw_b );

							frame.draw( canvas );
							// Redraws continue only while the callback allows animation, and
							// `proc_invalidate` skips them while the view is hidden.
							if( callback.allowAnimation() ) getHandler().postDelayed( proc_invalidate, graequ_anime_interval );
						}
						break;

					}

				}

			}else{
				// 選択中でない丸画像の描画
				x = info.icon_small;
				matrix.reset();
				matrix.postTranslate( -x.getWidth() / 2f, -x.getHeight() / 2f );
				final float s = (float) small_icon_size / x.getWidth();
				matrix.postScale( s, s );
				matrix.postTranslate( info.small_x, view_height - padding_bottom - info.small_y_bottom );
				canvas.drawBitmap( x, matrix, paint );

				if( i == current_playing ){
					// 小ボタンの動的要素の描画
					switch( playing_mode ){
					// For small buttons the animated equalizer is the fallback mode, unlike the
					// large button where buffering text is.
					default: // アニメーションのグラフィックイコライザー
						int graequ_frame_count = button_list[ current_selection ].graequ_anime.getNumberOfFrames();
						if( graequ_frame_count >= 1 ){
							if( graequ_frame_next >= graequ_frame_count ) graequ_frame_next = 0;
							final Drawable frame = info.graequ_anime.getFrame( graequ_frame_next );

							// The small equalizer starts at `graequ_small_offset_x` to the right
							// of the icon centre instead of being centred on it.
							final int graequ_x = (int) ( info.small_x + 0.5f + graequ_small_offset_x );
							final int graequ_draw_x = graequ_x;
							final int graequ_draw_y = view_height - padding_bottom - graequ_small_bottom - graequ_small_height;
							final int graequ_draw_r = graequ_x + graequ_small_width;
							final int graequ_draw_b = view_height - padding_bottom - graequ_small_bottom;
							frame.setBounds( graequ_draw_x, graequ_draw_y, graequ_draw_r, graequ_draw_b );

							frame.draw( canvas );
							if( callback.allowAnimation() ) getHandler().postDelayed( proc_invalidate, graequ_anime_interval );
						}
						break;

					case PLAYING_BUFFERING: // 読み込み中のテキスト
						paint.setTextAlign( Paint.Align.CENTER );
						paint.setTextSize( scaling_dp2px( 32f / 4f ) );
						paint.setColor( info.text_color );
						// The text baseline is placed below the footer line, under the small icon.
						canvas.drawText( "　バッファ中…", info.small_x, view_height - padding_bottom + scaling_dp2px( 24f / 4f ), paint );
						paint.setColor( 0xFFFFFFFF );
						break;

					case PLAYING_SILENT: // 静止画のグラフィックイコライザー
						final Bitmap x2 = info.graequ_silent;
						matrix.reset();
						// Only the height is shifted, so the left edge sits at `small_x` plus the
						// offset and the bottom edge sits at `graequ_small_bottom` above the
						// footer.
						matrix.postTranslate( 0, -x2.getHeight() );
						final float scale_x2 = (float) graequ_small_width / x2.getWidth();
						matrix.postScale( scale_x2, scale_x2 );
						matrix.postTranslate( info.small_x + graequ_small_offset_x,
							view_height - padding_bottom - graequ_small_bottom
						);
						canvas.drawBitmap( x2, matrix, paint );
						break;
					}

				}
			}
		}

	}

}
