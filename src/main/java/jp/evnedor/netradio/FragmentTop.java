/*
 * Runs the radio app's top screen. It sizes the header, the two rows of station buttons, the
 * rotating banner strip and the web-magazine strip from the root view's size, fills each station
 * button with its current program, and turns taps and flings into navigation. Program updates from
 * ProgramNoaTracker and play-status events both lead to show_station, which rebuilds the four
 * buttons for the area being shown. The banner runs on proc_banner_update: while the fragment is
 * resumed it ticks once a second, starts banner_reload when a reload is due and calls
 * banner_rotate when a rotation is due. onResume starts the ticker and the program callback, and
 * onPause stops both. onDestroyView and onDestroy remove the listeners and free the bitmaps.
 */
package jp.evnedor.netradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import jp.galdenia.util.CancelChecker;
import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.TextUtil;
import jp.galdenia.util.UIUtil;
import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.RadiruStreamSpec;
import jp.evnedor.netradio.helper.CurrentProgramInfo;
import jp.evnedor.netradio.helper.OsusumePopupHelper;
import jp.evnedor.netradio.helper.PrArea;
import jp.evnedor.netradio.helper.ProgramNoaTracker;
import jp.evnedor.netradio.view.LinearLayoutEx;
import jp.evnedor.netradio.view.OnSizeChangedListener;
import jp.evnedor.netradio.view.TopStationButton;
import jp.evnedor.netradio.view.ViewTouchEventListener;
import jp.or.evnedor.tracker.Tracker;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentTop extends RadiruFragmentBase implements View.OnClickListener
	, ActRoot.INotificationOndemandPlay
{
	static final LogCategory log = new LogCategory("RrTop");

	/**
	 * One shared random source, used only to pick the first banner when random_start is on.
	 */
	static final Random random = new Random();

	/**
	 * These ids get this fragment as their click listener in onViewCreated, and it is removed
	 * again in onDestroy. The station buttons are wired in setTopStationButton and the
	 * web-magazine image is wired on its own, but every one of them ends up in onClick.
	 */
	static final int[] button_list = new int[]{
		R.id.btnBannerLeft
		, R.id.btnBannerRight
		, R.id.btnBanner
		, R.id.btnHeaderArea
	};

	ViewGroup flHeader;
	ImageView ivHeaderIllust;
	TextView btnHeaderArea;

	ViewGroup llStationRow1;
	ViewGroup llStationRow2;
	TopStationButton btnR1;
	TopStationButton btnR2;
	TopStationButton btnFM;
	TopStationButton btnOndemand;

	View vInset1;
	View vInset2;

	ViewGroup flBanner;
	LinearLayoutEx llBannerLayer2;
	View llBannerWrap;
	ImageView ivBanner;
	View btnBannerLeft;
	View btnBannerRight;
	View btnBanner;

	ViewGroup flWebMagazine;

	LinearLayoutEx viewRoot;
	
	/**
	 * Area of the stream spec last given to show_station. Program lookups use it, and so do the
	 * stream specs built when a station button is tapped.
	 */
	RadiruArea showing_area;
	Bitmap bitmap_header_illust;
	/**
	 * Latest root size from the size callback, read by proc_size_changed.
	 */
	int root_w;
	int root_h;
	
	/**
	 * Latest state from the program tracker callback. It is only stored here and is reset to
	 * NO_DATA in onViewCreated.
	 */
	int data_state;
	CurrentProgramInfo.List program_list = new CurrentProgramInfo.List();
	
	OsusumePopupHelper osusume_helper;
	
	BannerFlickChecker banner_flick_checker;
	
	/**
	 * One banner entry. Entries built by banner_reload always carry a decoded, non-null bitmap.
	 */
	static class BannerItem {
		String url_click;
		String url_image;
		String alt;
		Bitmap bitmap;
	}

	/**
	 * Result of one banner download. The raw JSON text in source is compared later to detect a
	 * change, json supplies the interval settings, and banner_list holds only the usable banners.
	 * recycle frees every bitmap and empties the list, so a set must not be shown after that call.
	 */
	static class BannerSet{
		String source;
		JSONObject json;
		final ArrayList<BannerItem> banner_list = new ArrayList<>();
		public void recycle() {
			for(BannerItem item : banner_list ){
				item.bitmap.recycle();
			}
			banner_list.clear();
		}
	}
	
	
	BannerSet banner_set;
	/**
	 * Points into banner_set's list and is cleared whenever that set is recycled.
	 */
	BannerItem current_banner;
	
	/**
	 * Wall-clock times in milliseconds at which the next reload and the next rotation are due. A
	 * value of zero makes the next tick act at once.
	 */
	long banner_reload_cool_time;
	long banner_rotate_cool_time;
	
	/**
	 * Recomputes all proportional sizes from root_w and root_h. It returns early when the fragment
	 * is not resumed, and onResume does not re-run it, so a size seen while paused is applied only
	 * at the next size change.
	 */
	final Runnable proc_size_changed = new Runnable(){
        @Override public void run(){
        	if(! isResumed() ) return;
        	
        	// ヘッダー画像の高さを設定
			int flHeader_h = (int) (root_h * App1.pl_float( 0.10980392f, 0.17903225f ) +.5f);
			V5Style.setHeight(flHeader,flHeader_h);
			

			// 左右余白を設定
			int margin_lr = (int) (root_w * App1.pl_float(0.022857143f, 0.018181818f) +.5f);
			
			// テキスト広告高さを設定
			int flBanner_h = (int) (root_h * App1.pl_float(0.13333334f, 0.18064517f) +.5f);
			{
				// Caps the banner height so the strip is no taller than a 670:136 shape allows for
				// the width. With content_w 1000 and a height of 250, the ratio 4.0 is below about
				// 4.93, so the height becomes 1000 / 4.93 + 0.5, which is 203.
				int content_w = root_w - margin_lr * 2;
				float ratio = content_w / (float)flBanner_h;
				float ratiomax = 670 / (float)136;
				if(ratio < ratiomax ) flBanner_h = (int)(content_w / ratiomax+.5f);
			}
			V5Style.setHeight(flBanner, flBanner_h );
			V5Style.setHeight(flWebMagazine, flBanner_h);
			
			// テキスト広告余白を設定
			int banner_margin_lr = margin_lr;
			{
				// Width a 670:136 banner takes at the final height. Any surplus width is split: a
				// third goes to the outer margin and a sixth to each side of the four layers. For
				// example, height 150 and content 1000 give banner_w 739 and delta 261, so the
				// margin grows by 87 and each padding is 43.
				int banner_w = (int)(670 / (float)136 * flBanner_h + .5f);
				int content_w = root_w - margin_lr * 2;
				int delta_w = content_w - banner_w;
				if(delta_w > 0 ){
                    banner_margin_lr += delta_w / 3;
                    int delta_padding = delta_w / (3 * 2);
					viewRoot.findViewById(R.id.llBannerLayer1).setPadding(delta_padding, 0, delta_padding, 0);
					viewRoot.findViewById(R.id.llBannerLayer2).setPadding(delta_padding, 0, delta_padding, 0);
					viewRoot.findViewById(R.id.llBannerLayer3).setPadding(delta_padding, 0, delta_padding, 0);
					viewRoot.findViewById(R.id.llWebMagazineLayer).setPadding(delta_padding, 0, delta_padding, 0);
                }
			}
			V5Style.setMarginLRB(flBanner, banner_margin_lr, 0);
			V5Style.setMarginLRB(flWebMagazine, banner_margin_lr, 0);
			
			// 送り/戻りボタン余白を設定
			
			int btnSendBackWidth  = 105;
			// Arrow bounds scale with the strip height at 105/136. A 136 px strip gives square
			// bounds of 105 px, and margin_left1 then comes to 41.
			int bounds_w = (int)(flBanner_h * btnSendBackWidth / 136.0f + .5f);
			int bounds_h = bounds_w;

			// バナー枠の左マージン
			int margin_left1 = (int)(flBanner_h * 41 / 136.0f + .5f);
			
			// バナー枠の内側余白
			int padding_tbrl  = env.dp2px_int(2.5f);

			// 送り/戻りボタンの幅
			int button_width = env.dp2px_int(32f);

			int wrap_w;
			{
				// The wrap is four bounds wide (1000/250) plus the inner padding on both sides, so
				// bounds of 105 with a padding of 3 give 426. Its height is the bounds plus the
				// same padding.
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) llBannerWrap.getLayoutParams();
				lp.leftMargin = margin_left1;
				wrap_w = lp.width = (int)(bounds_w * 1000 / 250.0f + .5f) + padding_tbrl * 2;
				lp.height = bounds_h + padding_tbrl * 2;
				llBannerWrap.setLayoutParams(lp);
			}
			{
				// Shifting the left arrow back by half its width centres it on the wrap's left
				// edge.
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnBannerLeft.getLayoutParams();
				lp.leftMargin = margin_left1 - button_width/2;
				btnBannerLeft.setLayoutParams(lp);
			}
			{
				// The clickable banner spans the wrap minus one arrow width.
				int max_width = wrap_w - button_width;
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnBanner.getLayoutParams();
				lp.width  = max_width;
				btnBanner.setLayoutParams(lp);
			}
			
			// ボタンの行と行の間の余白
			int content_padding = (int)(root_h * 13.5f / 1020f + .5f);
			
			// 下部余白は最低でも左右余白と同じにする
			if( content_padding < margin_lr ) content_padding = margin_lr;

			// 各行の左右と下部に余白が入る
			V5Style.setMarginLRB(llStationRow1,margin_lr, content_padding);
			V5Style.setMarginLRB(llStationRow2,margin_lr, content_padding);

			// ボタン間の余白
			V5Style.setWidth(vInset1, content_padding);
			V5Style.setWidth(vInset2, content_padding);
		}
	};
	
	/**
	 * Stores the size and defers the layout pass through the handler, so layout params are not
	 * changed inside the size callback itself.
	 */
	final OnSizeChangedListener size_listener = new OnSizeChangedListener(){
		@Override public void onSizeChanged(View view, int w, int h,int oldw, int oldh){
			root_w = w;
			root_h = h;
			env.handler.post(proc_size_changed);
		}
	};
	
	/**
	 * Registered from onResume to onPause. Each update replaces the program list and redraws the
	 * buttons from the current play status.
	 */
	final ProgramNoaTracker.Callback current_callback = new ProgramNoaTracker.Callback(){
		@Override public void showProgramNoa(CurrentProgramInfo.List program_list,int data_state){
			log.d("ProgramNoaLoader.Callback showProgramNoa: state=" + data_state );
			FragmentTop.this.data_state = data_state;
			FragmentTop.this.program_list = program_list;
			show_station(null,"showProgramNoa");
		}
	};
			
	/**
	 * Registered for the whole life of the view. With full info it records the playing station as
	 * index+1 in the activity. It then redraws from the reported stream spec, so the header area
	 * follows what is playing.
	 */
	RadiruFragmentEnv.Callback play_listener = new RadiruFragmentEnv.Callback(){
		@Override public void onEvent(int event){
			if( event == RadiruFragmentEnv.EVENT_AREA_EXTRA_LOAD_COMPLETE ){
				log.d("onAreaExtraLoadComplete");
			}
		}
		@Override public void onPlayStatusChanged(PlayStatus status,boolean is_full_info){
			if( is_full_info ) env.act.setLastShowStation(status.getStation().index+1);
			show_station(status.getStreamSpec(env.context),"onPlayStatusChanged");
		}
	};
	
	/**
	 * Handles links from the recommendation popup. Null is ignored, and "inapp:" links stay inside
	 * the app, where only area_menu_area does anything. Every other link opens in the browser.
	 */
	final OsusumePopupHelper.Callback osusume_popup_callback = new OsusumePopupHelper.Callback(){
		@Override public void openMoreInfo(String url){
			if( url == null ) return;
			if( url.startsWith("inapp:") ){
				if( url.equals("inapp:area_menu_area") ){
					env.act.openAreaSelect();
				}else if( url.equals("inapp:area_menu_stream") ){
					// 何もしない
				}
			}else{
				env.act.open_browser(url);
			}
		}
		
		@Override public boolean isSideMenuOpened(){
			return false;
		}
	};

	@Override public boolean handleBackPressed(){
		return false;
	}
	
	@Override public String getScreenName(){
		return "トップ画面";
	}
	
	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.frag_top, container ,false);
	}
	
	/**
	 * Binds the views, then wires the listeners, the header illustration and the optional
	 * web-magazine strip. The root is taken as flHeader's parent, so the layout must keep flHeader
	 * as a direct child of the LinearLayoutEx root.
	 */
	@Override public void onViewCreated(View view,Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		flHeader = (ViewGroup) view.findViewById(R.id.flHeader);
		ivHeaderIllust = (ImageView) view.findViewById(R.id.ivHeaderIllust);
		btnHeaderArea = (TextView) view.findViewById(R.id.btnHeaderArea);
		llStationRow1 = (ViewGroup) view.findViewById(R.id.llStationRow1);
		llStationRow2 = (ViewGroup) view.findViewById(R.id.llStationRow2);
		vInset1 = view.findViewById(R.id.vInset1);
		vInset2 = view.findViewById(R.id.vInset2);
		
		btnR1 = (TopStationButton) view.findViewById(R.id.btnR1);
		btnR2 = (TopStationButton) view.findViewById(R.id.btnR2);
		btnFM = (TopStationButton) view.findViewById( R.id.btnFM);
		btnOndemand = (TopStationButton) view.findViewById(R.id.btnOndemand);
		flBanner = (ViewGroup) view.findViewById(R.id.flBanner);
		ivBanner = (ImageView) view.findViewById(R.id.ivBanner);
		llBannerLayer2 = (LinearLayoutEx)  view.findViewById(R.id.llBannerLayer2);
		flWebMagazine  = (ViewGroup) view.findViewById(R.id.flWebMagazine);
		llBannerWrap = view.findViewById(R.id.llBannerWrap);
		btnBannerLeft = view.findViewById(R.id.btnBannerLeft);
		btnBannerRight = view.findViewById(R.id.btnBannerRight);
		btnBanner = view.findViewById(R.id.btnBanner);

		viewRoot = (LinearLayoutEx) flHeader.getParent();
		viewRoot.setOnSizeChangedListener(size_listener);
		
		// The null check lets a layout leave out any of these ids.
		for( int id : button_list ){
			View button = viewRoot.findViewById(id);
			if(button!=null) button.setOnClickListener(this);
		}		
		env.addEventListener(play_listener);
		program_list = new CurrentProgramInfo.List();
		data_state = ProgramNoaTracker.NO_DATA;
		osusume_helper = new OsusumePopupHelper(env, osusume_popup_callback);
		// The illustration is optional: with no file or an undecodable one, the layout's own image
		// stays. A decoded bitmap is kept here so onDestroy can recycle it.
		File file = FragmentSplash.getTopHeaderIllust(env.context);
		if( file != null ){
			bitmap_header_illust = BitmapFactory.decodeFile( file.getAbsolutePath() );
			if(bitmap_header_illust!=null ) ivHeaderIllust.setImageBitmap(bitmap_header_illust);
		}
		
		banner_flick_checker = new BannerFlickChecker();
		llBannerLayer2.setViewTouchEventListener( banner_flick_checker);

		// The strip is set up only when PrArea data exists. Its background colour comes from
		// bgColor, and its corners are rounded by 10dp converted to pixels.
		PrArea pr_area = PrArea.getPrAreaData(getContext());
		if (pr_area != null) {
			final ImageView ivWebMagazine = (ImageView) view.findViewById(R.id.ivWebMagazine);

			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.parseColor(pr_area.bgColor));
			background.setCornerRadius(10 * getResources().getDisplayMetrics().density);
			view.findViewById(R.id.llWebMagazineLayer).setBackground(background);

			// The image is cached under a name derived from its URL. If it is missing, a plain
			// thread whose cancel checker never cancels downloads it, and the bitmap is set by
			// posting to the image view so it lands on the UI thread.
			File cached_file = new File(RadiruConfig.getCacheDir(env.act), TextUtil.url2name(pr_area.banner));
			if(cached_file.exists()) {
				ivWebMagazine.setImageBitmap(BitmapFactory.decodeFile(cached_file.getAbsolutePath()));
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						File banner_file = new HTTPClient(30000, 10, "web-magazine", new CancelChecker() {
							@Override
							public boolean get() {
								return false;
							}
						}).getFile(RadiruConfig.getCacheDir(env.act), new String[]{ pr_area.banner });
						if(banner_file != null) {
							ivWebMagazine.post(new Runnable() {
								@Override
								public void run() {
									ivWebMagazine.setImageBitmap(BitmapFactory.decodeFile(banner_file.getAbsolutePath()));
								}
							});
						}
					}
				}).start();
			}

			ivWebMagazine.setOnClickListener(this);
			ivWebMagazine.setContentDescription(pr_area.alt);
		}
	}

	/**
	 * Undoes what onViewCreated registered. osusume_helper is set to null, so it must be created
	 * again with the next view.
	 */
	@Override public void onDestroyView(){
		super.onDestroyView();
		env.removeEventListener(play_listener);
		osusume_helper.dispose();
		osusume_helper = null;
		if( llBannerLayer2 != null ) llBannerLayer2.setViewTouchEventListener( null );
		if( banner_flick_checker != null ){
			banner_flick_checker  = null;
		}
	}
	
	/**
	 * The header image is detached before its bitmap is recycled, so the view never draws a
	 * recycled bitmap. recycleBannerResource keeps the same order.
	 */
	@Override public void onDestroy(){
		super.onDestroy();
		if(viewRoot != null ){
			for( int id : button_list ){
				View button = viewRoot.findViewById(id);
				if(button!=null) button.setOnClickListener(null);
			}
			btnR1.reset();
			btnR2.reset();
			btnFM.reset();
			btnOndemand.reset();
		}
		if(ivHeaderIllust != null ) ivHeaderIllust.setImageDrawable(null);
		if(bitmap_header_illust != null ){
			bitmap_header_illust.recycle();
			bitmap_header_illust =null;
		}
		recycleBannerResource();
	}
	
	/**
	 * The tracker callback is registered before the first redraw. proc_banner_update runs at once:
	 * since banner_reload_cool_time starts at zero, the first resume starts a download. The
	 * first-run area dialog comes last.
	 */
	@Override public void onResume(){
		Tracker.trackState( getClass(),null,null);
		super.onResume();
		
		env.act.showFooterMenu( R.id.btnFooterTop);
		osusume_helper.onResume();
		env.getUIBackend().program_noa_tracker.addCallback(current_callback);
		proc_banner_update.run();
		show_station(null,"resume");

		showInitialAreaSelect();
	}

	/**
	 * Stops the ticker and callback started in onResume. A reload already running still finishes,
	 * and its onPostExecute still replaces the banner set.
	 */
	@Override public void onPause(){
		super.onPause();
		env.handler.removeCallbacks(proc_banner_update);
		env.getUIBackend().program_noa_tracker.removeCallback(current_callback);
		osusume_helper.onPause();
	}

	/**
	 * A station tap first stores the analytics values for that station's current program. It then
	 * opens the player for that station in the area shown in the header.
	 */
	@Override public void onClick(View view){
		switch( view.getId() ){
			case R.id.btnBannerLeft:
				banner_move(-1);
				break;
			case R.id.btnBannerRight:
				banner_move(1);
				break;
			case R.id.btnBanner:
				banner_click();
				break;

			case R.id.btnR1:
			setAaParam(RadiruStation.get(RadiruStation.INDEX_R1));
			env.act.openPlayer(new RadiruStreamSpec(showing_area,RadiruStation.get(RadiruStation.INDEX_R1)), true,false , true );
				break;

			case R.id.btnR2:
			setAaParam(RadiruStation.get(RadiruStation.INDEX_R2));
			env.act.openPlayer(new RadiruStreamSpec(showing_area,RadiruStation.get(RadiruStation.INDEX_R2)), true,false , true );
				break;

			case R.id.btnFM:
			setAaParam(RadiruStation.get(RadiruStation.INDEX_FM));
			env.act.openPlayer(new RadiruStreamSpec(showing_area,RadiruStation.get(RadiruStation.INDEX_FM)), true,false , true );
				break;

			case R.id.btnOndemand:
				env.act.openOndemand();
				break;

			case R.id.btnHeaderArea:
				env.act.openAreaSelect();
				break;

			case R.id.ivWebMagazine:
				PrArea pr_area = PrArea.getPrAreaData(getContext());
				if (pr_area != null && pr_area.link != null) {
					env.act.open_browser(pr_area.link);
				}
				break;
		}
	}
	
	/**
	 * The flag is written only from onSelected. Closing the dialog without choosing an area shows
	 * it again on the next resume.
	 */
	private void showInitialAreaSelect(){
		// 初回起動時に地域選択を表示
		SharedPreferences pref = UIUtil.pref(env.context);
		if(! pref.getBoolean("initial_area_select_done",false )){
			Tracker.trackState( "areasele_d",null,null);
			env.act.openDialog(
				DlgAreaSelect.create( env, new DlgAreaSelect.Callback(){
					@Override public void onSelected(){
						pref.edit().putBoolean("initial_area_select_done",true).commit();
					}
				})
			);
		}
	}
	
	/**
	 * Redraws the header area and the four buttons. When ss is null it uses the play status's
	 * stream spec, and it returns with nothing changed if there is none. A station button shows as
	 * playing only when the session is playing and its station index matches ss. Any throwable is
	 * printed and swallowed, which can leave the buttons partly updated.
	 */
	void show_station(RadiruStreamSpec ss,String sender){
		try{
			log.d("show_station from %s",sender);
			PlayStatus status = getEnv().getPlayStatus();
			if(ss == null){
				ss = status.getStreamSpec(env.context);
				if( ss == null ){
					log.e("showBufferIndicator: missing playing stream.");
					return;
				}
			}
			showing_area = ss.area;
			this.btnHeaderArea.setText(showing_area.name);
			btnHeaderArea.setContentDescription("地域選択("+showing_area.name+")ボタン");
			boolean is_playing_session = status.is_playing;

			RadiruStation station;
			RadiruProgram program_info;

			station = RadiruStation.get(RadiruStation.INDEX_R1);
			program_info = program_list.findProgram( showing_area,station );
			setTopStationButton(
				btnR1
				,is_playing_session && ss.station.index==RadiruStation.INDEX_R1
				,R.drawable.v5_common_l_r1
				,program_info
				,null
				,station.name_read + "を聴く"
			);
		
			// for R2
	
			station = RadiruStation.get(RadiruStation.INDEX_R2);
			program_info = program_list.findProgram(showing_area, station);
			setTopStationButton(
				btnR2
				,is_playing_session && ss.station.index==RadiruStation.INDEX_R2
				,R.drawable.v5_common_l_r2
				,program_info
				,null
				,station.name_read + "を聴く"
			);
	
			// for FM
	
			station = RadiruStation.get(RadiruStation.INDEX_FM);
			program_info = program_list.findProgram(showing_area, station);
			setTopStationButton(
				btnFM
				,is_playing_session && ss.station.index==RadiruStation.INDEX_FM
				,R.drawable.v5_common_l_fm
				,program_info
				,null
				,station.name_read + "を聴く"
			);
	
			// for OnDemand
			
			setTopStationButton(
				btnOndemand
				, env.act.isPlayingOndemand()
				, R.drawable.v5_common_l_kako_arrow
				, null
				, env.getUIBackend().getOndemandRandomSubTitle()
				,"聴き逃しを聴く"
			);
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds one button from scratch, so repeated calls never stack images or texts. The title
	 * is the program's title, or else default_title, or else an empty string. The second text is
	 * the time range, left empty when there is no program or when formatting throws.
	 */
	private void setTopStationButton(
		TopStationButton view
		,boolean is_playing
		,int image_resid
		,RadiruProgram program
		,String default_title
		, String button_text
	){
		view.reset();
		view.setOnClickListener(this);
		view.setOrientation(App1.isPortrait());
		view.setPaddingLR(0.07317073f, 0.028680688f);
		view.addImage(0.036144577f, 0.6385542f, image_resid);
		view.setPlaying(is_playing);

		String text;
		if( program == null || TextUtils.isEmpty( program.title )){
			text = default_title;
			if( TextUtils.isEmpty( text ) ) text = "";
		}else{
			text = program.title;
		}
		view.setContentDescription(button_text);
		view.addText(
			0.030120483f
			, 0.15060242f
			, 0f
			, .5f
			, 2
			, Color.WHITE
			, text
		);

		text = "";
		if( program != null){
			try{
				// Start and end are joined with a full-width tilde between them.
				text = RadiruProgram.formatTimeRange(program.time_start, program.time_end,RadiruProgram.FORMAT_OMIT_END_AMPM).join2("", " \uff5e ", "");
			}catch(Throwable ex){
			}
		}

		view.addText(
			0.021084337f
			, 0.06626506f
			, 0.027027028f
			, 0.12162162f
			, 1
			, Color.WHITE
			, text
		);
	}
	
	/**
	 * May be called off the UI thread, so the work is posted to it. Only the on-demand button is
	 * refreshed.
	 */
	@Override public void notifyChangePlayStatus(){
		env.act.runOnUiThread(new Runnable(){
			@Override public void run(){
				setTopStationButton(
					btnOndemand
					, env.act.isPlayingOndemand()
					, R.drawable.v5_common_l_kako_arrow
					, null
					, env.getUIBackend().getOndemandRandomSubTitle()
					,"聴き逃しを聴く"
				);
			}
		});
	}
	
	/**
	 * Downloads the banner config and its images off the UI thread. The cancel checker follows the
	 * task's own cancelled flag. The config is fetched from the URL list stored under the
	 * "url_banner" config key.
	 */
	private void banner_reload(){
		new AsyncTask<Void,Void,BannerSet>(){
			Context context = env.act.getApplicationContext();
			File cache_dir = RadiruConfig.getCacheDir(env.act);
			HTTPClient client = new HTTPClient(30000,10,"top-banner",new CancelChecker(){
				@Override public boolean get(){
					return isCancelled();
				}
			});

			@Override protected BannerSet doInBackground(Void... params){
				try{
					String[] url_list = RadiruConfig.getConfigL(context, "url_banner");
					File temp = client.getFile(cache_dir, url_list);
					if( temp != null) {
						BannerSet result = new BannerSet();
						result.source = TextUtil.decodeUTF8(TextUtil.loadStream(true, new FileInputStream(temp)));
						
						result.json = new JSONObject(result.source);
						JSONObject top = result.json.optJSONObject("top");
						// A missing "top" object throws here. The throwable is caught below, so
						// the task yields null.
						JSONArray banner_list = top.optJSONArray("banner_list");
						if( banner_list != null){
							int ie = banner_list.length();
							for(int ti=0;ti<ie;++ti){
								JSONObject info = banner_list.optJSONObject(ti);
								if( info != null ){
									BannerItem item = new BannerItem();
									item.url_click = info.optString("url_click");
									item.url_image = info.optString("url_image");
									item.alt = info.optString("alt");
									// An item is kept only if it has a non-empty image URL, a
									// downloaded file and a decodable bitmap. Any other item is
									// skipped without failing the set.
									if( TextUtils.isEmpty(item.url_image) ) continue;
									File image_file = client.getFile(cache_dir, new String[]{ item.url_image });
									if( image_file == null ) continue;
									item.bitmap = BitmapFactory.decodeFile(image_file.getAbsolutePath());
									if( item.bitmap == null ) continue;
									result.banner_list.add(item);
								}
							}
						}
						return result;
					}
				}catch(Throwable ex){
					ex.printStackTrace();
				}
				return null;
			}

			// A null result keeps the current set. Identical source text also keeps the current
			// set, and the new bitmaps are freed in finally. Different text recycles the old set
			// and adopts the new one, reading the intervals with the current values as defaults.
			// It then resets the rotation so the next update shows a banner at once.
			@Override protected void onPostExecute(BannerSet result){
				boolean not_used = true;
				try{
					if( result == null ) return;
					if( banner_set == null
					|| ! banner_set.source.equals(result.source)
					){
						recycleBannerResource();
						not_used = false;
						
						banner_set = result;

						JSONObject top = banner_set.json.optJSONObject("top");

						banner_reload_interval   = top.optLong("reload_interval",banner_reload_interval);
						banner_rotate_interval   = top.optLong("rotate_interval",banner_rotate_interval);
						banner_random_start = top.optBoolean("random_start",banner_random_start);

						banner_rotate_cool_time  = 0L;
						banner_next_index = -1;
					}
					// The reload timer restarts from the moment the result arrives. Running the
					// update right away shows a banner from a new set without waiting for the next
					// tick.
					banner_reload_cool_time = System.currentTimeMillis() + banner_reload_interval;
					proc_banner_update.run();
				}finally{
					if( not_used && result != null ) result.recycle();
				}
			}
			
		}.execute();
	}
	
	private void recycleBannerResource(){
		if( banner_set != null ){
			if( ivBanner != null) ivBanner.setImageDrawable(null);
			current_banner = null;
			banner_set.recycle();
			banner_set = null;
		}
	}
	
	/**
	 * The next rotation time is set first, so manual moves also push back the automatic rotation.
	 * An index of -1 means start afresh, either at a random index in [0, max) or at 0. Callers
	 * must ensure banner_set is non-null.
	 */
	private void banner_rotate(){
		banner_rotate_cool_time = System.currentTimeMillis() + banner_rotate_interval;
		int max = banner_set.banner_list.size();
		if( max <=0 ) return;
		if( banner_next_index < 0 ){
			banner_next_index = (banner_random_start ? random.nextInt(max) : 0);
		}
		if( banner_next_index >= max ) banner_next_index = 0;
		// After the post-increment the index sits one past the banner now shown. An index at the
		// end wraps to 0 on the next call.
		current_banner = banner_set.banner_list.get(banner_next_index++);
		ivBanner.setImageBitmap(current_banner.bitmap);
		btnBanner.setContentDescription(current_banner.alt+"(ブラウザで表示します)");
		Tracker.trackCeAction( "top_banner_view" , "top_banner_view",null);
	}
	
	private void banner_click(){
		if( current_banner == null ) return;
		HashMap<String,Object> extra = new HashMap<>();
		extra.put("url",current_banner.url_click);
		Tracker.trackCeAction( "top_banner_click" , "top_banner_click", extra);
		env.act.open_browser(current_banner.url_click);
	}

	/**
	 * banner_next_index is one past the banner shown, so it gets delta - 1 added. A delta of 1
	 * leaves it pointing at the next banner, and -1 moves it back two to the previous one. For
	 * example, with 3 banners and banner 0 shown the index is 1, and -1 gives -1, which wraps to
	 * 2.
	 */
	private void banner_move(int delta){
		if( banner_set == null ) return;
		int max = banner_set.banner_list.size();
		if(max<=0)return;
		banner_next_index += delta - 1;
		if( banner_next_index < 0 ) banner_next_index += max;
		banner_rotate();
	}
	
	/**
	 * Defaults, replaced by "reload_interval", "rotate_interval" and "random_start" from each new
	 * banner set.
	 */
	long banner_reload_interval = 300000L; // [ms]
	long banner_rotate_interval = 3500L; // [ms]
	boolean banner_random_start = false;
	
	/**
	 * -1 means no banner has been picked yet from the current set.
	 */
	int banner_next_index = -1;
	
	/**
	 * Removing any pending copy first means repeated direct runs, from onResume and onPostExecute,
	 * never leave two chains running. The chain stops once the fragment is no longer resumed.
	 */
	final Runnable proc_banner_update = new Runnable(){
		@Override public void run(){
			env.handler.removeCallbacks(proc_banner_update);
			if( ! isResumed() ) return;
			env.handler.postDelayed(proc_banner_update,1000L);
			long now = System.currentTimeMillis();
			if( now >= banner_reload_cool_time ){
				banner_reload_cool_time = now + banner_reload_interval;
				banner_reload();
			}
			if( banner_set == null || banner_set.banner_list.isEmpty() ) return;
			if( now >= banner_rotate_cool_time ){
				banner_rotate();
			}
		}
	};
	
	/**
	 * Takes horizontal drags on the banner layer away from its children and turns them into
	 * flings. mode 1 means tracking after a down, and mode 2 means intercepting once the finger
	 * has moved 16dp sideways. ACTION_DOWN falls through to the move check with dx 0, so the down
	 * itself is never intercepted.
	 */
	class BannerFlickChecker implements ViewTouchEventListener,GestureDetector.OnGestureListener{
		final GestureDetector gesture_detector = new GestureDetector(env.context,this);
		float intercept_limit_x = env.dp2px(16);
		float flick_limit_x = env.dp2px(500);
		float start_x;
		float start_y;
		int mode;
		
		/**
		 * Once intercepted, every touch is fed to the detector and consumed.
		 */
		@Override public boolean onTouchEvent(MotionEvent event){
			gesture_detector.onTouchEvent(event);
			return true;
		}

		@Override public boolean onInterceptTouchEvent(MotionEvent event){
			boolean result = false;
			gesture_detector.onTouchEvent(event);
			if( event != null ){
				int action = MotionEventCompat.getActionMasked(event);
				switch(action) {
				default: break;
				case MotionEvent.ACTION_DOWN:
					start_x = event.getX();
					start_y = event.getY();
					mode = 1;
					// no break
				case MotionEvent.ACTION_MOVE:
					if(mode == 1 ){
						float dx = event.getX() - start_x;
						if( dx <= -intercept_limit_x
						||  dx >= +intercept_limit_x
						){
							mode = 2;
						}
					}
					result = (mode == 2 );
					break;
				}
			}
			return result;
		}

		@Override public boolean onSingleTapUp(MotionEvent e){
			return false;
		}

		@Override public boolean onDown(MotionEvent e){
			return false;
		}

		/**
		 * Only mostly horizontal flings count, at 500dp per second converted to pixels. A positive
		 * (rightward) velocity moves to the next banner and a negative one to the previous banner.
		 */
		@Override public boolean onFling(MotionEvent e1,MotionEvent e2,float velocityX,float velocityY){
			float vx = (velocityX < 0f ? -velocityX : velocityX);
			float vy = (velocityY < 0f ? -velocityY : velocityY);
			if( vx > vy ){
				if( velocityX >= flick_limit_x ){
					banner_move( 1 );
					return true;
				}else if(velocityX <= -flick_limit_x ){
					banner_move(-1);
					return true;
				}
			}
			return false;
		}

		@Override public void onLongPress(MotionEvent e){
		}

		@Override public boolean onScroll(MotionEvent e1,MotionEvent e2,float distanceX,float distanceY){
			return false;
		}

		@Override public void onShowPress(MotionEvent e){
		}
	};
	
	/**
	 * Stores analytics values for the station's program in the shown area under the "AA_TEMP"
	 * preferences. Nothing is written when no program is found. Times are read in the Asia/Tokyo
	 * zone and written with a fixed +09:00 offset.
	 */
	private void setAaParam(RadiruStation station) {
		RadiruProgram program_info = program_list.findProgram(showing_area, station);
		if(program_info == null) return;

		SharedPreferences pref = env.context.getSharedPreferences("AA_TEMP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("aa_vinfo1", program_info.aa_title);
		editor.putString("aa_vinfo2", station.alarm_id + "," + RadiruStation.getStationCode(showing_area.id));

		// VideoInfo用
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
		cal.setTimeInMillis(program_info.time_start);
		int year_st = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1.
		int month_st = (cal.get(Calendar.MONTH) + 1);
		int date_st = cal.get(Calendar.DATE);
		int hour_st = cal.get(Calendar.HOUR_OF_DAY);
		int minute_st = cal.get(Calendar.MINUTE);
		int second_st = cal.get(Calendar.SECOND);
		String run_date_fm = String.format("%4d-%02d-%02dT%02d:%02d:%02d+09:00",
				year_st, month_st, date_st, hour_st, minute_st, second_st);

		Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
		cal2.setTimeInMillis(program_info.time_end);
		int year_ed = cal2.get(Calendar.YEAR);
		int month_ed = (cal2.get(Calendar.MONTH) + 1);
		int date_ed = cal2.get(Calendar.DATE);
		int hour_ed = cal2.get(Calendar.HOUR_OF_DAY);
		int minute_ed = cal2.get(Calendar.MINUTE);
		int second_ed = cal2.get(Calendar.SECOND);
		String end_date_fm = String.format("%4d-%02d-%02dT%02d:%02d:%02d+09:00",
				year_ed, month_ed, date_ed, hour_ed, minute_ed, second_ed);

		// aa_vinfo4 holds the start and end times joined by an underscore.
		editor.putString("aa_vinfo4", run_date_fm + "_" + end_date_fm);

		// vinfo3がnullもしくはからの場合置き換えを行う
		if(program_info.id != null && !program_info.id.equals(""))
			editor.putString("aa_vinfo3", program_info.id);
		else
			editor.putString("aa_vinfo3", String.format("%4d%02d%02d99999"
					, cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE)));
		// commit writes synchronously on the calling thread, which is the UI thread when this is
		// called from onClick.
		editor.commit();
	}
}
