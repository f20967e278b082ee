/*
 * Runs the startup splash: a background worker downloads a chain of server files and parses them
 * in order. The chain covers service status, config, area check, maintenance, version, agreement,
 * on-demand index, header and area images, and it stops at the first failure. check() then turns
 * the resulting ErrorState into leaving the splash, an agreement dialog or an error dialog. Some
 * steps fall back to copies cached in numbered slot files under "old_config" when a fetch or parse
 * fails retryably, and fresh downloads are copied back into those slots. last_state and
 * splash_task are the shared state: a null last_state makes check() start a worker, whose posted
 * result sets last_state and re-enters check().
 */
package jp.evnedor.netradio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.TextUtil;
import jp.galdenia.util.UIUtil;
import jp.galdenia.util.WorkerBase;
import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.helper.PrArea;
import jp.evnedor.netradio.helper.SimulBanner;
import jp.or.evnedor.tracker.Tracker;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//////////////////////////////////////////////////////////////////////////
// スプラッシュ画面

public class FragmentSplash extends RadiruFragmentBase implements RadiruFragmentEnv.Callback {
	static final LogCategory log = new LogCategory("RrSplash");
	
	static final boolean DEBUG = false;

	/////////////////////////////////////
	// event
	
	@Override public String getScreenName(){
		return null;
	}
	
	/**
	 * Back on the splash quits the whole app instead of popping a page, and returning true marks
	 * the key as consumed.
	 */
	@Override public boolean handleBackPressed(){
		env.act.finish_app("back key pressed(splash screen)");
		return true;
	}
	
	@Override public void onResume(){
		// Slot 3 holds the cached agreement text. check_agreement_text returns null only when its
		// digest matches the stored accepted digest, so tracking starts here only for a user who
		// already agreed.
		File data = getOldData(3);
		if( data != null && check_agreement_text(data) == null ){
			// キャッシュ済みの利用規約に同意済みならトラッキングする
			Tracker.trackState("splash",null,null);
		}
		super.onResume();
	}
	
	@Override public void onEvent(int ev){
		switch( ev ){
		// On resume the blink loop is restarted, and check() either starts the worker or acts on a
		// result that arrived while paused.
		case RadiruFragmentEnv.EVENT_FRAGMENT_RESUME:
			env.act.hideFooter();
			anime_proc.run();	
			if( ! env.isActivityFinishing() ) check();
			break;
			
		case RadiruFragmentEnv.EVENT_FRAGMENT_PAUSE:
			// The loop is stopped on every pause so that the next resume's anime_proc.run() does
			// not leave two chains of posts running.
			env.handler.removeCallbacks(anime_proc);
			
			// The worker is cancelled only when the activity is finishing. On an ordinary pause it
			// keeps running, and its result is picked up by check() on the next resume.
			if( env.isActivityFinishing() ) {
				// ワーカースレッドの停止
				if( splash_task != null ){
					splash_task.cancel();
					splash_task = null;
				}
			}
			break;
		}
	}
	
	@Override public void onPlayStatusChanged(PlayStatus status, boolean is_last){
	}
	
	/////////////////////////////////////
	// views
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		return inflater.inflate(App1.pl_int(R.layout.frag_splash,R.layout.y_frag_splash), container, false);
	}
	
	TextView tvProgress;
	ImageView ivSplash;
	Drawable anime_drawable;
	int menu_bg_w;
	int menu_bg_h;
	boolean is_tablet;
	
	@Override public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		tvProgress = (TextView)view.findViewById(R.id.tvProgress);
		ivSplash = (ImageView)view.findViewById(R.id.ivSplash);
		TextView tvTerms = (TextView)view.findViewById(R.id.tvTerms);
		
		// The splash image's drawable is animated by switching its level between 0 and 1 in
		// anime_proc.
		anime_drawable  = ivSplash.getDrawable();
		
		int w = App1.ui_scaler.widthPixels;
		int h = App1.ui_scaler.heightPixels;
		// Width is the shorter screen side and height is 36% of the longer side, rounded. For
		// example, 1080x1920 gives 1080 and (int)(0.5 + 691.2) = 691.
		this.menu_bg_w = ( w < h ? w : h);
		this.menu_bg_h = (int)( ( 0.5f + 0.36f * ( w > h ? w : h) ) );
		
		this.is_tablet = env.isTabletMode();
		
		if( ! App1.isLandscape() ){
			V4Styler.setSplashTextPadding(env, tvProgress);
			V4Styler.setSplashTextPadding(env, tvTerms);
		}
	
		// Registering here is what delivers the resume and pause events to onEvent, and
		// onDestroyView removes the listener again.
		env.addEventListener(this);
	}

	@Override public void onDestroyView(){
		super.onDestroyView();
		// Teardown mirrors onViewCreated: the animation stops, the listener is removed and any
		// running worker is cancelled so it cannot touch the destroyed views.
		env.handler.removeCallbacks(anime_proc);
		env.removeEventListener(this);
		if( splash_task != null ){
			splash_task.cancel();
			splash_task = null;
		}
	}
	
	/////////////////////////////////////
	
	int anime_frame = 0;
	/**
	 * Alternates the drawable level and reposts itself: level 1 stays for 1500 ms and level 0 for
	 * 333 ms. The chain stops on its own once the fragment is no longer resumed.
	 */
	Runnable anime_proc = new Runnable(){
		@Override public void run(){
			if( ! env.isResumed() ) return;
			anime_frame = ( anime_frame == 0 ? 1 :0 );
			anime_drawable.setLevel(anime_frame);
			env.handler.postDelayed( anime_proc, anime_frame == 1 ? 1500:333 );
		}
	};
	
	/////////////////////////////////////

	ErrorState last_state;
	static final int http_timeout = 30000;
	static final int http_retry_max = 10;

	static final boolean DEBUG_KEEP_IN_SPLASH = false;
	
	SplashWorker splash_task;
	/**
	 * The worker thread runs update() off the UI thread and posts its ErrorState back to the
	 * handler, where check() acts on it. Progress labels are posted the same way.
	 */
	class SplashWorker
	extends WorkerBase
	implements HTTPClient.TimeoutCallback {
		
		/**
		 * This flag is shared with the HTTPClient, so cancel() aborts transfers in progress. The
		 * posted runnables also test it, so a cancelled worker never writes to views or
		 * last_state.
		 */
		AtomicBoolean bCancelled = new AtomicBoolean(false);
		HTTPClient client = new HTTPClient(http_timeout, http_retry_max, "splash", bCancelled);
		
		@Override public void HTTPClient_onTimeout(long elapsed_remain,int attempt,int attempt_remain,String url) {
			log.e("HTTPClient_onTimeout %s,%s,%s,%s",elapsed_remain,attempt,attempt_remain,url);
			// A toast is shown only when the reported elapsed_remain is at least 15000. Shorter
			// timeouts are just logged while the client retries.
			if(elapsed_remain >= 15000 ){
				env.showToast(true, "接続に時間がかかっているようです\n" + url );
			}
		}
		
		@Override public void cancel(){
			bCancelled.set(true);
			client.cancel();
			// The flag is set before waking the worker, so a wait ended by notifyEx sees the
			// cancellation.
			notifyEx();
		}
		
		@Override public void run(){
			client.timeout_callback = this;
			try{
				final ErrorState result = update();
				// The result is applied on the handler thread, where check() and the views may be
				// used.
				env.handler.post(new Runnable(){
					@Override public void run(){
						if(bCancelled.get()) return;
						// update() returns a non-null state on every path. If it throws instead,
						// nothing is posted, last_state stays null, and a later check() starts a
						// new worker once this one is no longer alive.
						if(result!=null) last_state = result;
						tvProgress.setText("");
						check();
					}
				});
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		}
		
		void setProgress(final String text){
			env.handler.post(new Runnable(){
				@Override public void run(){
					if( bCancelled.get() ) return;
					tvProgress.setText( text);
				}
			});
		}

		private ErrorState update(){
			File data;
			ErrorState error;
			String[] url_list;
			
			// サービスステータス
			setProgress( env.getString( R.string.progress_server_setting ) );
			// Service status has no cached fallback, so any failure here ends the chain with a
			// retryable error.
			url_list = new String[]{RadiruConfig.URL_SERVICE_XML};
			data = client.getFile( RadiruConfig.getCacheDir(env.context),url_list);
			if(data==null){
				error = error_http(client,env.getString( R.string.error_network_server_xml ));
			}else{
				error = parse_service_xml(data);
			}
			if(error!=null){
				log.d("service-xml load failed: %s",error.msg);
				return error;
			}
			
			// サーバ設定ファイル
			url_list = RadiruConfig.get_config_url(env,false);
			File config_data = client.getFile( RadiruConfig.getCacheDir(env.context),url_list );
			if(config_data==null){
				error = error_http(client, env.getString( R.string.error_server_setting ));
			}else {
				// client.date_delta comes from the config download just made and is handed to the
				// config parser with the file.
				error = parse_config( config_data, client.date_delta);
			}
			if(error!=null){
				log.d("service-config load failed: %s",error.msg);
				// Slot 0 is the cached config. It is parsed with Long.MAX_VALUE in place of a
				// measured date delta, and if no cache exists the original error stands.
				data = getOldData(0);
				if( data != null ) error = parse_config(data,Long.MAX_VALUE);
				// 以前のデータで代用した場合は保存しなおさない
				config_data = null;
			}
			
			// エラーがあったら次の処理に進まない
			if(error!=null){
				return error;
			}
			
			setProgress( env.getString( R.string.progress_area_check ) );
			// エリア判定
			url_list = RadiruConfig.getConfigL(env.context,"url_areacheck");
			// Only the outcome of the area-check request matters here; its body is not read. 403
			// and 404 become update-style errors whose button URL and text come from config, with
			// a tablet-specific URL. Other failures become retryable errors.
			if( null == client.getFile( RadiruConfig.getCacheDir(env.context), url_list ) ){
				if( client.rcode == 403 ){
					return ErrorState.encodeUpdate(
						 env.getString( R.string.error_area_check )
						,RadiruConfig.getConfig1(env.context,(env.isTabletMode()? "area_check_failed_button_url_tablet":"area_check_failed_button_url"))
						,RadiruConfig.getConfig1(env.context,"area_check_failed_button_text")
					);

				}else if(client.rcode==404){
					return ErrorState.encodeUpdate(
						 env.getString( R.string.error_404 )
						,RadiruConfig.getConfig1(env.context,(env.isTabletMode()? "area_check_failed_button_url_tablet":"area_check_failed_button_url"))
						,RadiruConfig.getConfig1(env.context,"area_check_failed_button_text")
					);
				}else{
					return error_http_area_check( client,env.getString( R.string.error_prefix_area ) );
				}
			}
			
			//
			setProgress( env.getString( R.string.progress_live_check ) );
			// メンテナンス情報
			File maintenance_data = client.getFile( RadiruConfig.getCacheDir(env.context), RadiruConfig.getConfigL(env.context,"url_livecheck") );
			if(maintenance_data==null){
				error = error_http(client,env.getString( R.string.error_prefix_check_service ));
			}else{
				error = parse_maintenance_info(maintenance_data);
			}
			// Only retryable errors fall back to slot 1. An active maintenance window is encoded
			// with has_retry false, so cached data can never override it.
			if(error!=null && error.type == ErrorType.ERROR && error.has_retry ){
				data = getOldData(1);
				if( data != null ) error = parse_maintenance_info(data);
				maintenance_data = null;
			}
			if( error!=null){
				return error;
			}
			
			//
			setProgress( env.getString( R.string.progress_version ) );
			// アップデート情報
			File version_data = client.getFile( RadiruConfig.getCacheDir(env.context), RadiruConfig.getConfigL(env.context,"url_version") );
			if(version_data==null){
				error = error_http(client,env.getString( R.string.error_prefix_version ));
			}else{
				error = parse_version_info(version_data);
			}
			// encodeUpdate leaves has_retry false, so a required update or end-of-support result
			// from the server is never replaced by the cached slot 2 copy.
			if(error!=null && error.type == ErrorType.ERROR && error.has_retry ){
				data = getOldData(2);
				if( data != null ) error = parse_version_info(data);
				version_data = null;
			}
			if( error!=null){
				return error;
			}

			//
			setProgress( env.getString( R.string.progress_agreement ) );
			// 利用規約
			File agreement_data = client.getFile( RadiruConfig.getCacheDir(env.context), RadiruConfig.getConfigL(env.context,"url_agreement") );
			if(agreement_data==null){
				return error_http(client,env.getString( R.string.error_prefix_agreement ));
			}
			// parse_agreement_text only checks that the text decodes. Whether the user has
			// accepted it is decided later by check_agreement_text.
			error = parse_agreement_text(agreement_data);
			if(error!=null && error.type == ErrorType.ERROR && error.has_retry ){
				data = getOldData(3);
				if( data != null ) error = parse_agreement_text(data);
				agreement_data = null;
			}
			if( error!=null){
				return error;
			}
			
			//
			setProgress( env.getString( R.string.progress_download ) );
			// オンデマンド
			data = client.getFile( RadiruConfig.getCacheDir(env.context), RadiruConfig.getURLList(env.context,"url_ondemand_index_new") );
			if(data==null){
				error = error_http(client,env.getString( R.string.error_prefix_download ));
			}else{
				error = parse_ondemand_new_json(data);
			}
			if(error!=null){
				return error;
			}

			//
			setProgress( env.getString( R.string.progress_download ) );
			// トップページのHEADER画像
			File header_data = client.getFile( RadiruConfig.getCacheDir(env.context), RadiruConfig.getURLList(env.context,"url_top_header") );
			if(header_data==null){
				error = error_http(client,env.getString( R.string.error_prefix_download ));
				return error;
			}
			
			// エリア画像
			RadiruArea[] list = RadiruConfig.getAreaList(env.context);
			if(list!=null){
				for( RadiruArea area : list ){
					// 画像
					data = client.getFile( RadiruConfig.getCacheDir(env.context), RadiruConfig.getAreaConfigL(env.context, area,"url_v5_image1") );
					if(data==null){
						error = error_http(client, env.getString( R.string.error_prefix_download ));
						return error;
					}else{
						saveOldData( area, "url_v5_image1",data );
					}
				}
			}
			
			// オフラインモードに備えてconfigをキャッシュ
			saveOldData(0,config_data);
			saveOldData(1,maintenance_data); // メンテナンス
			saveOldData(2,version_data); // バージョン統制
			saveOldData(3,agreement_data); // 利用規約
			saveOldData(7,header_data); // トップページのHEADER画像
			
			// 同時配信バナーのダウンロード
			SimulBanner.downloadSimulBannerData(env.context,null);
			
			//地域帰属バナー
			PrArea.downloadPrAreaData(env.context,null);
			
			PrArea parea = PrArea.getPrAreaData(getContext());
			if( parea != null && parea.banner != null ){
				// Without a PrArea banner URL the splash fails with a retryable download error.
				data = client.getFile( RadiruConfig.getCacheDir(env.act), new String[]{PrArea.getPrAreaData(getContext()).banner} );
			}else{
				error = error_http(client,env.getString( R.string.error_prefix_download ));
				return error;
			}
			
			// キャッシュの同意ずみチェック は表示用にロード後でないと表示できない
			error = check_agreement_text( getOldData( 3 ) );
			if(error !=null ) return error;
			
			return ErrorState.encodeOK();
		}
	}

	/**
	 * Acts as the splash state machine and is safe to call repeatedly. It returns early when the
	 * fragment is not resumed, and hands control to the activity when the app is initialized or
	 * exiting. With no result it starts a worker unless a live, uncancelled one exists. With a
	 * result it waits while a dialog is open, then finishes, asks for agreement, or shows the
	 * error.
	 */
	void check(){
		AppState app = env.getAppState();
		
		if( !env.fragment.isResumed() ){
			// フラグメントが表示されていない
			log.d("check: fragment not showing." );
			return;
		}else if(app.isInitialized() || app.isExitMode() ){
			// 初期化済ステータスならスプラッシュの必要はない
			env.act.check_app_state(true);
			return;
		}else if( last_state == null ){
			// スプラッシュの確認はまだ実行していない
			
			// 既に実行中か確認
			if( splash_task != null && splash_task.isAlive() && ! splash_task.bCancelled.get() ){
				log.d("task already running..");
			}else{
				log.d("check start");
				splash_task = new SplashWorker();
				splash_task.start();
			}
			return;
		}
		
		if( env.act.isDialogShown()){
			// ダイアログが表示中ならまた後で
			log.d("dialog is showing");
			return;
		}
		
		switch( last_state.type ){
		case OK:
			log.d("OK. finish splash screen");
			// The flag is set before check_app_state so the activity sees the app as initialized
			// and moves on from the splash.
			app.is_initialized = true;
			AlarmData.startService(env.context);
			
			env.act.check_app_state(true);
			env.getUIBackend().onSplashComplete();
			break;
			
		case AGREEMENT:
			show_agreement_dialog(last_state);
			break;
			
		case ERROR:
			show_error_dialog(last_state);
			break;
		}
	}
	
	//////////////////////////////////////////
	
	void show_agreement_dialog( final ErrorState last_state){
		// Cancelling this dialog quits the app. Accepting it stores the agreement digest, so the
		// next launch's check_agreement_text returns null for the same text.
		env.act.openDialog(DlgAgreement.create(last_state.msg,env.act,new DlgAgreement.Callback(){
			
			@Override public void onDismiss(){
			}
			
			@Override public void onCancel(){
				env.act.finish_app("cancel agreement dialog");
			}
			
			@Override public void onYes(){
				Tracker.trackState("splash",null,null);
				// 同意がえられたのでメッセージのチェックサムを保存する
				UIUtil.pref(env.context)
					.edit().putString( "last_agreement", last_state.agreement_digest )
					.commit();
				
				// スプラッシュのやり直し(結果はOK)
				FragmentSplash.this.last_state = ErrorState.encodeOK();
				check();
			}
			
			@Override public void onAboutSendUsageInfo(){
				env.act.page_push(FragmentAboutSendUsageInfo.create());
			}
		}));
	}
	
	/**
	 * Button choice follows the state. A button URL and text give a browser button, has_retry
	 * gives a retry button, and an exit button is always added. Cancelling by back or outside
	 * touch also quits.
	 */
	void show_error_dialog( final ErrorState last_state ){
		AlertDialog.Builder builder = new AlertDialog.Builder(env.context);

		builder.setCancelable(true);
		builder.setMessage( last_state.msg );

		if( last_state.button_url != null && last_state.button_text != null ){
			builder.setPositiveButton(last_state.button_text,new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int idx){
					env.act.open_browser(last_state.button_url);
				}
			});
		}else if( last_state.has_retry){
			builder.setPositiveButton(env.getString(R.string.retry),new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int idx){
					// スプラッシュのやり直し
					FragmentSplash.this.last_state = null;
					check();
				}
			});
		}
		
		builder.setNegativeButton(env.getString(R.string.exit),new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int idx){
				env.act.finish_app("exit dialog(splash)");
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog){
				env.act.finish_app("exit dialog(splash)");
			}
		});
		
		env.act.openDialog(builder.create());
	}
	
	///////////////////////////////////////////////////////
	// エラー表示
	
	static class ErrorState {
		/**
		 * Selects the branch in check(). ERROR covers both retryable failures and update-style
		 * errors, which carry button_url and button_text but leave has_retry false.
		 */
		final ErrorType type;
		private ErrorState(ErrorType type){ this.type = type; }
		
		String msg;
		
		// for update
		String button_url;
		String button_text;
		
		// for error
		boolean has_retry;
		
		// for agreement
		String agreement_digest;

		static public ErrorState encodeOK(){
			ErrorState v = new ErrorState(ErrorType.OK);
			v.msg = "OK";
			return v;
		}
		
		static public ErrorState encodeError(boolean has_retry,String msg){
			ErrorState v = new ErrorState(ErrorType.ERROR);
			v.has_retry = has_retry;
			v.msg = msg;
			return v;
		}
		static public ErrorState encodeAgreement(String digest,String msg){
			ErrorState v = new ErrorState(ErrorType.AGREEMENT);
			v.agreement_digest = digest;
			v.msg = msg;
			return v;
		}
		static public ErrorState encodeUpdate(String msg,String button_url,String button_text){
			ErrorState v = new ErrorState(ErrorType.ERROR);
			v.msg = msg;
			v.button_url = button_url;
			v.button_text = button_text;
			return v;
		}
	};
	enum ErrorType {
		OK
		,ERROR
		,AGREEMENT
	}

	// HTTPエラーからErrorStateを作成する
	ErrorState error_http(HTTPClient client, String prefix){
		// rcode 0 means no HTTP status was received, so the network error text from last_error is
		// used instead. Both forms are retryable.
		if(client.rcode != 0) {
			return ErrorState.encodeError(true,prefix + ":" + env.getString( R.string.error_http, client.rcode));
		}else{
			return ErrorState.encodeError(true,prefix + ":" + env.getString( R.string.error_network, client.last_error));
		}
	}
	ErrorState error_http_area_check(HTTPClient client, String prefix){
		if(client.rcode != 0) {
			return ErrorState.encodeError(true,prefix + ":" + env.getString( R.string.error_http_area_check, client.rcode));
		}else{
			return ErrorState.encodeError(true,prefix + ":" + env.getString( R.string.error_network, client.last_error));
		}
	}

	///////////////////////////////////////////////////////
	// ダウンロードされたデータの解析

	// サーバ設定をパースする
	ErrorState parse_config( File file, long date_delta_millis ){
		// A null error string from parseSetting means the config was accepted, and the step then
		// returns null.
		String error = RadiruConfig.parseSetting(env.act, file,date_delta_millis);
		return error == null ? null : ErrorState.encodeError(true,env.getString( R.string.error_server_setting ) + "\n" + error );
	}
	
	ErrorState parse_service_xml(File data){
		Element root;
		try{
			root = TextUtil.xml_document(data);
		}catch(Throwable ex){
			log.d("parse_version_info: fail to parse xml");
			return ErrorState.encodeError(true,env.getString( R.string.error_prefix_check_service ) + "\nデータ内容にエラーがあります");
		}
		
		// The root element must be "Config". ServiceStatus "1" picks the StatusMessage with status
		// "1", and "2" picks the one with status "2"; both stop the splash with a retryable error.
		// Any other value, or an exception while reading children, lets the chain continue.
		if( !"Config".equals( root.getNodeName() )){
			return ErrorState.encodeError(true,env.getString( R.string.error_prefix_check_service ) + "\n取得したデータはステータスファイルではありません");
		}
	
		try{
			String status = "";
			String error_msg = "";
			String warning_msg = "";
			
			NodeList nl = root.getChildNodes();
			int nl_len = nl.getLength();
			for(int i=0;i<nl_len;++i){
				Node node = nl.item(i);
				if( "ServiceStatus".equals( node.getNodeName() )){
					status = node.getFirstChild().getNodeValue();
					
				}else if( "StatusMessage".equals( node.getNodeName() )){
					String type = TextUtil.getAttrValue(node.getAttributes(), "status" );
					if( "1".equals(type) ){
						// Literal backslash-n sequences in the message are turned into real line
						// breaks.
						error_msg = node.getFirstChild().getNodeValue().replace("\\n","\n");
					}else if( "2".equals(type) ){
						warning_msg = node.getFirstChild().getNodeValue().replace("\\n","\n");
					}
				}
			}
			if( "1".equals(status)){
				return ErrorState.encodeError(true,error_msg);
			}else if( "2".equals(status)){
				return ErrorState.encodeError(true,warning_msg);
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		
		return null;
	}
	
	// メンテナンス情報をパースする
	ErrorState parse_maintenance_info(File data){
		Element root;
		try{
			root = TextUtil.xml_document(data);
		}catch(Throwable ex){
			log.d("parse_version_info: fail to parse xml");
			return ErrorState.encodeError(true,env.getString( R.string.error_prefix_check_service ) + "\nデータ内容にエラーがあります");
		}
		
		if( !"maintenance".equals( root.getNodeName())){
			return ErrorState.encodeError(true,env.getString( R.string.error_prefix_check_service ) + "\n取得したデータはメンテナンス情報ではありません");
		}
	
		long now = System.currentTimeMillis();
		try{
			NodeList nl = root.getChildNodes();
			int nl_len = nl.getLength();
			for(int i=0;i<nl_len;++i){
				Node node = nl.item(i);
				
				// Each "range" child needs parsable start and end attributes. The first range that
				// contains now, with both ends inclusive, returns its text as a non-retryable
				// error. Ranges with start at or after end, or with a missing time, are logged and
				// skipped.
				if( !"range".equals( node.getNodeName() ) ) continue;
				
				NamedNodeMap attrs = node.getAttributes();
				int attr_len  = attrs.getLength();
				long time_start = -1;
				long time_end   = -1;
				for(int ai=0;ai<attr_len;++ai){
					Node attr = attrs.item(ai);
					String name  = attr.getNodeName();
					String value = attr.getNodeValue();
					if(name.equals( "start" ) ){
						time_start = parse_time( value );
					}else if(name.equals( "end" ) ){
						time_end = parse_time( value );
					}
				}
				if(time_start != -1 && time_end != -1 ){
					if( time_start >= time_end ){
						log.d("incorrect time range in maintainance xml...");
					}else if( time_start <= now && now <= time_end ){
						// メンテナンス中
						return ErrorState.encodeError(false,TextUtil.unescape_lf(TextUtil.getTextContent(node,true)));
					}
				}else{
					log.d("incorrect time spec in maintainance xml...");
				}
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		return null;	
	}
	
	/**
	 * Captures six digit runs separated by any non-digits, read in the order year, month, day,
	 * hour, minute, second.
	 */
	Pattern reTime = Pattern.compile("(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)");
	
	/**
	 * Builds the instant in App1.timezone with milliseconds cleared. The month is reduced by one
	 * because Calendar months start at 0. Returns -1 when nothing matches or a group fails to
	 * parse.
	 */
	long parse_time(String str){
		try{
			Matcher m = reTime.matcher(str);
			if(m.find()){
				GregorianCalendar cal = new GregorianCalendar(App1.timezone);
				cal.set(Integer.parseInt(m.group(1))
					,Integer.parseInt(m.group(2))-1
					,Integer.parseInt(m.group(3))
					,Integer.parseInt(m.group(4))
					,Integer.parseInt(m.group(5))
					,Integer.parseInt(m.group(6))
				);
				cal.set(Calendar.MILLISECOND,0);
				return cal.getTimeInMillis();
			}
		}catch(Throwable ex){
			log.e( "incorrect time string: %s",str);
		}
		return -1;
	}

	// アップデートが必要かチェックする
	ErrorState parse_version_info(File file){
		Element root;
		try{
			root = TextUtil.xml_document(file);
		}catch(Throwable ex){
			log.d("parse_version_info: fail to parse xml");
			return ErrorState.encodeError(true,env.getString( R.string.error_prefix_version ) + ":データ内容にエラーがあります");
		}
		
		if( !"version".equals( root.getNodeName())){
			return ErrorState.encodeError(true,env.getString( R.string.error_prefix_version ) + ":取得したデータはアップデート情報ではありません");
		}

		try{
			// The SDK level is compared with os_ver_min, and the app's versionCode is compared
			// with app_version and app_version_min.
			int last_version = Build.VERSION.SDK_INT;
			PackageInfo pi = env.context.getPackageManager().getPackageInfo( env.context.getPackageName(), PackageManager.GET_META_DATA );
			int app_version = pi.versionCode;

			// ストアアプリの情報
			String store_button_url =null;
			String store_button_text =null;
			String store_message_required =null;
			String store_message_suggest =null;

			// サービス対象外の情報
			String eol_button_url =null;
			String eol_button_text =null;
			String eol_message =null;
			
			for(Node node : TextUtil.childNodes(root)){
				if( "store_app".equals( node.getNodeName() )) {
					NamedNodeMap attrs = node.getAttributes();
					// Only entries for this package count. An entry is skipped when the OS is
					// below os_ver_min or the app already has at least app_version. For example,
					// versionCode 10 with app_version 11 on an OS at os_ver_min or above reads the
					// child texts. Later matching entries overwrite earlier values.
					if( !"android:jp.evnedor.netradio".equals( TextUtil.getAttrValue(attrs,"package" ) ) ) continue;
					
					int ver = Integer.parseInt( TextUtil.getAttrValue(attrs,"app_version"), 10 );
					int os_ver_min = Integer.parseInt( TextUtil.getAttrValue(attrs,"os_ver_min"), 10 );
					if( last_version < os_ver_min ) continue;
					if( app_version >= ver ) continue;
					
					for( Node child : TextUtil.childNodes(node) ){
						if( "message_suggest".equals( child.getNodeName() ) ){
							store_message_suggest = TextUtil.getTextContent(child,true).trim().replace("\\n", "\n");
						}else if( "message_required".equals( child.getNodeName() ) ){
							store_message_required = TextUtil.getTextContent(child,true).trim().replace("\\n", "\n");
						}else if( "button_text".equals( child.getNodeName() ) ){
							store_button_text = TextUtil.getTextContent(child,true);
						}else if( "button_url".equals( child.getNodeName() ) ){
							store_button_url = TextUtil.getTextContent(child,true);
						}
					}
					
				}else if("service_target".equals( node.getNodeName() )){
					NamedNodeMap attrs = node.getAttributes();
					if( !"android:jp.evnedor.netradio".equals( TextUtil.getAttrValue(attrs,"package" ) ) ) continue;
					
					// A matching service_target makes the running version unsupported when
					// versionCode is below app_version_min. For example, 10 against 12 fills the
					// end-of-support message and button.
					int ver = Integer.parseInt( TextUtil.getAttrValue(attrs,"app_version_min"), 10 );
					if( app_version >= ver ) continue;
					
					for( Node child : TextUtil.childNodes(node) ){
						if( "message_eol".equals( child.getNodeName() ) ){
							eol_message = TextUtil.getTextContent(child,true).trim().replace("\\n", "\n");
						}else if( "button_text".equals( child.getNodeName() ) ){
							eol_button_text = TextUtil.getTextContent(child,true);
						}else if( "button_url".equals( child.getNodeName() ) ){
							eol_button_url = TextUtil.getTextContent(child,true);
						}
					}
				}
			}
			
			// Without an end-of-support message nothing blocks, and at most the suggest message is
			// toasted. With one, the store button and required message win whenever a store button
			// URL was found.
			if( eol_message != null ){
				if( store_button_url == null ){
					return ErrorState.encodeUpdate( eol_message ,eol_button_url,eol_button_text );
				}else{
					// ストアアプリの情報が設定されているなら優先する
					return ErrorState.encodeUpdate( store_message_required,store_button_url,store_button_text);
				}
			}
			
			// メッセージのみ表示する
			if( null != store_message_suggest ) env.showToast( true, store_message_suggest );
			
		}catch(PackageManager.NameNotFoundException ex){
			ex.printStackTrace();
			// If the app's own package info cannot be read, the version check is skipped and the
			// chain continues. Other failures, such as a missing numeric attribute, give a
			// retryable error.
			return null;
		}catch(Throwable ex){
			ex.printStackTrace();
			return ErrorState.encodeError(true,env.getString( R.string.error_prefix_version ) + ":データを正しく解釈できません");
		}
		
		return null;
	}

	// 利用規約をチェックする
	ErrorState parse_agreement_text(File file){
		try{
			// The text is only read and decoded here. Any exception becomes a retryable error,
			// which makes update() fall back to slot 3.
			TextUtil.decodeUTF8( TextUtil.loadStream(true, new FileInputStream(file)));
		}catch(Throwable ex){
			log.d("parse_agreement_text: exception raised");
			return ErrorState.encodeError(true,env.getString( R.string.error_prefix_agreement ) + ":データ内容にエラーがあります");
		}
		return null;
	}
	
	ErrorState check_agreement_text(File file){
		try{
			// CRLF is normalized to LF before hashing, so the same text with different line
			// endings gives the same MD5 digest. The returned AGREEMENT state carries both the
			// digest and the text to show.
			String text = TextUtil.decodeUTF8( TextUtil.loadStream(true, new FileInputStream(file))).replaceAll("\r\n", "\n");
			String digest = TextUtil.digestMD5( text );
			if( digest.equals( UIUtil.pref(env.context).getString( "last_agreement", "" )) ) return null;
			return ErrorState.encodeAgreement(digest,text);
		}catch(Throwable ex){
			log.d("parse_agreement_text: exception raised");
			return ErrorState.encodeError(true,env.getString( R.string.error_prefix_agreement ) + ":データ内容にエラーがあります");
		}
	}

	// ダウンロードしたオンデマンドのJSONデータをパースする
	private ErrorState parse_ondemand_new_json(File file) {
		try{
			// The parsed JSON is handed to the UI backend. Malformed JSON or a read failure
			// becomes a retryable download error.
			String text = TextUtil.decodeUTF8( TextUtil.loadStream( true, new FileInputStream(file)));
			JSONObject src = new JSONObject(text);
			env.getUIBackend().setOndemandRandomSubTitle(src);
		}catch(Throwable ex){
			log.d("parse_ondemand_new_json: exception raised");
			return ErrorState.encodeError( true, env.getString( R.string.error_prefix_download ) + ":データ内容にエラーがあります");
		}
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////
	// ダウンロードされたデータの保存

	private File getOldData(int i){
		return getOldData( env.context, i );
	}
	
	private static File getOldData(Context context,int i){
		// Slots are files named by number inside the "old_config" directory under the app's files
		// area. null is returned unless the slot is a regular file.
		File dir = context.getFileStreamPath("old_config");
		File top  = new File( dir, Integer.toString( i ) );
		return top.isFile() ? top : null;
	}

	public static File getTopHeaderIllust(Context context){
		// Slot 7 is filled by update() with the top header image.
		return getOldData( context,7);
	}

	// Slots 5 and 6 are not downloaded any more, so these give null.
	public static File getRightMenuBackgroundFile(Context context){
		return getOldData( context,5);
	}

	public static File getRightMenuBackgroundFileLandscape(Context context){
		return getOldData( context,6);
	}
	
	/**
	 * Copies data into slot i in 4096-byte chunks and overwrites any previous copy. Null or
	 * non-file input is ignored, and any I/O failure is swallowed, which can leave the slot partly
	 * written.
	 */
	private void saveOldData(int i,File data){
		if( data == null || !data.isFile() ) return;

		File dir = env.context.getFileStreamPath("old_config");
		// mkdirs returns false when the directory already exists, so isDirectory tells that case
		// apart from a real failure.
		if( ! dir.mkdirs() && ! dir.isDirectory() )  return;
		
		try{
			FileInputStream stream = new FileInputStream(data);
			try{
				File slot_file = new File( dir, Integer.toString(i) );
				FileOutputStream out = new FileOutputStream(slot_file);
				try{
					byte[] buf = new byte[4096];
					for(;;){
						int delta = stream.read(buf,0,buf.length);
						if(delta <= 0) break;
						out.write(buf,0,delta);
					}
				}finally{
					try{ out.close(); }catch(Throwable ex){}
				}
			}finally{
				try{ stream.close(); }catch(Throwable ex){}
			}
		}catch(Throwable ex){}
	}

	/**
	 * Works like the numbered saveOldData, but names the file name + "_" + area.id. getAreaImage1
	 * reads it back under the same name.
	 */
	private void saveOldData(RadiruArea area,String name,File data){
		if( data == null || !data.isFile() ) return;
		
		File dir = env.context.getFileStreamPath("old_config");
		if( ! dir.mkdirs() && ! dir.isDirectory() )  return;
		
		try{
			FileInputStream stream = new FileInputStream(data);
			try{
				File area_file = new File( dir, name+"_"+area.id );
				FileOutputStream out = new FileOutputStream(area_file);
				try{
					byte[] buf = new byte[4096];
					for(;;){
						int delta = stream.read(buf,0,buf.length);
						if(delta <= 0) break;
						out.write(buf,0,delta);
					}
				}finally{
					try{ out.close(); }catch(Throwable ex){}
				}
			}finally{
				try{ stream.close(); }catch(Throwable ex){}
			}
		}catch(Throwable ex){}
	}
	
	/**
	 * Uses the same path rule as the area saver, with the fixed "url_v5_image1" prefix. Returns
	 * null until that area's image has been saved.
	 */
	static public File getAreaImage1(Context context,RadiruArea area){
		final File dir = context.getFileStreamPath("old_config");
		File file = new File(dir,"url_v5_image1_"+ area.id);
		return file.isFile() ? file : null;
	}

}
