/*
 * Runs the player screen: it shows the chosen station and area, the current program's time, title,
 * details and image over a blurred copy of that image, an optional banner, the station buttons,
 * play/pause, a volume bar with mute, and an off-timer button. Program lists arrive through
 * current_callback and play-state changes through play_listener, and both redraw through
 * show_station, which resolves the stream spec and then calls showCurrentProgram to fill the
 * program area and start image loads. proc_size_changed derives every size from the root view's
 * size. onResume registers the callbacks and starts the volume and banner polling loops, and
 * onPause removes them again.
 */
package jp.evnedor.netradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import android.support.percent.PercentLayoutHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.galdenia.util.LogCategory;
import jp.galdenia.util.UIUtil;
import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.RadiruStreamSpec;
import jp.evnedor.netradio.drawable.StateAlphaDrawable;
import jp.evnedor.netradio.drawable.VolumeProgress;
import jp.evnedor.netradio.helper.CurrentProgramInfo;
import jp.evnedor.netradio.helper.OsusumePopupHelper;
import jp.evnedor.netradio.helper.ProgramNoaTracker;
import jp.evnedor.netradio.helper.SimulBanner;
import jp.evnedor.netradio.helper.SocialParams;
import jp.evnedor.netradio.loader.LoadCallback;
import jp.evnedor.netradio.loader.LoadRequest;
import jp.evnedor.netradio.loader.LoadResult;
import jp.evnedor.netradio.view.BufferTimeIndicator;
import jp.evnedor.netradio.view.CompoundCenteredTextView;
import jp.evnedor.netradio.view.LinearLayoutEx;
import jp.evnedor.netradio.view.OnSizeChangedListener;
import jp.evnedor.netradio.view.PlayerStationButton;
import jp.or.evnedor.tracker.Tracker;

import org.json.JSONObject;

/**
 * The fragment is itself the click listener for every id in button_list, the volume bar's change
 * listener and the share dialog's callback, so those events all reach methods of this one
 * instance.
 */
@SuppressWarnings("RedundantCast")
public class FragmentPlayer extends RadiruFragmentBase
	implements View.OnClickListener
	, SeekBar.OnSeekBarChangeListener
	, DlgShareTargetFragment.Callback
{
	static final LogCategory log = new LogCategory("FragmentPlayer");


	@Override public String getScreenName(){
		return "プレイヤー画面";
	}



	/////////////////////////////////////////////////////////////////////
	// onXXXX( コールバック

	@Override public void onResume(){
		// Order matters here: the program callback is registered before show_station so later
		// program lists redraw the screen. show_station is the only call made with auto_switch
		// true, so only a resume lets a recent alarm override the station last shown.
		Tracker.trackState(getClass(),null,null);
		super.onResume();

		///////////////////////////////////////////////////////
		// フッターメニュー
		env.act.showFooterMenu(R.id.btnFooterPlayer);

		osusume_helper.onResume();

		// Paired with removeCallback in onPause, so program updates reach this screen only while
		// it is resumed.
		env.getUIBackend().program_noa_tracker.addCallback(current_callback);
		show_station(null,true,"resume");

		// volume_checker posts itself again every 333 ms, so this one call starts a loop that only
		// onPause stops.
		volume_checker.run();
		updateOffTimerIcon();
		updateSimulBanner();
	}
	
	@Override public void onPause(){
		super.onPause();
		env.getUIBackend().program_noa_tracker.removeCallback(current_callback);
		env.handler.removeCallbacks(volume_checker);
		// Passing true also clears the remembered URLs, so on the next resume showCurrentProgram
		// requests the images again even when the URL has not changed.
		cancelImageRequest(true);
		cancelBannerImageRequest(true);
		cancelUpdateSimulBanner();
		osusume_helper.onPause();
	}
	
	/**
	 * The three station buttons go through selectStation, which delays playback. The play button
	 * starts showing_station at once, or stops the stream with a user-stop reason.
	 */
	@Override public void onClick(View view){
		switch(view.getId()){
		case R.id.btnProgramDetail:
			openProgramDetail();
			break;
		case R.id.btnAlarm:
			openAlarmForm();
			break;
		case R.id.btnShare:
			SocialParams.openShareTarget(env);
			break;
		case R.id.btnSite:
			// The site and goods buttons do nothing unless a current program exists and has the
			// matching URL field filled.
			if( current_program != null
				&& ! TextUtils.isEmpty( current_program.link )
				){
				env.act.open_browser( current_program.link );
			}
			break;
		case R.id.btnNHKText:
			if( current_program != null
				&& ! TextUtils.isEmpty( current_program.url_goods )
				){
				env.act.open_browser( current_program.url_goods );
			}
			break;
		
		case R.id.btnR1:
			selectStation(RadiruStation.get(RadiruStation.INDEX_R1),true);
			break;
		case R.id.btnR2:
			selectStation(RadiruStation.get(RadiruStation.INDEX_R2),true);
			break;
		case R.id.btnFM:
			selectStation(RadiruStation.get(RadiruStation.INDEX_FM),true);
			break;
		case R.id.btnOndemand:
			env.act.openOndemand();
			break;
	
		case R.id.ibPlay:
			// playStation returns without effect when showing_station or showing_area is still
			// null, so before the first show_station a tap on play starts nothing.
			if(! env.getPlayStatus().is_playing) {
				playStation(showing_station);
			}else{
				// ユーザー操作による停止
				env.act.stream_stop(R.string.PlayStop_by_user);
			}
			break;
		case R.id.ibMute:
			toggleMute();
			break;
		
		case R.id.btnTimer:
			toggleOffTimer();
			break;
		}
	}

	// ステーション切り替え後、少し遅らせて再生を開始する
	private Handler mPlayHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Only selectStation posts these messages: what is 0 and obj is the spec, 500 ms after
			// the latest station press.
			final RadiruStreamSpec spec = (RadiruStreamSpec) msg.obj;
			getEnv().act.stream_select(spec,false,false);
		}
	};
	
	/** 
	 * 再生状況の通知が変化した時のコールバック
	 */
	RadiruFragmentEnv.Callback play_listener = new RadiruFragmentEnv.Callback(){
		// Station indexes are stored one-based in the activity (index + 1), because 0 is used for
		// the on-demand button in setStationColor. The redraw uses the spec of the stream that is
		// now playing.
		@Override public void onPlayStatusChanged(PlayStatus status,boolean is_stream_changed){
			if( is_stream_changed ){
				env.act.setLastShowStation( status.getStation().index + 1);
			}
			updateBtnPlay();
			show_station(status.getStreamSpec(env.context),false,"onPlayStatusChanged");
		}
		
		@Override public void onEvent(int event){}
	};

	/////////////////////////////////////////////////////////////////////
	// 初期化

	static final int[] button_list = new int[]{
		R.id.btnProgramDetail,
		R.id.btnAlarm,
		R.id.btnShare,
		R.id.btnSite,
		R.id.btnR1,
		R.id.btnR2,
		R.id.btnFM,
		R.id.btnOndemand,
		R.id.ibPlay,
		R.id.ibMute,
		R.id.btnTimer,
		R.id.btnNHKText,
	};

	static final int[] play_button_bg_color = new int[]{ -14852697, -5372144, -15302611, -2393317 };
	static final int[] play_button_bg_color_pressed = new int[]{ -11237956, -2801593, -10899605, -874660 };

	// 番組画像が無い時の表示
	static final ColorDrawable program_image_empty = new ColorDrawable( -14079703 );

	/** 通知された現在の番組情報のリスト */
	CurrentProgramInfo.List program_list = new CurrentProgramInfo.List();
	/**
	 * Last state reported by current_callback. onViewCreated resets it to NO_DATA.
	 */
	int data_state;

	


	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * App1.pl_int picks one of the two layout resources. The view is not attached to parent here,
	 * because attaching a fragment's view is left to the fragment manager.
	 */
	@Override public View onCreateView(LayoutInflater inflater,ViewGroup parent,Bundle savedInstanceState){
		return inflater.inflate(App1.pl_int(R.layout.frag_player,R.layout.y_frag_player),parent,false);
	}
	
	@Override public void onViewCreated(View view,Bundle savedInstanceState){
		super.onViewCreated(view,savedInstanceState);
		// -1 matches no color index, so the first setStationColor call in this new view paints
		// every color and corner.
		last_station_color = -1;
		
		buffer_indicator = (BufferTimeIndicator) view.findViewById( R.id.buffer_indicator);
		ivProgramBack = (ImageView)view.findViewById(R.id.ivProgramBack);
		llTitleBar = view.findViewById(R.id.llTitleBar);
		tvStation = (TextView)view.findViewById(R.id.tvStation);
		tvArea = (TextView)view.findViewById(R.id.tvArea);
		ivProgramImage = (ImageView)view.findViewById(R.id.ivProgramImage);
		ivBannerImage = (ImageView)view.findViewById(R.id.ivBannerImage);
		llProgramInfo = view.findViewById(R.id.llProgramInfo);
		tvProgramTime = (TextView)view.findViewById(R.id.tvProgramTime);
		tvProgramTitle = (TextView)view.findViewById(R.id.tvProgramTitle);
		btnProgramDetail = view.findViewById(R.id.btnProgramDetail);
		tvProgramDetail = (TextView)view.findViewById(R.id.tvProgramDetail);
		btnNHKText = (TextView)view.findViewById(R.id.btnNHKText);
		llShareBar = view.findViewById(R.id.llShareBar);
		btnAlarm = (CompoundCenteredTextView)view.findViewById(R.id.btnAlarm);
		btnShare = (CompoundCenteredTextView)view.findViewById(R.id.btnShare);
		btnSite = (CompoundCenteredTextView)view.findViewById(R.id.btnSite);
		llStationBar = view.findViewById(R.id.llStationBar);
		ivStationCorner1 = (ImageView)view.findViewById(R.id.ivStationCorner1);
		ivStationCorner2 = (ImageView)view.findViewById(R.id.ivStationCorner2);
		ivStationCorner3 = (ImageView)view.findViewById(R.id.ivStationCorner3);
		ivStationCorner4 = (ImageView)view.findViewById(R.id.ivStationCorner4);
		ivStationCorner5 = (ImageView)view.findViewById(R.id.ivStationCorner5);
		btnR1 = (PlayerStationButton)view.findViewById(R.id.btnR1);
		btnR2 = (PlayerStationButton)view.findViewById(R.id.btnR2);
		btnFM = (PlayerStationButton)view.findViewById(R.id.btnFM);
		btnOndemand = (PlayerStationButton)view.findViewById(R.id.btnOndemand);
		llPlayer = view.findViewById(R.id.llPlayer);
		btnPlay = (ImageButton)view.findViewById(R.id.ibPlay);
		btnMute = (ImageButton)view.findViewById(R.id.ibMute);
		seekbar = (SeekBar)view.findViewById(R.id.seekbar);
		btnTimer = (ImageButton)view.findViewById(R.id.btnTimer);

		
		// クリックリスナーを一括で設定
		viewRoot = (LinearLayoutEx) buffer_indicator.getParent();
		// Every size on the screen is computed from this root's size; the root is taken to be the
		// buffer indicator's direct parent.
		viewRoot.setOnSizeChangedListener(size_change_listener);
		// A button missing from the inflated layout is skipped. btnNHKText is also null-checked
		// everywhere else, so layouts without it still work.
		for(int id :button_list){
			View btn = view.findViewById(id);
			if(btn != null) btn.setOnClickListener(this);
		}
		
		// CompoundCenteredTextView のテキストを初期化
		setCompoundDrawablesLeft(btnAlarm,"予約",R.drawable.v5_player_icon_yoyaku);
		setCompoundDrawablesLeft(btnShare,"シェア",R.drawable.v5_player_icon_share);
		setCompoundDrawablesLeft(btnSite,"番組サイト",R.drawable.v5_player_icon_bangumi);

		btnSite.setContentDescription("番組サイト(ブラウザで表示します)ボタン");

		// ステーション選択ボタン
		btnR1.setImage( 0.83950615f,ContextCompat.getDrawable(getContext(),R.drawable.v5_common_l_r1) );
		btnR2.setImage( 0.83950615f,ContextCompat.getDrawable(getContext(),R.drawable.v5_common_l_r2) );
		btnFM.setImage( 0.83950615f,ContextCompat.getDrawable(getContext(),R.drawable.v5_common_l_fm) );
		btnOndemand.setImage( 0.83950615f,ContextCompat.getDrawable(getContext(),R.drawable.v5_common_l_kako) );
		
		
		// Paired with removeEventListener in onDestroyView.
		env.addEventListener(play_listener);
		
		// 音量調整バー
		volume_progress = VolumeProgress.create(env.dp2px(4f),env.dp2px(4f),env.dp2px(22f));
		// The progress drawable's colors are set later by setStationColor, once a station is
		// known.
		seekbar.setProgressDrawable( volume_progress );
		// The custom thumb is used only on API 21 and above; older versions keep the SeekBar's
		// default thumb.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
			seekbar.setThumb( ContextCompat.getDrawable(env.context,R.drawable.volume_thumb) );
		}

		// A new view starts with an empty program list, so nothing from an earlier view is shown
		// until the tracker calls back.
		program_list = new CurrentProgramInfo.List();
		data_state = ProgramNoaTracker.NO_DATA;
		osusume_helper = new OsusumePopupHelper( env, osusume_popup_callback );

		seekbar.setOnSeekBarChangeListener(this);
		// set_volume ignores any call made within 222 ms of this time.
		time_view_created = System.currentTimeMillis();

		// This runs on every layout pass, so the title's line count keeps up with its height after
		// any resize.
		tvProgramTitle.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout(){
				updateTitleMaxLine();
			}
		});
	}
	/**
	 * The drawable spacing is 4 dp, rounded: at density 2.0, 4 × 2.0 + 0.5 = 8.5, which truncates
	 * to 8 px.
	 */
	void setCompoundDrawablesLeft(CompoundCenteredTextView v,String text,int image_id){
		StateAlphaDrawable drawable = new StateAlphaDrawable(getResources(),image_id);
		v.setText(
			text
			, ResourcesCompat.getColorStateList(getResources(),R.color.v5_player_share_button_text,getContext().getTheme())
			, env.dp2px_int(12f)
		);
		v.setImageLeft(drawable);
		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
		v.setSpacing((int)(4f * getResources().getDisplayMetrics().density + 0.5f) );
		v.setContentDescription(text + "ボタン");
	}
	
	
	/**
	 * onPause has already run by now. The helper is disposed and set to null, so it must not be
	 * used again until onViewCreated creates a new one.
	 */
	@Override public void onDestroyView(){
		super.onDestroyView();
		
		env.removeEventListener(play_listener);
		osusume_helper.dispose();
		osusume_helper = null;
		cancelImageRequest(true);
		cancelBannerImageRequest(true);
	}
	
	/**
	 * Clears the buttons' click listeners and detaches the indicator and buttons from their
	 * parents, then drops viewRoot. releaseProgramImage(true) clears the image drawables before
	 * recycling the bitmaps.
	 */
	@Override public void onDestroy(){
		super.onDestroy();
		if(viewRoot != null){
			if( buffer_indicator != null ) buffer_indicator.setColor(0,0,null);
			removeFromParent(buffer_indicator);

			for(int id :button_list){
				View btn = viewRoot.findViewById(id);
				if(btn == null) continue;
				btn.setOnClickListener(null);
				ViewParent p = btn.getParent();
				if( p instanceof ViewGroup ){
					((ViewGroup)p).removeView(btn);
				}
			}
			viewRoot = null;
		}
		releaseProgramImage(true);
	}
	
	void removeFromParent(View v){
		if(v != null){
			((ViewGroup)v.getParent()).removeView(v);
		}
	}

	/**
	 * Calls that name the station already recorded return at once. The new station is recorded
	 * before the area check, so it is saved even when no area is known yet.
	 */
	void selectStation(RadiruStation station,boolean is_user_action){
		if( station == null ){
			log.d("selectStation: station is null");
			return;
		}
		if( station.index + 1 == env.act.getLastShowStation() ) return;

		env.act.setLastShowStation( station.index + 1 );

		if( showing_area == null ){
			log.d("selectStation: showing_area is null");
			return;
		}

		RadiruStreamSpec spec = new RadiruStreamSpec(showing_area,station);
		// The screen switches at once, but playback is debounced. If R1 and then R2 are pressed
		// within 500 ms, removeMessages drops R1's message and only R2 starts.
		show_station(spec,false,"selectStation");

		// 連続して押された場合は最後の選択だけを再生する
		mPlayHandler.removeMessages(0);
		Message msg = mPlayHandler.obtainMessage(0,spec);
		mPlayHandler.sendMessageDelayed(msg,500L);
	}

	/**
	 * Used only by the play button. It starts the stream at once with no debounce, passing true as
	 * the second argument where the delayed path passes false.
	 */
	private void playStation(RadiruStation station){
		if( station == null ) return;

		if( showing_area == null ){
			log.d("selectStation: showing_area is null");
			return;
		}

		RadiruStreamSpec spec = new RadiruStreamSpec(showing_area,station);
		getEnv().act.stream_select(spec,true,false);
	}

	/////////////////////////////////////////////////////////////////////
	// サイズ調整

	Bitmap mBitmap; // 中央の番組画像
	/**
	 * Owned by this fragment: it is recycled when a new banner replaces it.
	 */
	Bitmap mBannerBitmap; // バナー画像
	/**
	 * Built from whatever the program image currently shows, whether a loaded image or the
	 * fallback, and recycled when replaced or released.
	 */
	Bitmap mBitmapBlur; // ぼかされた背景画像

	LinearLayoutEx viewRoot;

	BufferTimeIndicator buffer_indicator;
	ImageView ivProgramBack;
	View llTitleBar;
	TextView tvStation;
	TextView tvArea;
	ImageView ivProgramImage;
	ImageView ivBannerImage;	// シミュルバナーの表示領域
	View llProgramInfo;
	TextView tvProgramTime;
	TextView tvProgramTitle;
	View btnProgramDetail;
	TextView tvProgramDetail;
	TextView btnNHKText;
	View llShareBar;
	CompoundCenteredTextView btnAlarm;
	CompoundCenteredTextView btnShare;
	CompoundCenteredTextView btnSite;
	View llStationBar;
	ImageView ivStationCorner1;
	ImageView ivStationCorner2;
	ImageView ivStationCorner3;
	ImageView ivStationCorner4;
	ImageView ivStationCorner5;
	PlayerStationButton btnR1;
	PlayerStationButton btnR2;
	PlayerStationButton btnFM;
	PlayerStationButton btnOndemand;
	View llPlayer;
	ImageButton btnPlay;
	ImageButton btnMute;
	SeekBar seekbar;
	ImageButton btnTimer;
	/**
	 * Set by showCurrentProgram, and null when the list has no program for the shown area and
	 * station. Every handler that uses it checks for null first.
	 */
	RadiruProgram current_program;

	// サイズ制御のためのデータ
	int root_w,root_h;
	
	/**
	 * Only records the size here and posts the layout work, so layout params change after the
	 * current layout pass and not during it.
	 */
	private OnSizeChangedListener size_change_listener = new OnSizeChangedListener(){
		@Override public void onSizeChanged(View view,int w,int h,int last_w,int last_h){
			root_w = w;
			root_h = h;
			env.handler.post( proc_size_changed );
		}
	};
	
	// サイズ調整
	final Runnable proc_size_changed = new Runnable(){
		// Every size is a fraction of root_h or root_w, rounded by adding 0.5 before the int cast.
		// Example with root_h = 1920: the buffer strip is 0.00837521 × 1920 + 0.5 = 16.58, so 16
		// px; the title bar is 75.58 + 0.5, so 76 px; the station text is 76 × 0.55 + 0.5 = 42.3,
		// so 42 px.
		@Override public void run(){

			////////////////////////////////////////////////////
			// 再生ステータス
			V5Style.setHeight( buffer_indicator,(int)( 0.00837521f*root_h+0.5f) );

			////////////////////////////////////////////////////
			// TOP Bar の高さ
			int title_h = (int)(root_h*0.039363485f+0.5f);
			V5Style.setHeight( llTitleBar,title_h );
			
			// ステーション名＋エリア名のテキストサイズを設定
			final float station_text_size = (int)(title_h*0.55f+0.5f);
			tvStation.setTextSize( TypedValue.COMPLEX_UNIT_PX,station_text_size);
			tvArea.setTextSize( TypedValue.COMPLEX_UNIT_PX,station_text_size);

			// TOP Barの下マージン
			{
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) llTitleBar.getLayoutParams();
				lp.bottomMargin = (int)(root_h*0.014237856f+0.5f);
				llTitleBar.setLayoutParams(lp);
			}

			////////////////////////////////////////////////////////////////
			// 番組エリア

			final float scale_program_image_width = 1.7777778f; // 16:9

			int program_area_w;
			int program_image_w;
			int program_image_h;

			// 縦画面/横画面で選択ロジックを分ける
			if( App1.isPortrait() ){
				// Portrait example with a 1080 × 1920 root: the height is 569 and the 16:9 width
				// is 1012. That is more than 0.85 × 1080 = 918, so the width becomes 918 and the
				// height 918 / 1.7777778 + 0.5 = 516.875, so 516. The program area is then 918
				// wide.
				program_image_h = (int)( 0.2964824f * root_h +0.5f);
				program_image_w = (int)( program_image_h * scale_program_image_width+ 0.5f);
				if( program_image_w > 0.85f * root_w ){
					program_image_w = (int)( ( 0.85f  * root_w )+0.5f);
					program_image_h = (int)( ( program_image_w /scale_program_image_width ) +0.5f);
				}
				// 縦画面の場合、番組エリアの幅は画像の幅ぶんだけとなる。
				program_area_w = program_image_w;

			}else{
				// 横画面の場合は画像とテキストを横に並べる
				program_area_w = (int)( root_w * 0.8f  + 0.5f);

				// 番組情報エリアから番組画像の幅と高さを逆算
				program_image_w = (program_area_w - env.dp2px_int( 12f )) / 2;
				// Landscape example with root_w = 1920 and 12 dp = 36 px: the area is 1536, the
				// image width (1536 − 36) / 2 = 750, and the height 750 / 1.7777778 + 0.5 =
				// 422.375, so 422.
				program_image_h = (int)( program_image_w /scale_program_image_width+0.5f);
			}

			// 番組エリアの横方向のオフセット
			final int limit_w = env.dp2px_int( 400f );
			// Areas wider than 400 dp are inset on both sides by half the excess. At 400 dp = 1200
			// px and an area of 1536, the share bar gets 168 px of side padding.
			final int offset_w = ( program_area_w > limit_w ? (program_area_w - limit_w) /2 : 0 );

			// showCurrentProgram swaps which view each field points to, so the 16:9 size always
			// goes to the view whose id is ivBannerImage. Without a banner that view holds the
			// program image, and with a banner it holds the banner.
			if( ivProgramImage.getId() == R.id.ivBannerImage ){
				// 番組画像
				{
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)ivProgramImage.getLayoutParams();
					lp.width = program_image_w;
					lp.height = program_image_h;
					ivProgramImage.setLayoutParams(lp);
				}
			}else{
				// バナーイメージ
				{
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)ivBannerImage.getLayoutParams();
					lp.width = program_image_w;
					lp.height = program_image_h;
					ivBannerImage.setLayoutParams(lp);
				}
			}

			// 番組情報エリア（テキストエリア）
			{
				ViewGroup.MarginLayoutParams lp;
				lp = (ViewGroup.MarginLayoutParams)llProgramInfo.getLayoutParams();
				lp.width = program_area_w;
				llProgramInfo.setLayoutParams(lp);
			}
			// 番組情報エリアの下のシェアバー等
			{
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) llShareBar.getLayoutParams();
				lp.width = program_area_w;
				lp.bottomMargin = (int)( 0.022613065f * root_h+0.5f);
				llShareBar.setLayoutParams(lp);
				llShareBar.setPadding(offset_w,0,offset_w,0);
			}

			////////////////////////////////////////////////////////
			// ステーションボタンエリア

			final float scale_station_button_w = 1.0987654f;

			// Example with a 1080-wide, 1920-tall root and 5 dp = 15 px: the height is 261 and the
			// width 287. Since 287 × 4 + 75 = 1223 is more than 1080, the width becomes (1080 −
			// 75) / 4 = 251 and the height 251 / 1.0987654 + 0.5, so 228.
			int station_button_h = (int)(root_h*0.1356784f+0.5f);
			int station_button_w = (int)(station_button_h*scale_station_button_w+0.5f);
			// Five gaps of 5 dp: one on each side and three between the four buttons.
			final int station_margin = env.dp2px_int( 5f ) * 5;

			// 画面の幅に収まらない場合はボタンを縮小する
			if( station_button_w * 4 + station_margin > root_w ){
				station_button_w = (root_w - station_margin) / 4;
				station_button_h = (int)(station_button_w/scale_station_button_w+0.5f);
			}

			V5Style.setHeight(llStationBar,station_button_h);
			V5Style.setWH(btnR1,station_button_w,station_button_h);
			V5Style.setWH(btnR2,station_button_w,station_button_h);
			V5Style.setWH(btnFM,station_button_w,station_button_h);
			V5Style.setWH(btnOndemand,station_button_w,station_button_h);

			////////////////////////////////////////////////////////
			// プレイヤーエリア（アプリ下部）

			{
				// プレイヤーエリア全体の高さを設定
				final int player_area_h = (int)(root_h*0.1281407f+0.5f);
				// With root_h = 1920 the player area is 246 px, the play button 154 px and its
				// right margin 23 px.
				V5Style.setHeight(llPlayer, player_area_h );
				final float player_area_hf = player_area_h;

				final int play_button_size = (int)(0.627451f*player_area_hf+0.5f);
				final int play_button_margin = (int)(0.09150327f*player_area_hf+0.5f);

				// 再生ボタンを配置
				{
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnPlay.getLayoutParams();
					lp.width = lp.height = play_button_size;
					lp.rightMargin = play_button_margin;
					btnPlay.setLayoutParams(lp);
				}

				// プレイヤーエリア左右のパディング
				{
					int play_area_padding = env.dp2px_int( 12f );
					// Centres a block 7.447 times the player height wide. With a 246 px area that
					// block is 1832, so on a 1080-wide root the offset is negative and the padding
					// stays at 12 dp; on wide roots the larger offset wins.
					int offset_w2 = (root_w - (int)(player_area_hf*7.4470587f+0.5f))/2;
					if( offset_w2 > play_area_padding ){
						play_area_padding = offset_w2;
					}

					llPlayer.setPadding(play_area_padding,0,play_area_padding,0);
				}
			}
	
		}
	};
	
	////////////////////////////////////////////////////////
	// 番組画像の表示

	int program_image_width = 1280;
	
	final LoadCallback program_image_callback = new LoadCallback(){
		// The request is cleared first on both paths, so showCurrentProgram sees no load pending.
		// hasView stops a late result from touching views of a destroyed layout.
		@Override public void onError(int result){
    		image_request = null;
			if( !hasView ) return;

			showProgramFallbackImage( "loading cancelled" );
		}
		@Override public void onDataLoaded(LoadResult result){
    		image_request = null;
			if( !hasView ) return;

			// Any result that is not a File counts as a failure and shows the fallback image.
			if( !(result.data instanceof File) ){
				showProgramFallbackImage( "load error." );
				return;
			}
			//noinspection ConstantConditions
			String file_path = ((File)result.data).getAbsolutePath();
			
			// decodeFile returns null for a file that is missing or cannot be decoded, and that
			// case also falls back.
			Bitmap new_bitmap = BitmapFactory.decodeFile(file_path);
			if( new_bitmap == null ){
				showProgramFallbackImage( "decode error." );
				return;
			}
			
			// 新しい画像をセットしてから古い画像を解放する
			Bitmap old_bitmap = mBitmap;
			ivProgramImage.setImageBitmap( new_bitmap );
			mBitmap = new_bitmap;
			if( old_bitmap != null ) old_bitmap.recycle();

			old_bitmap = mBitmapBlur;
			new_bitmap = V5Style.blur( getContext(), new_bitmap,0 );
			BitmapDrawable d = new BitmapDrawable(getResources(), new_bitmap);
			d.setFilterBitmap( true );
			ivProgramBack.setImageDrawable(d);
			mBitmapBlur = new_bitmap;
			if( old_bitmap != null ) old_bitmap.recycle();
		}
	};

	/**
	 * The load in progress for the program image, or null when none is pending.
	 */
	LoadRequest image_request;
	/**
	 * URL of the program image last requested or shown. When it is null, the next
	 * showCurrentProgram requests the image again, even for the same URL.
	 */
	String last_image_url;
	
	final LoadCallback banner_image_callback = new LoadCallback(){
		// Mirrors program_image_callback for the banner, except that no blurred copy is made.
		@Override public void onError(int result){
			banner_image_request = null;
			if( !hasView ) return;

			showBannerFallbackImage( "loading cancelled" );
		}
		@Override public void onDataLoaded(LoadResult result){
			banner_image_request = null;
			if( !hasView ) return;

			if( !(result.data instanceof File) ){
				showBannerFallbackImage( "load error." );
				return;
			}
			//noinspection ConstantConditions
			String file_path = ((File)result.data).getAbsolutePath();

			Bitmap new_bitmap = BitmapFactory.decodeFile(file_path);
			if( new_bitmap == null ){
				showBannerFallbackImage( "decode error." );
				return;
			}

			// 新しい画像をセットしてから古い画像を解放する
			Bitmap old_bitmap = mBannerBitmap;
			ivBannerImage.setImageBitmap( new_bitmap );
			mBannerBitmap = new_bitmap;
			if( old_bitmap != null ) old_bitmap.recycle();
		}
	};
	
	/**
	 * The banner load in progress, and the URL last requested or shown for the banner. They follow
	 * the same rules as image_request and last_image_url.
	 */
	LoadRequest banner_image_request;
	String last_banner_image_url;
	

	/////////////////////////////////////////////////////////////////////
	// 番組表更新のコールバック
	
	final ProgramNoaTracker.Callback current_callback = new ProgramNoaTracker.Callback(){
		// The tracker's list and state replace the old ones outright, and the redraw uses the spec
		// of the stream that is playing.
		@Override public void showProgramNoa(CurrentProgramInfo.List program_list,int data_state){
			log.d("ProgramNoaLoader.Callback showProgramNoa: state=" + data_state);
			FragmentPlayer.this.data_state = data_state;
			FragmentPlayer.this.program_list = program_list;
			show_station(null,false,"showProgramNoa");
		}
	};
	
	/////////////////////////////////////////////////////////////////////
	// ステーション、エリア等、選択状態の表示に関するコード

	/** 現在表示中のStationとArea */
	RadiruStation showing_station;
	/**
	 * Set by show_station from the spec. showing_station changes only when a station from 1 to 3
	 * is shown, so it can stay null until then.
	 */
	RadiruArea showing_area;
	
	/** 最後に表示に反映したステーション色のインデックス */
	int last_station_color = -1;
	
	/**
	 * Called from show_station and play_listener, so the icon and spoken label follow every change
	 * in play state.
	 */
	private void updateBtnPlay(){
		if( env.getPlayStatus().is_playing ){
			btnPlay.setImageResource(R.drawable.btn_pause);
			btnPlay.setContentDescription("再生停止");
		}else{
			btnPlay.setImageResource(R.drawable.v5_player_play);
			btnPlay.setContentDescription("再生開始");
		}
	}

	private Runnable getSimulBannerRunnable = new Runnable() {
		@Override
		public void run() {
			SimulBanner.downloadSimulBannerData(getContext(), new SimulBanner.Callback() {
				@Override
				public void onSuccess() {
					// On success the program area is redrawn with the new banner data and the next
					// fetch is scheduled, on the UI thread and only while resumed. On error, or
					// after onPause, polling stops until updateSimulBanner runs again on the next
					// resume.
					env.handler.post(showCurrentProgramRunnable);
				}

				@Override
				public void onError() {
					cancelUpdateSimulBanner();
				}
			});
		}
	};

	/**
	 * A banner fetch can finish after the fragment has paused. This check keeps such a late
	 * success from redrawing or scheduling the next fetch.
	 */
	private Runnable showCurrentProgramRunnable = new Runnable() {
		@Override
		public void run() {
			if( ! isResumed() ) return;
			showCurrentProgram(showing_station);
			updateSimulBanner();
		}
	};

	/**
	 * Cancelling first keeps at most one fetch pending, however often this runs. The delay comes
	 * from SimulBanner.getInterval.
	 */
	private void updateSimulBanner() {
		cancelUpdateSimulBanner();

		long interval = SimulBanner.getInterval(getContext());
		env.handler.postDelayed(getSimulBannerRunnable, interval);
	}

	private void cancelUpdateSimulBanner() {
		env.handler.removeCallbacks(getSimulBannerRunnable);
	}

	/**
	 * ステーションボタンの読み上げ用の説明を設定する。
	 */
	private void setStationDescription(PlayerStationButton b,RadiruStation station,RadiruStation playing){

		// A null station marks the on-demand button. For the other buttons, playing must be
		// non-null, because it is compared by index.
		if(station == null){
			b.setContentDescription("聴き逃しを聴くボタン");
		}else if(station.index == playing.index ){
			b.setContentDescription( "選択中の" + station.name_read + " プレイヤー ボタン" );
		}else{
			b.setContentDescription( station.name_read + " プレイヤー ボタン" );
		}
		
	}
	
	void show_station(RadiruStreamSpec ss,boolean auto_switch,String from){
		
		// The buffer indicator shows buffer_current / buffer_max (for example 3 of 10 gives 0.3)
		// only when the shown station is the one playing, playback runs, there is no underrun and
		// buffer_max is positive. Otherwise it shows 0. Any exception is printed and swallowed,
		// which can leave the screen partly updated.
		try{
			log.d("show_station from %s",from);	
			
			// ステーションの選択ボタンを更新
			final PlayStatus ps = getEnv().getPlayStatus();
			// With no spec passed, the playing stream's spec is used. If even that is missing,
			// nothing on the screen changes.
			if( ss == null ){
				ss = ps.getStreamSpec(env.context);
				if( ss == null ){
					log.e( "showBufferIndicator: missing playing stream." );
					return;
				}
			}
			showing_area = ss.area;

			// One-based index from the activity: 1 to 3 are the stations, 0 is on-demand.
			int station_index = env.act.getLastShowStation();
			boolean is_playing = ps.is_playing;
			// The playing highlight follows the spec's station, while colors and program follow
			// station_index, so the two can point at different stations.
			btnR1.setPlaying( is_playing && ss.station.index == RadiruStation.INDEX_R1 );
			btnR2.setPlaying( is_playing && ss.station.index == RadiruStation.INDEX_R2 );
			btnFM.setPlaying( is_playing && ss.station.index == RadiruStation.INDEX_FM );
			updateBtnPlay();

			setStationDescription(btnR1,RadiruStation.get(RadiruStation.INDEX_R1),ss.station);
			setStationDescription(btnR2,RadiruStation.get(RadiruStation.INDEX_R2),ss.station);
			setStationDescription(btnFM,RadiruStation.get(RadiruStation.INDEX_FM),ss.station);
			setStationDescription(btnOndemand,null,null);



			// The alarm wins only if it played after the user's last station change. Example: the
			// user picks station 1, and later an alarm plays with selector 3; station_index
			// becomes 3 and is saved. With no alarm recorded, last_alarm_played defaults to 0.
			if( auto_switch ){
				SharedPreferences pref = UIUtil.pref(env.context);
				long last_alarm_played = pref.getLong("last_alarm_played",0);
				int last_alarm_played_selector_index = pref.getInt("last_alarm_played_selector_index",-1);

				// 最後のアラーム動作と、最後にユーザが設定したステーションの順序を比べる
				long last_alarm_changed = last_alarm_played;
				long last_user_changed = env.act.getLastShowStationChanged();

				// アラーム時刻の方が新しい場合…
				if( last_alarm_changed > last_user_changed
					&& station_index != last_alarm_played_selector_index
				){
					station_index = last_alarm_played_selector_index;
					env.act.setLastShowStation( station_index );
				}
			}

			// ステーション関連の表示
			setStationColor(station_index, ss.area);
			
			if( station_index >= 1 ){
				if( Build.VERSION.SDK_INT < 21 && App1.isLandscape() ){
					long delay = ( Build.VERSION.SDK_INT < 16 ? 333L : 166L );
					for(int i = 0; i<4; i++ ){
						env.handler.postDelayed(
							new Runnable(){
								@Override public void run(){
								}
							},delay
						);
						delay += delay >> 1;
					}
				}
			}else{
				trackOndemandPage();
			}

			// バッファインジケータの再表示
			if( ps.last_spec.station_index + 1 != station_index ){
				// ステーションが異なる
				buffer_indicator.setBufferTime(0);
			}else if( ! ps.is_playing ){
				// 再生が終了している
				buffer_indicator.setBufferTime(0);
			}else if( ps.buffer_underrun ){
				// バッファアンダーランなのでバッファ残量0
				buffer_indicator.setBufferTime(0);
			}else if( ps.buffer_max <= 0 ){
				// バッファサイズ不明
				buffer_indicator.setBufferTime(0);
			}else{
				// 現在のバッファ率で計算
				buffer_indicator.setBufferTime( (float)ps.buffer_current / (float)ps.buffer_max );
			}
			
			// Only indexes 1 to 3 map to stations (index − 1 gives 0 to 2). On-demand (0) keeps
			// the program from the station shown before.
			if(station_index >= 1 && station_index < 4 ){
				// 選択中のステーションの番組情報を表示
				if( showing_area != null ){
					showCurrentProgram(showing_station = RadiruStation.get(station_index - 1));
				}
			}
		}catch(Throwable ex){
			// The catch covers every step above, so a failure anywhere stops the rest of the
			// redraw.
			ex.printStackTrace();
		}
	}

	/**
	 * 選択中のステーションに応じて表示の色を変更する。
	 */
	private void setStationColor(int station_color,RadiruArea area){
		// The area name is refreshed on every call, but the colors only when the index changes.
		// V5Style's arrays are indexed by the same value: 0 for on-demand and 1 to 3 for the
		// stations. At 0 the station name is left as it was.
		tvArea.setText( area.name );
		if( station_color == last_station_color ) return;
		last_station_color = station_color;

		if( station_color > 0 ){
			RadiruStation station = RadiruStation.get( station_color - 1 );
			tvStation.setText( station.name );
			tvStation.setContentDescription( station.name_read );
		}
		tvStation.setBackgroundColor( V5Style.station_color_normal[station_color] );
		tvArea.setBackgroundColor( V5Style.station_color_dark[station_color] );
		tvProgramTime.setTextColor( V5Style.station_color_text[station_color] );
		if( btnNHKText != null ) btnNHKText.setTextColor( V5Style.station_color_text[station_color] );
		llPlayer.setBackgroundColor( V5Style.station_color_normal[station_color] );
		btnPlay.setBackgroundResource( V5Style.play_button_bg[station_color] );
		buffer_indicator.setColor(
			V5Style.station_color_light[station_color]
			,V5Style.station_color_dark[station_color]
			,buffer_indicator_callback
		);
		volume_progress.setColor(
			V5Style.station_color_dark[station_color]
			,V5Style.station_color_light[station_color]
		);
		// Redraws the seek bar so the progress colors just set appear.
		seekbar.invalidate();

		// 選択中のステーションの左右の角
		ivStationCorner1.setImageResource(
			station_color == 1 ? R.drawable.v5_r1_b_l
			: R.drawable.v5_corner_empty
		);
		// The five corner images sit at the edges around R1, R2, FM and on-demand. The selected
		// button gets a left and a right piece: 1 uses corners 1 and 2, 2 uses 2 and 3, 3 uses 3
		// and 4, and 0 uses 4 and 5. Every other corner is empty.
		ivStationCorner2.setImageResource(
			station_color == 1 ? R.drawable.v5_r1_b_r
			: station_color == 2 ? R.drawable.v5_r2_b_l
			: R.drawable.v5_corner_empty
		);
		ivStationCorner3.setImageResource(
			station_color == 2 ? R.drawable.v5_r2_b_r
			: station_color == 3 ? R.drawable.v5_fm_b_l
			: R.drawable.v5_corner_empty
		);
		ivStationCorner4.setImageResource(
			station_color == 3 ? R.drawable.v5_fm_b_r
			: station_color == 0 ? R.drawable.v5_kako_b_l
			: R.drawable.v5_corner_empty
		);
		ivStationCorner5.setImageResource(
			station_color == 0 ? R.drawable.v5_kako_b_r
			: R.drawable.v5_corner_empty
		);
	}
	
	void trackOndemandPage(){
	}

	public void openOndemandProgramList(JSONObject params){
	}

	// On-demand audio has a screen of its own (FragmentOndemand), so this screen never selects it.
	public boolean isOndemandSelected(){
		return false;
	}

	public void onSideMenuClosed(){
	}
	
	private void showCurrentProgram(RadiruStation station){
		///////////////////////////////////////////////////////////
		// 番組の表示
		
		this.current_program = program_list.findProgram( showing_area, station );
		// With no program, release_image false puts the empty color in both image views. The
		// bitmaps are recycled and both loads cancelled, the buttons are disabled and the texts
		// hidden.
		if( current_program == null ){
			log.d("showCurrentProgram: missing program. remove image.");
				
			releaseProgramImage( false );

			btnShare.setEnabled( false );
			btnSite.setEnabled( false );
			btnAlarm.setEnabled( false );
				
			if( tvProgramTime != null ) tvProgramTime.setVisibility(View.INVISIBLE);
			if( tvProgramTitle != null ) tvProgramTitle.setVisibility(View.INVISIBLE);
			if( btnProgramDetail != null ) btnProgramDetail.setVisibility(View.INVISIBLE);
			if( tvProgramDetail != null ) tvProgramDetail.setVisibility(View.GONE);
			if( btnNHKText != null ) btnNHKText.setVisibility(View.GONE);
			if( ivProgramImage != null ) ivProgramImage.setVisibility(View.INVISIBLE);
			if( ivBannerImage != null ) ivBannerImage.setVisibility(View.INVISIBLE);
			return;
		}

		// シミュルバナーの有無をチェック
		final SimulBanner bannerData = SimulBanner.getSimulBanner(env.context, current_program.id);
		// With a banner, the fields point at the views with their own ids and the time text
		// shrinks to 55% width to make room. Without one (the else branch), the fields are
		// swapped: the program image goes into the banner-id view and the other view is hidden.
		// proc_size_changed and the fallback methods use whatever the fields point to.
		if (bannerData != null) {
			if (getView() != null) {
				this.ivProgramImage = (ImageView) getView().findViewById(R.id.ivProgramImage);
				this.ivBannerImage = (ImageView)getView().findViewById(R.id.ivBannerImage);

				PercentLayoutHelper.PercentLayoutParams lp
					= (PercentLayoutHelper.PercentLayoutParams) tvProgramTime.getLayoutParams();
				PercentLayoutHelper.PercentLayoutInfo info = lp.getPercentLayoutInfo();
				info.widthPercent = 0.55f;
				tvProgramTime.requestLayout();
				tvProgramTitle.requestLayout();

				if (ivBannerImage != null) {
					ivBannerImage.setVisibility( View.VISIBLE );
				}
			}

			// 前回と異なるバナーが設定されているなら画像のダウンロードをキャンセルする
			if (banner_image_request != null) {
				// A load of the same banner URL is left running; a load of a different one is
				// cancelled, and that also clears the remembered URL.
				if (bannerData.getBanner().equals(last_banner_image_url)) {
					// 既に同じ画像がロード中なのでキャンセルしない
					log.d("showCurrentProgram: continues previous banner loading.");
				} else {
					log.d("showCurrentProgram: cancel previous banner loading.");
					cancelBannerImageRequest(true);
				}
			}

			if (bannerData.getBanner().equals(last_banner_image_url)) {
				log.d("showCurrentProgram: skip image update. same image will be shown.");
			} else {
				// The fallback clears last_banner_image_url, so it must run before the new URL is
				// stored below. Otherwise the stored URL would be wiped.
				showBannerFallbackImage("default settings");

				ivBannerImage.setContentDescription(bannerData.getAlt() + " ブラウザで表示します");

				// バナーにOnClickを設定
				ivBannerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The click listener captures this bannerData, so each new banner installs
						// a new listener with its own link.
						env.act.open_browser(bannerData.getLink());
					}
				});

				last_banner_image_url = bannerData.getBanner();
				banner_image_request = env.getUIBackend().program_image_loader.addRequest(
					bannerData.getBanner()
					,banner_image_callback
				);
			}
		} else {
			if (getView() != null) {
				this.ivProgramImage = (ImageView) getView().findViewById(R.id.ivBannerImage);
				this.ivBannerImage = (ImageView) getView().findViewById(R.id.ivProgramImage);

				PercentLayoutHelper.PercentLayoutParams lp
					= (PercentLayoutHelper.PercentLayoutParams) tvProgramTime.getLayoutParams();
				PercentLayoutHelper.PercentLayoutInfo info = lp.getPercentLayoutInfo();
				info.widthPercent = 1.0f;
				tvProgramTime.requestLayout();
				tvProgramTitle.requestLayout();

				if (ivBannerImage != null) {
					ivBannerImage.setVisibility( View.GONE );
				}
			}

			// With no banner, a pending banner load is cancelled, and the fallback then clears the
			// remembered banner URL.
			if (banner_image_request != null) {
				banner_image_request.cancel();
				banner_image_request = null;
			}

			showBannerFallbackImage("no banner data");
		}
		if( tvProgramTime != null ) tvProgramTime.setVisibility(View.VISIBLE);
		if( tvProgramTitle != null ) tvProgramTitle.setVisibility(View.VISIBLE);
		if( btnProgramDetail != null ) btnProgramDetail.setVisibility(View.VISIBLE);
		if( tvProgramDetail != null ) tvProgramDetail.setVisibility(View.VISIBLE);
		if( ivProgramImage != null ) ivProgramImage.setVisibility(View.VISIBLE);

		// The image views may have just swapped roles, so sizes are computed again after this
		// pass.
		env.handler.post(proc_size_changed);


		// The duration comes from milliseconds by integer division, which truncates: a program of
		// 3,000,000 ms shows （50分）, and 89,999 ms would show 1.
		tvProgramTime.setText(
			RadiruProgram.formatTimeRange( current_program.time_start ,current_program.time_end , RadiruProgram.FORMAT_OMIT_END_AMPM )
				.join2("", " - "
					, "（"+ Math.round( (current_program.time_end -  current_program.time_start)/ 60L/1000L ) )
				+"分）");
		

		// A non-empty filler field marks a filler program: share, site and alarm are disabled and
		// the goods button is hidden.
		if( ! TextUtils.isEmpty( current_program.filler ) ){
			// フィラー番組の場合、ボタンを全てグレーアウトする
			btnShare.setEnabled( false );
			btnSite.setEnabled( false );
			btnAlarm.setEnabled( false );
			if( btnNHKText != null ) btnNHKText.setVisibility( View.GONE );
		}else{
			btnAlarm.setEnabled( true );
			btnShare.setEnabled( true );
			// The site button is enabled only when a link exists, which matches the check in
			// onClick.
			btnSite.setEnabled( ! TextUtils.isEmpty( current_program.link ) );
			if( btnNHKText != null )
				btnNHKText.setVisibility(  ! TextUtils.isEmpty( current_program.url_goods )?View.VISIBLE:View.GONE );
		}

		// 番組表題の表示
		final String title = current_program.title;
		if( TextUtils.isEmpty( title ) ){
			tvProgramTitle.setText("");

		}else{
			tvProgramTitle.setText( title );
		}

		// 番組詳細の表示
		if( tvProgramDetail != null )
			tvProgramDetail.setText( current_program.getContent( env.act ) );
		

		// Without an image URL, any pending load is cancelled and the fallback is shown. The
		// fallback also clears last_image_url.
		if( TextUtils.isEmpty( current_program.url_programimage ) ){
			// イメージURLが無い場合、フォールバック画像を表示
			if( image_request != null ){
				image_request.cancel();
				image_request = null;
			}
			showProgramFallbackImage( "no image url. also previous loading cancelled." );
		}else{
			// Same rules as the banner: a load of the same URL continues, and a different URL is
			// cancelled. Failures and fallbacks clear last_image_url, so a URL that failed is
			// tried again on the next call.
			if( image_request != null ){
				if( current_program.url_programimage.equals(last_image_url) ){
					// 既に同じ画像がロード中なのでキャンセルしない
					log.d("showCurrentProgram: continues previous loading.");
				}else{
					log.d("showCurrentProgram: cancel previous loading.");
					cancelImageRequest(true);
				}
			}

			if( current_program.url_programimage.equals(last_image_url) ){
				log.d("showCurrentProgram: skip image update. same image will be shown.");
			}else{
				last_image_url = current_program.url_programimage;
				image_request = env.getUIBackend().program_image_loader.addRequest(
					current_program.url_programimage
					,program_image_callback
				);
			}
		}

		//////////////////////////////////////////////////////////
		// AndroidAuto用のtmp保存
		SharedPreferences.Editor edit = env.context.getSharedPreferences(  "AA_TEMP",Context.MODE_PRIVATE ).edit();
		// Each program shown rewrites the AA_TEMP preferences. aa_vinfo2 holds the station's alarm
		// id and the area's station code, separated by a comma.
		edit.putString("aa_vinfo1",current_program.aa_title);
		edit.putString("aa_vinfo2",station.alarm_id+","+RadiruStation.getStationCode(showing_area.id) );

		// ミリ秒単位の表現から、ISO8601フォーマットに変換
		Calendar calstart = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
		// Times are read in the Asia/Tokyo zone, and the fixed +09:00 suffix matches it.
		// Calendar.MONTH is zero-based, hence +1. A start at 09:05:00 gives a time part of
		// T09:05:00+09:00.
		calstart.setTimeInMillis( current_program.time_start );
		final String start_timestamp = String.format("%4d-%02d-%02dT%02d:%02d:%02d+09:00"
			,calstart.get(Calendar.YEAR)
			,calstart.get(Calendar.MONTH)+1
			,calstart.get(Calendar.DATE)
			,calstart.get(Calendar.HOUR_OF_DAY)
			,calstart.get(Calendar.MINUTE)
			,calstart.get(Calendar.SECOND)
		);

		Calendar calend = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
		calend.setTimeInMillis( current_program.time_end );
		final String end_timestamp = String.format("%4d-%02d-%02dT%02d:%02d:%02d+09:00"
			,calend.get(Calendar.YEAR)
			,calend.get(Calendar.MONTH)+1
			,calend.get(Calendar.DATE)
			,calend.get(Calendar.HOUR_OF_DAY)
			,calend.get(Calendar.MINUTE)
			,calend.get(Calendar.SECOND)
		);
		// aa_vinfo4 joins the start and end timestamps with an underscore.
		edit.putString("aa_vinfo4",start_timestamp + "_" + end_timestamp);

		// With no program id, aa_vinfo3 gets the start date as year, month and day digits followed
		// by 99999.
		if( current_program.id == null || current_program.id.equals("") ) {
			edit.putString("aa_vinfo3",String.format("%4d%02d%02d99999"
				,calstart.get(Calendar.YEAR)
				,calstart.get(Calendar.MONTH)+1
				,calstart.get(Calendar.DATE)
			));
		} else {
			edit.putString("aa_vinfo3" ,current_program.id );
		}
		// commit writes synchronously on this thread, so the values are stored before the method
		// returns.
		edit.commit();
	}

	/**
	 * true clears the drawables (used on destroy); false shows the empty color (used when no
	 * program exists). The drawables and background are replaced before the bitmaps are recycled.
	 * Both loads are cancelled and their URLs reset, so the next program loads its images again.
	 */
	private void releaseProgramImage(boolean release_image){

		if( ivProgramImage != null){
			ivProgramImage
				.setImageDrawable(
					release_image ? null : program_image_empty
				);
		}

		if (ivBannerImage != null) {
			ivBannerImage
				.setImageDrawable(
					release_image ? null : program_image_empty
				);
		}

		if( ivProgramBack != null ) ivProgramBack.setImageDrawable(null);
		if( mBitmap != null ){
			mBitmap.recycle();
			mBitmap = null;
		}
		if( mBitmapBlur != null ){
			mBitmapBlur.recycle();
			mBitmapBlur = null;
		}

		cancelImageRequest( true );
		cancelBannerImageRequest( true );
	}

	/**
	 * A pending request always clears the URL, whatever the flag, because the image it named never
	 * arrived.
	 */
	void cancelImageRequest(boolean resetLastImageURL){
		if( image_request != null ){
			image_request.cancel();
			image_request = null;
			last_image_url = null;
		}
		if( resetLastImageURL ) last_image_url = null;
	}

	/**
	 * Same rules as cancelImageRequest, applied to the banner's request and URL.
	 */
	void cancelBannerImageRequest(boolean resetLastImageURL) {
		if (banner_image_request != null) {
			banner_image_request.cancel();
			banner_image_request = null;
			last_banner_image_url = null;
		}
		if (resetLastImageURL) last_banner_image_url = null;
	}

	/**
	 * The view's width picks the fallback resource. Before the first layout the width is 0, so the
	 * last known width is used (1280 at start). The drawable is cast to BitmapDrawable to build
	 * the blur, and showing_station must be non-null.
	 */
	private void showProgramFallbackImage(String reason){
		log.d("showCurrentProgram: show fallback image: reason=%s",reason);
		last_image_url = null;
		// フォールバック画像をセットしてぼかし画像を生成
		int w = ivProgramImage.getWidth();
		if( w>0 ) program_image_width = w;
		Drawable dra = ContextCompat.getDrawable( getContext(), ActRoot.getProgramFallbackImageId(showing_station.index,program_image_width));
		ivProgramImage.setImageDrawable( dra );
		Bitmap old_bitmap = mBitmapBlur;
		Bitmap new_bitmap = V5Style.blur( getContext(),((BitmapDrawable)dra).getBitmap(),0 );
		BitmapDrawable d = new BitmapDrawable(getResources(), new_bitmap);
		d.setFilterBitmap( true );
		ivProgramBack.setImageDrawable(d);
		mBitmapBlur = new_bitmap;
		if( old_bitmap != null ) old_bitmap.recycle();
	}

	/**
	 * Shares program_image_width with the program fallback and makes no blurred background.
	 */
	private void showBannerFallbackImage(String reason) {
		log.d("showCurrentProgram: show fallback image: reason=%s",reason);
		last_banner_image_url = null;
		// フォールバック画像をセット
		int w = ivBannerImage.getWidth();
		if( w>0 ) program_image_width = w;
		Drawable dra = ContextCompat.getDrawable( getContext(), ActRoot.getProgramFallbackImageId(showing_station.index,program_image_width));
		ivBannerImage.setImageDrawable( dra );
	}

	/**
	 * Returning false leaves the back press unhandled by this screen.
	 */
	@Override public boolean handleBackPressed(){
		return false;
	}

	public void handleMenuPressed(){
	}

	////////////////////////////////////////////////////////////
	// プレイヤーボタンの類

	private void openProgramDetail(){

		// Detail needs an area, a station and a program. A missing one is logged and the tap
		// ignored.
		if( showing_area == null ){
			log.d("openProgramDetail: missing showing_area");
			return;
		}
		if( showing_station == null ){
			log.d("openProgramDetail: missing showing_station");
			return;
		}
		if( current_program == null ){
			log.d("openProgramDetail: missing current_program");
			return;
		}

		env.act.page_push( FragmentProgramDetail.create(
			env.act
			,true
			, current_program
			, new RadiruStreamSpec(showing_area,showing_station)
		));
	}

	/**
	 * The alarm form gets the area id, the station index, the program start time and the title,
	 * after the same three checks as openProgramDetail.
	 */
	private void openAlarmForm(){
		if( showing_area == null ){
			log.d("openAlarmForm: missing showing_area");
			return;
		}
		if( showing_station == null ){
			log.d("openAlarmForm: missing showing_station");
			return;
		}
		if( current_program == null ){
			log.d("openAlarmForm: missing current_program");
			return;
		}

		env.act.page_push( FragmentAlarmForm.create(
			showing_area.id
			,showing_station.index
			,current_program.time_start
			,current_program.title
		));
	}

	// 共有先が選ばれた
	@Override public void onButton(int target){
		// Called with the target picked in the dialog that SocialParams.openShareTarget opened
		// from the share button.
		SocialParams.openSocialTarget(env,current_program,showing_station,showing_area,false,target,false);
	}

	@Override public void onDismiss(){
	}


	///////////////////////////////////////////////////////////////////
	// スリープタイマのUI

	static class OffTimerChoice {
		/**
		 * Fields of one off-timer option; value is in seconds, and Integer.MAX_VALUE means no
		 * timer.
		 */
		final int image_id; // ボタンの画像
		final int value; // タイマーの値(秒)
		final String text_button; // タイマー値の説明
		final String text_change; // 切り替え時のメッセージ
		OffTimerChoice(int image_id,int value,String text_button,String text_change){
			this.image_id = image_id;
			this.value = value;
			this.text_button = text_button;
			this.text_change = text_change;
		}
	}


	// オフタイマーのリスト
	static final OffTimerChoice[] off_timer_list = {
		new OffTimerChoice(
			R.drawable.v5_player_timer_off
			, Integer.MAX_VALUE
			, "なし"
			,"オフタイマーを解除しました"
		),
		new OffTimerChoice(
			R.drawable.v5_player_timer_15
			, 900
			, "15分"
			,"オフタイマーを15分にしました"
		),
		new OffTimerChoice(
			R.drawable.v5_player_timer_30
			, 1800
			,"30分"
			,"オフタイマーを30分にしました"
		),
		new OffTimerChoice(
			R.drawable.v5_player_timer_60
			, 3600
			, "60分"
			,"オフタイマーを60分にしました"
		),
		new OffTimerChoice(
			R.drawable.v5_player_timer_120
			, 7200
			, "120分"
			,"オフタイマーを120分にしました"
		),
	};

	/**
	 * Stored values of 0x3fffffff or more, including the Integer.MAX_VALUE default, count as no
	 * timer. Otherwise the loop stops at the entry whose value matches.
	 */
	void updateOffTimerIcon(){
		if( btnTimer == null ) return;

		// Uses the same preference key that toggleOffTimer writes.
		int current_value = UIUtil.pref(env.context).getInt( "offtimer_seconds", Integer.MAX_VALUE );
		log.d( "updateOffTimerIcon: current_value=%s",current_value );

		OffTimerChoice otc = off_timer_list[0]; // 0はタイマー無し
		if( current_value < 0x3fffffff ){
			for( OffTimerChoice i : off_timer_list ){
				otc = i;
				if( current_value == i.value ){
					break;
				}
			}
		}
		btnTimer.setImageResource( otc.image_id );
		btnTimer.setContentDescription(
			String.format( "オフタイマー切り替え、現在は%s",otc.text_button )
		);
	}

	/**
	 * オフタイマーの値を次の選択肢に切り替える.
	 */
	private void toggleOffTimer(){
		// オフタイマーの現在値を取得
		int current_value = UIUtil.pref(env.context).getInt( "offtimer_seconds", Integer.MAX_VALUE );
		// The values cycle none → 15 → 30 → 60 → 120 → none. Example: 1800 matches index 2, so the
		// next is 3 (3600); 7200 matches index 4, and 5 wraps to 0. A stored value with no match
		// goes back to none.
		log.d( "toggleOffTimer: current=%s",current_value );

		// タイマー無しの場合は最初の選択肢へ
		int next_index = 1;

		// タイマーが無効値でないなら…
		if( current_value < 0x3fffffff ){
			// 一致する値が無ければタイマー無しに戻す
			next_index = 0;
			for( int i=0;i<off_timer_list.length ;++i ){
				if( current_value != off_timer_list[i].value ) continue;

				next_index = i+1;
				if( next_index >= off_timer_list.length ){
					// リストの範囲を外れた場合はタイマー無しに戻す
					next_index = 0;
				}
				break;
			}
		}

		OffTimerChoice otc = off_timer_list[((next_index<off_timer_list.length)?next_index:0)];

		// The new value is saved before the icon update and the stream reload, both of which read
		// this setting.
		UIUtil.pref(env.context).edit().putInt("offtimer_seconds",otc.value).commit();

		// ボタンアイコンを更新
		updateOffTimerIcon();

		// 放送の再読込を行う
		env.act.stream_reload();

		// 変更の通知
		env.act.tts_speak( otc.text_change );
	}

	/////////////////////////////////////////////////////////////////////
	// ボリューム制御UI

	long time_last_mute;
	/**
	 * Set in onViewCreated, and checked in set_volume to ignore calls made just after the view is
	 * created.
	 */
	long time_view_created = 0;
	/**
	 * The volume saved by toggleMute, as a fraction from 0 to 1; 0 means there is nothing to
	 * restore.
	 */
	float volume_before_mute = 0;
	VolumeProgress volume_progress;

	/**
	 * Example: stream volume 7 with vol_max 15 and a bar maximum of 100 gives 46.67 + 0.5, so 47.
	 * Once the volume is above 0 and at least 500 ms have passed since muting, the saved volume is
	 * dropped, since the volume was raised some other way.
	 */
	private void updateVolumeIcon(){
		int  cur = env.act.audio_manager.getStreamVolume( AudioManager.STREAM_MUSIC);
		float vol = ((float)cur) / env.act.vol_max;
		if( vol > 0 && System.currentTimeMillis() - time_last_mute >=500 ){
			volume_before_mute = 0;
		}
		btnMute.setImageResource(
			(volume_before_mute>0||cur==0)? R.drawable.v5_player_sound_off:R.drawable.v5_player_sound_on
		);
		seekbar.setProgress( (int)( vol * seekbar.getMax() + 0.5f ) );
		
	}

	// 音量チェックのループ
	Runnable volume_checker = new Runnable(){
		// Posts itself again before updating, so it keeps running every 333 ms until onPause
		// removes it.
		@Override public void run(){
			env.handler.postDelayed(volume_checker,333L);
			updateVolumeIcon();
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
		// Only drags by the user change the volume, so setProgress calls from updateVolumeIcon do
		// not feed back into the stream volume.
		if (fromUser) {
			set_volume( progress, seekBar.getMax() );
		}
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override public void onStopTrackingTouch(SeekBar seekBar) {}

	/**
	 * The value is clamped to [0, range_max] and scaled to vol_max. Example: progress 47 of 100
	 * with vol_max 15 gives 7.05, rounded to 7. The 222 ms window after view creation applies to
	 * toggleMute too.
	 */
	void set_volume(float value, float range_max){
		// 画面作成直後の通知は無視する
		if( System.currentTimeMillis() - time_view_created <= 222)  {
			return;
		}

		if( value < 0 ) value = 0;
		else if( value > range_max ) value = range_max;

		double to = env.act.vol_max * value / range_max;
		env.act.audio_manager.setStreamVolume(
			AudioManager.STREAM_MUSIC
			, (int)( to + 0.5 )
			, 0
		);
	}
	
	private void toggleMute(){
		// With TalkBack on, mute is refused with a spoken message. Otherwise muting saves the
		// fraction (7/15 ≈ 0.4667) and sets 0, and unmuting sets 0.4667 × 15 + 0.5, so 7.
		if( UIScaler.isTouchExplorationEnabled(env.context) ){
			env.act.tts_speak("TalkBackが有効な場合はミュート操作を行えません");
			return;
		}

		int  cur = env.act.audio_manager.getStreamVolume( AudioManager.STREAM_MUSIC);
		float vol = ((float)cur) / env.act.vol_max;

		if( vol > 0 ){
			// 無音にして、前の音量を覚えておく
			time_last_mute = System.currentTimeMillis();
			volume_before_mute = vol;
			set_volume(0, 1);
		}else{
			set_volume(volume_before_mute, 1);
			volume_before_mute = 0;
		}
			
	}

	// 番組タイトルの行数を表示領域の高さに合わせる
	private void updateTitleMaxLine(){
		// Integer division: a height of 130 px with 42 px lines gives 3 lines.
		if( tvProgramTitle == null ) return;
		tvProgramTitle.setLines( tvProgramTitle.getHeight() / tvProgramTitle.getLineHeight() );
	}

	/////////////////////////////////////////////////////////////////////

	OsusumePopupHelper osusume_helper;

	/**
	 * Buffer indicator animation is always allowed on this screen.
	 */
	final BufferTimeIndicator.Callback buffer_indicator_callback = new BufferTimeIndicator.Callback(){
		@Override public boolean allowAnimation(){
			return true;
		}
	};

	/**
	 * inapp: URLs stay inside the app: area_menu_area opens area selection, while area_menu_stream
	 * and any other inapp: value do nothing. Every other URL opens in the browser, and null is
	 * ignored.
	 */
	final OsusumePopupHelper.Callback osusume_popup_callback = new OsusumePopupHelper.Callback(){
		@Override public void openMoreInfo(String url){
			if( url == null ) return;
			if( url.startsWith("inapp:") ){
				if( url.equals("inapp:area_menu_area") ){
					env.act.openAreaSelect();
				}else if( url.equals("inapp:area_menu_stream") ){
				}
			}else{
				env.act.open_browser( url );
			}
		}
		@Override public boolean isSideMenuOpened(){
			return false;
		}
	};

}
