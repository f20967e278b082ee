/*
 * Hosts every screen of the radio app as fragments in one container and ties them to a
 * process-wide UI backend kept in App1.ui_backend, which survives recreation of this activity
 * unless the app is in exit mode. Navigation runs through page_push, page_pop_silent, page_move
 * and the open* helpers. Each back stack entry is named "from=>to" with fragment tags, so a pop
 * can find both fragments and set their animations. Lifecycle callbacks create or reuse the
 * backend, replay queued launch intents in check_app_state, rebuild the footer menu, run the
 * periodic notice-badge check, and start or stop speech and tracking. A second path drives
 * on-demand audio through a media browser connection, and live and on-demand playback pause each
 * other.
 */
package jp.evnedor.netradio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.adobe.mobile.MobilePrivacyStatus;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galdenia.social.FacebookActivityHelper;
import jp.galdenia.util.CancelChecker;
import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.TextUtil;
import jp.galdenia.util.UIUtil;
import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruIconToast;
import jp.evnedor.netradio.common.RadiruNotification;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.RadiruStreamSpec;
import jp.evnedor.netradio.playservice.ondemand.MediaBrowserHelper;
import jp.evnedor.netradio.playservice.ondemand.OndemandPlayInfo;
import jp.evnedor.netradio.playservice.ondemand.OndemandPlayInfoCore;
import jp.evnedor.netradio.playservice.ondemand.RadiruOndemandService;
import jp.evnedor.netradio.view.CompoundCenteredTextView;
import jp.evnedor.netradio.view.DrawCallback;
import jp.evnedor.netradio.view.FooterMenuButton;
import jp.evnedor.netradio.view.LinearLayoutEx;
import jp.evnedor.netradio.view.OnSizeChangedListener;
import jp.or.evnedor.tracker.Tracker;
import jp.or.evnedor.tracker.video.VideoTracker;

// ActRoot : アプリの基底となるアクティビティ
public class ActRoot extends FragmentActivity implements View.OnClickListener {
	static final LogCategory log = new LogCategory("RRAct");
	
	/**
	 * Set in onCreateAfterSuper. Used by set_volume, and the music-stream maximum stored in
	 * vol_max is read from it.
	 */
	public AudioManager audio_manager;

	// Read by FragmentFacebook, which nothing opens in this version; so nothing creates it either.
	FacebookActivityHelper facebook_helper;
	
	////////////////////////////////////////////////////////////////////////
	// 最下部のメニューバー
	
	ViewGroup llFooterMenu;
	/**
	 * Looked up in initFooterBar, widened by size_changed_listener and rebuilt by
	 * updateFooterButton. Each helper that touches them checks for null first.
	 */
	FooterMenuButton btnFooterTop;
	FooterMenuButton btnFooterProgram;
	FooterMenuButton btnFooterPlayer;
	FooterMenuButton btnFooterGuide;
	FooterMenuButton btnFooterArea;
	CompoundCenteredTextView btnFooterClose;

	// フッター領域。メニューバーと閉じるボタンを含む
	ViewGroup flFooterBar;


	////////////////////////////////////////////////////////////////////////
	// instance state
	
	static final String STATE_INTENT_LOG = "intent_log";
	/**
	 * Bundle keys written by save_state. The intent log and last-station keys are read back in
	 * initialize_or_restore, and the on-demand key in restore_state.
	 */
	static final String STATE_LAST_SHOW_STATION = "last_show_station";
	static final String STATE_LAST_SHOW_STATION_CHANGED = "last_show_station_changed";
	static final String STATE_ONDEMAND_PLAY_INFO = "ondemand_play_info";

	/**
	 * One-based index of the last station shown (station index + 1), so a -1 read from preferences
	 * means nothing was stored. Written to preferences on pause and to the bundle on save.
	 */
	private int state_lastShowStation;
	private long state_lastShowStationChanged;
	/**
	 * Queue of received intents, each stamped with time and origin extras. check_app_state
	 * consumes it from the front.
	 */
	ArrayList<Intent> state_IntentLog;

	////////////////////////////////////////////////////////////////////////
	// 各種パラメータ

	static final boolean DEBUG_LIFECYCLE = false;

	/**
	 * Row indexes into page_animation_list. Any value outside 0..3 makes createFragmentTransaction
	 * and page_pop_silent skip custom animations.
	 */
	public static final int PAGE_ANIMATION_NONE = 0;
	public static final int PAGE_ANIMATION_FORWARD = 1;
	public static final int PAGE_ANIMATION_BOTTOM_TO_CENTER = 2;
	public static final int PAGE_ANIMATION_CENTER_TO_BOTTOM = 3;

	static final int fragment_container_id = R.id.fragment_container;

	/**
	 * Shared by showNotification and the cancel in onDestroyAfterSuper, so a new post replaces the
	 * earlier notification and destroy removes it.
	 */
	static final int notification_id_playing = 1;

	/**
	 * Extras added by addIntentLog to each logged intent: the wall-clock millis when it was logged
	 * and the name of the callback that received it.
	 */
	static final String EXTRA_TIME = "time";
	static final String EXTRA_INTENT_VIA = "intent_via";

	// 1時間ごとにお知らせの更新チェックを行う
	static final long BADGE_CHECK_INTERVAL1 = 1 * 60 * 60 * 1000L;
	// エラーの場合、チェックを30分後に再設定する
	static final long BADGE_CHECK_INTERVAL2 = 30 * 60 * 1000L;

	// フッターメニューの画像サイズ
	private static final float image_top_margin = 0.08163265f;
	/**
	 * Passed with the matching top margins to FooterMenuButton.addImage and addText for every
	 * footer button. How they are applied is decided by that class.
	 */
	private static final float image_height = 0.64285713f; // 画像高さ

	// フッターメニューのテキストサイズ
	private static final float text_top_margin = 0.030612245f;
	private static final float text_height = 0.18367347f; // テキスト高さ
	/**
	 * Label colours for unselected and selected footer buttons, both fully opaque.
	 */
	private static final int text_color = 0xffcccccc;
	private static final int text_color2 = 0xffffffff;

	/**
	 * Finds the first data-update attribute on a ul tag and captures year, month, day, hour and
	 * minute as five digit groups. Any digits after the minutes are ignored.
	 */
	static final Pattern reBadgeTime = Pattern.compile("<ul\\s+data-update=\"(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})");

	// ページ送りアニメーション。 enter exit popEnter popExit
	static final int[][] page_animation_list = {
			// none
			{ 0, 0, 0, 0 }
			// forward
			, { R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout }
			// #2 bottom=>center
			, { R.anim.bottom_to_center, R.anim.fadeout, R.anim.fadein, R.anim.center_to_bottom }
			// #3 bottom=>center
			, { R.anim.bottom_to_center, R.anim.fadeout, R.anim.fadein, R.anim.center_to_bottom }
	};

	/**
	 * Splits a back stack name "old=>new" into the two fragment tags. The greedy first group makes
	 * a name with several arrows split at the last one. The literal name "null", used when no page
	 * was showing, does not match.
	 */
	static final Pattern reBackStackName = Pattern.compile("(^.+)=>(.+$)");

	// ------------------------------------------------------------------------
	// フラグ

	public boolean is_created = false;
	/**
	 * is_resumed gates proc_badge_update, so the badge check stops rescheduling itself once the
	 * activity is paused.
	 */
	public boolean is_resumed = false;

	// ------------------------------------------------------------------------
	// 状態

	// 最後にOpenしたページのURL 短時間の多重オープンを避ける
	private String lastOpenUrl = "";

	/**
	 * Used with a null check on destroy and inside a try in showNotification.
	 */
	NotificationManagerCompat notification_manager;

	// キー情報
	final HashSet<Integer> pressed_key = new HashSet<Integer>();

	// 画面読み上げ用のTTS
	TextToSpeech tts;
	/**
	 * tts_speak only speaks when this is 0. The init listener sets 0 only after Japanese is
	 * reported available.
	 */
	int tts_status = - 1; // -1=未初期化、0=初期化済
	
	// 各種レイアウト要素への参照
	LinearLayoutEx viewRoot;

	// ルートビューのサイズ変更リスナー
	final OnSizeChangedListener size_changed_listener = new OnSizeChangedListener() {
		@Override
		public void onSizeChanged(View view, int w, int h, int oldw, int oldh){
			// Ignored before initFooterBar and after destroyFooterBar, when there is no footer to
			// size.
			if( flFooterBar == null ) return;
			
			root_view_w = w;
			root_view_h = h;

			// Prefers 7.2% of the root height in portrait or 11% in landscape, then clamps to
			// 40..64 dp. Example: a 1920 px portrait root at density 3 gives 138 px, which lies
			// inside 120..192, so 138 is kept.
			footer_menu_h = (int) ( root_view_h * (App1.isPortrait() ? 0.072f : 0.110f) + 0.5f );
			int min_footer_h = (int) (40 * App1.ui_scaler.density + 0.5f);
			int max_footer_h = (int) (64 * App1.ui_scaler.density + 0.5f);

			log.d("footer_h min=%s,max=%s,prefer=%s",min_footer_h,max_footer_h,footer_menu_h);

			footer_menu_h = footer_menu_h < min_footer_h ? min_footer_h : footer_menu_h > max_footer_h ? max_footer_h : footer_menu_h;
			
			{
				ViewGroup.LayoutParams lp = flFooterBar.getLayoutParams();
				lp.height = footer_menu_h;
				flFooterBar.setLayoutParams(lp);
			}

			// Each of the five buttons gets the smaller of one fifth of the root width and 1.358
			// times the bar height. With a 1080 px width and the 138 px bar above, that is
			// min(216, 187) = 187 px.
			int max_button_w = root_view_w /5 ;
			int wrap_button_w = (int) ( footer_menu_h * 1.358f + 0.5f );
			
			int button_w = max_button_w > wrap_button_w ?  wrap_button_w : max_button_w;

			resizeFooterMenuButton( btnFooterTop, button_w );
			resizeFooterMenuButton( btnFooterProgram, button_w );
			resizeFooterMenuButton( btnFooterPlayer, button_w );
			resizeFooterMenuButton( btnFooterArea, button_w );
			resizeFooterMenuButton( btnFooterGuide, button_w );
		}
	};
	/**
	 * Last size reported by the root view's size listener.
	 */
	int root_view_w;
	int root_view_h;
	
	int footer_menu_h;

	// フッター閉じるボタンの押下時アクション
	Runnable footer_close_runnable;
	
	// アプリ情報画面のお知らせバッジを表示するならtrue
	final AtomicBoolean information_badge_shown = new AtomicBoolean(false);
	
	// フッターの選択中ボタンのID
	int last_selected_id = 0;


	// コンテンツの主要部分を切り取る
	Bitmap capture_bitmap;
	/**
	 * Pixel size of the unblurred capture and the root view's screen position when it was taken.
	 * getCaptureDrawer maps view positions through these.
	 */
	int capture_w;
	int capture_h;
	final int[] capture_location = new int[2];
	
	// アプリ情報ボタンを表示するか決める
	final Runnable proc_badge_update = new Runnable(){
		
		@Override
		public void run(){
			// Removing pending copies first keeps at most one scheduled run. This runnable reposts
			// itself from several places, including the end of its own fetch.
			Handler handler = App1.getHandler();
			handler.removeCallbacks(this);
			// Stops the cycle while paused. onResumeAfterSuper restarts it by calling run
			// directly.
			if( ! is_resumed ){
				log.d("proc_badge_update: not resumed");
				return;
			}else if( ! getAppState().isInitialized() ){
				// While the backend is still initializing, the check is retried every 5 seconds.
				handler.postDelayed(this, 5000L);
				log.d("proc_badge_update: not initialized. retry later.");
				return;
			}
			
			final SharedPreferences pref = UIUtil.pref(ActRoot.this);
			{
				// The cool-time preference holds the earliest time the next fetch may start. If it
				// is one hour ahead, for example, the runnable only refreshes the footer and
				// reposts itself for the remaining interval.
				long next_allow_access = pref.getLong( "info_badge_check_cool_time", 0L);
				long time_now = System.currentTimeMillis();
				long interval = next_allow_access - time_now;
				// Once the cool time has passed, it is first moved 30 s ahead and committed
				// synchronously. A second run that starts before this fetch finishes then sees a
				// positive interval and backs off.
				if(interval > 0L){
					// interval ms 後に再確認
					// フッターボタンを更新
					updateFooterButton();
					handler.postDelayed(this,interval);
					log.d("proc_badge_update: remain=%s now=%s cool_time=%s", interval, RadiruProgram.formatDateTime( time_now ), RadiruProgram.formatDateTime( next_allow_access ) );
					return;
				}else{
					// アクセスを許可するが、2重チェックを警戒して30秒クールタイムを設ける
					pref.edit().putLong( "info_badge_check_cool_time", time_now + 30000L ).commit();
				}
			}
			
			// Fetches the notice page off the main thread. The HTTP client's cancel checker reads
			// the task's own cancelled flag, so cancelling the task is visible to the download.
			new AsyncTask<Void,Void,Long>(){ // <Params, Progress, Result>
				HTTPClient client = new HTTPClient(
					30000,10,"badge-check"
					,new CancelChecker(){
						@Override public boolean get(){ return isCancelled(); }
					} );

				@Override
				protected Long doInBackground( Void ... params ){
					try{
						// Candidate URLs come from config. getFile receives the cache directory
						// and the whole URL list, and a null file counts as failure.
						String[] urls = RadiruConfig.getConfigL( ActRoot.this, "url_info_badge" );

						File f = client.getFile( RadiruConfig.getCacheDir( ActRoot.this ), urls );
						if(f != null){
							// 見つかった…
							String s = TextUtil.decodeUTF8(TextUtil.loadStream(true,new FileInputStream( f ) ));
							// 書式: <ul data-update="yyyyMMddHHmm" ...>
							Matcher m = reBadgeTime.matcher(s);
							if( m.find() ){
								// Builds the time in App1.timezone with seconds and millis zeroed.
								// The month group is reduced by one because Calendar months start
								// at 0.
								GregorianCalendar cal = new GregorianCalendar( App1.timezone );
								cal.set( Calendar.MILLISECOND, 0 );
								cal.set(
									Integer.parseInt( m.group(1) )
									, Integer.parseInt( m.group(2) ) - 1 // 月
									, Integer.parseInt( m.group(3) )
									, Integer.parseInt( m.group(4) )
									, Integer.parseInt( m.group(5) )
									, 0
								);
								return cal.getTimeInMillis();
							}
						}
					}catch( Throwable ex ){
						ex.printStackTrace();
						
					}
					// An exception, a missing file or no match all yield null, which onPostExecute
					// treats as an error.
					return null;
				}

				@Override protected void onPostExecute( Long update_time ){
					// On success the parsed time is stored and the next fetch is allowed after
					// BADGE_CHECK_INTERVAL1 (1 h). On failure the old update time is kept and the
					// retry comes after BADGE_CHECK_INTERVAL2 (30 min). The final run call then
					// finds the cool time in the future and schedules itself for that delay.
					long time_now = System.currentTimeMillis();

					if( update_time != null ){
						pref.edit()
							.putLong( "info_badge_check_cool_time", time_now + BADGE_CHECK_INTERVAL1 )
							.putLong( "info_badge_update_time", update_time )
							.commit();
					}else{
						// エラーだった場合、少し先に再計測
						pref.edit()
							.putLong( "info_badge_check_cool_time", time_now + BADGE_CHECK_INTERVAL2 )
							.commit();
					}
					
					// フッターボタンを更新
					updateFooterButton();
					
					// 繰り返し処理のためイベントループ投入
					proc_badge_update.run();
				}
				// A cancelled fetch is handled exactly like a failed one, so the 30-minute retry
				// is still scheduled.
				@Override protected void onCancelled(){
					onPostExecute(null);
				}
			}.execute();
		}
	};
	
	/**
	 * Newest dialog first. Entries whose dialogs are no longer showing are pruned lazily by
	 * openDialog and isDialogShown.
	 */
	final LinkedList<Dialog> dialog_list = new LinkedList<Dialog>();

	boolean started = false;


	// ---------------------------------------------------------------------------------------
	// public

	// ui_backendへの参照を返す
	public UIBackend getUIBackend(){
		// Returns the static backend. It is null before prepareUIBackend and after an exit-mode
		// destroy.
		return App1.ui_backend;
	}

	// playstatus
	public PlayStatus getPlayStatus(){
		// Null when no backend exists. Callers such as updateFooterButton and openPlayer
		// dereference the result, so they need a live backend.
		return App1.ui_backend != null ? App1.ui_backend.play_status_receiver.status : null;
	}

	// AppState
	public AppState getAppState(){
		return App1.ui_backend != null ? App1.ui_backend.app_state : null;
	}

	// ---------------------------------------------------------------------------------------
	// ライフサイクル

	// アクティビティ生成前
	private void onCreateBeforeSuper(){
		// Hardware acceleration and window features are set here because requestWindowFeature must
		// run before any content view is installed.
		if( Build.VERSION.SDK_INT >= 16 )
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
		
		requestWindowFeature( Window.FEATURE_PROGRESS );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
		
		// A pixel-format failure is only logged, so creation carries on.
		try{
			getWindow().setFormat(PixelFormat.RGBA_8888);
		}catch(Throwable ex){
			log.e("cannot set pixel format %s",ex.getMessage());
		}
		
		// Calling the overridden getResources here runs App1.overwriteDensity before any layout is
		// inflated.
		getResources();

		// Phones are locked to portrait, either way up via the sensor. Tablets may rotate,
		// following the user's rotation setting from API 18 on.
		setRequestedOrientation(
			! App1.ui_scaler.isTabletMode ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
			: ( Build.VERSION.SDK_INT >= 18 ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED )
		);
	}

	// アクティビティ生成後
	private void onCreateAfterSuper(Bundle savedInstanceState){
		
		// Must come before setContentView and initialize_or_restore. Both rely on the backend or
		// on the density adjustment it triggers.
		prepareUIBackend(savedInstanceState);

		mFragmentManager = getSupportFragmentManager();

		this.setContentView( R.layout.act_root );
		
		// フッターバーを構築
		initFooterBar();
		
		// メディアの音量を設定
		audio_manager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
		// Maximum step of the music stream. set_volume scales a ratio into this range, and the
		// hardware volume keys are bound to the same stream.
		vol_max = audio_manager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
		this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// 状態を復元
		initialize_or_restore( savedInstanceState, getIntent(), "onCreate" );
		
		// Created last. onStart and onStop connect and disconnect it, and every on-demand control
		// goes through its transport controls.
		mMediaBrowserHelper = new MediaBrowserHelper(this, RadiruOndemandService.class);
		mMediaBrowserHelper.registerCallback(new MediaBrowserListener());

		// 計測用の訪問者IDを削除
		SharedPreferences adobe = getSharedPreferences("APP_MEASUREMENT_CACHE", Activity.MODE_PRIVATE);
		// Removes the visitor ID key from the measurement cache preferences on every creation.
		// apply writes the change asynchronously.
		if (adobe != null) {
			SharedPreferences.Editor e = adobe.edit();
			e.remove("APP_MEASUREMENT_VISITOR_ID");
			e.apply();
		}
	}


	// アクティビティ破棄後
	private void onDestroyAfterSuper(){
		// キャプチャ画像を破棄
		destroyCapturedImage();
		
		// フッターバーを破棄
		destroyFooterBar();
		
		// フラグメントマネージャの参照を破棄
		mFragmentManager = null;

		// Stops every video tracker still in the map before clearing it.
		if (mTrackerMap != null && !mTrackerMap.isEmpty()) {
			for (Map.Entry<String, VideoTracker> entry : mTrackerMap.entrySet()) {
				entry.getValue().trackVideoStop();
			}
			mTrackerMap.clear();
		}

		// UIバックエンド
		if( App1.ui_backend != null ){
			// 最終破棄ならUIバックエンドを解除する

			if( App1.ui_backend.app_state.isExitMode() ){
				// ページコールバックを無力化する
				is_alive.set( false );
				
				// UIバックエンドを破棄する
				App1.ui_backend.dispose();
				// Only an exit-mode destroy tears down the backend; on rotation or other
				// recreation it stays in App1 for the next instance. is_alive is cleared first so
				// queued toast runnables no longer run.
				App1.ui_backend = null;
			}
		}
		
		// 通知を消す
		if(notification_manager != null){
			// Removes any notification posted with the shared playing id.
			notification_manager.cancel(notification_id_playing);
		}
	}

	// アクティビティ再開前
	private void onResumeBeforeSuper(){
		// Reloads tracker config on every resume and applies the stored opt-in choice (default
		// opted in) before starting. Tracker.stop in onPauseAfterSuper balances it.
		Tracker.loadConfig(this.getApplicationContext(),"TrackerConfig.json", "screen-map.json", "ADBMobileConfig_nhkonlineprd.json");
		Tracker.setDebugLogging(false);
		setAaOptInState(UIUtil.pref(this).getBoolean("aa_opt_in_enable", true)); //デフォルトは有効
		Tracker.start();
	}

	/**
	 * Maps the boolean opt-in onto the tracker's privacy status. It is static, so it works without
	 * an activity instance.
	 */
	public static void setAaOptInState(boolean optin){
		if(optin){
			Tracker.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
		}else{
			Tracker.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
		}
	}

	// アクティビティ再開後
	void onResumeAfterSuper(){
		// コールバックを設定
		getUIBackend().attachActivity( new UIBackend.UIBackendCallback(){
			// When a live stream reports playing while on-demand audio is playing, on-demand is
			// paused without its stop-tracking action. The footer player button then switches back
			// to the live player.
			@Override public void onPlayStatusChanged( final PlayStatus status, final boolean is_finished ){
				if(status.is_playing && isPlayingOndemand()){
					pauseOndemand(null,false);
					isLastPlayOndemand = false;
				}
				// フッター部を更新
				updateFooterButton();
				// ページコールバック
				RadiruFragmentBase page = page_get();
				// Every status change is forwarded to the current page's env, whether or not the
				// footer changed.
				if( page != null ) page.env.firePlayStatusChanged( status, is_finished );
			}
		} );

		// アプリの状態に応じて画面遷移させる
		if( ! check_app_state( false ) ) return;

		// 番組トラッカーにアクティビティ再開を通知
		getUIBackend().program_noa_tracker.setActivityResumed( true );

		// TTS初期化
		try{
			// TTS is created on each resume and shut down on each pause. Until onInit succeeds,
			// tts_status stays -1 and tts_speak is silent.
			tts = new TextToSpeech(
				this
				, new android.speech.tts.TextToSpeech.OnInitListener() {
					@Override
					public void onInit( int status ){
						try{
							// The null check covers a pause that shut the engine down before
							// initialization finished.
							if( tts != null && status == TextToSpeech.SUCCESS && tts.isLanguageAvailable( Locale.JAPANESE ) >= 0 ){
								tts.setLanguage( Locale.JAPANESE );
								tts_status = 0;
							}else{
								tts_status = -1;
							}
						}catch( Throwable ex ){
							ex.printStackTrace();
							tts_status = -1;
						}
					}
				}
			);
		}catch(Throwable ex2){
			ex2.printStackTrace();
		}
		
		// イベントループへお知らせボタンの更新を指示する
		proc_badge_update.run();
	}

	// アクティビティ一時中断前
	private void onPauseBeforeSuper(){
		// お知らせボタンの更新を止める
		App1.getHandler().removeCallbacks( proc_badge_update );
		
		// 終了時のみ、アクティビティに載っているfragmentを破棄する
		if( App1.ui_backend.app_state.isExitMode() ){
			// バックスタックを空にする
			while( mFragmentManager.getBackStackEntryCount() > 0 ){
				// In exit mode every back stack entry is popped without animation. Each remaining
				// fragment is then removed in its own transaction, and each failure is only
				// logged.
				page_pop_silent( PAGE_ANIMATION_NONE );
			}
			// getFragments may hold null slots, which are skipped.
			for( Fragment fragment  :  mFragmentManager.getFragments()  ){
				if(fragment==null) continue;
				log.d("onPauseBeforeSuper: trying remove fragment: %s", fragment);
				try{
					mFragmentManager.beginTransaction()
						.setCustomAnimations( R.anim.fadeout, R.anim.fadeout, R.anim.fadeout, R.anim.fadeout )
						.remove( fragment )
						.commit();
				}catch(Throwable ex){
					ex.printStackTrace();
				}
			}
		}
	}

	// アクティビティ中断後
	void onPauseAfterSuper(){
		// TTSを解放
		try{
			// Shutting down releases the engine, and tts_status is reset so tts_speak stays silent
			// until the next resume.
			if( tts != null ){
				tts.shutdown();
				tts = null;
			}
			tts_status = -1;
		}catch(Throwable ex){
		}
		
		// 番組トラッカーにアクティビティ中断を通知
		getUIBackend().program_noa_tracker.setActivityResumed( false );
		
		// 状態を保存
		UIUtil.pref( this ).edit()
			.putInt( "last_show_station", state_lastShowStation )
			.putLong( "last_show_station_changed", state_lastShowStationChanged )
			.commit();
		
		// UIバックエンドのコールバックを解除
		App1.ui_backend.detachActivity();
		
		// アクティビティのダイアログを破棄
		dismissAllDialog();

		// Pairs with Tracker.start in onResumeBeforeSuper.
		Tracker.stop();
	}

	// ---------------------------------------------------------------------------------------
	// ライフサイクル

	@Override
	public Resources getResources(){
		// Every resource lookup passes through App1.overwriteDensity with false. prepareUIBackend
		// makes the same call with true on a fresh launch.
		Resources res = super.getResources();
		res = App1.overwriteDensity( getApplicationContext(), res, false );
		return res;
	}

	////////////////////////////////////////////////////////////////////////
	// 各種処理
	
	// バックボタン押下で
	@Override public void onBackPressed(){
		// fragmentが戻る処理を用意しているなら無視する
		RadiruFragmentBase page = page_get();
		// Back is handled in this order: the page's own hook, then one back stack pop, then the
		// page's exit dialog. The app finishes directly only when the container holds no fragment.
		if( page != null && page.handleBackPressed()){
			log.d("onBackPressed: fragment handles it.");
			return;
		}
		
		// バックスタックがあるなら一つ戻す
		if( mFragmentManager.getBackStackEntryCount() > 0 ){
			log.d("onBackPressed: pop back stack.");
			page_pop();
			return;
		}

		// バックスタックがなければ確認ダイアログを出す
		if( page != null ){
			page.exit_dialog();
			return;
		}
		
		// おかしい場合ここに来る
		finish_app("onBackPressed: missing current fragment.");
	}

	// メニューボタンの検出準備
	@Override public boolean onKeyDown( int keyCode, KeyEvent event ){
		try{
			// Only the first down event of a menu press is recorded and consumed. Repeats and
			// other keys get the default handling.
			if( event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 ){
				switch( keyCode ){
				case KeyEvent.KEYCODE_MENU:
					pressed_key.add( keyCode );
					return true;
				}
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		return super.onKeyDown( keyCode, event );
	}

	// メニューボタンの処理
	@Override public boolean onKeyUp( int keyCode, KeyEvent event ){
		try{
			// An up event is acted on only if its down was recorded here. A menu release whose
			// press went elsewhere is passed on.
			if( event.getAction() == KeyEvent.ACTION_UP && pressed_key.contains( keyCode ) ){
				pressed_key.remove( keyCode );
		
				switch( keyCode ){
				case KeyEvent.KEYCODE_MENU:
					// ルートのフラグメントがプレイヤーの場合のみ反応する
					RadiruFragmentBase page = page_get();
					if( page instanceof FragmentPlayer ){
						((FragmentPlayer)page).handleMenuPressed();
					}
					break;
				}
				return true;
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		return super.onKeyUp( keyCode, event );
	}

	@Override protected void onActivityResult( int requestCode, int resultCode, Intent data ){
		super.onActivityResult( requestCode, resultCode, data );
	}

	public void tts_speak(String text){
		// Speaks only while touch exploration is on and the engine is ready. QUEUE_FLUSH drops
		// anything still being spoken.
		if( tts_status == 0 && UIScaler.isTouchExplorationEnabled( this ) ){
			// Build.VERSION_CODES.LOLLIPOP(21) である
			if( Build.VERSION.SDK_INT >= 21 ){
				// From API 21 an utterance ID is required, and the same fixed ID is used for every
				// call.
				tts.speak( text, TextToSpeech.QUEUE_FLUSH, null, "offtimer_changed" );
			}else{
				tts.speak( text, TextToSpeech.QUEUE_FLUSH, null );
			}
		}
	}
	
	/**
	 * Views are resolved from the inflated act_root layout, so this must run after setContentView.
	 * The resize listener is installed only when the footer's parent is a LinearLayoutEx.
	 * Otherwise viewRoot stays null, the footer is never resized and captureScreen returns false.
	 */
	private void initFooterBar(){
		// 必要なview類を参照
		flFooterBar = (ViewGroup) findViewById( R.id.flFooterBar );
		llFooterMenu = (ViewGroup) flFooterBar.findViewById(R.id.llFooterMenu);
		btnFooterTop = (FooterMenuButton) llFooterMenu.findViewById(R.id.btnFooterTop);
		btnFooterProgram = (FooterMenuButton) llFooterMenu.findViewById(R.id.btnFooterProgram);
		btnFooterArea = (FooterMenuButton) llFooterMenu.findViewById(R.id.btnFooterArea);
		btnFooterGuide = (FooterMenuButton) llFooterMenu.findViewById(R.id.btnFooterGuide);
		btnFooterPlayer = (FooterMenuButton) llFooterMenu.findViewById(R.id.btnFooterPlayer);
		btnFooterClose = (CompoundCenteredTextView) flFooterBar.findViewById(R.id.btnFooterClose);
		// リサイズリスナーを設定 リサイズ時にフッターバーの寸法を調整する
		ViewParent parent = flFooterBar.getParent();
		if( parent instanceof LinearLayoutEx ){
			viewRoot = (LinearLayoutEx) parent;
			viewRoot.setOnSizeChangedListener( size_changed_listener );
		}
	}
	
	/**
	 * Safe to call twice: flFooterBar is cleared at the end, so a second call returns at this
	 * check.
	 */
	private void destroyFooterBar(){
		if( flFooterBar == null ) return;
		
		// リサイズリスナーを解除
		if(viewRoot != null){
			viewRoot.setOnSizeChangedListener( null );
			viewRoot = null;
		}
		
		// フッターメニューボタンを破棄
		destroyFooterMenuButton( btnFooterTop );
		destroyFooterMenuButton( btnFooterProgram );
		destroyFooterMenuButton( btnFooterPlayer );
		destroyFooterMenuButton( btnFooterArea );
		destroyFooterMenuButton( btnFooterGuide );

		// クローズボタンの押下時アクション解除
		btnFooterClose.setOnClickListener( null );
		footer_close_runnable = null;
		log.d("footer_close_runnable reset: destroyFooterBar ");

		// フッター領域の参照を破棄
		flFooterBar = null;
	}
	
	void destroyFooterMenuButton(FooterMenuButton button){
		if(button == null) return;
		button.reset();
	}
	
	/**
	 * Only the width changes. The height comes from the footer bar, which is resized before the
	 * buttons.
	 */
	void resizeFooterMenuButton(FooterMenuButton button, int w){
		if(button == null) return;
		ViewGroup.LayoutParams lp = button.getLayoutParams();
		lp.width = w;
		button.setLayoutParams(lp);
	}
	
	// フッター領域を消す
	public void hideFooter(){
		// The menu row is left visible inside the hidden bar, so a later showFooterMenu only has
		// to show the bar. Any pending close action is dropped.
		flFooterBar.setVisibility( View.GONE );
		// クローズボタンを消す
		llFooterMenu.setVisibility( View.VISIBLE );
		btnFooterClose.setVisibility( View.GONE );
		footer_close_runnable = null;
		log.d("footer_close_runnable reset: hideFooter ");
	}
	
	// フッター領域にメニューバーを出す
	public void showFooterMenu(int _id){
		// Stores the id of the button to draw as selected, then rebuilds every button.
		// setFooterMenuButton compares this id with each view's id.
		flFooterBar.setVisibility( View.VISIBLE );
		llFooterMenu.setVisibility( View.VISIBLE );
		// クローズボタンを消す
		btnFooterClose.setVisibility( View.GONE );
		footer_close_runnable = null;
		log.d("footer_close_runnable reset: showFooterMenu ");
		last_selected_id = _id;
		updateFooterButton();
	}
	
	private void updateFooterButton(){
		
		// Rebuilds each footer button with its selected or normal images. The player button uses
		// the second image set whenever live or on-demand audio is playing. Needs a backend,
		// because playStatus is dereferenced.
		PlayStatus playStatus = getPlayStatus();
		setFooterMenuButton(btnFooterTop, R.drawable.v5_m1, R.drawable.v5_m1_on, "トップ",
				"トップ", last_selected_id);
		setFooterMenuButton(btnFooterProgram, R.drawable.v5_m2, R.drawable.v5_m2_on,
				"番組表", "番組表", last_selected_id);
		if(playStatus.is_playing == false && isPlayingOndemand() == false) {
			setFooterMenuButton(btnFooterPlayer, R.drawable.v5_m3_1,
					R.drawable.v5_m3_1_on, "プレイヤー", "プレイヤー", last_selected_id);
		}else {
			setFooterMenuButton(btnFooterPlayer, R.drawable.v5_m3_2,
					R.drawable.v5_m3_2_on, "プレイヤー", "プレイヤー", last_selected_id);
		}
		setFooterMenuButton(btnFooterArea, R.drawable.v5_m4, R.drawable.v5_m4_on,
				"地域選択", "地域選択", last_selected_id);

		// アプリ情報ボタン
		SharedPreferences pref = UIUtil.pref( this );
		// The badge shows when the last parsed notice time is newer than the last time the user
		// saw it, and resetBadge moves the seen time to now. With both at the 0 default, no badge
		// shows.
		long badge_update_time = pref.getLong( "info_badge_update_time", 0L );
		long badge_shown_time = pref.getLong( "info_badge_shown_time", 0L );
		information_badge_shown.set( badge_update_time > badge_shown_time );
		
		log.d( "updateFooterButton: badge_shown=%s,badge_update=%s,badge_shown=%s",information_badge_shown.get(),RadiruProgram.formatDateTime( badge_update_time ), RadiruProgram.formatDateTime( badge_shown_time ) );
		
		if( information_badge_shown.get() )
			setFooterMenuButton(btnFooterGuide, R.drawable.v5_m5_2, R.drawable.v5_m5_2_on,
					"設定・情報","設定と情報", last_selected_id);
		else
			setFooterMenuButton(btnFooterGuide, R.drawable.v5_m5_1, R.drawable.v5_m5_1_on,
					"設定・情報","設定と情報",last_selected_id);
		
		// フラグメント側のバッジを更新
		try{
			// The guide page shows its own copy of the badge and is kept in step here. A failure
			// is only logged.
			RadiruFragmentBase page = page_get();
			if( page instanceof FragmentGuide ){
				((FragmentGuide)page).showBadge( information_badge_shown.get() );
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}
	
	public void resetBadge(){
		UIUtil.pref( ActRoot.this ).edit().putLong( "info_badge_shown_time", System.currentTimeMillis() ).commit();
		// 新着情報フラグをクリア
		updateFooterButton();
	}
	
	private void setFooterMenuButton(FooterMenuButton view, int normal_image_id, int new_image_id, String text, String description, int selected_id){
		if(view == null) return;
		
		// A button counts as selected when its view id equals selected_id. A selected button draws
		// the second image with the brighter label colour and the selected background.
		boolean is_selected = selected_id == view.getId();
		
		view.reset();
		view.setOnClickListener( this );
		view.setBackgroundResource( is_selected ? R.drawable.v502_btn_bg_footer_menu_selected : R.drawable.v502_btn_bg_footer_menu );
		view.addImage( image_top_margin, image_height, is_selected ? new_image_id : normal_image_id, new_image_id );
		view.addText( text_top_margin, text_height, Gravity.CENTER_HORIZONTAL, is_selected ? text_color2 : text_color, text );
		view.setContentDescription(description + "ボタン");
	}
	
	// 閉じるボタン付きのフッターバーを出現させる
	public void showFooterClose(Runnable _onclick){
		// Swaps the menu row for a single close button and stores the action to run on tap. The
		// label size is 15 times the App1 density, and the icon gap is 8 dp rounded to pixels.
		flFooterBar.setVisibility( View.VISIBLE );
		// クローズボタンを出す
		llFooterMenu.setVisibility( View.GONE );
		btnFooterClose.setVisibility( View.VISIBLE );

		// ×マークの描画
		Drawable img = ContextCompat.getDrawable( this,R.drawable.v5_common_close);
		ColorStateList str = ResourcesCompat.getColorStateList( getResources(), R.color.v5_button_footer_close, getTheme() );

		// 閉じるボタン押下時のアクション登録
		footer_close_runnable = _onclick;
		log.d("footer_close_runnable=%s", footer_close_runnable);
		btnFooterClose.setOnClickListener( ActRoot.this );
		btnFooterClose.setText( "閉じる", str, 15f * App1.ui_scaler.density  );
		btnFooterClose.setImageLeft( img );
		btnFooterClose.setSpacing( (int) ( 8f * getResources().getDisplayMetrics().density + 0.5f ));
		btnFooterClose.setContentDescription("閉じる" + "ボタン");
	}

	// フッター領域クリック
	@Override public void onClick( View view ){
		
		switch( view.getId() ){
		case R.id.btnFooterClose:
			{
				Runnable run = footer_close_runnable; // 先にフィールドの値を取り出す
				if( run != null ){
					// Clearing the field before running lets the action call showFooterClose again
					// and register a new action without it being wiped afterwards. It also makes
					// repeated taps run one action at most once.
					footer_close_runnable = null;
					log.d("footer_close_runnable reset: onClick ");
					run.run();
				}
			}
			break;
			
		case R.id.btnFooterTop:
			openTop(true);
			break;
		case R.id.btnFooterProgram:
			openProgramList();
			break;
		case R.id.btnFooterPlayer:
			// The player button reopens whichever player was used last, as tracked by
			// isLastPlayOndemand.
			if(isLastPlayOndemand) {
				openOndemand();
				break;
			}
			// A null spec makes openPlayer use the current stream spec, with no auto-play and no
			// forced area.
			openPlayer( null, false, false, true );
			break;
		case R.id.btnFooterArea:
			openAreaSelect();
			break;
		case R.id.btnFooterGuide:
			openGuide();
			break;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// このアクティビティの責務はトップ画面を作成してロジックを開始させるまで

	// トップ画面へ移動する
	public void openTop(boolean animate){
		// Pops back to an existing top page. If the stack empties without finding one, a new
		// FragmentTop replaces the root.
		page_move( FragmentTop.class, animate ? PAGE_ANIMATION_FORWARD : PAGE_ANIMATION_NONE );
	}

	// 再生中画面へ移動する。必要ならエリア選択も。
	public boolean openPlayer( RadiruStreamSpec spec, boolean auto_play, boolean force_area, boolean animate ){
		// Clears the on-demand flag so the footer reopens the live player, and records the spec's
		// station as the one-based last shown station.
		isLastPlayOndemand = false;
		boolean bool = false;
		
		// spec defaults to the backend's current stream spec.
		if( spec == null ) spec = App1.ui_backend.getPlayStatus().getStreamSpec( this );
		this.setLastShowStation( spec.station.index + 1 );
		
		// Pops one entry per pass until the container holds a FragmentPlayer or the stack is
		// empty, at which point a new player replaces the root page. Returns true if anything was
		// popped or created, and false if the player was already showing. The screen name is
		// spoken only in the true case.
		for(;;){
			RadiruFragmentBase page = page_get();
			log.d("openPlayer: fragment=%s", page);
			
			// プレイヤー復帰
			if( page instanceof FragmentPlayer ){
				log.d("openPlayer: detected!");
				stream_select(spec,auto_play,force_area);
				
				if(bool) speakCurrentScreen();
				return bool;
			}
			
			// 再生中ページにする
			if( mFragmentManager.getBackStackEntryCount() == 0 ){
				// fragmentをインスタンス化して開く
				try{
					// Pending transactions are executed at once, so page_get already returns the
					// new player when the stream is selected and the screen name is spoken.
					FragmentPlayer new_page = new FragmentPlayer();

					// フラグメントの操作
					createFragmentTransaction( animate ? PAGE_ANIMATION_FORWARD : PAGE_ANIMATION_NONE)
						// フラグメントを置き換え
						.replace( R.id.fragment_container, new_page, new_page.toString() )
						// commit
						.commit();
					// immediate exec
					getSupportFragmentManager().executePendingTransactions();
					
					stream_select(spec,auto_play,force_area);
					
					speakCurrentScreen();
					return true;
				}catch(Throwable ex){
					// On failure the error is logged and false is returned without selecting a
					// stream.
					ex.printStackTrace();
					return false;
				}
			}else{
				// バックスタックを一つ戻す
				page_pop_silent(animate ? PAGE_ANIMATION_FORWARD : PAGE_ANIMATION_NONE);
				bool = true;
			}
		}
	}

	/**
	 * Uses the same pop loop as openPlayer but for FragmentOndemand, and pushes a new page onto
	 * the emptied stack instead of replacing the root. It also sets the flag that makes the footer
	 * player button return here.
	 */
	public void openOndemand() {
		isLastPlayOndemand = true;
		boolean bool = false;
		for (;;) {
			RadiruFragmentBase page = page_get();
			log.d("openPlayer: fragment=%s", page);

			// プレイヤー復帰
			if (page instanceof FragmentOndemand) {
				if(bool) speakCurrentScreen();
				return;
			}

			// 再生中ページにする
			if (mFragmentManager.getBackStackEntryCount() == 0) {
				// page_push speaks the screen name itself, so no extra announcement is needed.
				page_push( FragmentOndemand.create() );
				return;
			}
			// バックスタックを一つ戻す
			page_pop_silent(PAGE_ANIMATION_NONE);
			bool = true;
		}
	}

	/**
	 * An existing on-demand page is told to move to its detail page. Otherwise any live stream is
	 * stopped and a remembered on-demand item resumed, then a new page opens with the genre tab
	 * arguments.
	 */
	public void openOndemandDetail() {
		isLastPlayOndemand = true;
		boolean bool = false;
		for (;;) {
			RadiruFragmentBase page = page_get();
			log.d("openPlayer: fragment=%s", page);

			// プレイヤー復帰
			if (page instanceof FragmentOndemand) {
				if(bool) speakCurrentScreen();
				((FragmentOndemand)page).moveDetailPage();
				return;
			}

			// 再生中ページにする
			if (mFragmentManager.getBackStackEntryCount() == 0) {
				resumeOndemandPlayFromLive();
				page_push( FragmentOndemand.create(FragmentOndemand.VIEWPAGER_PAGE_GENRE,2) );
				return;
			}
			// バックスタックを一つ戻す
			page_pop_silent(PAGE_ANIMATION_NONE);
			bool = true;
		}
	}

	// プログラム表を開く
	public void openProgramList(){
		
		// If the program list is already showing, only the spoken notice is given.
		RadiruFragmentBase page = page_get();
		
		// 番組表を開く
		if( page instanceof FragmentProgramList ){
			tts_speak("いま表示されている画面です");
			return;
		}
		
		// Station and pseudo time are read before the stack is cleared, so the list opens at the
		// station and time of the current stream.
		PlayStatus playStatus = App1.ui_backend.getPlayStatus();
		RadiruStation station = playStatus.getStreamSpec( ActRoot.this ).station;
		long pseudo_time_now = playStatus.getPseudoTime();
		
		// バックスタックを全て戻す
		while( mFragmentManager.getBackStackEntryCount() != 0 ){
			// Every entry is popped, so the list always sits directly above the root page.
			page_pop_silent( PAGE_ANIMATION_FORWARD );
		}
		page_push( FragmentProgramList.create( station.index, pseudo_time_now ) );
	}
	
	// エリア選択を開く
	public void openAreaSelect(){
		// 表示中なら読み上げのみ
		if( page_get() instanceof FragmentAreaSelect ){
			tts_speak("いま表示されている画面です");
			return;
		}
		
		// 地域選択を開く
		page_push( FragmentAreaSelect.create() );
	}
	
	// 設定を開く
	public void openGuide(){
		// 表示中なら読み上げのみ
		if( page_get() instanceof FragmentGuide ){
			tts_speak("いま表示されている画面です");
			return;
		}
		// バックスタックを全て戻す
		while( mFragmentManager.getBackStackEntryCount() != 0 ){
			// Like openProgramList, this clears the stack first. openAreaSelect instead pushes on
			// top of whatever is showing.
			page_pop_silent( PAGE_ANIMATION_FORWARD );
		}
		// 設定を開く
		page_push( FragmentGuide.create() );
	}
	
	
	/**
	 * Drawers made by getCaptureDrawer notice the recycled bitmap and fall back to a plain fill.
	 */
	void destroyCapturedImage(){
		if( capture_bitmap != null ){
			capture_bitmap.recycle();
			capture_bitmap = null;
		}
	}
	
	/**
	 * Draws the root view's background, or white when there is none, then the view itself into a
	 * full-size ARGB bitmap. It records that bitmap's size and the view's screen position and
	 * keeps only a blurred copy. The full-size bitmap is recycled in finally on every path. Any
	 * failure returns false with no capture kept.
	 */
	boolean captureScreen(){
		Bitmap bitmap = null;
		try{
			// The previous capture is recycled first, so drawers made from it switch to the plain
			// fill.
			destroyCapturedImage();
			
			if(viewRoot == null) return false;
			
			bitmap = Bitmap.createBitmap( viewRoot.getWidth(), viewRoot.getHeight(), Bitmap.Config.ARGB_8888 );
			Canvas canvas = new Canvas( bitmap );
			
			Drawable background = viewRoot.getBackground();
			if( background != null ){
				background.draw( canvas );
			}else{
				canvas.drawColor( Color.WHITE );
			}
			
			viewRoot.draw( canvas );
			
			capture_w = bitmap.getWidth();
			capture_h = bitmap.getHeight();
			viewRoot.getLocationOnScreen( capture_location );
			
			capture_bitmap = V5Style.blur( this, bitmap, 1 );
			return true;
		}catch(Throwable ex){
			ex.printStackTrace();
		}finally{
			if( bitmap != null ) bitmap.recycle();
		}
		return false;
	}
	
	// キャプチャ画像のうちビューの位置に当たる部分を描画して擬似的な透明表現をする
	// キャプチャがなければ半透明の白で塗る
	public DrawCallback getCaptureDrawer(){
		// The drawer copies the capture fields when it is created, so a later capture does not
		// change it. Once its bitmap is recycled, it paints translucent white instead.
		return new DrawCallback(){
			final Bitmap bitmap = capture_bitmap;
			final int src_x = capture_location[0];
			final int src_y = capture_location[1];
			final int src_w = capture_w;
			final int src_h = capture_h;
			final Paint paint = new Paint();
			final int[] view_location = new int[2];
			final Rect src_rect = new Rect();
			final Rect dst_rect = new Rect();
			
			@Override public void onDraw( View view, Canvas canvas ){
				int w = view.getWidth();
				int h = view.getHeight();
				
				if(  bitmap == null || bitmap.isRecycled() ){
					// An alpha byte of 0xcc equals 204, so the colour and setAlpha agree.
					paint.setColor( 0xccffffff );
					paint.setAlpha( 204 );
					canvas.drawRect( 0, 0, w, h, paint );
				}else{
					view.getLocationOnScreen( view_location );
					// Offset of the view inside the captured area, in full-size pixels.
					int ofs_x = view_location[0] - src_x;
					int ofs_y = view_location[1] - src_y;
					
					// 取得済キャプチャ画像のサイズは本来のサイズと異なる場合があるので比率調整する
					float ratio = bitmap.getWidth() / (float)src_w;
					
					// Scales the source rectangle into blurred-bitmap pixels. Example: a 1080 px
					// capture blurred to 270 px gives ratio 0.25, so a 400×200 view at offset
					// (100, 300) samples (25, 75)–(125, 125).
					int l = (int)( ofs_x * ratio +0.5f);
					int t = (int)( ofs_y * ratio +0.5f );
					int r = (int)( (ofs_x + w) * ratio +0.5f );
					int b = (int)( (ofs_y + h) * ratio +0.5f);
					src_rect.set( l,t,r,b );
					paint.setFilterBitmap( true );
					dst_rect.set( 0, 0, w, h ); // こっちは比率調整なし
					// Bitmap filtering smooths the scale-up from the small source rectangle to the
					// view's size.
					canvas.drawBitmap( bitmap, src_rect, dst_rect, paint );
					
				}
			}
		};
	}

	/**
	 * One queued toast: its text and whether the long duration is wanted.
	 */
	static class ToastItem{
		boolean bLong;
		String text;
		public ToastItem(boolean bLong,String text){
			this.bLong = bLong;
			this.text = text;
		}
	}

	////////////////////////////////////////////////////////////////////////
	// instance state

	private void prepareUIBackend(Bundle savedInstanceState){
		// 状態の保存がなければtrue
		boolean is_first_instance = savedInstanceState == null;
		
		// A null bundle means a fresh launch. Any backend left by an earlier activity is disposed,
		// and the density adjustment is forced through super.getResources, bypassing the
		// override's non-forced call. With saved state the surviving backend is reused, and one is
		// created only if none exists. A fresh launch also starts with playback stopped.
		if( is_first_instance ){
			// 前回のUIバックエンドを破棄する
			if( App1.ui_backend != null ){
				App1.ui_backend.dispose();
				App1.ui_backend= null;
			}

			// DisplayMetricsを調整
			App1.overwriteDensity( getApplicationContext(), super.getResources(), true );
		}

		// UIバックエンドがないなら生成
		if( App1.ui_backend == null ){
			App1.ui_backend = new UIBackend( this, is_first_instance );
		}
		
		// 初回起動時は停止状態から始める
		if( is_first_instance ){
			stream_stop( R.string.PlayStop_initialize );
		}
	}

	public int getLastShowStation(){
		return state_lastShowStation;
	}

	public long getLastShowStationChanged(){
		return state_lastShowStationChanged;
	}

	/**
	 * Takes a one-based station index and stamps the change time. Both values are persisted in
	 * onPauseAfterSuper.
	 */
	public void setLastShowStation(int station_idx1){
		state_lastShowStation = station_idx1;
		state_lastShowStationChanged = System.currentTimeMillis();
	}

	/**
	 * Stamps the intent and appends it. While the log holds more than ten entries, entries are
	 * removed from the end until ten remain.
	 */
	private void addIntentLog( Intent intent, String via ){
		intent.putExtra( EXTRA_TIME, System.currentTimeMillis() );
		intent.putExtra( EXTRA_INTENT_VIA, via );
		state_IntentLog.add( intent );
		
		int c;
		while( (c = state_IntentLog.size() ) > 10 )
			 state_IntentLog.remove( c - 1 );
	}

	/**
	 * Saves the intent log, last station, on-demand play info and the backend's own state.
	 * initialize_or_restore reads back the first three, and restore_state reads the play info and
	 * backend state.
	 */
	private void save_state( Bundle outState ){
		outState.putParcelableArrayList( STATE_INTENT_LOG, state_IntentLog );
		outState.putInt( STATE_LAST_SHOW_STATION, state_lastShowStation );
		outState.putLong( STATE_LAST_SHOW_STATION_CHANGED, state_lastShowStationChanged );
		outState.putSerializable( STATE_ONDEMAND_PLAY_INFO, mPlayInfo );
		getUIBackend().onSaveInstance( outState );
	}

	/**
	 * Runs from onRestoreInstanceState, which the platform calls after onCreate and onStart.
	 */
	private void restore_state( Bundle savedInstanceState ){
		mPlayInfo = (OndemandPlayInfo) savedInstanceState.getSerializable( STATE_ONDEMAND_PLAY_INFO );
		getUIBackend().onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * With saved state, the log and last station come from the bundle and the current intent is
	 * not logged again. Otherwise the log is created once per instance and the last station is
	 * read from preferences, falling back to the current station plus one when -1; the intent is
	 * then appended. onNewIntent takes this path with a null bundle, so later intents join the
	 * existing log.
	 */
	void initialize_or_restore( Bundle savedInstanceState, Intent intent, String via ){
		
		// 状態を復元する
		if( savedInstanceState != null ){
			state_IntentLog = savedInstanceState.getParcelableArrayList( STATE_INTENT_LOG );
			state_lastShowStation = savedInstanceState.getInt( STATE_LAST_SHOW_STATION );
			state_lastShowStationChanged = savedInstanceState.getLong( STATE_LAST_SHOW_STATION_CHANGED );
		}else{
			if( state_IntentLog == null ){
				state_IntentLog = new ArrayList<Intent>();
				// 設定から読み出す
				SharedPreferences pref = UIUtil.pref( this );
				state_lastShowStation = pref.getInt( "last_show_station",-1 );
				state_lastShowStationChanged = pref.getLong( "last_show_station_changed",0L );
				if(state_lastShowStation == -1 ) state_lastShowStation = getPlayStatus().getStation().index + 1;
			}
			addIntentLog( intent, via );
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Dialog

	// アクティビティ中断時にすべてのダイアログを消すため、開いたダイアログを記録する
	public void openDialog( Dialog dialog ){
		
		// 閉じられたダイアログを参照リストから消す
		Iterator<Dialog> it = dialog_list.iterator();
		// Prunes closed dialogs, records the new one at the front, then shows it.
		// onPauseAfterSuper can then dismiss everything still open.
		while( it.hasNext() )
			if( ! it.next().isShowing() ) it.remove();
		
		// ダイアログリストに追加
		dialog_list.addFirst( dialog );
		
		// ダイアログを開く
		dialog.show();
	}
	
	// 表示されてたダイアログをすべて閉じる
	private void dismissAllDialog(){
		
		// Empties the list whether or not each dialog was still showing.
		Iterator<Dialog> it = dialog_list.iterator();
		while( it.hasNext() ){
			Dialog d = it.next();
			if( d.isShowing() ) d.dismiss();
			
			it.remove();
		}
	}
	
	public boolean isDialogShown(){
		
		// 閉じられたダイアログを参照リストから消す
		Iterator<Dialog> it = dialog_list.iterator();
		while( it.hasNext() )
			if( ! it.next().isShowing() ) it.remove();
		
		// ダイアログリストが空か否か
		return ! dialog_list.isEmpty();
	}

	////////////////////////////////////////////////////////////////////////
	// インスタンスフィールド

	public FragmentManager mFragmentManager;

	/**
	 * The fragment in the container, or null before the first page is committed. The cast requires
	 * every page placed there to extend RadiruFragmentBase.
	 */
	public RadiruFragmentBase page_get(){
		return (RadiruFragmentBase) mFragmentManager.findFragmentById( fragment_container_id );
	}

	/**
	 * Back stack names hold fragment toString values, which are also used as tags when pages are
	 * added, so a lookup by tag recovers the fragment.
	 */
	private RadiruFragmentBase getFragmentByName(String name){
		return (RadiruFragmentBase) mFragmentManager.findFragmentByTag(name);
	}

	/**
	 * Row page_anim supplies enter, exit, popEnter and popExit. The zeros in the
	 * PAGE_ANIMATION_NONE row mean no animation.
	 */
	FragmentTransaction createFragmentTransaction(int page_anim){
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		if( page_anim < 0 || page_anim >= page_animation_list.length )
		{
			// 見つからないならアニメなし
		}
		else
		{
			int[] anims = page_animation_list[ page_anim ];
			t.setCustomAnimations( anims[ 0 ], anims[ 1 ], anims[ 2 ], anims[ 3 ] );
		}
		return t;
	}


	/**
	 * Announces the current page's screen name through tts_speak, which stays silent unless touch
	 * exploration is on.
	 */
	private void speakCurrentScreen(){
		RadiruFragmentBase cur = page_get();
		if( cur != null ){
			String name = cur.getScreenName();
			if(name != null){
				tts_speak(name);
			}
		}
	}

	// スタックに一つ追加してページを開く
	public void page_push( RadiruFragmentBase new_page ){
		page_push(new_page, PAGE_ANIMATION_FORWARD );
	}

	// スタックに一つ追加してページを開く
	public void page_push( RadiruFragmentBase new_page, int page_anim ){
		try{
			// The entry is named "current=>new" from the two fragments' toString values, or "null"
			// when nothing was showing, so page_pop_silent can later find both. The screen name is
			// spoken in finally even if the transaction throws, and the exception still
			// propagates.
			RadiruFragmentBase cur = page_get();
			String back_stack_name = cur == null ? "null" : cur.toString() +"=>"+ new_page.toString();
			// fragmentの経緯を履歴に入れておく
			createFragmentTransaction( page_anim )
				.replace( R.id.fragment_container, new_page, new_page.toString() )
				.addToBackStack( back_stack_name )
				.commit();
			// immediate exec
			getSupportFragmentManager().executePendingTransactions();
		}finally{
			speakCurrentScreen();
		}
	}
	
	// 1ページ目を差し替える
	void page_replace( RadiruFragmentBase new_page, int page_anim ){
		// Replaces the container without adding a back stack entry, so Back cannot return to the
		// page being replaced.
		RadiruFragmentBase cur = page_get();
		log.d( "replace %s => %s", cur, new_page );
		// fragmentの入れ替え
		createFragmentTransaction( page_anim )
			.replace( R.id.fragment_container, new_page, new_page.toString() )
			.commit();
		// immediate exec
		getSupportFragmentManager().executePendingTransactions();
		speakCurrentScreen();
	}
	
	/**
	 * Returns false on an empty stack. Otherwise the top entry's name gives the page it left (old)
	 * and the page it opened (next). old gets the pop-enter animation and next the pop-exit. If
	 * the container holds another fragment, such as a page installed over next by page_replace, it
	 * is removed with the pop-exit animation first, since the pop alone would not remove it. The
	 * pop runs immediately.
	 */
	private boolean page_pop_silent( int page_anim ){
		FragmentManager mgr = getSupportFragmentManager();
		int c = mgr.getBackStackEntryCount();
		FragmentManager.BackStackEntry e = c == 0 ? null : mgr.getBackStackEntryAt( c - 1 );
		if( e == null ){
			log.d("page_pop: back stack is empty.");
			return false;
		}else{
			RadiruFragmentBase fr_old = null;
			RadiruFragmentBase fr_next = null;
			Matcher m = reBackStackName.matcher( e.getName() );
			if( m.find() ){
				fr_old = getFragmentByName( m.group(1) );
				fr_next = getFragmentByName( m.group(2) );
				log.d("page_pop: back stack : %s=>%s",fr_old,fr_next);
			}
			
			if( page_anim >= 0 && page_anim < page_animation_list.length )
			{
				// 戻る際のアニメーションを設定する
				int[] anims = page_animation_list[ page_anim ];
				if( fr_old != null ) fr_old.setNextAnimation( anims[ 2 ] );
				if( fr_next != null ) fr_next.setNextAnimation( anims[ 3 ] );
			}
			
			RadiruFragmentBase cur = page_get();
			if( cur != null && cur != fr_next ){
				log.d("page_pop: mismatch current fragment. found=%s stack=%s (%s)", cur, fr_next,e.getName());
				FragmentTransaction t = getSupportFragmentManager().beginTransaction();
				if( page_anim >= 0 && page_anim < page_animation_list.length )
				{
					int[] anims = page_animation_list[ page_anim ];
					t.setCustomAnimations( anims[3], anims[3], anims[3], anims[3] );
				}else{
					// 対応できなさそうなら、アニメなし
				}
				t.remove( cur ).commit();
			}
			mgr.popBackStack();
			// immediate exec
			getSupportFragmentManager().executePendingTransactions();
			return true;
		}
	}

	// 一つ戻る
	public boolean page_pop( int page_anim ){
		// Speaks the new screen only when an entry was actually popped.
		boolean bool = page_pop_silent(page_anim);
		if( bool ) speakCurrentScreen();
		return bool;
	}
	
	// 一つ戻る
	public boolean page_pop(){
		return page_pop(PAGE_ANIMATION_FORWARD);
	}

	// ページが一致するまで戻る
	public boolean page_move( Class<? extends RadiruFragmentBase> new_page_class, int page_anim ){

		// Returns false when the target class is already current without any pop, and each pop
		// sets the result to true. On an empty stack, a new instance made with the no-argument
		// constructor replaces the root. A failure to instantiate or commit is logged and returns
		// false.
		boolean bool = false;
		for(;;){
			RadiruFragmentBase page = page_get();
			log.d("page_move: fragment=%s", page);
			
			// 目的のページに移動したなら終わり
			if( new_page_class.isInstance( page ) ){
				log.d("page_move: detected!");
				if(bool) speakCurrentScreen();
				return bool;
			}
			
			// 目的のページがないのでインスタンス化して開く
			if( mFragmentManager.getBackStackEntryCount() == 0 ){
				// fragmentをインスタンス化して開く
				try{
					RadiruFragmentBase new_page = new_page_class.newInstance();
					
					// フラグメントの操作
					createFragmentTransaction( page_anim )
						// フラグメントを置き換え
						.replace( R.id.fragment_container, new_page, new_page.toString() )
						// commit
						.commit();
					// immediate exec
					getSupportFragmentManager().executePendingTransactions();
					speakCurrentScreen();
					return true;
				}catch(Throwable ex){
					ex.printStackTrace();
					return false;
				}
			}else{
				// バックスタックを一つ戻す
				page_pop_silent(page_anim);
				bool = true;
			}
		}
	}
	
	// ページが一致するまで戻るか、なければ開く
	public void page_pop_or_replace( Class<? extends RadiruFragmentBase> page_class, int page_anim ){
		// スタックを上から、現在のページが一致しているか調べる
		int count = mFragmentManager.getBackStackEntryCount();
		// Scans from the top for the first entry whose old page is of the wanted class, then pops
		// that entry and every one above it. Example: with three entries and a match at index 1,
		// entries 2 and 1 are popped and the matching page becomes current. With no match, a new
		// instance replaces the current page without a back stack entry.
		for( int i=count-1;i>=0;--i){
			FragmentManager.BackStackEntry e = mFragmentManager.getBackStackEntryAt(i);
			String name_old = null;
			String name_next = null;
			RadiruFragmentBase fr_old = null;
			RadiruFragmentBase fr_next = null;
			
			// バックスタックの文字列から2つのfragmentを見つける
			Matcher m = reBackStackName.matcher( e.getName() );
			if( m.find() ){
				name_old = m.group(1);
				name_next = m.group(2);
				fr_old = getFragmentByName( name_old );
				fr_next = getFragmentByName( name_next );
			}
			
			if( fr_old != null && page_class.isInstance( fr_old ) ){
				// このエントリまで戻るだけでよい
				log.d("back to stack %s/%s",i,count);
				for(int j=count-1;j>=i;--j){
					page_pop_silent( page_anim );
				}
				speakCurrentScreen();
				return;
			}
		}
		
		// 該当ページが見つからないなら新規追加する
		try{
			RadiruFragmentBase new_page = page_class.newInstance();
			page_replace( new_page, page_anim );
		}catch(Throwable ex){
			ex.printStackTrace();
			return;
		}
	}
	
	public boolean stream_select( RadiruStreamSpec spec, boolean is_auto_play, boolean bShowArea ){
		// Auto-play first pauses on-demand audio and sends its stop-tracking action, so the two
		// players do not run together. The receiver's result is passed through.
		if(is_auto_play)
			pauseOndemand(null,true);
		return App1.ui_backend.play_status_receiver.setStream( spec, is_auto_play, bShowArea );
	}

	public void stream_stop( int reason_id ){
		App1.ui_backend.play_status_receiver.play_stop( reason_id );
	}

	public boolean stream_reload(){
		// Reselects the current spec with auto-play only while something is playing, and returns
		// false otherwise.
		PlayStatus playStatus = getPlayStatus();
		if( playStatus.is_playing )
			return App1.ui_backend.play_status_receiver.setStream(
				playStatus.getStreamSpec( this ), true, false );
		return false;
	}

	public void stream_set_optin_state( boolean optin ){
		// The change reaches the receiver only while a stream is playing.
		if(App1.ui_backend.getPlayStatus().is_playing)
			App1.ui_backend.play_status_receiver.set_optin_state( optin );
	}

	// アプリの終了処理
	public void finish_app( String reason ){
		// The first call switches the app state to exit mode, stops the stream and calls
		// RadiruConfig.sweep_cache; later calls skip that block. Exit mode is what makes
		// onPauseBeforeSuper clear the fragments and onDestroyAfterSuper dispose the backend.
		// Playing on-demand audio is stopped and its info cleared before finishing.
		log.d("finish_app reason=%s",reason);
		// ストリームを閉じておく
		AppState app_state = getAppState();
		if( ! app_state.is_exit_mode ){
			app_state.is_exit_mode = true;
			stream_stop( R.string.PlayStop_app_exit );
			RadiruConfig.sweep_cache( this );
		}
		
		if( isPlayingOndemand() ){
			releaseOndemand();
		}
		
		finish();
	}

	// アプリの状態にあわせた画面表示
	public boolean check_app_state( boolean bForce ){
		
		// Returns false only when exit mode made it finish the activity. onResumeAfterSuper then
		// skips TTS and badge setup.
		AppState app_state = getAppState();
		
		// 終了モードなら終わる
		if( app_state.isExitMode() ){
			finish_app("check_app_state: exit mode detected");
			return false;
		}
		
		RadiruFragmentBase page = page_get();
		log.d("check_app_state: fragment=%s", page);
		
		// Until the backend is initialized, only the splash page is shown and queued intents stay
		// untouched.
		if( ! app_state.isInitialized() ){
			if( page instanceof FragmentSplash ){
				log.d("check_app_state: splash already opened.");
			}else{
				log.d("check_app_state: open splash.");
				// SPLASHページを表示する
				try{
					page_move( FragmentSplash.class, PAGE_ANIMATION_NONE );
				}catch(Throwable ex){
					ex.printStackTrace();
				}
			}
		}else{
			PlayStatus playStatus = App1.ui_backend.getPlayStatus();
			RadiruStreamSpec oldSpec = playStatus.getStreamSpec( this );
			
			// 受け取ったIntentのキューを処理する
			ArrayList<Intent> intent_log_queue = state_IntentLog;
			// Intents are consumed oldest first and removed even when skipped. One without data is
			// simply dropped.
			while( intent_log_queue.size() > 0 ){

				// 先頭を取り出す
				Intent intent = intent_log_queue.get( 0 );
				intent_log_queue.remove( 0 );
				
				// スキーム部分を読む
				Uri uri = intent.getData();
				if( uri == null ) continue;
				
				RadiruStreamSpec spec = RadiruStreamSpec.decodeUri( this, uri, oldSpec );
				// A link that does not ask for auto-play does not replace a stream that is already
				// playing.
				if( ! spec.decode_AutoPlay && playStatus.is_playing ){
					log.d("autoplay==false and already playing stream, don't overwrite current selection.");
					continue;
				}

				// 選択が変わったならプレイヤーを開く
				if( stream_select( spec, spec.decode_AutoPlay, spec.decode_ForceArea ) ||
					oldSpec == null || ! spec.station.equals(oldSpec.station) || ! spec.area.equals(oldSpec.area) ){
					// 画面をリセットする
					openPlayer( spec, spec.decode_AutoPlay, false, true );
					
					// The player opens when the receiver reports a changed selection, or when the
					// station or area differs from the spec before processing. The method returns
					// at the first such intent, leaving later intents queued for the next call.
					return true;
				}
			}
			
			// 画面がない、またはスプラッシュ画面ならトップ画面にする
			if( page == null || page instanceof FragmentSplash ){
				// トップ画面にする
				openTop(true);
				// The splash page gives way to the top page only once initialization has finished.
				return true;
			}
		}
		return true;
	}
	
	// WEBコンテント側から呼ばれる
	public void open_browser( String url ){
		// Null or empty URLs are ignored. A URL starting with a configured custom prefix is
		// decoded into a stream spec and opens the player. Other non-http URLs go straight to a
		// VIEW intent. http and https URLs open at most once per 3-second window per URL, so the
		// same URL again within 3 s does nothing. Every failure, such as no app handling the
		// intent, is only logged.
		if(TextUtils.isEmpty( url )) return;
		try{
			String[] prefixes = RadiruConfig.getConfigL( this, "custom_url_prefix" );
			if( prefixes != null ) for( String prefix : prefixes ){
				if( url.startsWith( prefix ) ){
					RadiruStreamSpec oldSpec = App1.ui_backend.getPlayStatus().getStreamSpec( this );
					RadiruStreamSpec spec = RadiruStreamSpec.decodeUri( this, Uri.parse( url ), oldSpec );
					openPlayer( spec, spec.decode_AutoPlay, false, true );
					return;
				}
			}
			if(! url.startsWith( "http" ) ){
				Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
				intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				startActivity( intent );
			}else{
				if(! lastOpenUrl.equals(url)){
					lastOpenUrl = url;
					// Clears the remembered URL after 3 s on the app handler.
					App1.getHandler().postDelayed( new Runnable(){
						@Override
						public void run(){
							lastOpenUrl = "";
						}
					} ,3000L);
					Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
					intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					startActivity( intent );
				}
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The window must be set up before super.onCreate and the UI built after it. is_created is set
	 * before either.
	 */
	@Override protected void onCreate( Bundle savedInstanceState ){
		is_created = true;
		
		onCreateBeforeSuper();
		
		super.onCreate( savedInstanceState );
		
		onCreateAfterSuper(savedInstanceState);
	}


	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	@Override
	public void onCreate( Bundle savedState, PersistableBundle persistentState ){
		// Only calls super. The setup in the one-argument onCreate is not run from here.
		super.onCreate( savedState, persistentState );
	}

	@Override
	protected void onDestroy(){
		// super runs first, then capture, footer, trackers, backend and notification are released.
		is_created = false;
		super.onDestroy();
		onDestroyAfterSuper();
	}

	@Override protected void onNewIntent( Intent intent ){
		super.onNewIntent( intent );
		// The intent is only queued here. check_app_state handles it on the next resume.
		initialize_or_restore(null,intent,"onNewIntent");
	}

	@Override
	protected void onPostCreate( Bundle savedInstanceState ){
		super.onPostCreate( savedInstanceState );
	}

	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	@Override
	public void onPostCreate( Bundle savedInstanceState, PersistableBundle persistentState ){
		super.onPostCreate( savedInstanceState, persistentState );
	}

	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	@Override
	public void onActivityReenter( int resultCode, Intent data ){
		super.onActivityReenter( resultCode, data );
	}
	
	@Override
	public View onCreateView( String name, Context context, AttributeSet attrs ){
		return super.onCreateView( name, context, attrs );
	}

	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	@Override
	public View onCreateView( View parent, String name, Context context, AttributeSet attrs ){
		return super.onCreateView( parent, name, context, attrs );
	}


	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
	}
	
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	@Override
	public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
	}

	@Override protected void onSaveInstanceState( Bundle outState ){
		super.onSaveInstanceState( outState );
		save_state( outState );
	}

	@Override protected void onRestoreInstanceState( Bundle savedInstanceState ){
		super.onRestoreInstanceState( savedInstanceState );
		restore_state( savedInstanceState );
	}

	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState, PersistableBundle persistentState ){
		super.onRestoreInstanceState( savedInstanceState, persistentState );
	}

	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	@Override
	public void onSaveInstanceState( Bundle outState, PersistableBundle outPersistentState ){
		super.onSaveInstanceState( outState, outPersistentState );
	}

	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	
	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override protected void onRestart(){
		super.onRestart();
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Connects the media browser helper while the activity is started; onStop disconnects it.
		mMediaBrowserHelper.onStart();
	}

	@Override
	protected void onStop(){
		super.onStop();
		mMediaBrowserHelper.onStop();
	}

	@Override
	protected void onResume(){
		// is_resumed is set before anything else, so proc_badge_update, run at the end of
		// onResumeAfterSuper, sees it as true.
		is_resumed = true;
		onResumeBeforeSuper();
		super.onResume();
		onResumeAfterSuper();
	}

	@Override
	protected void onPause(){
		// Clearing is_resumed first makes a pending badge run return without rescheduling. Cleanup
		// is split around super in the same way as in onResume.
		is_resumed = false;
		onPauseBeforeSuper();
		super.onPause();
		onPauseAfterSuper();
	}

	@Override
	protected void onPostResume(){
		super.onPostResume();
	}

	@Override
	protected void onResumeFragments(){
		super.onResumeFragments();
	}

	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	@Override
	public void onEnterAnimationComplete(){
		super.onEnterAnimationComplete();
	}

	//////////////////// OnDemand再生

	public interface INotificationOndemandPlay {
		/**
		 * Called on each fragment implementing this interface whenever the on-demand playback
		 * state value changes.
		 */
		void notifyChangePlayStatus();
	}

	private MediaBrowserHelper mMediaBrowserHelper;
	/**
	 * Last on-demand item requested. Its seek is kept current from playback updates, it is saved
	 * in the instance bundle, and replayOndemand falls back to it.
	 */
	private OndemandPlayInfo mPlayInfo;
	/**
	 * Latest state from the media session, or null until the first update. It drives
	 * isPlayingOndemand, progress and duration.
	 */
	private PlaybackStateCompat mPlaybackState;
	boolean isMute = false;	// ミュート設定
	boolean isLastPlayOndemand = false; // 最後に開いたのがオンデマンドプレイヤーならtrue
	float currentVolume;

	Map<String, VideoTracker> mTrackerMap = new HashMap<>();

	public int vol_max;

	// キューに積まれたトーストを順に表示する
	void flush_toast_queue(){
		// Drains the queue, cancelling the previous toast before each new one, so a burst leaves
		// only the last one visible. toast_expire grows by 3000 ms per toast while it is still in
		// the future. Example: at now 10000 with expire 11000 it becomes 14000; otherwise it
		// becomes now plus 3000.
		try{
			for(;;){
				ToastItem item = toast_queue.poll();
				if(item == null) return;
				
				if( current_toast != null ){
					try{
						current_toast.cancel();
					}catch( Throwable ex ){
						ex.printStackTrace();
					}
				}
				
				current_toast = RadiruIconToast.show( this, item.bLong, item.text );
				
				long now = SystemClock.elapsedRealtime();
				if( toast_expire > now ){
					toast_expire += TOAST_TOTAL_DURATION;
				}else{
					toast_expire = now + TOAST_TOTAL_DURATION;
				}
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}

	AtomicBoolean is_alive = new AtomicBoolean( true );

	Runnable toast_runnable = new Runnable(){
		@Override
		public void run(){
			// After an exit-mode destroy, no further toasts are shown.
			if( ! is_alive.get() ) return;
			flush_toast_queue();
		}
	};

	/**
	 * A concurrent queue, so showToast can add items from any thread.
	 */
	ConcurrentLinkedQueue<ToastItem> toast_queue = new ConcurrentLinkedQueue<ToastItem>();

	Toast current_toast = null;
	long toast_expire = 0;
	static final long TOAST_TOTAL_DURATION = 2000+1000;

	// トーストをキューに積んで表示を依頼する
	private void showToast( boolean bLong, String text ){
		// Null or empty text is ignored.
		if( text == null || text.length() <= 0 ){

		}else{
			ToastItem item = new ToastItem( bLong, text );
			toast_queue.add( item );
			
			// Each post drains everything queued so far, so later posts may find the queue already
			// empty.
			App1.ui_backend.env.handler.post( toast_runnable );
		}
	}
	
	// 文字列リソースIDを受け取るラッパー
	private void showToast( boolean bLong, int text_id ){
		showToast( bLong,getString( text_id ) );
	}
	
	private class MediaBrowserListener extends MediaControllerCompat.Callback {
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			// Copies the session position into mPlayInfo.seek. Fragments are notified only when
			// the state value changes, not on every position update. A null state is stored but
			// not reported.
			int last = 0;
			if( mPlaybackState != null ){
				last = mPlaybackState.getState();
			}
			if(mPlayInfo != null && state != null){
				mPlayInfo.seek = (int)state.getPosition();
			}
			mPlaybackState = state;

			if( state != null && state.getState() != last ) {
				notifyChangePlayStatus();
			}
		}

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
		}

		@Override
		public void onSessionDestroyed() {
			super.onSessionDestroyed();
		}

		@Override
		public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
			super.onQueueChanged(queue);
		}
	}

	// 再生開始
	public boolean playOndemand(OndemandPlayInfo playInfo) {
		// Fails without a network. The item is stored before the end-of-availability check, so
		// even a rejected item becomes mPlayInfo. An item whose closeTime has passed shows a toast
		// and returns false.
		if(!isConnection()) return false;
		//シークを保存する必要があるため
		mPlayInfo = playInfo;
		//配信切れチェック
		if(mPlayInfo != null && mPlayInfo.closeTime != null) {
			Date currentTime = new Date(System.currentTimeMillis());
			if (currentTime.compareTo(mPlayInfo.closeTime) > 0) {
				showToast( true, "この音声の配信は終了しました" );
				return false;
			}
		}

		// Only the fields of OndemandPlayInfoCore reach the service. They are serialized into the
		// bundle under "play_info" and sent with a one-segment URI.
		Bundle bundle = new Bundle();
		OndemandPlayInfoCore playInfoCore = new OndemandPlayInfoCore();
		playInfoCore.url = playInfo.url;
		playInfoCore.aaMeasurementId = playInfo.aaMeasurementId;
		playInfoCore.aaVinfo1 = playInfo.aaVinfo1;
		playInfoCore.aaVinfo2 = playInfo.aaVinfo2;
		playInfoCore.aaVinfo3 = playInfo.aaVinfo3;
		playInfoCore.aaVinfo4 = playInfo.aaVinfo4;
		playInfoCore.isMute = playInfo.isMute;
		playInfoCore.seek = playInfo.seek;
		playInfoCore.volum = playInfo.volum;

		bundle.putSerializable("play_info", playInfoCore);
		try {
			// An IllegalStateException from the transport controls returns false without a toast.
			mMediaBrowserHelper.getTransportControls().playFromUri(new Uri.Builder().appendPath("radiru").build(), bundle);
			showToast( true, "聴き逃しの再生を開始します" );
		}catch(IllegalStateException ex){
			return false;
		}
		return true;
	}

	//audioのポーズから再開
	public boolean replayOndemand() {
		// Resumes the service only from STATE_PAUSED, after the network and closeTime checks and
		// after stopping any live stream. In every other state, mPlayInfo is started afresh
		// through playOndemand, which does not stop the live stream itself.
		if(mPlaybackState != null && mPlaybackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
			if(!isConnection()) return false;
			//配信切れチェック
			if(mPlayInfo != null && mPlayInfo.closeTime != null) {
				Date currentTime = new Date(System.currentTimeMillis());
				if (currentTime.compareTo(mPlayInfo.closeTime) > 0) {
					showToast( true, "この音声の配信は終了しました" );
					return false;
				}
			}
			if (getPlayStatus().is_playing) {
				stream_stop(R.string.PlayStop_CloseService);
			}
			try {
				mMediaBrowserHelper.getTransportControls().play();
				showToast( true, "聴き逃しの再生を開始します" );
			}catch(IllegalStateException ex){
				return false;
			}
			return true;
		}
		return playOndemand(mPlayInfo);
	}

	/**
	 * With isTracking, the service gets the STOP_TRACKING custom action before the pause. The
	 * message toast shows only if both calls succeed.
	 */
	public void pauseOndemand(final String message, boolean isTracking) {
		try {
			if(isTracking) {
				mMediaBrowserHelper.getTransportControls().sendCustomAction("STOP_TRACKING", null);
			}
			mMediaBrowserHelper.getTransportControls().pause();
			if (message != null) {
				showToast( true, message );
			}
		}catch(IllegalStateException ex){}
	}

	/**
	 * mPlayInfo is cleared even when stop throws.
	 */
	public void releaseOndemand() {
		try {
			mMediaBrowserHelper.getTransportControls().stop();
		}catch(IllegalStateException ex){}
		mPlayInfo = null;
	}

	public void resumeOndemandPlayFromLive() {
		// Acts only while live audio plays: it stops the live stream and, if an on-demand item is
		// remembered, resumes or restarts it.
		PlayStatus playStatus = getPlayStatus();
		if(playStatus.is_playing) {
			stream_stop(R.string.PlayStop_CloseService);
			if(mPlayInfo != null) {
				replayOndemand();
			}
		}
	}

	public boolean isOndemandMute() {
		return isMute;
	}

	public int getOndemandDuration() {
		// Read from the playback state's extras under "duration". Returns 0 when there is no state
		// or no extras.
		if(mPlaybackState == null || mPlaybackState.getExtras() == null) return 0;
		else return mPlaybackState.getExtras().getInt("duration");
	}

	public void setOndemandProgress(int progress) {
		try {
			// The stored seek is updated before seeking, so a later restart of the same item
			// starts from there.
			mPlayInfo.seek = progress;
			mMediaBrowserHelper.getTransportControls().seekTo(progress);
		}catch(IllegalStateException ex){}
	}

	public int getOndemandProgress() {
		return mPlaybackState != null ? (int)mPlaybackState.getPosition() : 0 ;
	}

	public boolean isPlayingOndemand() {
		// Buffering, paused and stopped states all count as not playing.
		return mPlaybackState != null && mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING ? true : false;
	}

	/************************************
	 * Notification
	 ************************************/
	private void showNotification(String text) {
		try{
			// Tapping the notification brings the activity forward and the notification cancels
			// itself. Any failure is only logged.
			PendingIntent contentIntent = PendingIntent.getActivity( this, 0, createNotificationIntent(), 0 );
			NotificationCompat.Builder builder = RadiruNotification.builder(this, getString(R.string.app_name), text);
			builder.setWhen( System.currentTimeMillis() );
			builder.setContentIntent( contentIntent );
			builder.setAutoCancel( true );
			notification_manager.notify( notification_id_playing, builder.build());
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}

	private Intent createNotificationIntent(){
		// A launcher-style intent aimed explicitly at this activity class. REORDER_TO_FRONT brings
		// an existing instance forward.
		final Intent intent = new Intent();
		intent.setAction( Intent.ACTION_MAIN );
		intent.addCategory( Intent.CATEGORY_LAUNCHER );
		intent.addFlags( Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY );
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
		intent.setComponent( new ComponentName( getPackageName(), "jp.evnedor.netradio.ActRoot" ) );
		return intent;
	}

	private void notifyChangePlayStatus() {
		// Skipped after destroy has cleared the manager reference.
		if(mFragmentManager == null) return;

		List<Fragment> fragments = mFragmentManager.getFragments();
		if(fragments == null || fragments.size() <= 0) return;

		for(Fragment fragment : fragments) {
			if(fragment instanceof INotificationOndemandPlay) {
				((INotificationOndemandPlay)fragment).notifyChangePlayStatus();
			}
		}
	}

	private boolean isConnection() {
		// True when the active network is connected or still connecting. No active network gives
		// false.
		ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo == null) {
			return false;
		}
		if (netInfo.isConnected() == true) {
			return true;
		}
		if (netInfo.isConnectedOrConnecting() == true) {
			return true;
		}
		return false;
	}

	public OndemandPlayInfo getOndemandPlayInfo() {
		return mPlayInfo;
	}

	// volume / vol_max2 の比率でメディア音量を設定する
	public void set_volume( float volume, float vol_max2 ){
		// Clamps volume to 0..vol_max2 and maps the ratio onto the stream's steps, rounding half
		// up. Example: vol_max 15 and volume 50 of 100 give 7.5 + 0.5, so 8. Flags 0 show no
		// volume UI.
		if( volume < 0 ){
			volume = 0;
		}else if( volume > vol_max2 ){
			volume = vol_max2;
		}
		
		audio_manager.setStreamVolume(
			AudioManager.STREAM_MUSIC,
			(int)(0.5+vol_max * volume / vol_max2),
			0
		);
	}

	// 番組画像がない場合の代替画像
	public static int getProgramFallbackImageId( int station_index, int width ){
		// Each of the three station indices gets its own image whatever the width. Any other index
		// picks an image by width: above 640, above 320, or the smallest.
		if( station_index == RadiruStation.INDEX_R1 ){
			return R.drawable.v5_prog_na_r1;
		}else if( station_index == RadiruStation.INDEX_R2 ){
			return R.drawable.v5_prog_na_r2;
		}else if( station_index == RadiruStation.INDEX_FM ){
			return R.drawable.v5_prog_na_fm;
		}else if( width > 640 ){
			return R.drawable.program_image_fallback_ondemand;
		}else if( width > 320 ){
			return R.drawable.program_image_fallback_640x360_ondemand;
		}else{
			return R.drawable.program_image_fallback_320x180_ondemand;
		}
	}
}
