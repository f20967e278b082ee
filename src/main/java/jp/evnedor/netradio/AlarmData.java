/*
 * Stores radio alarm settings as rows of the alarms table through a content provider and works out
 * when each alarm next fires. save and delete write through the ContentResolver and can start
 * AlarmService so it reschedules; loadAll and loadItem read rows back into instances. getAlarmTime
 * turns either a one-time date or a weekday bitmask into epoch milliseconds, skipping past the
 * last notification time. dismiss then either records that time or deletes the row. AlarmNext
 * pairs an instance with its computed time so the service can sort pending alarms soonest first.
 */
package jp.evnedor.netradio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.JobIntentService;

import java.util.ArrayList;
import java.util.Calendar;

import jp.galdenia.util.LogCategory;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.RadiruStreamSpec;

public class AlarmData {

	static final LogCategory log = new LogCategory("RRAlarmData");
	
	/**
	 * Supplies the table URI and the per-row URIs that every read and write in this class goes
	 * through.
	 */
	public static final RadiruDataProvider.TableMeta meta = new RadiruDataProvider.TableMeta("alarms");
	
	public static final String COL_ID = "_id";							//!< Primary ID
	// 再通知された番組を既に通知済みと判定するためのタイムスタンプ
	public static final String COL_LAST = "last_notification"; 	//!< 最後に通知した時刻
	public static final String COL_REPEAT = "repeat";					//!< 0=一回のみ、それ以外=曜日指定の繰り返し
	public static final String COL_HOUR = "target_hour";				//!< 時
	public static final String COL_MINUTE = "target_minute";			//!< 分
	public static final String COL_YEAR = "target_year";				//!< 年	（ワンタイムのみ）
	public static final String COL_MONTH = "target_month";				//!< 月	（ワンタイムのみ）
	public static final String COL_DAY = "target_day";					//!< 日 （ワンタイムのみ）
	public static final String COL_WEEK = "target_wday";				//!< 週	（繰り返しのみ）
	public static final String COL_STATION_ID = "channel";			//!< 放送局
	public static final String COL_TITLE = "title";					//!< アラーム時刻に通知するメッセージ
	public static final String COL_PRIOR = "prior";					//!< アラーム時刻からこの分数だけ早く通知する
	public static final String COL_SOUND = "notification";			//!< 通知音の指定。nullだと音なし。「音名/バイブ」の形式
	public static final String COL_AUTOPLAY = "autoplay";				//!< 通知タップなしに再生を開始する
	public static final String COL_NOISE = "noise";                    //!< 通知時刻に加えるずれ（40000ミリ秒で剰余をとる）
	public static final String COL_AREA_ID = "area";					//!< R2以外の放送局を選択した際の地域指定

	/**
	 * -1 means the alarm has no row yet, so save inserts instead of updating.
	 */
	public long id = -1; // Primary ID
	/**
	 * Epoch milliseconds; getAlarmTime moves each repeating occurrence to a time strictly after
	 * this value.
	 */
	public long last;   // 最後に通知した時刻
	public int repeat;   // 0=一回のみ、それ以外=曜日指定の繰り返し
	public int hour;
	public int minute;
	/**
	 * year, month and day are only read for one-time alarms; month is 1-based and getAlarmTime
	 * subtracts 1 for Calendar.
	 */
	public int year;
	public int month;
	public int day;
	/**
	 * Weekday bitmask: bit i is the day i days after the Sunday at the start of the week, so bit 0
	 * is Sunday and bit 6 is Saturday.
	 */
	public int week;
	public String station_id;
	public String title;
	public int prior; // 通知がこの分数だけ早まる。通知アイコンの時刻はアラーム時刻になる。
	/**
	 * Null means silent; otherwise the text is split on "/" and any second part turns on
	 * vibration.
	 */
	public String sound;
	/**
	 * Only the value 1 makes the service start playback.
	 */
	public int autoplay;
	public int noise;
	public String area_id;

	public static void onCreateDB( SQLiteDatabase db ){
		// The date, weekday and area columns may be null; load_sub substitutes defaults for null
		// integers.
		db.execSQL( "create table if not exists alarms ("
			+COL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT"
			+","+COL_LAST+" integer not null"
			+","+COL_REPEAT+" integer not null"
			+","+COL_HOUR+"   integer not null"
			+","+COL_MINUTE+" integer not null"
			+","+COL_YEAR+"   integer"
			+","+COL_MONTH+"  integer"
			+","+COL_DAY+"    integer"
			+","+COL_WEEK+"   integer"
			+","+COL_STATION_ID+"  text not null"
			+","+COL_TITLE+"    text not null"
			+","+COL_PRIOR+"    integer not null"
			+","+COL_SOUND+" integer not null"
			+","+COL_AUTOPLAY+"  integer not null"
			+","+COL_NOISE+"  integer not null"
			+","+COL_AREA_ID+" text"
			+");"
		);
	}

	public static void onUpgradeDB(SQLiteDatabase db, int old_version, int new_version) {
		// Databases from version 1 lack the area column; existing rows get null there and load as
		// a null area_id.
		if (old_version < 2) {
			db.execSQL("alter table alarms add column area text");
		}
	}

	/**
	 * With at_once false the service is not restarted, so the system wakeup stays as it was
	 * scheduled.
	 */
	public void delete( Context cr, boolean at_once ){
		cr.getContentResolver().delete( meta.getItemURI(id), null, null );
		if( at_once ) startService( cr );
	}
	
	public void save(Context cr, boolean at_once) {
		ContentValues cv = new ContentValues();
		cv.put(COL_LAST, last);
		cv.put(COL_REPEAT, repeat);
		cv.put(COL_HOUR, hour);
		cv.put(COL_MINUTE, minute);
		cv.put(COL_YEAR, year);
		cv.put(COL_MONTH, month);
		cv.put(COL_DAY, day);
		cv.put(COL_WEEK, week);
		cv.put(COL_STATION_ID, station_id);
		cv.put(COL_TITLE, title);
		cv.put(COL_PRIOR, prior);
		cv.put(COL_SOUND, sound);
		cv.put(COL_AUTOPLAY, autoplay);
		cv.put(COL_NOISE, noise);

        // An explicit null makes an update clear an area that was stored earlier.
        if (area_id == null) {
            cv.putNull(COL_AREA_ID);
        } else {
            cv.put(COL_AREA_ID, area_id);
        }

        // New alarms are inserted into the table URI; saved ones are updated through their own
        // item URI.
        if(id == -1){
			cr.getContentResolver().insert(meta.content_uri,cv);
		}else{
			cr.getContentResolver().update(meta.getItemURI(id),cv,null,null);
		}
		// Starting the service makes it recompute the next wakeup after this change.
		if (at_once) {
			startService(cr);
		}
	}
	
	public static ArrayList<AlarmData> loadAll( ContentResolver cr ){
		return load_sub( cr , meta.content_uri );
	}
	
	/**
	 * Returns the first row found, or null when the query failed or matched nothing.
	 */
	public static AlarmData loadItem(ContentResolver cr,Uri uri){
		ArrayList<AlarmData> list = load_sub( cr , uri );
		if( list != null && list.size() > 0 ) return list.get(0);
		return null;
	}

	private final static long duration_second = 1*1000L;
	private final static long duration_minute = 60*1000L;
	private final static long duration_hour = 60*60*1000L;
	private final static long duration_day = 24*60*60*1000L;
	/**
	 * One day. getAlarmTime uses it as its lookback, and the service uses it to drop stale alarms
	 * and to cap how far ahead it schedules.
	 */
	public final static long old_limit = duration_day;

	/**
	 * Returns value_null for an SQL NULL instead of the 0 that getInt would give.
	 */
	private final static int get_int( Cursor cursor,int index,int value_null ){
		return cursor.isNull(index) ? value_null: cursor.getInt(index); 
	}
	
	/**
	 * Reads every row the URI yields; an empty cursor gives an empty list, while any exception,
	 * including a failed query, gives null.
	 */
	private static ArrayList<AlarmData> load_sub(ContentResolver cr,Uri content){
		ArrayList<AlarmData> result = null;
		try{
			Cursor c = cr.query(
				content
				,null
				,null
				,null
				,null
			);
			try {
				int idx_id = c.getColumnIndex(COL_ID);
				int idx_last = c.getColumnIndex(COL_LAST);
				int idx_repeat = c.getColumnIndex(COL_REPEAT);
				int idx_hour = c.getColumnIndex(COL_HOUR);
				int idx_minute = c.getColumnIndex(COL_MINUTE);
				int idx_year = c.getColumnIndex(COL_YEAR);
				int idx_month = c.getColumnIndex(COL_MONTH);
				int idx_day = c.getColumnIndex(COL_DAY);
				int idx_week = c.getColumnIndex(COL_WEEK);
				int idx_station = c.getColumnIndex(COL_STATION_ID);
				int idx_title = c.getColumnIndex(COL_TITLE);
				int idx_prior = c.getColumnIndex(COL_PRIOR);
				int idx_sound = c.getColumnIndex(COL_SOUND);
				int idx_autoplay = c.getColumnIndex(COL_AUTOPLAY);
				int idx_noise = c.getColumnIndex(COL_NOISE);
				int idx_area = c.getColumnIndex(COL_AREA_ID);
				result = new ArrayList<>();
				while (c.moveToNext()) {
					AlarmData data = new AlarmData();
					data.id = c.getLong(idx_id);
					data.last = c.getLong(idx_last);
					data.repeat = get_int(c, idx_repeat, 0);
					data.hour = get_int(c, idx_hour, 0);
					data.minute = get_int(c, idx_minute, 0);
					// The defaults give a valid calendar date when the one-time columns are null.
					data.year = get_int(c, idx_year, 2012);
					data.month = get_int(c, idx_month, 1);
					data.day = get_int(c, idx_day, 1);
					data.week = get_int(c, idx_week, 0);
					data.station_id = c.getString(idx_station);
					data.title = c.getString(idx_title);
					data.prior = get_int(c, idx_prior, 0);
					data.sound = c.getString(idx_sound);
					data.autoplay = get_int(c, idx_autoplay, 0);
					data.noise = get_int(c, idx_noise, 0);
					data.area_id = c.isNull(idx_area) ? null : c.getString(idx_area);
					result.add(data);
				}
			}finally{
				c.close();
			}
		}catch(Throwable ex){
			ex.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/**
	 * On API 21 and later, work is queued as a job with id 1, which every enqueue for AlarmService
	 * must share; older systems start the service directly.
	 */
	public static void startService( Context context ){
		Intent service;
		service = new Intent( context, AlarmService.class );
        if (Build.VERSION.SDK_INT >= 21) {
			JobIntentService.enqueueWork( context, AlarmService.class,1, service);
		}else{
			context.startService(service);
		}
	}

	/**
	 * Builds a 12-hour Japanese label: 9 gives "午前9時" and 15 gives "午後3時".
	 */
	public static String format_hour(int h) {
		if (h < 12) {
            return "午前" + h + "時";
        } else {
            return "午後" + (h - 12) + "時";
        }
	}

	/**
	 * Example: wday 3 with week 0b0001000 gives true. Values above 6 test bits outside the weekday
	 * range.
	 */
	public final boolean isWeekChecked(int wday) {
		return ((1 << wday) & week) != 0;
	}

	/**
	 * Returns epoch milliseconds. applyPrior moves the time earlier by prior minutes and later by
	 * noise; doNotify makes repeating results fall after now. Returns Long.MAX_VALUE for a
	 * repeating alarm with no weekdays set.
	 */
	public long getAlarmTime(long now, boolean applyPrior, boolean doNotify) {
		if (repeat == 0) {
			// single alarm
			Calendar c = Calendar.getInstance(App1.timezone);
			// Calendar months are 0-based; seconds and milliseconds are zeroed so the time falls
			// exactly on the minute.
			c.set(year, month - 1, day, hour, minute, 0);
			c.set(Calendar.MILLISECOND, 0);
			long t = c.getTimeInMillis();
			if (applyPrior) {
				t -= prior * duration_minute;
                // Example: prior 5 and noise 123456 give 123456 % 40000 = 3456 ms, so the result
                // is the alarm time minus 300000 ms plus 3456 ms.
                t += noise % (duration_second * 40);
			}
			return t;
		} else {
			// repeat alarm
            
            int weekday_bits = week & 0x7f;
            if (weekday_bits == 0) {
                log.d("繰り返しアラだが曜日がカラ");
                return Long.MAX_VALUE;
            }
            
            // 以前に通知した場合は、あまり近すぎる値を返さない
            long previous = this.last;
            // Scanning starts from the last notification, but never earlier than one day before
            // now, so an alarm that was never notified (last 0) starts from yesterday.
            long line = now - duration_day;
            if (previous < line) {
                previous = line;
            }
            
			Calendar c = Calendar.getInstance(App1.timezone);
			c.setTimeInMillis(previous);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// 設定時点の週頭
			c.add(Calendar.DAY_OF_MONTH, -(c.get(Calendar.DAY_OF_WEEK) - 1));

			long basetime = c.getTimeInMillis();
			long timeResult = Long.MAX_VALUE;
			// The 21 iterations test bits 0 to 20 of week; with only weekday bits set, iterations
			// 7 and above find nothing.
			for (int i = 0; i < 7 * 3; ++i) {
				if (!isWeekChecked(i))
					continue;

				// 設定時点の週で当日になるケースを拾う
				long time = basetime;
				time += i * duration_day;
				// 当日の指定時刻
				time += hour * duration_hour;
				time += minute * duration_minute;
				if (applyPrior) {
					time -= prior * duration_minute;
                    time += noise % (duration_second * 40);
				}
				// 最後に通知した時刻より後になるまで1週間ずつ進める
				while (time <= this.last) {
					time += duration_day * 7;
				}

				// doNotifyがtrueの場合、既に指定時刻を過ぎた時刻を現時刻より後に先送りする
				if (doNotify) {
					while (time <= now) {
						time += duration_day * 7;
					}
				}
				// Keeps the earliest candidate across all checked weekdays.
				if (time < timeResult)
					timeResult = time;
			}
			return timeResult;
		}
	}

    /**
     * Updates last in memory as well, so later getAlarmTime calls on this object skip the
     * dismissed occurrence. Returns true only when the row was deleted. Deleting does not restart
     * the service.
     */
    public boolean dismiss(Context context, long dismissTime) {
        last = dismissTime;
        if (repeat == 1) {
            // 繰り返しのあるアラームは dismiss したら残す。ただし最後の通知時刻を更新する。
            // 次回の通知時刻は計算しなおすことになる。このとき last_notification と次回の時刻が競合することもあるが、簡単のためなにも対処しない。
            ContentValues cv = new ContentValues();
            cv.put(COL_LAST, dismissTime);
            context.getContentResolver().update(meta.getItemURI(id), cv, null, null);
            return false; // 削除しなかったためfalseを返す
        } else {
            // それ以外のアラームは dismiss したら削除する
            delete(context, false);
            return true; // 削除したのでtrueを返す
        }
    }
    
	/**
	 * Orders by next ascending, so a sort puts the soonest alarm first. Explicit comparison avoids
	 * subtracting, which could overflow with Long.MAX_VALUE.
	 */
	static class AlarmNext implements Comparable<AlarmNext> {
		AlarmData data;
		long next;

		public AlarmNext(AlarmData data, long time) {
			this.data = data;
			this.next = time;
		}

		@Override
		public int compareTo(AlarmNext o) {
			if (next < o.next)
				return -1;
			if (next > o.next)
				return 1;
			return 0;
		}
	}

	/**
	 * Stores the station's alarm id and the area id; getStream turns them back into a stream spec.
	 */
	public void setStream(RadiruStreamSpec rss) {
		station_id = rss.station.alarm_id;
		area_id = rss.area.id;
	}

    /**
     * For a station other than R2, the stored area_id is used when findAreaExact finds it. Otherwise,
     * and always for R2, the passed area is used.
     */
    public RadiruStreamSpec getStream(Context context, RadiruArea area) {
		RadiruStation station = RadiruStation.findFromAlarmID(station_id);
		if (!station.isR2()) {
			RadiruArea alarm_area = RadiruConfig.findAreaExact(context, area_id);
			if (alarm_area != null) {
                return new RadiruStreamSpec(alarm_area, station);
            }
		}
		return new RadiruStreamSpec(area,station);
	}
}
