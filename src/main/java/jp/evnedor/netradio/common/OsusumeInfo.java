/*
 * Holds one recommendation item read from an "osusume" XML document and decides whether it should
 * be shown for a given station, area, playback state and time. parseList walks the root's "item"
 * children, and parseItem reads each one's attributes. It then turns the date, weekday-letter and
 * HHMM attributes into epoch millis, a weekday bitmask and minutes of the day. match applies the
 * conditions in a fixed order and records in v_nextCheck the earliest time its answer can change,
 * so cached calls return the stored result until then. A per-id marker file written by
 * saveDontShow hides an item until that file is gone.
 */
package jp.evnedor.netradio.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

import jp.galdenia.util.LogCategory;
import jp.galdenia.util.TextUtil;
import jp.evnedor.netradio.App1;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//おすすめ情報
public class OsusumeInfo{
	static final LogCategory log = new LogCategory("OsusumeInfo");
	static final boolean DEBUG = false;
	
	// 画像URL
	public String illust_at;
	
	// 帯画像
	public String header_at;
	
	// リンク先URL
	public String link;
	
	// 項目ID
	public String id;
	
	// タイトル
	public String title = "";
	
	// 本文1
	public String text1 = "";
	
	// 本文2
	public String text2 = "";
	
	// 放送局
	public String channel;
	
	// 有効開始時刻
	public long date_start;
	
	// 有効終了時刻
	public long date_end;
	
	// 表示曜日条件。0=日曜日,1=月曜日,・・・6=土曜日
	public int wday;
	
	// 表示時刻条件。0=0:00～1440=24:00
	public int time_start, time_end;
	
	// 2回目の表示までの待機時間(秒)
	public int wait = 60;
	
	// 有効期限
	public int expire = 3600;

	// エリアID条件。nullなら条件がない
	public HashSet<String> area;

	/**
	 * Parses the "playing" attribute: "true" or "false" in any case and with surrounding spaces
	 * pick that value, while null or any other text gives All, meaning no condition.
	 */
	public enum Playing{ True, False, All; 
		public static Playing parse(String s){
			if(s != null){
				s = s.trim().toLowerCase();
				if("true".equals(s)) return True;
				if("false".equals(s)) return False;
			}
			return All;
		}
	}
	
	// 再生中または未再生の抽出条件
	public Playing playing = Playing.All;

	// リンクを開くときのブラウザの種別
	public BrowserType browser = BrowserType.External;
	
	// この形式のバージョンから機能を有効化する
	public String show_app_ver_from;

	// この形式のバージョンまで機能を有効化する
	public String show_app_ver_to;
	

	/**
	 * Identity key used by the loader to carry an old item's matching cache over to an equal item
	 * in a fresh download; it covers the image, link, channel, date, weekday, time, wait, expire,
	 * title and version fields, but not id, text1, text2, area, playing or browser.
	 */
	public String getHash(){
		return new StringBuilder()
			.append(illust_at != null ? illust_at : "")
			.append(header_at != null ? header_at : "")
			.append(link != null ? link : "")
			.append(channel != null ? channel : "")
			.append(",").append(date_start)
			.append(",").append(date_end)
			.append(",").append(wday)
			.append(",").append(time_start)
			.append(",").append(time_end)
			.append(",").append(wait)
			.append(",").append(expire)
			.append(",").append(title)
			.append(show_app_ver_from != null ? show_app_ver_from : "")
			.append(show_app_ver_to != null ? show_app_ver_to : "")
			.toString();
	}

	// 日付のパース
	private void parseDate(int a,int b){
		{
			// Start and end are yyyymmdd integers: year = a/10000, month = a/100%100 - 1 because
			// Calendar months count from zero, and day = a%100; date_start is local midnight of
			// that day in App1.timezone.
			GregorianCalendar t = new GregorianCalendar(App1.timezone);
			t.set(Calendar.MILLISECOND, 0);
			t.set(Calendar.YEAR , a/10000 );
			t.set(Calendar.MONTH , a/100%100 -1 );
			t.set(Calendar.DAY_OF_MONTH , a%100 );
			t.set(Calendar.HOUR_OF_DAY, 0);
			t.set(Calendar.MINUTE, 0);
			t.set(Calendar.SECOND, 0);
			date_start = t.getTimeInMillis();
		}
		{
			GregorianCalendar t = new GregorianCalendar(App1.timezone);
			t.set(Calendar.MILLISECOND, 0);
			t.set(Calendar.YEAR , b/10000 );
			t.set(Calendar.MONTH , b/100%100 -1 );
			t.set(Calendar.DAY_OF_MONTH , b%100 );
			t.set(Calendar.HOUR_OF_DAY, 0);
			t.set(Calendar.MINUTE, 0);
			t.set(Calendar.SECOND, 0);
			// Moving one day past midnight of the end date makes date_end exclusive, so the whole
			// end day still counts as valid.
			t.add(Calendar.DATE,1);
			date_end = t.getTimeInMillis();
		}
	}

	// 曜日のパース
	private void parseWeekDay(String wday_str){
		// Builds a bitmask from the kanji day names: bit n is weekday n with Sunday as bit 0, so
		// "月水金" gives 2+8+32 = 42; match tests it with DAY_OF_WEEK-1.
		wday = 0;
		if( wday_str.indexOf('日') != -1 ) ++wday;
		if( wday_str.indexOf('月') != -1 ) wday += 2;
		if( wday_str.indexOf('火') != -1 ) wday += 4;
		if( wday_str.indexOf('水') != -1 ) wday += 8;
		if( wday_str.indexOf('木') != -1 ) wday += 16;
		if( wday_str.indexOf('金') != -1 ) wday += 32;
		if( wday_str.indexOf('土') != -1 ) wday += 64;
	}
	
	// 時刻のパース
	private void parseTime( int a,int b){
		// Inputs are HHMM integers such as 2000 for 20:00; hours of 24 or more and minutes of 60
		// or more are rejected, which makes parseItem drop the item.
		if( a < 0 || a >= 2400 || (a%100) >= 60 ) throw new RuntimeException("bad time_start:"+a);
		if( b < 0 || b >= 2400 || (b%100) >= 60 ) throw new RuntimeException("bad time_end:"+b);
		time_start = (a/100)*60 + (a%100);
		time_end = (b/100)*60 + (b%100);
		// An end at or before the start means the window crosses midnight: start 2000 and end 0100
		// become 1200 and 60, then 60+1440 = 1500; equal times give a full 24 hours.
		if( time_end <= time_start ) time_end += 24*60;
	}
	
	// エリアをパース
	private static HashSet<String> parseArea(String v) {
		// Returns null, meaning no area restriction, for a null attribute, for a list with no
		// non-empty entries, or as soon as an entry is "all"; other entries are trimmed and
		// lowercased so they compare with the lowercased area id.
		if(v == null) return null;
		HashSet<String> area = new HashSet<String>();
		String[] src = v.split(",");
		for(String a : src){
			a = a.trim().toLowerCase();
			if(a.length() == 0) continue;
			if(a.equals("all")) return null;
			area.add(a);
		}
		if(area.size() == 0) return null;
		return area;
	}

	
	// XML要素のパース
	private static OsusumeInfo parseItem( Node item_node ){
		// Any bad number, bad time or missing mandatory attribute (date_start, date_end, wday,
		// time_start, time_end, channel) is caught and turns into null, so one faulty item never
		// stops the rest of the list.
		try{
			OsusumeInfo item = new OsusumeInfo();
			String wday = null;
			int a=-1,b=-1,c=-1,d=-1;
			NamedNodeMap node_attrs = item_node.getAttributes();
			for(int ii=0,ie= node_attrs.getLength();ii< ie;++ii ){
				Node item_node_attr = node_attrs.item(ii);
				String name  = item_node_attr.getNodeName();
				String value = item_node_attr.getNodeValue().trim();
				if( "illust_at".equals(name) ){
					item.illust_at = value;
				}else if( "header_at".equals(name) ){
					item.header_at = value;
				}else if( "link".equals(name) ){
					item.link = value;
				}else if( "title".equals(name) ){
					item.title = value;
				}else if( "channel".equals(name) ){
					item.channel = value.toLowerCase();
				}else if( "text1".equals(name) ){
					item.text1 = value;
				}else if( "text2".equals(name) ){
					item.text2 = value;
				}else if( "date_start".equals(name) ){
					a = Integer.parseInt(value,10);
				}else if( "date_end".equals(name) ){
					b = Integer.parseInt(value,10);
				}else if( "wday".equals(name) ){
					wday = value;
				}else if( "time_start".equals(name) ){
					c = Integer.parseInt(value,10);
				}else if( "time_end".equals(name) ){
					d = Integer.parseInt(value,10);
				}else if( "wait".equals(name) ){
					item.wait = Integer.parseInt(value,10);
				}else if( "expire".equals(name) ){
					item.expire = Integer.parseInt(value,10);
				}else if( "id".equals(name) ){
					item.id = value;
				}else if( "area".equals(name) ){
					item.area = parseArea(value);
				}else if( "playing".equals(name) ){
					item.playing = Playing.parse(value);
				}else if( "browser".equals(name) ){
					item.browser = BrowserType.parse(value);
				}else if( "show_app_ver_from".equals(name) ){
					item.show_app_ver_from = value;
				}else if( "show_app_ver_to".equals(name) ){
					item.show_app_ver_to = value;
				}
			}
			// The -1 values act as "not given" markers, so an attribute explicitly set to -1 is
			// also treated as missing.
			if(a == -1 || b == -1 || wday == null || c == -1 || d == -1 || item.channel == null){
				throw new RuntimeException("missing mandatory attributes.");
			}
			item.parseDate(a,b);
			item.parseWeekDay(wday);
			item.parseTime(c,d);
			return item;
		}catch(Throwable ex){
			ex.printStackTrace();
			return null;
		}
	}
	
	// XML要素からリストをパース
	public static ArrayList<OsusumeInfo> parseList(Element e) {
		// Returns null only when the root element is not "osusume"; otherwise a possibly empty
		// list holding only the items that parsed.
		if(! "osusume".equals(e.getNodeName())){
			log.e("not osusume xml");
			return null;
		}
		ArrayList<OsusumeInfo> list = new ArrayList<OsusumeInfo>();
		
		NodeList nodelist = e.getChildNodes();
		for(int ii=0,ie= nodelist.getLength();ii<ie;++ii){
			Node node = nodelist.item(ii);
			if(! "item".equals(node.getNodeName())) continue;
			OsusumeInfo item = parseItem(node);
			if(item != null) list.add(item);
		}
		
		return list;
	}
	//--------------------------------------------------
	// マッチング
	
	// マッチングキャッシュ
	public long v_nextCheck = 0;
	/**
	 * v_nextCheck and v_CacheResult form match's cache: the stored result stays valid while now is
	 * below v_nextCheck, and Long.MAX_VALUE pins a false result until clearMatchingCache.
	 */
	public boolean v_CacheResult = false;

	// 次回のマッチングまで待機時間
	public int v_wait;

	// 次回のマッチングまで
	public long v_expire;
		
	// キャッシュをクリア
	public void clearMatchingCache(){
		// Setting the expiry to zero makes the next cached match run the full check again, needed
		// after station, area or playback state changes, since those failures are cached forever.
		v_nextCheck = 0;
	}

	/**
	 * Checks run from cheapest and most static to time-dependent; each failure sets v_nextCheck to
	 * when the outcome could next differ.
	 */
	public boolean match(Context context, String cur_station, String cur_area, boolean isPlayPossible, long now, boolean use_cache){

		if( use_cache && now < v_nextCheck ){
			return v_CacheResult;
		}
		v_CacheResult = false;
		// A version failure returns false but leaves v_nextCheck as it was, unlike the other
		// static checks.
		if( ! checkVersion()){
			return false;
		}
		
		// 放送局指定
		if( "all".equals(channel)){
		}else if( cur_station.equals(channel) ){
		}else{
			// Channel, area, playing and dont-show failures do not depend on the time, so they are
			// cached until clearMatchingCache.
			v_nextCheck = Long.MAX_VALUE;
			return false;
		}
		
		// エリア指定
		if(area != null && ! area.contains(cur_area)){
			v_nextCheck = Long.MAX_VALUE;
			return false;
		}
		
		// 再生中か未再生か
		if(
			playing != Playing.All
			&& ! (playing == Playing.True && isPlayPossible)
			&& ! (playing == Playing.False && !isPlayPossible ) 
		){
			// Passes when playing is All, when it is True and isPlayPossible is true, or when it
			// is False and isPlayPossible is false.
			v_nextCheck = Long.MAX_VALUE;
			return false;
		}
		
		Calendar now_cal = Calendar.getInstance(App1.timezone);
		now_cal.setTimeInMillis(now);
		
		// スヌーズされているか
		if(id != null && isDontShowSaved(context,id)){
			v_nextCheck = Long.MAX_VALUE;
			return false;
		}
		
		// 放送終了した？
		// 例：20:00～25:00 のとき、25時以降
		if(now_cal.get(Calendar.HOUR_OF_DAY)*60 + now_cal.get(Calendar.MINUTE) >= time_end ){
			// Past the end for today, so the next check is tomorrow at the start time; with
			// 1200–1500 this branch is reached only for windows that end before midnight.
			now_cal.set(Calendar.HOUR_OF_DAY,time_start/60);
			now_cal.set(Calendar.MINUTE,time_start%60);
			now_cal.add(Calendar.DATE,1);
			v_nextCheck = now_cal.getTimeInMillis();
			return false;
		}
		
		// 放送開始前？
		if(now_cal.get(Calendar.HOUR_OF_DAY)*60 + now_cal.get(Calendar.MINUTE) < time_start ){
			
			// 0時をまたがない場合
			if(time_end < 60*24){
				// Window lies wholly within today and has not started yet, so recheck at today's
				// start time.
				now_cal.set(Calendar.HOUR_OF_DAY,time_start/60);
				now_cal.set(Calendar.MINUTE,time_start % 60);
				v_nextCheck = now_cal.getTimeInMillis();
				return false;
			}
			
			// 0時をまたぐ場合、前日開始分の範囲内かどうか
			int t = now_cal.get(Calendar.HOUR_OF_DAY)*60 + now_cal.get(Calendar.MINUTE) + 60*24;
			// For a midnight-crossing window, adds a day to the current minute: at 00:30 with
			// 1200–1500, t = 30+1440 = 1470, which is inside, so the window that began yesterday
			// is running and the calendar moves back one day for the date and weekday checks.
			if(! (time_start <= t && t < time_end ) ){
				now_cal.set(Calendar.HOUR_OF_DAY,time_start/60);
				now_cal.set(Calendar.MINUTE,time_start % 60);
				v_nextCheck = now_cal.getTimeInMillis();
				return false;
			}
			
			// 開始日を指定
			now_cal.add(Calendar.DATE,-1);
		}
		
		// 有効期間チェック
		long t = now_cal.getTimeInMillis();
		// Date checks use the window's start day, so the early-morning tail of a window still
		// counts toward the day it started.
		if(t < date_start){
			v_nextCheck = date_start;
			return false;
		}
		if(t >= date_end ){
			v_nextCheck = Long.MAX_VALUE;
			return false;
		}
		
		// 曜日チェック
		if((wday & 1<<(now_cal.get(Calendar.DAY_OF_WEEK)-1) ) == 0){
			// 走っていない場合も次回確認時刻を仕込んでおく
			now_cal.set(Calendar.HOUR_OF_DAY,(time_end/60)%24);
			// On a non-matching weekday the next check is the end of this window, from which the
			// next day's window can be evaluated.
			now_cal.set(Calendar.MINUTE,time_end % 60);
			if(time_end >= 60*24) now_cal.add(Calendar.DATE,1); // 0:00以降の場合は日付が必要
			v_nextCheck = now_cal.getTimeInMillis();
			return false;
		}
		
		// 条件と一致している
		now_cal.set(Calendar.HOUR_OF_DAY,(time_end/60)%24);
		now_cal.set(Calendar.MINUTE,time_end % 60);
		if(time_end >= 60*24) now_cal.add(Calendar.DATE,1); // 0:00以降の場合は日付が必要
		v_nextCheck = now_cal.getTimeInMillis();
		v_CacheResult = true;
		return true;
	}
	
	/**
	 * Compares the dot-separated numeric parts of current_version with each bound from left to
	 * right; the first differing part decides, equal prefixes pass, and a non-numeric part or
	 * running out of parts in current_version ends the comparison as a pass.
	 */
	private boolean checkVersion() {
		String current_version = "5.8.1";
		String[] a = current_version.split("\\.");
		
		if( show_app_ver_from != null && ! show_app_ver_from.equals("") ){
			String[] b = show_app_ver_from.split("\\.");
			int a_pos = 0;
			for(String b1 : b ){
				try{
					int b2 = Integer.parseInt(b1);
					int a2 = Integer.parseInt(a[a_pos++]);
					// For the lower bound, a smaller current part means the app is too old, while
					// a larger one settles the bound as met.
					if(a2 < b2) return false;
					if(a2 > b2) break;
				}catch(Exception ex){
					break;
				}
			}
		}
		
		if( show_app_ver_to != null && ! show_app_ver_to.equals("") ){
			String[] b = show_app_ver_to.split("\\.");
			int a_pos = 0;
			for(String b1 : b ){
				try{
					int b2 = Integer.parseInt(b1);
					int a2 = Integer.parseInt(a[a_pos++]);
					if(b2 < a2) return false;
					if(b2 > a2) break;
				}catch(Exception ex){
					break;
				}
			}
		}
		
		return true;
	}


	/**
	 * Only the file's existence is checked; the name comes from the item id through
	 * TextUtil.url2name, so it matches the file written by saveDontShow.
	 */
	public static boolean isDontShowSaved(Context context,String id){
		File cacheDir = RadiruConfig.getCacheDir(context);
		String file_name = "OsusumeDontShow-"+TextUtil.url2name(id);
		File file = new File(cacheDir,file_name);
		return file.exists();
	}

	public static void saveDontShow(Context context,String id){
		File cacheDir = RadiruConfig.getCacheDir(context);
		String file_name = "OsusumeDontShow-"+TextUtil.url2name(id);
		File file = new File(cacheDir,file_name);
		try {
			FileOutputStream os = new FileOutputStream(file);
			try {
				// The file holds the save time as 8 big-endian bytes, though isDontShowSaved reads
				// only whether it exists; write errors are printed and ignored, leaving the item
				// visible.
				os.write(ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array() );
			}finally{
				os.close();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	
	//--------------------------------------------------------------------
	// for test

	private static OsusumeInfo get_yurui_data(){
		// Builds an item with every weekday, any channel and a whole-day window, so only the date
		// range limits it.
		OsusumeInfo data = new OsusumeInfo();
		data.parseDate(20130303,20130309);
		data.parseWeekDay("日月火水木金土");
		data.channel = "all";
		data.time_start = 0;
		data.time_end   = 1440;
		return data;
	}

	// テスト用チェック関数
	private static void check(boolean bTestResult,boolean bExpect,String title){
		// On mismatch, throws and catches an exception only to read the stack, where element 1 is
		// the caller of check, and logs that caller's file and line.
		if( bTestResult == bExpect ) return;
		try{
			throw new RuntimeException();
		}catch(Throwable ex){
			StackTraceElement[] stack = ex.getStackTrace();
			log.e("test failed: tv=%s,expect=%s,%s",bTestResult,bExpect,title);
			log.e("%s %s",stack[1].getFileName(),stack[1].getLineNumber());
		}
	}

	public static void test(Context context){
	}
}
