/*
 * Holds app-wide state that outlives single activities: the loaders, an AppState restored from a
 * private file, the share and on-demand selections, and a cached user agent. Activity
 * attach/detach calls and screen on/off broadcasts all feed proc_check_activate. That runnable
 * waits until one second has passed since the last lifecycle change, then sets isAppActivated and
 * calls onUIActivated or onUIDeactivated only when the value flips; both forward to
 * osusume_loader. saveStatus writes the AppState JSON only when it differs from the last write.
 * The intended sequence is to construct once, attach and detach per activity, and dispose at the
 * end.
 */
package jp.evnedor.netradio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.TextUtil;
import jp.evnedor.netradio.common.HelperEnv;
import jp.evnedor.netradio.common.OsusumeLoader;
import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.PlayStatusReceiver;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.helper.AreaExtraLoader;
import jp.evnedor.netradio.helper.ProgramNoaTracker;
import jp.evnedor.netradio.loader.ProgramDetailLoader;
import jp.evnedor.netradio.loader.ProgramImageLoader;
import jp.evnedor.netradio.loader.ProgramListLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ActivityやServiceの寿命に関係なく残る内部状態を管理する。
 */
public class UIBackend{
	static final LogCategory log = new LogCategory("UIBackend");

	/**
	 * The same string serves as the private file name and as the JSON key wrapping the AppState
	 * object inside that file.
	 */
	private static final String EXTRA_APP_STATE = "app_state";
	private static final String EXTRA_ONDEMAND_CATEGORY = "ondemand_category";
	private static final String EXTRA_ONDEMAND_DATA = "ondemand_data";

	/**
	 * Activityのライフサイクルと干渉しない内部状態たち
	 */
	public final AppState app_state;
	public final ProgramNoaTracker program_noa_tracker;
	public final OsusumeLoader osusume_loader;
	public final ProgramListLoader program_list_loader;
	public final ProgramDetailLoader program_detail_loader;
	public final ProgramImageLoader program_image_loader;
	// Read by SideMenuHelper, which nothing builds in this version, and no config key names the
	// area banner XML: nothing creates it.
	public AreaExtraLoader area_extra_loader;

	RadiruProgram share_program;
	RadiruStation share_station;

	/**
	 * Guards the lazy one-time build of user_agent in getUserAgent.
	 */
	private final Object config_lock = new Object();
	private String user_agent;
	
	/**
	 * These four strings live only in memory and in the Bundle written by onSaveInstance, never in
	 * the app_state file.
	 */
	String ondemand_menu_subtitle;
	String ondemand_category;
	String ondemand_detail_url;
	String ondemand_corner_url;

	final HelperEnv env;
	
	/**
	 * アプリがアクティブな状態か？
	 */
	final AtomicBoolean isAppActivated = new AtomicBoolean(false);
	// 画面表示状態(スクリーンON/OFFのブロードキャストを受け取るまではnull)
	AtomicBoolean isScreenShown = null;
	
	/**
	 * 最後にアクティビティのライフサイクルが変更された時刻
	 */
	private long last_activity_changed = System.currentTimeMillis();
	
	/**
	 * 端末のスクリーンOn/Offを監視する
	 */
	BroadcastReceiver screen_receiver = new BroadcastReceiver(){
		// The constructor also calls this directly with whatever registerReceiver returned, which
		// is null when no sticky broadcast matches; the early return covers that case.
		public void onReceive(Context context,Intent intent){
			if( intent == null ) return;
			String action = intent.getAction();
			if( action == null ) return;
			if(Intent.ACTION_SCREEN_ON.equals( action )  ){
				log.d("ACTION_SCREEN_ON received.");
				// Created on the first broadcast only, so null keeps meaning "screen state never
				// reported" for proc_check_activate.
				if( isScreenShown == null ){
					isScreenShown = new AtomicBoolean();
				}
				isScreenShown.set(true);
				// The check is posted to the handler instead of being run here, so evaluation
				// happens on the handler's thread.
				env.handler.post(proc_check_activate);
			}else if(Intent.ACTION_SCREEN_OFF.equals( action )  ){
				log.d("ACTION_SCREEN_OFF received.");
				if( isScreenShown == null ){
					isScreenShown = new AtomicBoolean();
				}
				isScreenShown.set(false);
				env.handler.post(proc_check_activate);
			}
		}
	};
	
	/**
	 * isAppActivatedを更新する
	 */
	private final Runnable proc_check_activate = new Runnable(){
		@Override public void run() {
			// Cancels any pending delayed run, so a run triggered by a broadcast or by
			// attach/detach leaves at most one scheduled check.
			env.handler.removeCallbacks(proc_check_activate);
			
			// 最後のアクティビティライフサイクルイベントから十分な時間が経過したか？
			long now = System.currentTimeMillis();
			// Example: the last change was at 5000 ms and now is 5300 ms, so 5000+1000-5300 = 700
			// > 0. The check reposts itself after 700 ms and reports active for now; the delay is
			// capped at 1000 ms.
			if( 0 < last_activity_changed + 1000 - now){
				long delay = (last_activity_changed + 1000 - now);
				if(delay > 1000 ) delay = 1000;
				env.handler.postDelayed(proc_check_activate,delay);
				log.d("check_ui_activate:(T)activity resume/pause recently.");
				// 時間が経っていない場合、アプリはactive中とみなす
				setUIActivate(true);
				return;
			}
			
			// A null callback means no activity is attached, and that outranks the screen state.
			if( callback == null){
				// 確実に利用中のアクティビティがない
				log.d("check_ui_activate:(F)no resumed activity.");
				setUIActivate(false);
			}else if(isScreenShown != null ){
				// スクリーンON/OFFの状態を見て返す
				log.d("check_ui_activate:(%s)screen state.",isScreenShown.get());
				setUIActivate(isScreenShown.get());
			}else{
				// スクリーンON/OFFのブロードキャストが一度も飛んできていない場合はアクティブとみなす
				log.d("check_ui_activate:(T)unknown screen state.");
				setUIActivate(true);
			}
		}
		
		// 状態変化に応じたonUIActivated/Deactivatedの呼び出し
		private void setUIActivate(boolean new_activate){
			// compareAndSet from !new_activate succeeds only on a real transition, so repeated
			// checks with the same result never call the handlers again.
			if( isAppActivated.compareAndSet( ! new_activate , new_activate )  ){
				log.d("Activate State changed.%s",new_activate);
				if(new_activate) onUIActivated();
				else           onUIDeactivated();
			}
		}
	};
	
	//////////////////////////////////////////////////////////////
	
	public interface UIBackendCallback{
		void onPlayStatusChanged(final PlayStatus status,boolean is_first);
	}

	UIBackendCallback callback;
	final PlayStatusReceiver play_status_receiver;
	
	/**
	 * With is_service_restart true, the saved state is not read and AppState starts from null;
	 * device details are logged instead.
	 */
	public UIBackend(Activity activity,boolean is_service_restart ){
		env = new HelperEnv(activity.getApplicationContext());
		JSONObject json = null;
		
		if( ! is_service_restart){
			// 保存されたアプリケーションの内部状態を読み込む
			try{
				// A missing file is logged quietly. Any other read or parse failure is printed,
				// and in both cases json stays null.
				byte[] data = TextUtil.loadStream(true,env.context.openFileInput(EXTRA_APP_STATE));
				json = new JSONObject( TextUtil.decodeUTF8(data) );
			}catch(FileNotFoundException ex){
				log.d( "missing app_state: FileNotFoundException" );
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		}else{
			// 端末情報をログに出す
			dumpDisplayMetrics();
		}
		
		// The static HTTP user agent is set before any loader is created, so their requests carry
		// it.
		HTTPClient.user_agent = getUserAgent();
		
		// 放送状態の監視
		this.play_status_receiver = new PlayStatusReceiver(env,new PlayStatusReceiver.Callback() {
			@Override public void onChanged(PlayStatus play_status,boolean is_first) {
				if( callback != null ) callback.onPlayStatusChanged(play_status,is_first);
			}
		});

		// AppState receives the nested object under the app_state key, or null when nothing was
		// loaded.
		this.app_state = new AppState( (json == null ? null : json.optJSONObject( EXTRA_APP_STATE )) );
		this.program_noa_tracker = new ProgramNoaTracker(env,this);
		
		// おすすめ番組リストの読み出し
		this.osusume_loader = new OsusumeLoader(env);

		// 画面ON/OFFの監視を始める
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screen_receiver.onReceive(env.context,env.context.registerReceiver(screen_receiver,filter));
		
		// 番組表
		this.program_list_loader = new ProgramListLoader(env);
		
		// 番組詳細
		this.program_detail_loader = new ProgramDetailLoader(env);
		
		// 画像
		this.program_image_loader = new ProgramImageLoader(env);
		
	}
	
	public void dispose(){
		// 画面スクリーンイベント監視を終える
		try{
			// Unregistering a receiver that is not registered throws IllegalArgumentException, and
			// that is swallowed here so the rest of the teardown still runs.
			env.context.unregisterReceiver( screen_receiver );
		}catch(Throwable ex){
		}
		
		env.handler.removeCallbacks(proc_check_activate);
		// Called unconditionally and without touching isAppActivated, so osusume_loader gets a
		// deactivate even if it was never activated.
		onUIDeactivated();
		
		play_status_receiver.dispose();
		osusume_loader.dispose();
		program_noa_tracker.dispose();
		program_list_loader.dispose();
		program_detail_loader.dispose();
		program_image_loader.dispose();
	}

	// アプリがアクティブになった時に呼ばれる
	void onUIActivated(){
		osusume_loader.onUIActivated();
	}
	
	// アプリが非アクティブになった時に呼ばれる
	void onUIDeactivated(){
		osusume_loader.onUIDeactivated();
	}


	/**
	 * Holds the last JSON text written, and starts null so the first saveStatus always writes.
	 */
	String pre_saved;
	public void saveStatus() {
		JSONObject json = new JSONObject();
		try{
			JSONObject state_app_state = app_state.encode();
			// When encode returns null the key is omitted, and "{}" is still written.
			if( state_app_state != null ) json.put(EXTRA_APP_STATE, state_app_state);
			
			String result = json.toString();
			// Identical content since the previous save skips the file write entirely.
			if( result.equals( pre_saved ) ){
				return;
			}
			pre_saved = result;
			// MODE_PRIVATE replaces any earlier file content rather than appending to it.
			OutputStream os = env.context.openFileOutput(EXTRA_APP_STATE, Activity.MODE_PRIVATE );
			try{
				os.write(TextUtil.encodeUTF8(result));
			}finally{
				os.close();
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}

	}

	private void save_ondemand(){
	}

	public void onSplashComplete(){
	}

	//////////////////////////////////////////////////////////////
	
	
	public void setOndemandRandomSubTitle(JSONObject ondemand_json){
		// A null argument leaves the previous subtitle unchanged, as does a missing or empty
		// data_list below.
		if( null==ondemand_json ) return;
		JSONArray data_list_array = ondemand_json.optJSONArray("data_list");
		List<String> program_list = new ArrayList<String>();
		if(data_list_array!=null && data_list_array.length()>0){
			for(int i=0,ie=data_list_array.length();i<ie;++i){
				JSONObject data_chunk = data_list_array.optJSONObject(i);
				String program_name = data_chunk.optString("program_name");
				// Duplicate names are dropped while first-seen order is kept.
				if( !program_list.contains(program_name) ) program_list.add(program_name);
			}
			StringBuilder data_subtitle = new StringBuilder();
			// With three or fewer unique names, all are joined in order. For example ["A","B"]
			// builds "A、B、", and deleteCharAt removes the trailing separator to give "A、B".
			if( program_list.size() <= 3 ){
				for(String s: program_list) {
					data_subtitle.append(s);
					data_subtitle.append("、");
				}
				data_subtitle.deleteCharAt(data_subtitle.length()-1);
			}else{
				// ランダムに3つ選ぶ
				Random rand = new Random();
				List<String> program_list_rand = new ArrayList<String>();
				while( program_list_rand.size() < 3 ){
					// Math.abs of the remainder keeps the index within 0..size-1. The loop ends
					// because this branch has at least four distinct names to draw three from.
					String s = program_list.get(Math.abs(rand.nextInt() % (program_list.size() )));
					if( !program_list_rand.contains(s) ) program_list_rand.add(s);
				}
				for(String s: program_list_rand) {
					data_subtitle.append(s);
					data_subtitle.append("、");
				}
				data_subtitle.deleteCharAt(data_subtitle.length()-1);
			}
			this.ondemand_menu_subtitle = data_subtitle.toString();
		}
	}

	public void setCurrentOndemandCategory(String category){
		ondemand_category = category;
	}
	
	public void setCurrentOndemandDetailUrl(String detail_url){
		ondemand_detail_url = detail_url;
	}

	public void setCurrentOndemandCornerUrl(String corner_url){
		ondemand_corner_url = corner_url;
	}

	public String getOndemandRandomSubTitle(){
		return ondemand_menu_subtitle;
	}

	public String getCurrentOndemandCategory(){
		return ondemand_category;
	}
	
	public String getCurrentOndemandDetailUrl(){
		return ondemand_detail_url;
	}

	public String getCurrentOndemandCornerUrl(){
		return ondemand_corner_url;
	}

	public void setShareProgram(RadiruProgram program){
		share_program = program;
	}
	
	public RadiruProgram getShareProgram(){
		return share_program;
	}
	
	public void setShareStation(RadiruStation station){
		share_station = station;
	}
	
	public RadiruStation getShareStation(){
		return share_station;
	}
	
	/**
	 * Built once and then cached, so locale, accessibility or tablet-mode changes after the first
	 * call are not reflected.
	 */
	public String getUserAgent() {
		synchronized(config_lock){
			if( user_agent == null ){
				String app_name = "?";
				try{
					// If the version lookup fails, "?" stays as the app name in the string.
					app_name = env.context.getPackageManager().getPackageInfo(env.context.getPackageName(), 0).versionName;
				}catch(Throwable ex){
					ex.printStackTrace();
				}
				StringBuilder sb = new StringBuilder();
				// App1.ui_scaler is dereferenced here, and the constructor triggers the first
				// call, so it must already be set before a UIBackend is constructed.
				if( App1.ui_scaler.isTabletMode ){
					sb.append("Tablet");
				}else{
					sb.append("Phone");
				}
				if( UIScaler.isTouchExplorationEnabled(env.context)){
					sb.append(",Accessibility");
				}
				user_agent = String.format("NHKNetradio / %s (WebKit Mobile; Android %s; %s-%s; %s/%s/%s; %s)"
						,app_name
						,Build.VERSION.RELEASE
						,env.context.getResources().getConfiguration().locale.getLanguage()
						,env.context.getResources().getConfiguration().locale.getCountry()
						,Build.MANUFACTURER
						,Build.MODEL
						,Build.PRODUCT
						,sb.toString()
				);
				log.d("UA: %s",user_agent);
			}
			return user_agent;
		}
	}

	
	private void dumpDisplayMetrics(){
		DisplayMetrics metrics = env.resources.getDisplayMetrics();
		String dpi_type;
		// Only densities 120, 160 and 240 get a label; every other value logs as "?".
		switch(metrics.densityDpi){
		case 120: dpi_type = "LOW"; break;
		case 160: dpi_type = "MEDIUM"; break;
		case 240: dpi_type = "HIGH"; break;
		default:  dpi_type = "?"; break;
		}
		log.i("%s: wh(%d,%d),dpi(%f,%f),dDPI=%d(%s),density=%.2f,sd=%.2f"
			,android.os.Build.DEVICE
			,metrics.widthPixels
			,metrics.heightPixels
			,metrics.xdpi
			,metrics.ydpi
			,metrics.densityDpi
			,dpi_type
			,metrics.density
			,metrics.scaledDensity
			);
		log.i("Build.VERSION.CODENAME=%s", android.os.Build.VERSION.CODENAME );
		log.i("Build.VERSION.SDK_INT=%s", android.os.Build.VERSION.SDK_INT );
		log.i("Build.BRAND=%s",android.os.Build.BRAND );
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
			for(String abi : Build.SUPPORTED_ABIS){
				log.i("Build.SUPPORTED_ABIS[]: %s",abi);
			}
		}else{
			log.i("Build.CPU_ABI=%s",android.os.Build.CPU_ABI );
			log.i("Build.CPU_ABI2=%s",android.os.Build.CPU_ABI2 );
		}

		log.i("Build.DEVICE=%s",android.os.Build.DEVICE );
		log.i("Build.DISPLAY=%s",android.os.Build.DISPLAY );
		log.i("Build.FINGERPRINT=%s",android.os.Build.FINGERPRINT );
		log.i("Build.ID=%s",android.os.Build.ID );
		log.i("Build.MANUFACTURER=%s",android.os.Build.MANUFACTURER );
		log.i("Build.MODEL=%s",android.os.Build.MODEL );
		log.i("Build.PRODUCT=%s",android.os.Build.PRODUCT );
		log.i("Build.TAGS=%s",android.os.Build.TAGS );
		log.i("Build.TYPE=%s",android.os.Build.TYPE );
	
		// 9*60*60*1000 = 32,400,000 ms, a nine-hour raw offset. Any other offset makes the code
		// log every available zone id with its offset.
		if( App1.timezone.getRawOffset() != 9 * 60 * 60 * 1000 ){
			for( String id : TimeZone.getAvailableIDs() ){
				TimeZone tz = TimeZone.getTimeZone(id);
				log.d("timezone id=%s offset=%s",id,tz.getRawOffset());
			}
		}
	}

	/**
	 * The callback and timestamp are set before the synchronous check, so that run reports active
	 * and reposts itself for the one-second wait.
	 */
	public void attachActivity(UIBackendCallback callback) {
		this.callback = callback;
		
		// アプリの表示状態を更新する
		last_activity_changed = System.currentTimeMillis();
		proc_check_activate.run();
		
	}
	/**
	 * State is saved before the check. That check reports active during the one-second wait, then
	 * inactive once it finds callback null.
	 */
	public void detachActivity() {
		this.callback = null;
		
		saveStatus();
		
		// アプリの表示状態を更新する
		last_activity_changed = System.currentTimeMillis();
		proc_check_activate.run();
	}
	
	/**
	 * These keys must match the ones read in onRestoreInstanceState.
	 */
	public void onSaveInstance(Bundle outState){
		outState.putString("ondemand_menu_subtitle", ondemand_menu_subtitle );
		outState.putString("ondemand_category", ondemand_category );
		outState.putString("ondemand_corner_url", ondemand_corner_url );
		outState.putString("ondemand_detail_url", ondemand_detail_url );
	}
	
	/**
	 * savedInstanceState must be non-null. Absent keys come back as null and overwrite the current
	 * values.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState){
		ondemand_menu_subtitle = savedInstanceState.getString("ondemand_menu_subtitle");
		ondemand_category = savedInstanceState.getString("ondemand_category");
		ondemand_corner_url = savedInstanceState.getString("ondemand_corner_url");
		ondemand_detail_url = savedInstanceState.getString("ondemand_detail_url");
	}

	public PlayStatus getPlayStatus(){
		return play_status_receiver.status;
	}
}
