/*
 * Plays a live HLS radio stream from a foreground Android service and broadcasts its play status
 * to the rest of the app. handleCommand decodes each start intent into a PlaySpec, drops repeats,
 * requests audio focus, replaces the analytics VideoTracker when the stream changes, and then
 * rebuilds the ExoPlayer in playerPlay. The player listener turns playback changes into PlayStatus
 * broadcasts. When playing starts, it also posts the notification, the wake and Wi-Fi locks and
 * the off timer, and it starts AATrackerThread, which polls program listings and restarts tracking
 * at program boundaries. Stops go through scheduleStopService, which waits for queued toasts
 * before stopSelf; the named runnables run on the shared app handler and check is_alive, because
 * they can outlive the service.
 */
package jp.evnedor.netradio.playservice;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.adobe.mobile.MobilePrivacyStatus;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginConfig;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.UIUtil;
import jp.galdenia.util.WorkerBase;
import jp.evnedor.netradio.App1;
import jp.evnedor.netradio.R;
import jp.evnedor.netradio.RadiruProgram;
import jp.evnedor.netradio.common.PlaySpec;
import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruIconToast;
import jp.evnedor.netradio.common.RadiruNotification;
import jp.evnedor.netradio.common.RadiruStation;
import jp.or.evnedor.tracker.Tracker;
import jp.or.evnedor.tracker.video.VideoTracker;

public class RadiruService extends Service {
	static final LogCategory log = new LogCategory( "RRSrv" );
	static final boolean debug = false;

	/**
	 * Reference to the service for use inside the anonymous and inner classes below, where a bare
	 * this would mean the inner object.
	 */
	RadiruService self = this;
	/**
	 * Cleared in onDestroy; runnables still queued on the shared handler check it so they do
	 * nothing after the service is gone.
	 */
	AtomicBoolean is_alive = new AtomicBoolean( true );

	/**
	 * Id 1 carries the foreground notification; id 2 is only cancelled here, when playback starts.
	 */
	static final int notification_id_playing = 1;
	static final int notification_id_area_error = 2;

	// Adobe Analytics Tracker objects
	private static AATrackerThread aaTracker_thread;
	/**
	 * Keyed by the first stream URL of a spec; it is read and replaced both from the listener and
	 * handleCommand and from AATrackerThread, hence the synchronized wrapper.
	 */
	Map<String, VideoTracker> mTrackerMap = Collections.synchronizedMap(new HashMap<String, VideoTracker>());
	/**
	 * Fourth content id given to the tracker built in handleCommand; AATrackerThread compares a
	 * freshly built value against it before making a new tracker.
	 */
	private String lastSend_aa_vinfo4;

	Handler service_handler;


	/**
	 * Posted with a delay by scheduleStopService; handleCommand removes it when a new play begins,
	 * so a pending stop cannot end the new playback.
	 */
	Runnable stop_self_runnable = new Runnable() {
		@Override public void run() {
			log.d("stop_self_runnable: is_alive=%s", is_alive.get());
			if( is_alive.get() ) {
				stopSelf();
			}
		}
	};

	String strBufferUnderrun;

	/**
	 * Elapsed-realtime millisecond at which the last shown toast should be gone; 0 until the first
	 * toast.
	 */
	long toast_expire = 0;

	/**
	 * Both locks are created non-reference-counted in onCreate, so one release frees a lock
	 * however many times it was acquired.
	 */
	PowerManager.WakeLock wake_lock;
	WifiManager.WifiLock wifi_lock;

	/**
	 * Posted each time playback starts; each lock is acquired only when not already held.
	 */
	Runnable wakelock_runnable = new Runnable() {
		@Override public void run() {
			if( ! is_alive.get() ) return;
			if( ! wake_lock.isHeld() ) {
				wake_lock.acquire();
				log.d("wake_lock : acquire result=%s",wake_lock.isHeld());
			}
			if( ! wifi_lock.isHeld() ) {
				wifi_lock.acquire();
				log.d("wifi_lock : acquire result=%s",wifi_lock.isHeld());
			}
		}
	};


	////////////////////////////////////////////////////////////////////////
	// 通知、トースト

	static class ToastItem {
		/**
		 * bLong is passed as it stands to RadiruIconToast.show.
		 */
		boolean bLong;
		String text;
		public ToastItem(boolean bLong,String text){
			this.bLong = bLong;
			this.text = text;
		}
	}

	NotificationManagerCompat notification_manager;
	/**
	 * Concurrent because showToast can be called from any thread; items are drained in order by
	 * flush_toast_queue.
	 */
	ConcurrentLinkedQueue< ToastItem> toast_queue = new ConcurrentLinkedQueue<>();
	Toast current_toast = null;
	Runnable toast_runnable = new Runnable() {
		@Override public void run() {
			if( ! is_alive.get() ) return;
			flush_toast_queue();
		}
	};
	/**
	 * Posted from onIsPlayingChanged for the time left until spec.offtimer_epoch and removed when
	 * playing stops.
	 */
	Runnable offtimer_runnable = new Runnable() {
		@Override public void run() {
			if( ! is_alive.get() ) return;
			scheduleStopService(getString(R.string.PlayStop_offtimer));
		}
	};
	// Start of the current run of stream errors (0 while none), and the retry that onPlayerError
	// posts.
	long error_since = 0;
	/**
	 * Replays status.last_spec; every playerStop removes it first, so any stop cancels a pending
	 * retry.
	 */
	Runnable retry_runnable = new Runnable() {
		@Override public void run() {
			if( ! is_alive.get() ) return;
			playerPlay(status.last_spec);
		}
	};

	/**
	 * Last known state; a null last_spec means nothing is set to play, which scheduleStopService
	 * sets and setPlayStatus repairs.
	 */
	PlayStatus status = new PlayStatus( new PlaySpec() );

	/**
	 * Stops the player with the reason as a toast, shows every queued toast now, and delays
	 * stopSelf until they have expired. For example, with toast_expire 4500 ms ahead,
	 * stop_self_runnable runs 4500 ms later; with no toast pending it runs after 1 ms.
	 */
	void scheduleStopService(String reason) {
		playerStop(reason);

		// toast が連続して出ている場合、最後のが消えた後まで終了を伸ばす
		service_handler.removeCallbacks(toast_runnable);
		// Flushing here rather than waiting for toast_runnable makes toast_expire include every
		// queued toast before the delay is computed.
		flush_toast_queue();
		long now = SystemClock.elapsedRealtime();
		service_handler.postDelayed(
			stop_self_runnable
			, (toast_expire > now) ? toast_expire - now : 1
		);

		// Clearing last_spec means a later play intent for the same station no longer matches the
		// duplicate check in handleCommand.
		status.last_spec = null;
	}

	void release_wake_lock() {
		if(wake_lock.isHeld()) wake_lock.release();
		if(wifi_lock.isHeld()) wifi_lock.release();
	}

	/**
	 * Builds a notification that opens the root activity; bOngoing promotes the service to the
	 * foreground under that id, otherwise an auto-cancelling notification is posted. Any exception
	 * is printed and swallowed, so a notification failure never interrupts playback handling.
	 */
	void showNotification(String ticker, String text, int id, boolean bOngoing) {
		// 通知領域に表示する
		try {
			PendingIntent pi = PendingIntent.getActivity(
				this
				, 0                                              // request code
				, createNotificationIntent()
				, 0
			);
			NotificationCompat.Builder noti
				= RadiruNotification.builder(
					this
					, getString(R.string.app_name)
					, text
				);
			noti.setWhen(System.currentTimeMillis());
			// From Lollipop on, the ticker text is shown as a toast instead of a status-bar
			// ticker.
			if(ticker != null && ticker.length() > 0 ){
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					showToast(false,ticker);
				}else{
					noti.setTicker(ticker);
				}
			}
			noti.setContentIntent(pi);
			if( bOngoing ){
				noti.setOngoing(true);
				startForeground( id, noti.build() );
			}else{
				noti.setAutoCancel(true);
				notification_manager.notify(id,noti.build());
			}
		} catch( Throwable ex ) {
			ex.printStackTrace();
		}
	}

	/**
	 * Launcher-style intent with REORDER_TO_FRONT, so tapping the notification brings a running
	 * root activity forward instead of stacking a new one.
	 */
	public Intent createNotificationIntent() {
		Intent dst = new Intent();
		dst.setAction(Intent.ACTION_MAIN);
		dst.addCategory(Intent.CATEGORY_LAUNCHER);
		dst.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		dst.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dst.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		dst.setComponent(new ComponentName(getPackageName(), ACTIVITY_NAME));
		return dst;
	}

	public static final String ACTIVITY_NAME = "jp.evnedor.netradio.ActRoot";

	/**
	 * Each item cancels the toast before it, so only the newest is visible, and toast_expire grows
	 * by 3000 ms per toast. Example: three toasts flushed together while none is showing give
	 * now+3000, then +3000 twice, for an expiry of now+9000.
	 */
	void flush_toast_queue(){
		try{
			for(;;){
				ToastItem item = toast_queue.poll();
				if(item == null) break;
				if( current_toast != null ) {
					try{
						current_toast.cancel();
					}catch(Throwable ex){
						ex.printStackTrace();
					}
				}
				current_toast = RadiruIconToast.show(this, item.bLong,item.text);

				long now = SystemClock.elapsedRealtime();
				if( toast_expire > now ) {
					toast_expire += 3000;
				} else {
					toast_expire = now + 3000;
				}
				log.d(
					"set toast %s. expire =%s"
					, item.text
					, (toast_expire - now) /1000f
				);
			}
		}catch (Throwable ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Null or empty text is ignored; display happens later on the handler thread through
	 * toast_runnable.
	 */
	void showToast(boolean bLong,String text){
		if(text == null || text.length() <= 0) return;
		ToastItem item = new ToastItem(bLong,text);
		toast_queue.add(item);
		service_handler.post(toast_runnable);
	}
	public void showToast(boolean bLong,int text_id){
		showToast(bLong,getString(text_id));
	}

	/**
	 * Nothing is broadcast until a spec is known; a missing status or spec only logs.
	 */
	void sendPlayStatus() {
		if(status == null || status.last_spec == null){
			log.d("sendPlayStatus: missing status or last_spec");
		}else{
			Intent intent = new Intent(PlayStatus.getBroadcastAction(this));
			status.encode(intent);
			RadiruService.this.sendBroadcast(intent);
		}
	}

	/**
	 * When no spec is held, registerReceiver with a null receiver only returns the latest sticky
	 * intent that matches the filter, if one exists, to restore earlier status. If there is none
	 * or it lacks a spec, an empty PlaySpec keeps the broadcast below going. A null spec argument
	 * keeps the previous spec.
	 */
	void setPlayStatus(PlaySpec spec, boolean is_playing, int stop_reason) {
		if(status.last_spec == null){
			// restore status from broadcast
			Intent intent = registerReceiver(null, PlayStatus.getFilter(this));
			if(intent != null){
				status = PlayStatus.decode(intent,null);
			}
			if(status.last_spec == null){
				status.last_spec = new PlaySpec();
			}
		}

		status.is_playing = is_playing;
		status.stop_reason = stop_reason;
		if(spec != null){
			status.last_spec = spec;
		}
		sendPlayStatus();

	}

	// Listener for audiofocus changes
	private boolean mPlayOnAudioFocus = false;
	/**
	 * Volume saved on a transient focus loss so that regaining focus can restore it.
	 */
	private float mBeforeAudioFocusChangeVolume = 0f;
	/**
	 * A transient loss mutes the player instead of pausing it, and a later gain restores the saved
	 * volume only if this listener did the muting. A permanent loss stops the service. Other
	 * changes, such as a transient loss that allows ducking, match no case and are ignored.
	 */
	final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				if (mPlayOnAudioFocus && isPlaying()) {
					// resume playback
					mPlayer.setVolume(mBeforeAudioFocusChangeVolume);
					mBeforeAudioFocusChangeVolume = 0f;
				}
				mPlayOnAudioFocus = false;
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if( isPlaying() ) {
					mPlayOnAudioFocus = true;
					mBeforeAudioFocusChangeVolume = mPlayer.getVolume();
					mPlayer.setVolume(0f);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				mPlayOnAudioFocus = false;
				scheduleStopService(getString(R.string.PlayStop_focus_lost));
				break;
			}
		}
	};

	AudioManager audioManager;

	/**
	 * Both branches ask for permanent media focus and return true only for GRANTED; delayed gain
	 * is refused, so a delayed answer counts as failure.
	 */
	private boolean requestAudioFocus() {
		// result式を見てtrueとfalseのどちらを返すべきか判断する
		if(Build.VERSION.SDK_INT >= 26 ){
			AudioAttributes playbackAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();

			AudioFocusRequest focusRequest =
				new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(playbackAttributes)
					.setAcceptsDelayedFocusGain(false)
					.setOnAudioFocusChangeListener(afChangeListener)
					.build();
			int result = audioManager.requestAudioFocus(focusRequest);
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
		}else{
			// Request audio focus for playback
			int result = audioManager.requestAudioFocus(
				afChangeListener,
				// Use the music stream.
				AudioManager.STREAM_MUSIC,
				// Request permanent focus.
				AudioManager.AUDIOFOCUS_GAIN);
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
		}

	}

	/**
	 * Checks the intent in order: an analytics opt-in extra only updates the privacy state, a
	 * stop_reason string id stops the service, and anything else is treated as a play spec.
	 */
	void handleCommand(Intent intent) {
		if( intent == null ) return;

		Bundle bundle = intent.getExtras();
		if(bundle != null && bundle.containsKey("aa_optin_state")) {
			setAaOptInState(bundle.getBoolean("aa_optin_state"));
			return;
		}

		int stop_reason = intent.getIntExtra("stop_reason", -1);
		if( stop_reason != -1 ) {
			scheduleStopService(getString(stop_reason));
		} else {

			// A repeat of the same station, area and off-timer epoch is dropped even if its stream
			// URLs differ.
			PlaySpec spec = PlaySpec.decode(intent);

			// 同じ局・同じエリア・同じオフタイマーの再生指示は無視する
			if( status.last_spec != null
				&& spec.station_index == status.last_spec.station_index
				&& spec.area_id.equals(status.last_spec.area_id)
				&& spec.offtimer_epoch == status.last_spec.offtimer_epoch
				) {
				return;
			}

			// The service goes to the foreground with an empty notification before any stream
			// work; it is replaced once playing starts.
			showNotification("", "", notification_id_playing, true);

			// set play param
			if( spec != null && spec.stream_url != null ) {

				// オーディオフォーカスをリクエスト
				try{
					// If focus is denied, the unchanged status is broadcast and the service stops;
					// an exception from the request abandons the command without stopping.
					if(!requestAudioFocus()){
						if(Build.VERSION.SDK_INT >= 26){
							showNotification("", "", notification_id_playing, true);
							sendPlayStatus();
							stopSelf();
							return;
						}else{
							sendPlayStatus();
							stopSelf();
							return;
						}
					}
				}catch(Throwable ex){
					ex.printStackTrace();
					return;
				}

				// A new tracker is built only with no previous spec, a forced spec, a changed
				// buffer duration or a different URL list; otherwise the existing tracker carries
				// over to the replay.
				if( status.last_spec == null || spec.force
					|| status.last_spec.buffer_duration != spec.buffer_duration
					|| !is_url_same(status.last_spec.stream_url,spec.stream_url)
					){

					// 前のトラッカーがあれば終了する
					if(status.last_spec != null){
						if(status.last_spec.stream_url != null){
							VideoTracker mVideoTracker = mTrackerMap.get(status.last_spec.stream_url[0]);
							if(mVideoTracker != null){
								mVideoTracker.destroy();
								mTrackerMap.remove(status.last_spec.stream_url[0]);
							}
						}
					}

					// Tracker の設定
					// JSON設定ファイルロード
					Tracker.loadConfig(getApplicationContext(), "TrackerConfig.json", "screen-map.json", "ADBMobileConfig_nhkonlineprd.json");
					// Preference default is opt-in when the user has never set it.
					setAaOptInState(UIUtil.pref(this).getBoolean("aa_opt_in_enable", true));
					Tracker.setDebugLogging(debug);
					// Start of the position that mVideoTrackerHandler reports for this tracker.
					mStartTime = System.currentTimeMillis();
					// プラグイン設定
					AdobeHeartbeatPluginConfig ahPluginConfig =
						new AdobeHeartbeatPluginConfig("http://tracking.example/", "YOUR_ADOBE_ORG_ID@AdobeOrg");
					ahPluginConfig.debugLogging = debug;
					ahPluginConfig.ssl = true;
					// トラッカー生成
					VideoTracker mVideoTracker = VideoTracker.createVideoTracker(ahPluginConfig, mVideoTrackerHandler);
					mVideoTracker.setPlayerName("[radio]simul-live_hb_src_HLS_for_Android");
					mVideoTracker.setVideoType(VideoTracker.VideoType.Simul);
					// The four content ids come from the intent extras; the fourth is kept for
					// AATrackerThread's comparison.
					lastSend_aa_vinfo4 = intent.getStringExtra("aa_vinfo4");
					mVideoTracker.setVideoContentsId(
						intent.getStringExtra("aa_vinfo1")
						, intent.getStringExtra("aa_vinfo2")
						, intent.getStringExtra("aa_vinfo3")
						, lastSend_aa_vinfo4
					);
					mVideoTracker.trackVideoPlay();

					// マップに保存
					mTrackerMap.put(spec.stream_url[0], mVideoTracker);

				}

				// Stop Current play
				isStopForPlay = true;
				// No stop broadcast here, so listeners do not see a stop between the old stream
				// and the new one.
				playerStop("", false);					// Do not send play stop broadcast
				status.last_spec = spec;
				// The new spec gets a full error-retry window in onPlayerError.
				error_since = 0;

				// Play a URL
				playerPlay(spec);

				// Remove Stop-self runnable
				service_handler.removeCallbacks(stop_self_runnable);
			}
		}
	}

	/**
	 * Maps the flag onto the tracker's privacy status; handleCommand also calls this directly for
	 * the aa_optin_state extra.
	 */
	public void setAaOptInState(boolean optIn) {
		if(optIn) {
			Tracker.setPrivacyStatus( MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN );
		}else{
			Tracker.setPrivacyStatus( MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT );
		}
		Tracker.getPrivacyStatus();
	}

	/**
	 * Element-wise and order-sensitive: {"a","b"} and {"b","a"} differ. A null array on either
	 * side counts as different, which forces a tracker rebuild.
	 */
	private boolean is_url_same(String[] ary1, String[] ary2) {
		if( ary1 == null || ary2 == null || ary1.length != ary2.length) return false;
		int n = ary1.length;
		for( int i = 0;i < n;++ i ) {
			if( ! ary1[i].equals( ary2[i]) ) return false;
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 端末の画面の向きが変更された場合に呼び出されます。
		// 特に何もする必要はありません。
		super.onConfigurationChanged(newConfig);
	}

	public boolean bPowerConnected;
	boolean isStopForPlay;


	/**
	 * All five filters feed the same receiver; ACTION_BATTERY_CHANGED is sticky, so registering it
	 * delivers the current plug state at once and sets bPowerConnected.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		service_handler = App1.getHandler();

		// register intent
		registerReceiver(
			battery_receiver
			, new IntentFilter(Intent.ACTION_POWER_CONNECTED)
		);
		registerReceiver(
			battery_receiver
			, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED)
		);
		registerReceiver(
			battery_receiver
			, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
		);
		registerReceiver(
			battery_receiver
			, new IntentFilter(Intent.ACTION_HEADSET_PLUG )
		);
		registerReceiver(
			battery_receiver
			, new IntentFilter("android.media.AUDIO_BECOMING_NOISY")
		);

		// Partial wake lock keeps the CPU running with the screen off; the full-mode Wi-Fi lock
		// keeps the radio up for streaming.
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wake_lock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "radiru" );
		wake_lock.setReferenceCounted( false );

		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		wifi_lock = wm.createWifiLock( WifiManager.WIFI_MODE_FULL, "radiru" );
		wifi_lock.setReferenceCounted( false );

		strBufferUnderrun = getString(R.string.toast_buffer_underrun);

		notification_manager = NotificationManagerCompat.from(this);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE );
	}

	/**
	 * Tears down in order: tracker, player, pending lock and timer runnables, the locks, the alive
	 * flag, the foreground notification and the receiver. System.exit(0) then ends the whole
	 * process.
	 */
	@Override
	public void onDestroy() {
		log.d("onDestroy");
		super.onDestroy();

		// Tracker
		Tracker.stop();

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}

		service_handler.removeCallbacks(wakelock_runnable);
		release_wake_lock();

		service_handler.removeCallbacks(offtimer_runnable);

		is_alive.set( false );
 		stopForeground(true);
		notification_manager.cancel(notification_id_playing);

		try{
			// IllegalArgumentException is ignored for a receiver that is not registered.
			unregisterReceiver(battery_receiver);
		}catch(IllegalArgumentException ex){
			// noop
		}
		System.exit( 0 );
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	/**
	 * START_STICKY lets the system recreate the service after a kill and deliver a null intent,
	 * which handleCommand ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		return Service.START_STICKY;
	}

	////////////////////////////////////////////////////////////////////////

	int headset_state = -1;

	/**
	 * Tracks the power source for the error timeout and stops playback when audio would move from
	 * the headset to the speaker.
	 */
	BroadcastReceiver battery_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( action == null ) return;
			switch( action ) {
			case Intent.ACTION_POWER_CONNECTED:
				bPowerConnected = true;
				break;
			case Intent.ACTION_POWER_DISCONNECTED:
				bPowerConnected = false;
				break;
			case Intent.ACTION_BATTERY_CHANGED:
				// The plugged extra is nonzero for any power source, so any value other than 0
				// counts as connected.
				if( intent.getExtras().containsKey("plugged") ) {
					int plugged = intent.getIntExtra("plugged", 0);
					bPowerConnected = ( plugged != 0 );
				}
				break;
			case Intent.ACTION_HEADSET_PLUG:
				{
					int hs_state = intent.getIntExtra("state", -1 );
					if( hs_state != -1 ) {

						// Only a change from plugged (1) to unplugged (0) stops playback; the
						// first sticky intent after registering just records the state. The stop
						// is posted to the handler instead of running inside onReceive.
						if( headset_state == 1 && hs_state == 0 ) {
							service_handler.post( new Runnable(){
								@Override
								public void run() {
									scheduleStopService(getString(R.string.PlayStop_headset));
								}
							});
						}
						headset_state = hs_state;
					}
				}
				break;
			// Stops only while playing; headset_state is reset so that the next plug intent only
			// records the state.
			case "android.media.AUDIO_BECOMING_NOISY":
				service_handler.post( new Runnable(){
					@Override
					public void run() {
						if(isPlaying()) {
							scheduleStopService(getString(R.string.PlayStop_headset));
							headset_state = -1;
						}
					}
				}
				);
			}
		}
	};

	private SimpleExoPlayer mPlayer;

	/**
	 * Builds a fresh player on every call and releases the previous one. Track selection may adapt
	 * across channel counts and sample rates. Only the first URL is played, forced to the HLS
	 * playlist type. The listener is attached before prepare so that the first state changes reach
	 * it.
	 */
	private void playerPlay(PlaySpec spec) {
		AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
		DefaultTrackSelector defaultTrackSelector;
		DefaultTrackSelector.Parameters parameter = new DefaultTrackSelector.ParametersBuilder(this)
			.setAllowAudioMixedChannelCountAdaptiveness(true)
			.setAllowAudioMixedSampleRateAdaptiveness(true)
			.build();
		defaultTrackSelector = new DefaultTrackSelector(this,trackSelectionFactory);
		defaultTrackSelector.setParameters(parameter);
		DefaultRenderersFactory defaultRenderersFactory = new DefaultRenderersFactory(this).setExtensionRendererMode(0);
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = new SimpleExoPlayer.Builder(this, defaultRenderersFactory)
			.setTrackSelector(defaultTrackSelector)
			.build();
		mPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
		mPlayer.addListener(mEventListener);

		DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)));
		Uri uri = Uri.parse(spec.stream_url[0]);
		HlsMediaSource mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
			.createMediaSource(new MediaItem.Builder().setUri(uri).setMimeType(MimeTypes.APPLICATION_M3U8).build());
		mPlayer.setMediaSource(mediaSource);

		mPlayer.setForegroundMode(true);
		mPlayer.prepare();
		mPlayer.setPlayWhenReady(true);
	}

	private void playerStop(String reason) {
		playerStop(reason, true);
	}

	/**
	 * Removes any pending retry first. The reason toast appears only when a player existed. The
	 * player is stopped but kept, since playerPlay releases it on the next play. The broadcast can
	 * be skipped for stops that are followed straight away by a new play.
	 */
	private void playerStop(String reason, boolean sendStatus) {
		service_handler.removeCallbacks(retry_runnable);
		if (mPlayer != null) {
			mPlayer.setPlayWhenReady(false);
			mPlayer.stop();
			if (reason != null && reason.length() > 0) {
				showToast(false, reason);
			}
		}
		if (status != null) {
			status.is_playing = false;
		}
		if (sendStatus) sendPlayStatus();
	}

	private boolean isPlaying() {
		if (mPlayer != null) {
			return mPlayer.isPlaying();
		}
		return false;
	}

	/**
	 * Playback events drive every status broadcast; the buffer figures are fixed steps out of 5
	 * (loading 3, buffering 2, ready 4, playing 5), not measured amounts.
	 */
	private Player.EventListener mEventListener = new Player.EventListener() {
		@Override
		public void onTimelineChanged(Timeline timeline, int reason) {
		}

		@Override
		public void onMediaItemTransition(MediaItem mediaItem, int reason) {}

		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

		@Override
		public void onIsLoadingChanged(boolean isLoading) {
			if( isLoading ) {
				// 準備中のバッファ量は検出できないので適当な値を出しておく。
				status.buffer_max = 5;
				status.buffer_current = 3;
				status.buffer_underrun = true;
				status.is_playing = true;
				sendPlayStatus();
			}
		}

		@Override
		public void onPlaybackStateChanged(@Player.State int playbackState) {
			switch (playbackState) {
			case Player.STATE_IDLE:
				break;
			case Player.STATE_BUFFERING:
				// status send
				status.buffer_max = 5;
				status.buffer_current = 2;
				status.buffer_underrun = true;
				status.is_playing = true;
				sendPlayStatus();
				break;
			case Player.STATE_READY:
				// status send
				status.buffer_max = 5;
				status.buffer_current = 4;
				status.buffer_underrun = true;
				status.is_playing = true;
				sendPlayStatus();
				break;
			case Player.STATE_ENDED:
				break;
			}
		}

		@Override
		public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
		}

		@Override
		public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
		}

		@Override
		public void onRepeatModeChanged(int repeatMode) {
		}

		@Override
		public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
		}

		// Each error shows a retry toast and rebuilds the player from last_spec after StreamEngine's
		// retry interval. Once the errors have lasted for its session timeout (longer on power),
		// play stops.
		@Override
		public void onPlayerError(ExoPlaybackException error) {
			// Silent stop: no toast and no broadcast before deciding whether to retry.
			playerStop("", false);
			long now = SystemClock.elapsedRealtime();
			if( error_since == 0 ) error_since = now;
			// Example: on battery with a timeout T, the first error sets error_since. Errors
			// within T of it post a retry, and the first error after T stops the service. A
			// successful play or a new command resets error_since to 0.
			if( now - error_since > ( bPowerConnected ? StreamEngine.session_retry_timeout_powered : StreamEngine.session_retry_timeout_battery ) ){
				scheduleStopService(getString(R.string.PlayStop_session));
				return;
			}
			showToast(false, getString(R.string.toast_playlist_retry));
			service_handler.postDelayed(retry_runnable, StreamEngine.session_retry_interval_battery);
		}

		@Override
		public void onPositionDiscontinuity(int reason) {
		}

		@Override
		public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
		}

		// True sets up a playing session: it broadcasts the status, takes focus, marks the tracker
		// ready, starts AATrackerThread, takes the locks, arms the off timer and shows the
		// notification. False also arrives while the player pauses to buffer, and it ends the
		// tracker, timer, focus and thread.
		@Override
		public void onIsPlayingChanged(boolean isPlaying) {
			if (isPlaying) {
				error_since = 0;
				// status send
				status.buffer_max = 5;
				status.buffer_current = 5;
				status.buffer_underrun = false;

				PlaySpec spec = status.last_spec;
				setPlayStatus(spec, true, R.string.PlayStop_Playing);

				// request audio focus in UI-thread
				service_handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							requestAudioFocus();
						} catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				});

				// Track reachReadtToPlay event
				VideoTracker mVideoTracker = mTrackerMap.get(spec.stream_url[0]);
				if(mVideoTracker != null) {
					// If marking ready throws, the method returns here and the thread, locks, off
					// timer and notification below are skipped.
					try {
						mVideoTracker.trackVideoReadyToPlay();
					} catch (Exception e) {
						return;
					}
				}

				// start aaTracker_thread
				aaTracker_thread = new AATrackerThread();
				aaTracker_thread.start();

				// wakelock
				service_handler.post(wakelock_runnable);

				// setup off timer
				if (System.currentTimeMillis() < spec.offtimer_epoch) {
					service_handler.postDelayed(offtimer_runnable, spec.offtimer_epoch - System.currentTimeMillis());
				}

				service_handler.post(new Runnable() {
					@Override
					public void run() {
						String ongoing_text = RadiruStation.get(spec.station_index).name;
						// The R2 station shows no area name in the notification.
						if (spec.station_index != RadiruStation.INDEX_R2) ongoing_text += "(" + spec.area_name + ")";
						if (spec.no_ticker) {
							showNotification(
								""
								, self.getString(R.string.notification_playing, ongoing_text)
								, notification_id_playing
								, true
							);
						} else {
							showNotification(
								self.getString(R.string.ticker_play_start, ongoing_text)
								, self.getString(R.string.notification_playing, ongoing_text)
								, notification_id_playing
								, true
							);
						}
					}
				});
				notification_manager.cancel( notification_id_area_error);
			} else {
				// The tracker ends and is removed here; it is recreated only by a new command or
				// by a program change in AATrackerThread.
				PlaySpec spec = status.last_spec;

				// Stop Video Tracker
				VideoTracker mVideoTracker = mTrackerMap.get(spec.stream_url[0]);
				if(mVideoTracker != null) {
					mVideoTracker.trackVideoReachEnd();
					mTrackerMap.remove(spec.stream_url[0]);
				}

				// remove off timer
				service_handler.removeCallbacks(offtimer_runnable);

				// abandon audio focus in UI-thread
				service_handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							audioManager.abandonAudioFocus(afChangeListener);
						} catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				});

				// The same stop_reason is used in both branches; only is_playing differs.
				setPlayStatus(spec, false, R.string.PlayStop_Playing);

				if( aaTracker_thread != null ) {
					aaTracker_thread.cancel();
					aaTracker_thread = null;
				}
			}
		}
	};

	/**
	 * Polls the area's program listing, finds the program on air on this station's channel, and
	 * when a later program starts, ends the old tracker and starts one built from that program.
	 * The first program seen is only recorded. Between polls it waits until the next program start
	 * plus up to 59 s, or 10 s when none is found.
	 */
	class AATrackerThread extends WorkerBase {
		AtomicBoolean bCancelled = new AtomicBoolean(false);
		HTTPClient client;
		/**
		 * Station channel id taken once when the thread is created.
		 */
		String prog_id = status.getStation().prog_id;
		long lastProgramStart = 0;

		/**
		 * Cancels any request in progress and calls notifyEx, the counterpart of waitEx in run.
		 */
		@Override public void cancel() {
			bCancelled.set(true);
			if( client != null ) client.cancel();
			notifyEx();
		}

		@Override
		public void run() {
			bCancelled.set(false);

			while( ! bCancelled.get() ) {

				// Used when the data is empty or no upcoming program is found. An exception skips
				// waitEx, so the loop polls again at once.
				long delay_next = 10000;
				try{
					client = new HTTPClient(
						30000
						, 10
						, "program_noa_tracker"
						, bCancelled
					);

					// The listing URLs come from config with the level placeholder set to 1 and
					// the area placeholder set to the area's noa_id.
					String[] urls = RadiruConfig.getURLList(
						self
						,RadiruConfig.KEY_URL_AREA_NOA
						, "${level}", "1"
						, "${area}", status.getArea(self).noa_id
					);
					String data = client.getString(urls);
					if( data != null && ! data.equals("" ) ) {

						////////////////////////////////////////////////////////////////////////
						//   json
						////////////////////////////////////////////////////////////////////////
						{
							ArrayList<String> str_lists= new ArrayList<String>();
							str_lists.add( data );
							ArrayList<RadiruProgram.StreamInfo> stream_list = RadiruProgram.parseNOAJson(self,str_lists );
							if( stream_list != null ) {
								long start_other = 0;
								for( RadiruProgram.StreamInfo stream : stream_list ) {
									if(stream.xml_channel .equals(prog_id )) {
										// The listener hears the stream delay_ms behind the wall
										// clock, so programs are matched against that time. Bounds
										// are strict: a program from 1000 to 2000 is current at
										// 1500 but not at exactly 1000.
										long default_delay = System.currentTimeMillis() - status.delay_ms;
										for( RadiruProgram prog : stream.program_list ) {
											if( prog.time_start < default_delay && default_delay < prog.time_end) {
												if (lastProgramStart == 0) {
													lastProgramStart = prog.time_start;
												} else if (lastProgramStart < prog.time_start) {
													lastProgramStart = prog.time_start;
													String aa_vinfo4 = makeAAVinfo4(prog);
													if(!lastSend_aa_vinfo4.equals(aa_vinfo4)) {
														VideoTracker mVideoTracker = mTrackerMap.get(status.last_spec.stream_url[0]);
														if (mVideoTracker != null) {
															mVideoTracker.trackVideoReachEnd();
															mTrackerMap.remove(status.last_spec.stream_url[0]);
														}
														mStartTime = System.currentTimeMillis();
														setAaOptInState(UIUtil.pref(RadiruService.this).getBoolean("aa_opt_in_enable", true));
														AdobeHeartbeatPluginConfig ahPluginConfig =
															new AdobeHeartbeatPluginConfig("http://tracking.example/", "YOUR_ADOBE_ORG_ID@AdobeOrg");
														ahPluginConfig.debugLogging = debug;
														ahPluginConfig.ssl = true;
														VideoTracker newVideoTracker = VideoTracker.createVideoTracker(ahPluginConfig, mVideoTrackerHandler);
														newVideoTracker.setPlayerName("[radio]simul-live_hb_src_HLS_for_Android");
														newVideoTracker.setVideoType(VideoTracker.VideoType.Simul);
														newVideoTracker.setVideoContentsId(
															makeAAVinfo1(prog)
															, makeAAVinfo2()
															, makeAAVinfo3(prog)
															, aa_vinfo4
														);
														newVideoTracker.trackVideoPlay();
														newVideoTracker.trackVideoReadyToPlay();
														mTrackerMap.put(status.last_spec.stream_url[0], newVideoTracker);
													}
												}
											} else if(default_delay < prog.time_start) {
												// 開始時間の早い番組を優先する
												if( start_other == 0 ) {
													start_other = prog.time_start;
													delay_next = (prog.time_start - default_delay) // 次の番組までの時間
														+ new Random().nextInt( 60 ) * 1000;  // 最大60秒ばらつかせる
												} else if( start_other > 0 && prog.time_start < start_other){
													// this program is more near.
													start_other = prog.time_start;
													delay_next = (prog.time_start - default_delay)
														+ new Random().nextInt( 60 ) * 1000
													;

												}
											}
										}
									}
								}
							}
						}
					}
					waitEx(delay_next);
				}catch(Throwable ex){
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Program title as the first content id.
		 */
		private String makeAAVinfo1(RadiruProgram prog) {
			// ～番組名～
			return prog.aa_title;
		}

		/**
		 * The station's alarm id and the station code for the area, joined by a comma.
		 */
		private String makeAAVinfo2() {
			// ～ストリーム指定名称～,～エリア指定コード～
			String aa_vinfo2 = status.getStation().alarm_id + ","
				+ RadiruStation.getStationCode(status.getArea(self).id);
			return aa_vinfo2;
		}

		/**
		 * Uses the program id, or when it is empty the start date in Tokyo time as a four-digit
		 * year, two-digit month and day, followed by 99999. Month gets +1 because Calendar months
		 * count from 0.
		 */
		private String makeAAVinfo3(RadiruProgram prog) {
			// ～放送IDコード～
			String aa_vinfo3;
			if( prog.id == null || prog.id.equals("")) {
				// 「YYYYMMDD99999」
				Calendar jst = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
				jst.setTimeInMillis(prog.time_start);
				aa_vinfo3 = String.format("%4d%02d%02d99999", jst.get(Calendar.YEAR), jst.get(Calendar.MONTH) + 1, jst.get(Calendar.DATE));
			} else {
				aa_vinfo3 = prog.id;
			}
			return aa_vinfo3;
		}

		/**
		 * Start and end in Tokyo time, each formatted with a fixed +09:00 offset and joined by an
		 * underscore; using the Tokyo zone is what makes the fixed offset correct.
		 */
		private String makeAAVinfo4(RadiruProgram prog) {
			// ～番組開始時間～_～番組終了時間～
			Calendar jst = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
			jst.setTimeInMillis(prog.time_start);
			String aa_vinfo4 = String.format(
				"%4d-%02d-%02dT%02d:%02d:%02d+09:00"
				, jst.get(Calendar.YEAR)
				, jst.get(Calendar.MONTH) + 1
				, jst.get(Calendar.DATE)
				, jst.get(Calendar.HOUR_OF_DAY)
				, jst.get(Calendar.MINUTE)
				, jst.get(Calendar.SECOND)
			);
			Calendar jst_end = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN);
			jst_end.setTimeInMillis(prog.time_end);
			aa_vinfo4 += "_" + String.format(
				"%4d-%02d-%02dT%02d:%02d:%02d+09:00"
				, jst_end.get(Calendar.YEAR)
				, jst_end.get(Calendar.MONTH) + 1
				, jst_end.get(Calendar.DATE)
				, jst_end.get(Calendar.HOUR_OF_DAY)
				, jst_end.get(Calendar.MINUTE)
				, jst_end.get(Calendar.SECOND)
			);
			return aa_vinfo4;
		}
	}

	// Adobe Analytics tracking
	private VideoTracker.VideoTrackerHandler mVideoTrackerHandler = new VideoTracker.VideoTrackerHandler() {
		@Override
		public long getPlayerPosition() {
			return (System.currentTimeMillis() - mStartTime) / 1000;
		}

		@Override
		public void onVideoTrackerDestroyed(final VideoTracker videoTracker) {
		}
	};
	/**
	 * Reset each time a tracker is created, in handleCommand or AATrackerThread.
	 */
	private long mStartTime;

}
