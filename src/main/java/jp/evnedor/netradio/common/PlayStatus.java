/*
 * Carries a snapshot of playback state between components as broadcast Intent extras. encode
 * writes every field, plus the nested PlaySpec, into an Intent. decode builds a new instance from
 * such an Intent and takes the PlaySpec from an earlier status when the one in the Intent is
 * missing, invalid or not clearly newer. getBroadcastAction and getFilter supply the action string
 * that senders and receivers must share. The getArea, getStation and getStreamSpec helpers turn
 * the stored spec into area and station objects and need last_spec to be set.
 */
package jp.evnedor.netradio.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.galdenia.util.LogCategory;
import jp.evnedor.netradio.R;

////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

public class PlayStatus
{
	static final LogCategory log = new LogCategory( "PlayStatus" );
	
	/**
	 * Appended to the package name, so the action is specific to the installed package; for
	 * example, package "a.b" yields "a.b:PlayStatus".
	 */
	private static final String BROADCAST_ACTION_SUFFIX = ":PlayStatus";
	/**
	 * Extra keys shared by encode and decode; a key that differs between them silently yields
	 * decode's defaults.
	 */
	private static final String EXTRA_LAST_UPDATE = "last_update";
	private static final String EXTRA_IS_PLAYING = "is_playing";
	private static final String EXTRA_STOP_REASON = "stop_reason";
	private static final String EXTRA_DELAY_MS = "delay_ms";
	private static final String EXTRA_BUFFER_MAX = "buffer_max";
	private static final String EXTRA_BUFFER_CURRENT = "buffer_current";
	private static final String EXTRA_BUFFER_UNDERRUN = "buffer_underrun";

	////////////////////////////////////////////////////////////////////////////////////////////////////
    // インテントフィルタ

	private static IntentFilter playstatus_filter;
	
	static public String getBroadcastAction( Context context ){
		return context.getPackageName() + BROADCAST_ACTION_SUFFIX;
	}
	
	/**
	 * Built once and kept in a static field, so later calls return the same filter whatever
	 * context they pass.
	 */
	static public IntentFilter getFilter( Context context ){
		if( playstatus_filter == null ){
			playstatus_filter = new IntentFilter( getBroadcastAction( context ) );
		}
		return playstatus_filter;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
    // メンバ変数
	
	/**
	 * 現在の状態の更新日時
	 */
	public long last_update;

	/**
	 * 再生しているか
	 */
	public boolean is_playing;
	
	/**
	 * 再生停止の理由
	 */
	public int stop_reason;

	/**
	 * 現在の遅延秒数(ms)
	 */
	public long delay_ms = 60000;

	/**
	 * 現在のバッファ最大秒数(ms)
	 */
	public int buffer_max;

	/**
	 * 現在のバッファ残量(ms)
	 */
	public int buffer_current;

	/**
	 * 現在バッファアンダーランの最中か
	 */
	public boolean buffer_underrun;

	/**
	 * 最後のリクエストの放送局・エリアなど
	 */
	public PlaySpec last_spec;

	////////////////////////////////////////////////////////////////////////////////////////////////////
    // 構築・初期化・終了

	private PlayStatus() {
	}
	
	/**
	 * Used by callers that start from a known spec; the private no-arg constructor is used only by
	 * decode, which fills last_spec itself.
	 */
	public PlayStatus(PlaySpec last_spec) {
		this.last_spec = last_spec;
	}

	/**
	 * A null last_spec is simply not written, and decode then sees the spec as missing and falls
	 * back to the old status.
	 */
	public void encode( Intent intent ){
		intent.putExtra( EXTRA_LAST_UPDATE, last_update );
		intent.putExtra( EXTRA_IS_PLAYING, is_playing  );
		intent.putExtra( EXTRA_STOP_REASON, stop_reason );
		intent.putExtra( EXTRA_DELAY_MS, delay_ms );
		intent.putExtra( EXTRA_BUFFER_MAX, buffer_max );
		intent.putExtra( EXTRA_BUFFER_CURRENT, buffer_current );
		intent.putExtra( EXTRA_BUFFER_UNDERRUN, buffer_underrun );
		if(last_spec!=null) last_spec.encode( intent );
	}

	/**
	 * この形式のインテントから復元する
	 * PlaySpecが復元できない場合は古いstatusのものを使う。
	 */
	public static PlayStatus decode( Intent intent, PlayStatus old_status ){
		// A null intent yields null, which callers treat as keeping their current status.
		if( intent == null ){
			return null;
		}else{
			PlayStatus status = new PlayStatus();

			status.last_update  = intent.getLongExtra( EXTRA_LAST_UPDATE,  0 );
			status.is_playing   = intent.getBooleanExtra( EXTRA_IS_PLAYING, false );
			status.stop_reason  = intent.getIntExtra( EXTRA_STOP_REASON, R.string.PlayStop_Playing );
			// The defaults reuse the fresh object's initial values, so a missing delay becomes
			// 60000 ms and missing buffer values become 0 and false.
			status.delay_ms     = intent.getLongExtra( EXTRA_DELAY_MS, status.delay_ms );

			status.buffer_max     = intent.getIntExtra( EXTRA_BUFFER_MAX    , status.buffer_max     );
			status.buffer_current = intent.getIntExtra( EXTRA_BUFFER_CURRENT, status.buffer_current );
			status.buffer_underrun = intent.getBooleanExtra( EXTRA_BUFFER_UNDERRUN, status.buffer_underrun );
			
			status.last_spec = PlaySpec.decode( intent );

			log.d( "decode: playing=%s reason=%s station=%s delay=%sms"
				, status.is_playing
				, status.stop_reason
				, ( status.last_spec == null ? -1 : status.last_spec.station_index )
				, status.delay_ms
			);

			// インテントに有効なPlaySpecがない場合は古いstatusから復元する。
			if(old_status != null ){
				// A negative station index counts as no usable spec, the same as a null spec.
				if( status.last_spec == null || status.last_spec.station_index < 0 ){
					// missing last_spec.
					status.last_spec = old_status.last_spec;
					log.d( "decode: missing valid playspec in intent. supply old_spec." );
				}else{
					// compare spec_time
					long delta = status.last_spec.spec_time - old_status.last_spec.spec_time;
					// The intent's spec is kept only when it is at least 333 ms newer than the old
					// one. For example, old 10000 and intent 10200 give a delta of 200, so the old
					// spec wins; an older intent gives a negative delta with the same result.
					if( delta < 333 ){
						// インテントに含まれるデータが古い可能性がある。
						status.last_spec = old_status.last_spec;
						log.d( "decode: too old playspec in intent. supply old_spec." );
					}
				}
			}
			return status;
		}
	}

	/**
	 * Returns the current wall-clock time in milliseconds without consulting any field.
	 */
	public long getPseudoTime(){
		return System.currentTimeMillis();
	}

	/**
	 * Resolves last_spec.area_id through RadiruConfig, so last_spec must be non-null.
	 */
	public RadiruArea getArea( Context context ){
		return RadiruConfig.findArea( context, last_spec.area_id );
	}
	
	public RadiruStation getStation(){
		return RadiruStation.get( last_spec.station_index );
	}
	
	/**
	 * Combines the resolved area and station; setStream uses it to capture the stream in effect
	 * before a change.
	 */
	public RadiruStreamSpec getStreamSpec( Context context ){
		return new RadiruStreamSpec( getArea(context), getStation() );
	}
} ////////////////////////////////////////////////////////////////////////////////////////////////////
