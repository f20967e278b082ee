/*
 * Keeps an up-to-date PlayStatus for a screen and sends commands to the playback service. The
 * constructor seeds the status from saved preferences and the last matching broadcast. It then
 * registers a receiver that replaces the status on each later broadcast and reports it through
 * Callback, so dispose must be called to unregister. setStream records a new area and station,
 * either asking the service to play through playFromAlarm or only saving them to preferences, and
 * then notifies the callback as urgent. play_stop and set_optin_state each send one extra to the
 * same service component.
 */
package jp.evnedor.netradio.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.adobe.mobile.MobilePrivacyStatus;

import jp.galdenia.util.LogCategory;
import jp.galdenia.util.UIUtil;
import jp.evnedor.netradio.UIScaler;
import jp.or.evnedor.tracker.Tracker;

////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

public class PlayStatusReceiver {
	static final LogCategory log = new LogCategory( "PlayStatusReceiver" );
	
	/**
	 * A class name that each ComponentName built below resolves inside the calling context's
	 * package.
	 */
	public static final String PLAY_SERVICE = "jp.evnedor.netradio.playservice.RadiruService";

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// member

	public interface Callback {
		/**
		 * is_urgent is false for updates that arrive by broadcast and true when setStream changes
		 * state locally.
		 */
		void onChanged( PlayStatus status, boolean is_urgent);
	}

	final HelperEnv env;
	final Callback callback;
	/**
	 * Replaced whole on every decoded broadcast, while setStream edits it in place.
	 */
	public PlayStatus status;

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// init & dispose

	public PlayStatusReceiver(HelperEnv helper_env, Callback callback) {
		env = helper_env;
		this.callback = callback;
		// 設定ファイルから最後に開いていた放送局情報を復元
		status = getOneshot( env );
		// 状態の変化を受け取る
		try {
			// The receiver field is initialised before this constructor body runs, so it is
			// already non-null here. A failed registration is only printed, which leaves the
			// status from getOneshot in place.
			env.context.registerReceiver( receiver, PlayStatus.getFilter( env.context ) );
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Errors are swallowed, such as the one for a receiver that was never registered, so calling
	 * dispose twice is harmless.
	 */
	public void dispose() {
		try {
			env.context.unregisterReceiver( receiver );
		} catch (Throwable ex) {
		}
	}

	final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The current status is passed as the old one, so a broadcast without a newer valid
			// spec keeps the known station and area.
			PlayStatus new_status = PlayStatus.decode( intent, status );
			if ( new_status != null ) {
				status = new_status;
				callback.onChanged( status, false );
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// one shot loading

	public static PlayStatus getOneshot( HelperEnv env ) {
		// Starts from what saveLastStream stored, or from station 0, empty area strings and
		// spec_time 0 when nothing is saved.
		PlayStatus status = new PlayStatus( new PlaySpec() );

		// AreaとStationはセットで記憶する
		status.last_spec.station_index = UIUtil.pref( env.context ).getInt( "station_idx", 0 );
		status.last_spec.area_id       = UIUtil.pref( env.context ).getString( "area_id", "" );
		status.last_spec.area_name     = UIUtil.pref( env.context ).getString( "area_name", "" );
		status.last_spec.spec_time     = UIUtil.pref( env.context ).getLong( "spec_time", 0 );
		log.d( "loading station_idx: %s", status.last_spec.station_index );

		try {
			// Registering a null receiver subscribes nothing; it only returns the most recent
			// sticky broadcast matching the filter, or null if there is none.
			Intent last_status = env.context.registerReceiver( null, PlayStatus.getFilter( env.context ) );
			if ( last_status != null ) {
				// fresh_status は last_status からの復元に成功したか
				PlayStatus fresh_status = PlayStatus.decode( last_status, status );
				if ( fresh_status != null ) {
					status = fresh_status;
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return status;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void saveLastStream(HelperEnv env, RadiruStreamSpec stream, long spec_time ){
		// Writes the same four keys that getOneshot reads; commit writes them synchronously.
		SharedPreferences.Editor e = UIUtil.pref( env.context ).edit();
		e.putInt(    "station_idx", stream.station.index );
		e.putString( "area_id",   stream.area.id   );
		e.putString( "area_name", stream.area.name );
		e.putLong(   "spec_time", spec_time  );
		e.commit();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	// 再生停止
	// サービスに停止理由を送る
	public void play_stop( int stop_reason ) {
		// -1 means there is no reason to send, so the service is not contacted.
		if( stop_reason == -1 ) return;

		Intent intent = new Intent();
		intent.setComponent( new ComponentName( env.context, PLAY_SERVICE ) );
		intent.putExtra( "stop_reason", stop_reason );
		env.context.startService( intent );
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 解析のオプトイン状態をサービスに送る
	 */
	public void set_optin_state(boolean state) {
		Intent intent = new Intent();
		intent.setComponent( new ComponentName( env.context, PLAY_SERVICE ) );
		intent.putExtra( "aa_optin_state", state);
		env.context.startService( intent );
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void playFromAlarm( final HelperEnv env
		, final RadiruStreamSpec stream
		, final long now
		, final boolean restart
		, final boolean no_ticker
	){
		// Everything below runs inside the visitor-ID callback. The checks, the preference save
		// and the service start therefore happen only when that callback fires, and the exceptions
		// are thrown there rather than to this method's caller.
		AdobeAnalyticsController.getInstance().loadVisitorID( env.context, env.handler, new AdobeAnalyticsController.VisitorIDCallback() {
			@Override
			public void onVisitorIDLoaded( String visitor_id ) {
				if( stream == null ) throw new RuntimeException( "missing stream" );
				if( stream.area == null ) throw new RuntimeException( "missing area" );
				if( stream.station == null ) throw new RuntimeException( "missing station" );

				// AreaとStationはセットで記憶する
				saveLastStream( env, stream, now );

				// The saved spec is loaded and then overwritten with the requested stream; any
				// fields not set below keep their loaded values.
				PlaySpec spec = PlaySpec.load( env.context );
				spec.force = restart;
				spec.station_index = stream.station.index;
				// The R2 station takes its stream URL from the global configuration, while other
				// stations use the per-area value of the same key.
				if( stream.station.index == RadiruStation.INDEX_R2 ){
					spec.stream_url = RadiruConfig.getConfigL( env.context, stream.station.key_url_hls );
				}else{
					spec.stream_url = RadiruConfig.getAreaConfigL( env.context, stream.area, stream.station.key_url_hls );
				}
				spec.area_id = stream.area.id;
				spec.area_name = stream.area.name;
				spec.spec_time = now;
				spec.no_ticker = no_ticker;

				// The spec's current interval is passed as the default for the configured value.
				spec.aa_interval = RadiruConfig.getInt( env.context, "aa_interval", spec.aa_interval );

				// The URL embeds the visitor ID, then the station's alarm_id and the area id
				// joined by "%3A", which is what "%%3A" becomes after formatting.
				spec.aa_url = String.format( "https://%s/b/ss/%s/0?vid=%s&v1=%s%%3A%s&pageName=radio_playing"
					, "metrics.example"
					, "REPORT_SUITE_ID"
					, visitor_id
					, stream.station.alarm_id
					, stream.area.id
				);


				Intent intent = new Intent();

				// Four cached values are copied from the AA_TEMP preferences, as empty strings
				// when they are absent.
				SharedPreferences prefs = env.context.getSharedPreferences( "AA_TEMP", Context.MODE_PRIVATE );
				intent.putExtra( "aa_vinfo1", prefs.getString( "aa_vinfo1", "" ) );
				intent.putExtra( "aa_vinfo2", prefs.getString( "aa_vinfo2", "" ) );
				intent.putExtra( "aa_vinfo3", prefs.getString( "aa_vinfo3", "" ) );
				intent.putExtra( "aa_vinfo4", prefs.getString( "aa_vinfo4", "" ) );

				intent.setComponent( new ComponentName( env.context, PLAY_SERVICE ) );

				// The privacy status is set from the opt-in preference, which defaults to true,
				// before the play state is tracked.
				setAaOptInState( UIUtil.pref( env.context ).getBoolean( "aa_opt_in_enable", true ) );

				Tracker.trackState( "radio_play",null,null );

				// The spec's extras join the analytics extras on the same Intent, which is then
				// sent to the service component set above.
				spec.encode( intent );
				startForegroundService( env.context, intent );
			}
		} );


	}

	/**
	 * 解析のオプトイン状態を切り替える
	 */
	public static void setAaOptInState(boolean state) {
		// A true state opts in and anything else opts out; nothing is sent to the service here.
		if( state == true ) {
			// オプトインに切り替え
			Tracker.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
		} else {
			// オプトアウトに切り替え
			Tracker.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
		}
	}

	// ストリームの設定
	public boolean setStream( RadiruStreamSpec stream, boolean play_needed, boolean is_for_tablet ) {
		// These checks throw before any state changes, so a bad stream leaves the status and
		// preferences untouched.
		if( stream == null ) throw new RuntimeException( "missing stream" );
		if( stream.area == null ) throw new RuntimeException( "missing area" );
		if( stream.station == null ) throw new RuntimeException( "missing station" );
		log.d( "setStream area=%s,station=%s,play=%s,keepR2=%s",stream.area.id,stream.station.index,play_needed,is_for_tablet);

		// 現在のスペックを記録
		RadiruStreamSpec old_stream = status.getStreamSpec( env.context );

		// R2エリアの指定に対する補正
		if( stream.station.isR2() && ! is_for_tablet ) {
			// Unless is_for_tablet is set, an R2 request keeps the area currently in effect and
			// takes only the new station.
			RadiruStreamSpec r2_mod = new RadiruStreamSpec( old_stream.area, stream.station );
			log.d( "R2 area supplied: %s", r2_mod.area.id );
			stream = r2_mod;
		}

		// 現在のタッチ探索モードがオンであるか調べる
		boolean is_accessibility_enabled = UIScaler.isTouchExplorationEnabled( env.context );
		// One timestamp serves as both the saved spec_time and the spec's spec_time, so the two
		// agree.
		long now = System.currentTimeMillis();

		// 再生が必要か再生中ならサービスに再生を依頼
		if( play_needed || status.is_playing ) {
			// The touch exploration state becomes no_ticker. The status is marked as playing and
			// its buffer zeroed at once, before the service reports back.
			playFromAlarm(env,stream,now,false,is_accessibility_enabled);
			status.is_playing = true;
			status.buffer_current = 0;
		} else {
			// 停止中の場合は直接設定を保存。
			saveLastStream( env, stream, now );
		}

		boolean changed = false;
		// Area equality compares ids only; station equality is whatever RadiruStation defines.
		if( ! stream.area.equals( old_stream.area ) || ! stream.station.equals( old_stream.station ) ) {
			status.last_spec.station_index = stream.station.index;
			status.last_spec.area_id = stream.area.id;
			status.last_spec.area_name = stream.area.name;
			changed = true;
		}

		// No callback fires when play was not requested and neither area nor station changed, even
		// if playFromAlarm was called because playback was already running; re-selecting the
		// current station while stopped also returns false.
		if( !play_needed && !changed ) return false;
		callback.onChanged( status, true );
		return true;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void startForegroundService( Context context, Intent intent ){
		// Android O and later use startForegroundService, which expects the service to call
		// startForeground soon after; older versions lack that method.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
			context.startForegroundService( intent );
		}else{
			context.startService( intent );
		}
	}

} ////////////////////////////////////////////////////////////////////////////////////////////////////
