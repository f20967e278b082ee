/*
 * Carries the playback settings between components as Intent extras and builds defaults from
 * preferences. encode writes every field under its own key, and decode reads them back, replacing
 * absent values with defaults and clamping two intervals. load fills only the preference-backed
 * fields and turns the stored off-timer length into an absolute time; stream_url, station, area
 * and similar fields stay at their initial values.
 */
package jp.evnedor.netradio.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.galdenia.util.UIUtil;

public class PlaySpec{
	public String[] stream_url;
	public int buffer_duration;
	public int pcm_initial_buffer = DEFAULT_PCM_INITIAL_BUFFER;
	public boolean force;
	/**
	 * Starts at -1, but decode uses 0 when the extra is absent.
	 */
	public int station_index=-1;
	public long offtimer_epoch;
	public long time_delta;
	public String area_id;
	public String area_name;
	public long spec_time;
	public boolean no_ticker;
	public String aa_url;
	public int aa_interval;

	
	private static final String EXTRA_STREAM_URL = "stream_url"; // url群. ""の場合あり
	private static final String EXTRA_BUFFER_DURATION = "buffer_duration";
	private static final String EXTRA_PCM_INITIAL_BUFFER = "pcm_initial_buffer";
	private static final String EXTRA_OFFTIMER_EPOCH = "offtimer_epoch";
	private static final String EXTRA_FORCE = "force";
	private static final String EXTRA_STATION_INDEX = "station_index";
	private static final String EXTRA_TIME_DELTA = "time_delta";
	private static final String EXTRA_AREA_ID = "area_id" ;
	private static final String EXTRA_AREA_NAME = "area_name" ;
	private static final String EXTRA_SPEC_TIME = "spec_time" ;
	private static final String EXTRA_SPEC_NO_TICKER = "no_ticker" ;
	private static final String EXTRA_SPEC_AA_URL = "aa_url" ;
	private static final String EXTRA_SPEC_AA_INTERVAL = "aa_interval" ;

	// アプリが完全終了する理由を通知
	public static final String EXTRA_STOP_REASON = "stop_reason" ;

	// AndroidAuto オプトインの状態を通知
	public static final String EXTRA_AA_OPTIN_STATE = "aa_optin_state" ;

	private static final int DEFAULT_BUFFER_DURATION = 60; // seconds
	private static final int DEFAULT_PCM_INITIAL_BUFFER = 2; // seconds
	private static final int DEFAULT_AA_INTERVAL = 15; // seconds

	public void encode(Intent intent){
		intent.putExtra(EXTRA_STREAM_URL, stream_url );
		intent.putExtra(EXTRA_BUFFER_DURATION, buffer_duration );
		intent.putExtra(EXTRA_OFFTIMER_EPOCH, offtimer_epoch );
		intent.putExtra(EXTRA_FORCE, force );
		intent.putExtra(EXTRA_STATION_INDEX, station_index );
		intent.putExtra(EXTRA_PCM_INITIAL_BUFFER, pcm_initial_buffer );
		intent.putExtra(EXTRA_TIME_DELTA, time_delta );
		intent.putExtra(EXTRA_AREA_ID, area_id );
		intent.putExtra(EXTRA_AREA_NAME, area_name );
		intent.putExtra(EXTRA_SPEC_TIME, spec_time );
		intent.putExtra(EXTRA_SPEC_NO_TICKER, no_ticker );
		intent.putExtra(EXTRA_SPEC_AA_URL, aa_url );
		intent.putExtra(EXTRA_SPEC_AA_INTERVAL, aa_interval );
	}
	
	/**
	 * Clamps v into min..max inclusive, for example clip(1,10,0) = 1 and clip(1,30,45) = 30.
	 */
	static int clip(int min,int max,int v){
		if(v < min) return min;
		if(v > max) return max;
		return v;
	}
	
	static public PlaySpec decode(Intent intent){
		// The stream_url key decides whether the Intent carries a spec at all; without it the
		// result is null and no other extras are read.
		if(intent == null || ! intent.hasExtra(EXTRA_STREAM_URL)) return null; // missing parameter
		PlaySpec spec = new PlaySpec();
		spec.stream_url          = intent.getStringArrayExtra(EXTRA_STREAM_URL);
		spec.buffer_duration     = intent.getIntExtra(EXTRA_BUFFER_DURATION,DEFAULT_BUFFER_DURATION);
		// Long.MAX_VALUE as the off-timer time means no off-timer, the same value load uses when
		// none is set.
		spec.offtimer_epoch      = intent.getLongExtra(EXTRA_OFFTIMER_EPOCH,Long.MAX_VALUE);
		spec.force               = intent.getBooleanExtra(EXTRA_FORCE,false);
		spec.station_index       = intent.getIntExtra(EXTRA_STATION_INDEX,0);
		spec.pcm_initial_buffer  = intent.getIntExtra(EXTRA_PCM_INITIAL_BUFFER,DEFAULT_PCM_INITIAL_BUFFER);
		spec.time_delta          = intent.getLongExtra(EXTRA_TIME_DELTA,0);
		spec.area_id             = intent.getStringExtra(EXTRA_AREA_ID);
		spec.area_name           = intent.getStringExtra(EXTRA_AREA_NAME);
		spec.spec_time           = intent.getLongExtra(EXTRA_SPEC_TIME,0);
		spec.no_ticker           = intent.getBooleanExtra(EXTRA_SPEC_NO_TICKER,false);
		spec.aa_url              = intent.getStringExtra(EXTRA_SPEC_AA_URL);
		spec.aa_interval         = intent.getIntExtra(EXTRA_SPEC_AA_INTERVAL,DEFAULT_AA_INTERVAL);
		
		// Clamping happens after reading, so out-of-range values from the sender are brought
		// within 1–10 and 1–30 seconds.
		spec.pcm_initial_buffer  = clip(1,10,spec.pcm_initial_buffer);
		spec.aa_interval         = clip(1,30,spec.aa_interval);
		
		return spec;
	}

	static public PlaySpec load(Context context) {
		SharedPreferences pref = UIUtil.pref(context);
		PlaySpec spec = new PlaySpec();
		spec.buffer_duration    = pref.getInt("buffer_time",DEFAULT_BUFFER_DURATION);
		spec.time_delta         = pref.getLong("time_delta",0L);
		// These two values come from RadiruConfig rather than the shared preferences read above,
		// and load does not clamp them as decode does.
		spec.pcm_initial_buffer = RadiruConfig.getInt(context, "pcm_initial_buffer", DEFAULT_PCM_INITIAL_BUFFER);
		spec.aa_interval        = RadiruConfig.getInt(context, "aa_interval",DEFAULT_AA_INTERVAL);

		{
			// The stored value is a length in seconds, and Integer.MAX_VALUE means no timer; the
			// 1000L factor keeps the millisecond product in long arithmetic so large second counts
			// cannot overflow int.
			int seconds = pref.getInt("offtimer_seconds",Integer.MAX_VALUE );
			spec.offtimer_epoch = seconds == Integer.MAX_VALUE
				? Long.MAX_VALUE
				: System.currentTimeMillis() + seconds*1000L
			;
		}
		
		return spec;
	}


}
