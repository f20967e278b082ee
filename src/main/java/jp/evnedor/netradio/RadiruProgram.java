/*
 * Models one radio program and converts program listings into these objects. Input arrives as XML
 * item lists or JSON documents, which are parsed into RadiruProgram objects. For the now-on-air
 * feeds, the programs are grouped into StreamInfo buckets keyed by the feed's station and channel
 * strings, and each bucket is sorted by end time. The buckets are then matched against every
 * configured area and the fixed station list to build RadiruStreamSpec-tagged results. Static
 * helpers turn epoch milliseconds into Japanese or LCD-style date and time text in App1.timezone,
 * and encode/decode round-trip one program through a JSONObject.
 */
package jp.evnedor.netradio;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galdenia.util.LogCategory;
import jp.galdenia.util.TextUtil;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.RadiruStreamSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plain mutable record with public fields; parsers fill it field by field, and any field a source
 * leaves out keeps its initializer, which is either an empty string or null for the reference
 * fields declared without one.
 */
public class RadiruProgram implements Serializable {
	static final LogCategory log = new LogCategory("RadiruProgram");
	static final boolean DEBUG = false;

	/**
	 * Set only by the now-on-air JSON parser and by decode; the XML parsers and the schedule JSON
	 * parser leave it null and store their identifier in eventid.
	 */
	public String id;
	public String channel = "";
	public String station;
	/**
	 * Epoch milliseconds from parseProgramTime or parseProgramTimeNhkApi; stays 0 when a JSON
	 * source gives an empty start_time.
	 */
	public long time_start;
	public String title = "";
	public String subtitle = "";
	public String rebroad = "";
	public String content = "";
	public String act = "";
	public String music = "";
	public String free = "";
	public String link = "";
	public String eventid = "";
	/**
	 * Epoch milliseconds; current_comparator sorts on this field, and formatTimeRange shows no end
	 * text when it is not after time_start.
	 */
	public long time_end;
	public String hashtag = "";
	public String filler = "";
	public String url_goods;
	public String sozaicode;
	public String programid;
	public String url_programimage;
	/**
	 * Raw title from the now-on-air JSON before convert_space_hankaku; encode does not write it,
	 * so a program rebuilt by decode has an empty aa_title.
	 */
	public String aa_title = "";

	private static final String EXTRA_ID = "id";
	private static final String EXTRA_CHANNEL = "channel";
	private static final String EXTRA_STATION = "station";
	private static final String EXTRA_TIME_START = "time_start";
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_SUBTITLE = "subtitle";
	private static final String EXTRA_REBROAD = "rebroad";
	private static final String EXTRA_CONTENT = "content";
	private static final String EXTRA_ACT = "act";
	private static final String EXTRA_MUSIC = "music";
	private static final String EXTRA_FREE = "free";
	private static final String EXTRA_LINK = "link";
	private static final String EXTRA_EVENTID = "eventid";
	private static final String EXTRA_TIME_END = "time_end";
	private static final String EXTRA_HASHTAG = "hashtag";
	private static final String EXTRA_FILLER = "filler";
	private static final String EXTRA_URL_GOODS = "url_goods";
	private static final String EXTRA_SOZAICODE = "sozaicode";
	private static final String EXTRA_PROGRAMID = "programid";
	private static final String EXTRA_URL_PROGRAMIMAGE = "url_programimage";

	/**
	 * Writes each persisted field under its EXTRA_ key; org.json's put drops the key when the
	 * value is null, so null fields such as url_goods are simply absent from the result.
	 */
	public JSONObject encode() throws JSONException {
		JSONObject dst = new JSONObject();
		dst.put(EXTRA_ID, id);
		dst.put(EXTRA_TIME_START, time_start);
		dst.put(EXTRA_TIME_END, time_end);
		dst.put(EXTRA_STATION, station);
		dst.put(EXTRA_CHANNEL, channel);
		dst.put(EXTRA_TITLE, title);
		dst.put(EXTRA_SUBTITLE, subtitle);
		dst.put(EXTRA_REBROAD, rebroad);
		dst.put(EXTRA_CONTENT, content);
		dst.put(EXTRA_ACT, act);
		dst.put(EXTRA_MUSIC, music);
		dst.put(EXTRA_FREE, free);
		dst.put(EXTRA_LINK, link);
		dst.put(EXTRA_EVENTID, eventid);
		dst.put(EXTRA_HASHTAG, hashtag);
		dst.put(EXTRA_FILLER, filler);
		dst.put(EXTRA_URL_GOODS, url_goods);
		dst.put(EXTRA_SOZAICODE, sozaicode);
		dst.put(EXTRA_PROGRAMID, programid);
		dst.put(EXTRA_URL_PROGRAMIMAGE, url_programimage);
		return dst;
	}

	/**
	 * Starts from a fresh instance and uses each field's initial value as the fallback, so a
	 * missing key yields "" for most strings and null for id, station and the four fields declared
	 * without an initializer.
	 */
	public static RadiruProgram decode(JSONObject dst) {
		RadiruProgram src = new RadiruProgram();
		src.id = dst.optString(EXTRA_ID, src.id);
		src.time_start = dst.optLong(EXTRA_TIME_START, src.time_start);
		src.time_end = dst.optLong(EXTRA_TIME_END, src.time_end);
		src.station = dst.optString(EXTRA_STATION, src.station);
		src.channel = dst.optString(EXTRA_CHANNEL, src.channel);
		src.title = dst.optString(EXTRA_TITLE, src.title);
		src.subtitle = dst.optString(EXTRA_SUBTITLE, src.subtitle);
		src.rebroad = dst.optString(EXTRA_REBROAD, src.rebroad);
		src.content = dst.optString(EXTRA_CONTENT, src.content);
		src.act = dst.optString(EXTRA_ACT, src.act);
		src.music = dst.optString(EXTRA_MUSIC, src.music);
		src.free = dst.optString(EXTRA_FREE, src.free);
		src.link = dst.optString(EXTRA_LINK, src.link);
		src.eventid = dst.optString(EXTRA_EVENTID, src.eventid);
		src.hashtag = dst.optString(EXTRA_HASHTAG, src.hashtag);
		src.filler = dst.optString(EXTRA_FILLER, src.filler);
		src.url_goods = dst.optString(EXTRA_URL_GOODS, src.url_goods);
		src.sozaicode = dst.optString(EXTRA_SOZAICODE, src.sozaicode);
		src.programid = dst.optString(EXTRA_PROGRAMID, src.programid);
		src.url_programimage = dst.optString(EXTRA_URL_PROGRAMIMAGE, src.url_programimage);
		return src;
	}

	/**
	 * Takes the first six digit runs separated by any non-digits, as in "YYYY-MM-DD hh:mm:ss",
	 * read as year, month, day, hour, minute and second.
	 */
	static Pattern reTime = Pattern.compile("(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)");
	/**
	 * Requires eight digit runs, but parseProgramTimeNhkApi reads only the first six groups from
	 * the match.
	 */
	static Pattern reTimeNhkApi = Pattern.compile("(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)\\D+(\\d+)");

	/**
	 * Throws RuntimeException when no match is found; the result is epoch milliseconds for that
	 * wall-clock time in App1.timezone.
	 */
	public static long parseProgramTime(String text) {
		Matcher m = reTime.matcher(text);
		if(!m.find()) throw new RuntimeException("incorrect time format:" + text);
		// The calendar starts at the current instant, so milliseconds must be cleared explicitly;
		// set(y,m,d,h,mi,s) does not touch them. Month group 2 is reduced by one because Calendar
		// months are zero-based, so "12" becomes 11.
		GregorianCalendar date = new GregorianCalendar(App1.timezone);
		date.set(Calendar.MILLISECOND, 0);
		date.set(
			Integer.parseInt(m.group(1)),
			Integer.parseInt(m.group(2)) - 1,
			Integer.parseInt(m.group(3)),
			Integer.parseInt(m.group(4)),
			Integer.parseInt(m.group(5)),
			Integer.parseInt(m.group(6))
			);
		return date.getTimeInMillis();
	}

	/**
	 * Same conversion as parseProgramTime, but the match needs eight numeric groups; a string with
	 * only six digit runs makes this throw.
	 */
	public static long parseProgramTimeNhkApi(String text) {
		Matcher m = reTimeNhkApi.matcher(text);
		if(!m.find()) throw new RuntimeException("incorrect time format:" + text);
		GregorianCalendar date = new GregorianCalendar(App1.timezone);
		date.set(Calendar.MILLISECOND, 0);
		date.set(
			Integer.parseInt(m.group(1)),
			Integer.parseInt(m.group(2)) - 1,
			Integer.parseInt(m.group(3)),
			Integer.parseInt(m.group(4)),
			Integer.parseInt(m.group(5)),
			Integer.parseInt(m.group(6))
			);
		return date.getTimeInMillis();
	}

	/**
	 * Holds the pieces built by formatTimeRange; timeEnd is "" when there is no usable end time.
	 */
	public static class TimeRangeStrings {
		public String date;
		public String timeStart;
		public String timeEnd;

		/**
		 * Concatenates without checking timeEnd, so an empty end still yields the separator; for
		 * example join2("", " - ", "") gives "9:00A.M. - ".
		 */
		public String join2(String prefix, String sep, String suffix) {
			return prefix + timeStart + sep + timeEnd + suffix;
		}
	}


	// time_end ascending comparator
	public static final Comparator<RadiruProgram> current_comparator = new Comparator<RadiruProgram>() {
		// Orders programs by ascending time_end and returns only the sign of the difference, which
		// avoids truncating a long difference to an int.
		@Override public int compare(final RadiruProgram x, final RadiruProgram y) {
			final long diff = (x.time_end - y.time_end);
			if(diff < 0) return -1;
			if(diff > 0) return 1;
			return 0;
		}
	};

	/**
	 * The low two bits select the style; FORMAT_STYLE_MASK (3) extracts them from a flags word
	 * that also carries the bit flags below.
	 */
	public static final int FORMAT_STYLE_DEFAULT = 0;
	public static final int FORMAT_STYLE_FORMAL = 1;
	public static final int FORMAT_STYLE_LCD = 2;
	public static final int FORMAT_STYLE_MASK = 3;

	/**
	 * Independent bit flags OR-ed with a style, e.g. FORMAT_STYLE_LCD | FORMAT_OMIT_END_AMPM = 6.
	 */
	public static final int FORMAT_OMIT_END_AMPM = 4;
	public static final int FORMAT_MIDNIGHT_MODE = 8;
	public static final int FORMAT_WITH_WEEKDAY = 16;

	static final String[] week_read = {
		"にちよう"
		,
		"げつよう"
		,
		"かよう"
		,
		"すいよう"
		,
		"もくよう"
		,
		"きんよう"
		,
		"どよう"
		,
	};


	/**
	 * Builds the date text from time_start only, then the start and end clock texts. With the LCD
	 * style the AM/PM marker follows the time; otherwise it comes first. For example, with flags
	 * 6, a start at 9:00 and an end at 10:30 give "9:00A.M." and "10:30".
	 */
	public static TimeRangeStrings formatTimeRange(long time_start, long time_end, final int flags) {
		final TimeRangeStrings dst = new TimeRangeStrings();

		final Calendar cal = Calendar.getInstance(App1.timezone);

		final boolean bWithWeekday = 0 != (flags & FORMAT_WITH_WEEKDAY);
		final boolean bMidnightMode = 0 != (flags & FORMAT_MIDNIGHT_MODE);
		final boolean bOmitEndAmPm = 0 != (flags & FORMAT_OMIT_END_AMPM);

		// Values 0, 1 and 2 are defined; 3 matches none of them, so it formats like the default
		// style in every helper here.
		int style = (flags & FORMAT_STYLE_MASK);

		if(bWithWeekday) {
			dst.date = formatDateWidthWeekday(time_start, bMidnightMode);
		} else {
			dst.date = formatDate(time_start, bMidnightMode);
		}

		cal.setTimeInMillis(time_start);
		int minute = cal.get(Calendar.MINUTE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		boolean bPm = hour >= 12;
		dst.timeStart = (style != FORMAT_STYLE_LCD)
			? formatAmpm(bPm, style) + formatHourMinute(hour, minute, style)
			: formatHourMinute(hour, minute, style) + formatAmpm(bPm, style);

		// A zero or earlier end, such as the 0 stored for an empty end_time, produces an empty end
		// string instead of a time.
		if(time_end <= time_start) {
			dst.timeEnd = "";
		} else {
			cal.setTimeInMillis(time_end);
			int end_minute = cal.get(Calendar.MINUTE);
			int end_hour = cal.get(Calendar.HOUR_OF_DAY);
			boolean end_bPm = end_hour >= 12;
			// Drops the end marker only when the range is under 12 hours and both ends fall in the
			// same half of the day. For example, 23:30 to 00:30 changes from PM to AM, so the end
			// keeps its marker.
			if(bOmitEndAmPm
				&& (time_end - time_start) < 12 * 3600 * 1000
				&& bPm == end_bPm
				) {
				dst.timeEnd = formatHourMinute(end_hour, end_minute, style);
			} else if(style != FORMAT_STYLE_LCD) {
				dst.timeEnd = formatAmpm(end_bPm, style) + formatHourMinute(end_hour, end_minute, style);
			} else {
				dst.timeEnd = formatHourMinute(end_hour, end_minute, style) + formatAmpm(end_bPm, style);
			}
		}
		return dst;
	}

	/**
	 * In midnight mode, times before 05:00 are dated one day earlier: 02:30 is shown under the
	 * previous calendar date, while 05:00 keeps its own date.
	 */
	public static String formatDate(long time, boolean bMidnightMode) {
		final Calendar cal = Calendar.getInstance(App1.timezone);
		cal.setTimeInMillis(time);
		// Subtracting a fixed 86,400,000 ms moves back exactly 24 hours and keeps the same hour,
		// so only the date fields read afterwards change.
		if(bMidnightMode && cal.get(Calendar.HOUR_OF_DAY) < 5) {
			cal.setTimeInMillis(time - 86400000);

		}
		return formatDate(cal);
	}

	/**
	 * Same midnight-mode shift as formatDate(long, boolean), then appends the weekday character.
	 */
	public static String formatDateWidthWeekday(long time, boolean bMidnightMode) {
		final Calendar cal = Calendar.getInstance(App1.timezone);
		cal.setTimeInMillis(time);
		if(bMidnightMode && cal.get(Calendar.HOUR_OF_DAY) < 5) {
			cal.setTimeInMillis(time - 86400000);

		}
		return formatDateWidthWeekday(cal);
	}

	public static String formatDate(Calendar c) {
		return String.format(
			"%d年%d月%d日"
			, c.get(Calendar.YEAR)
			, c.get(Calendar.MONTH) + 1
			, c.get(Calendar.DAY_OF_MONTH)
			);
	}

	public static String formatDateTime(long time) {
		Calendar c = Calendar.getInstance(App1.timezone);
		c.setTimeInMillis(time);
		return String.format(
			"%d年%d月%d日 %d:%02d:%02d"
			, c.get(Calendar.YEAR)
			, c.get(Calendar.MONTH) + 1
			, c.get(Calendar.DAY_OF_MONTH)
			, c.get(Calendar.HOUR_OF_DAY)
			, c.get(Calendar.MINUTE)
			, c.get(Calendar.SECOND)
			);
	}

	/**
	 * DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes the seven-character string
	 * starting with Sunday.
	 */
	public static String formatDateWidthWeekday(Calendar c) {
		return String.format(
			"%d年%d月%d日(%c)"
			, c.get(Calendar.YEAR)
			, c.get(Calendar.MONTH) + 1
			, c.get(Calendar.DAY_OF_MONTH)
			, "日月火水木金土".charAt(c.get(Calendar.DAY_OF_WEEK) - 1)
			);
	}

	public static String formatTime24(long time) {
		Calendar c = Calendar.getInstance(App1.timezone);
		c.setTimeInMillis(time);
		return String.format(
			"%d:%02d:%02d"
			, c.get(Calendar.HOUR_OF_DAY)
			, c.get(Calendar.MINUTE)
			, c.get(Calendar.SECOND)
			);
	}

	/**
	 * Only the LCD style yields the Latin "A.M."/"P.M." markers; both other styles use the
	 * Japanese forms.
	 */
	public static String formatAmpm(boolean pm, int style) {
		if(style == FORMAT_STYLE_LCD) {
			return pm ? "P.M." : "A.M.";
		} else {
			return pm ? "午後" : "午前";
		}
	}

	/**
	 * The hour is taken modulo 12, so noon and midnight print as 0: 12:30 gives "0:30", with the
	 * AM/PM marker supplied separately. The formal style prints minutes without zero padding, e.g.
	 * "9時5分".
	 */
	public static String formatHourMinute(int hour, int minute, int style) {
		if(style != FORMAT_STYLE_FORMAL) {
			return String.format("%d:%02d", hour % 12, minute);
		} else {
			return String.format("%d時%d分", hour % 12, minute);
		}
	}

	/**
	 * Splits a millisecond count without a day field, so long durations keep counting hours:
	 * 3,725,000 ms gives "1時間02分05秒" and 90,000,000 ms gives "25時間00分00秒".
	 */
	public static String formatTimeDuration(long duration) {
		return String.format(
			"%d時間%02d分%02d秒"
			, duration / (3600 * 1000)
			, duration / (60 * 1000) % 60
			, duration / 1000 % 60
			);
	}

	/**
	 * Formats a single instant with the same 12-hour rule as formatHourMinute, but the LCD form
	 * places a space before the marker, e.g. "0:15 P.M." at 12:15.
	 */
	public static String formatProgramTime(long time, int style) {
		Calendar c = Calendar.getInstance(App1.timezone);
		c.setTimeInMillis(time);
		int minute = c.get(Calendar.MINUTE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		boolean bPm = hour >= 12;

		if(style == FORMAT_STYLE_LCD) {
			return String.format("%d:%02d %s", hour % 12, minute, bPm ? "P.M." : "A.M.");
		} else {
			String ampm = bPm ? "午後" : "午前";
			if(style == FORMAT_STYLE_FORMAL) {
				return String.format("%s%d時%d分", ampm, hour % 12, minute);
			} else {
				return String.format("%s%d:%02d", ampm, hour % 12, minute);
			}
		}
	}

	/**
	 * LCD向けの時刻表示
	 * 日付は不要と判断する
	 */
	public String makeLCDTimeRange(long time_start, long time_end) {
		// Uses the LCD style with no other flags, so both ends carry their marker and the date
		// field of the result is ignored.
		return formatTimeRange(
			time_start
			, time_end
			, FORMAT_STYLE_LCD
			).join2("", " - ", "");
	}

	/**
	 * Reads one XML item's child elements by tag name and ignores unknown tags; a missing
	 * starttime or endtime leaves that time at 0, and a malformed one throws from
	 * parseProgramTime.
	 */
	private static RadiruProgram parseNOAItem(Node item_node) {
		RadiruProgram program = new RadiruProgram();
		NodeList tag_list = item_node.getChildNodes();
		int tag_count = tag_list.getLength();
		for(int tag_idx = 0; tag_idx < tag_count; ++tag_idx) {
			Node tag_node = tag_list.item(tag_idx);
			String tag_name = tag_node.getNodeName();
			if("ch".equals(tag_name)) {
				program.channel = TextUtil.getTextContent(tag_node, true);
			} else if("station".equals(tag_name)) {
				program.station = TextUtil.getTextContent(tag_node, true);
			} else if("starttime".equals(tag_name)) {
				program.time_start = parseProgramTime(TextUtil.getTextContent(tag_node, true));
			} else if("endtime".equals(tag_name)) {
				program.time_end = parseProgramTime(TextUtil.getTextContent(tag_node, true));
			} else if("title".equals(tag_name)) {
				program.title = TextUtil.getTextContent(tag_node, true);
			} else if("subtitle".equals(tag_name)) {
				program.subtitle = TextUtil.getTextContent(tag_node, true);
			} else if("rebroad".equals(tag_name)) {
				program.rebroad = TextUtil.getTextContent(tag_node, true);
			} else if("content".equals(tag_name)) {
				program.content = TextUtil.getTextContent(tag_node, true);
			} else if("act".equals(tag_name)) {
				program.act = TextUtil.getTextContent(tag_node, true);
			} else if("music".equals(tag_name)) {
				program.music = TextUtil.getTextContent(tag_node, true);
			} else if("free".equals(tag_name)) {
				// free and filler are read with false as the second argument, unlike most fields,
				// and hashtag also takes false but is trimmed afterwards.
				program.free = TextUtil.getTextContent(tag_node, false);
			} else if("link".equals(tag_name)) {
				program.link = TextUtil.getTextContent(tag_node, true);
			} else if("hashtag".equals(tag_name)) {
				program.hashtag = TextUtil.getTextContent(tag_node, false).trim();
			} else if("filler".equals(tag_name)) {
				program.filler = TextUtil.getTextContent(tag_node, false);
			} else if("url_goods".equals(tag_name)) {
				program.url_goods = TextUtil.getTextContent(tag_node, true);
			} else if("sozaitani".equals(tag_name)) {
				program.sozaicode = TextUtil.getTextContent(tag_node, true);
			} else if("programid".equals(tag_name)) {
				program.programid = TextUtil.getTextContent(tag_node, true);
			}
		}
		// Titles longer than 100 chars are cut to their first 100, the same limit used by the
		// other parsers.
		if(program.title.length() > 100) {
			program.title = program.title.substring(0, 100);
		}
		return program;
	}

	/**
	 * One broadcast stream and its programs; stream stays null in the intermediate grouping lists
	 * and is set only in the lists these parsers return.
	 */
	public static class StreamInfo {
		public RadiruStreamSpec stream;
		public String xml_station;
		public String xml_channel;
		public ArrayList<RadiruProgram> program_list = new ArrayList<RadiruProgram>();

		/**
		 * Delegates to RadiruStreamSpec.COMPARATOR_IGNORE_DATE on the wrapped specs, mapping a
		 * null StreamInfo to a null spec.
		 */
		public static final Comparator<? super StreamInfo> COMPARATOR_IGNORE_DATE = new Comparator<StreamInfo>() {
			@Override public int compare(final StreamInfo x, final StreamInfo y) {
				return RadiruStreamSpec.COMPARATOR_IGNORE_DATE.compare(
					(x == null) ? null : x.stream
					, (y == null) ? null : y.stream
					);
			}
		};

	}

	/**
	 * Returns the first group whose channel equals station.prog_id and whose station equals
	 * area.noa_id. A station for which isR2() is true matches only in an area with is_default set;
	 * otherwise the result is null.
	 */
	private static StreamInfo findNoaStream(ArrayList<StreamInfo> streamlist, RadiruArea area, RadiruStation station) {
		for(StreamInfo stream : streamlist) {
			if(stream.xml_channel.equals(station.prog_id) && stream.xml_station.equals(area.noa_id)) {
				if(!station.isR2() || area.is_default) {
					return stream;
				}
			}
		}
		return null;
	}

	/**
	 * Groups items by (station, channel) in first-seen order, sorts each group by end time, and
	 * then emits one StreamInfo per configured area and station pair that has a matching group.
	 * The emitted lists share the RadiruProgram objects with the groups.
	 */
	public static ArrayList<StreamInfo> parseNOA(final Context context, Element root_element) {

		final ArrayList<StreamInfo> noa_streamlist = new ArrayList<StreamInfo>();

		// パース
		{
			NodeList item_list = root_element.getChildNodes();
			int item_count = item_list.getLength();
			for(int item_idx = 0; item_idx < item_count; ++item_idx) {
				Node item_node = item_list.item(item_idx);
				if(!item_node.getNodeName().equals("item")) continue;
				RadiruProgram program = parseNOAItem(item_node);
				// Items with no station or ch tag keep a null field and are dropped, since they
				// cannot be keyed into a group.
				if(program.station == null || program.channel == null) continue;
				StreamInfo stream = null;
				for(StreamInfo stream_tmp : noa_streamlist) {
					if(stream_tmp.xml_station.equals(program.station)
						&& stream_tmp.xml_channel.equals(program.channel)
						) {
						stream = stream_tmp;
						break;
					}
				}
				if(stream == null) {
					stream = new StreamInfo();
					stream.xml_station = program.station;
					stream.xml_channel = program.channel;
					noa_streamlist.add(stream);
				}
				stream.program_list.add(program);
			}
		}

		// 時刻順にソートする
		for(StreamInfo stream : noa_streamlist) {
			Collections.sort(stream.program_list, RadiruProgram.current_comparator);
		}

		ArrayList<StreamInfo> dst = new ArrayList<StreamInfo>();

		// The output follows the area × station order before the final sort; one group can feed
		// several outputs only if several area and station pairs map to the same ids.
		for(RadiruArea area : RadiruConfig.getAreaList(context)) {
			for(RadiruStation station : RadiruStation.STATION_LIST) {

				// このストリームに相当する情報があるか探す
				StreamInfo stream =
					findNoaStream(noa_streamlist, area, station);

				if(stream != null) {
					StreamInfo newinfo = new StreamInfo();
					newinfo.xml_station = stream.xml_station;
					newinfo.xml_channel = stream.xml_channel;
					newinfo.stream = new RadiruStreamSpec(area, station);
					// addAll copies references, so the programs are shared, but each list is
					// separate and can be reordered independently.
					newinfo.program_list.addAll(stream.program_list);
					dst.add(newinfo);
				}
			}
		}

		// The list is sorted by stream spec, so callers receive streams in spec order rather than
		// in feed order.
		Collections.sort(dst, StreamInfo.COMPARATOR_IGNORE_DATE);
		return dst;
	}

	/**
	 * Each string in strm_list is one JSON document; the programs from all documents are merged
	 * into a single set of (station, channel) groups before the area and station matching, as in
	 * parseNOA.
	 */
	public static ArrayList<StreamInfo> parseNOAJson(final Context context, ArrayList<String>strm_list) {
		ArrayList<StreamInfo> dst = new ArrayList<StreamInfo>();
		// The try covers one document at a time: a JSONException abandons the rest of that
		// document, logs a stack trace, and moves on to the next string, keeping programs already
		// added.
		for(String json_str : strm_list) try {

			JSONObject json_root = new JSONObject(json_str);
			// A document without nowonair_list, or with a null value there, contributes nothing.
			if(json_root.isNull("nowonair_list"))continue;

			JSONObject json_list = json_root.getJSONObject("nowonair_list");
			for(Iterator<String> it = json_list.keys();it.hasNext();) {
				String id = it.next();

				JSONObject entry =  json_list.getJSONObject(id);
				for(Iterator<String> it2 = entry.keys();it2.hasNext();) {
					String id2 = it2.next();
					JSONObject json_program =  entry.getJSONObject(id2);

					RadiruProgram program = new RadiruProgram();
					program.id = json_program.optString("id");

					if(!json_program.isNull("area")) {
						program.station = json_program.getJSONObject("area").optString("id");
					}
					// The outer key is the service id and is converted for use as the channel; the
					// station comes from area.id and stays null when area is absent.
					program.channel = RadiruStation.convertServiceIdNhk2Radiru(id);

					String val = json_program.optString("start_time");
					// optString returns "" for a missing key, so an absent time becomes 0 instead
					// of reaching the parser, which would throw.
					if(val.isEmpty()) {
						program.time_start = 0;
					} else {
						program.time_start = parseProgramTimeNhkApi(val);
					}

					val = json_program.optString("end_time");
					if(val.isEmpty()) {
						program.time_end = 0;
					} else {
						program.time_end = parseProgramTimeNhkApi(val);
					}

					program.aa_title = json_program.optString("title");
					program.title = convert_space_hankaku(program.aa_title);
					program.subtitle = convert_space_hankaku(json_program.optString("subtitle"));
					if(!json_program.isNull("flags")) {
						program.rebroad = json_program.getJSONObject("flags").optString("");
					}
					program.content = convert_space_hankaku(json_program.optString("content"));
					program.act = convert_space_hankaku(json_program.optString("act"));
					program.music = convert_space_hankaku(json_program.optString("music"));
					program.free = convert_space_hankaku(json_program.optString("free"));
					if(!json_program.isNull("url")) {
						JSONObject jsobjWk = json_program.getJSONObject("url");
						program.link = jsobjWk.optString("short");
						if(TextUtils.isEmpty(program.link)) {
							program.link = jsobjWk.optString("pc");
						}
					}

					// The hashtag depends only on the service key n1, n2 or n3; any other key gets
					// an empty tag.
					if(id.equals("n1")) {
						program.hashtag = "#radiru" + " " + "#nhkr1";
					} else if(id.equals("n2")) {
						program.hashtag = "#radiru" + " " + "#nhkr2";
					} else if(id.equals("n3")) {
						program.hashtag ="#radiru" + " " +  "#nhkfm";
					} else {
						program.hashtag = "";
					}

					// filler is set to the non-empty marker "filler" only when codes.code is
					// exactly "0000000", which makes isFiller true; when codes is absent, filler
					// keeps its initial "".
					if(!json_program.isNull("codes")) {
						String cval  = json_program.getJSONObject("codes").optString("code");
						if(cval !=null && cval.equals("0000000")) {
							program.filler = "filler";
						} else {
							program.filler= "";
						}
					}

					if(!json_program.isNull("extra")) {
						JSONObject jsobjWk  =  json_program.getJSONObject("extra");
						if(!jsobjWk.isNull("goods")) {
							jsobjWk  =  jsobjWk.getJSONObject("goods");
							if(!jsobjWk.isNull("book")) {
								program.url_goods = jsobjWk.getJSONObject("book").optString("url");
							}
						}
					}

					// Takes the first element of codes.split1 as text; an empty array makes get(0)
					// throw, ending this document through the catch.
					if(!json_program.isNull("codes")) {
						JSONObject jsonsozai = json_program.getJSONObject("codes");
						if(!jsonsozai.isNull("split1")) {
							program.sozaicode = jsonsozai.getJSONArray("split1").get(0).toString();
						}
					}

					program.programid = json_program.optString("site_id");

					if(!json_program.isNull("images")) {
						JSONObject jsobjWk  =  json_program.getJSONObject("images");
						if(!jsobjWk.isNull("thumbnail_m")) {
							program.url_programimage = jsobjWk.getJSONObject("thumbnail_m").optString("url");
						}
					}

					// Checked only after the whole program is built; a program without area lacks
					// a station and is discarded.
					if(program.station == null || program.channel == null) continue;
					StreamInfo stream = null;
					for(StreamInfo stream_tmp : dst) {
						if(stream_tmp.xml_station.equals(program.station)
							&& stream_tmp.xml_channel.equals(program.channel)
							) {
							stream = stream_tmp;
							break;
						}
					}
					if(stream == null) {
						stream = new StreamInfo();
						stream.xml_station = program.station;
						stream.xml_channel = program.channel;
						dst.add(stream);
					}

					stream.program_list.add(program);

				}

			}

		} catch(JSONException e) {
			e.printStackTrace();
		}

		// re-sort program
		for(StreamInfo info : dst) {
			Collections.sort(info.program_list, RadiruProgram.current_comparator);
		}

		// remove not setting station
		final ArrayList<StreamInfo> dst2 = new ArrayList<StreamInfo>();
		// A null area list returns an empty result, even when programs were parsed.
		final RadiruArea[] area_list = RadiruConfig.getAreaList(context);
		if(area_list!=null) {
			for(RadiruArea area : area_list) {
				for(RadiruStation station : RadiruStation.STATION_LIST) {
					StreamInfo stream = null;
					stream = 		findNoaStream(dst, area, station);
					if(stream != null) {
						StreamInfo newinfo = new StreamInfo();
						newinfo.xml_station = stream.xml_station;
						newinfo.xml_channel = stream.xml_channel;
						newinfo.stream = new RadiruStreamSpec(area, station);
						newinfo.program_list.addAll(stream.program_list);
						dst2.add(newinfo);
					}
				}
			}

			Collections.sort(dst2, StreamInfo.COMPARATOR_IGNORE_DATE);
		}
		return dst2;
	}

	/**
	 * Unlike parseNOA, every item is kept, including ones missing station or channel, and the
	 * output follows document order without sorting or grouping.
	 */
	public static ArrayList<RadiruProgram> parseProgramList(Element root_element) {
		ArrayList<RadiruProgram> dst = new ArrayList<RadiruProgram>();
		NodeList item_list = root_element.getChildNodes();
		int item_count = item_list.getLength();
		for(int item_idx = 0; item_idx < item_count; ++item_idx) {
			Node item_node = item_list.item(item_idx);
			if(!"item".equals(item_node.getNodeName())) continue;
			RadiruProgram program = new RadiruProgram();

			NodeList child_list = item_node.getChildNodes();
			int child_count = child_list.getLength();
			for(int i = 0; i < child_count; ++i) {
				Node node = child_list.item(i);
				String node_name = node.getNodeName();
				if("ch".equals(node_name)) {
					program.channel = TextUtil.getTextContent(node, true);
				} else if("station".equals(node_name)) {
					program.station = TextUtil.getTextContent(node, true);
				} else  if("eventid".equals(node_name)) {
					program.eventid = TextUtil.getTextContent(node, true);
				} else if("starttime".equals(node_name)) {
					program.time_start = parseProgramTime(TextUtil.getTextContent(node, true));
				} else if("endtime".equals(node_name)) {
					program.time_end = parseProgramTime(TextUtil.getTextContent(node, true));
				} else if("title".equals(node_name)) {
					program.title = TextUtil.getTextContent(node, true);
				} else if("subtitle".equals(node_name)) {
					program.subtitle = TextUtil.getTextContent(node, true);
				} else if("content".equals(node_name)) {
					program.content = TextUtil.getTextContent(node, true);
				} else if("rebroad".equals(node_name)) {
					program.rebroad = TextUtil.getTextContent(node, true);
				} else if("link".equals(node_name)) {
					program.link = TextUtil.getTextContent(node, true);
				} else if("act".equals(node_name)) {
					program.act = TextUtil.getTextContent(node, true);
				} else if("music".equals(node_name)) {
					program.music = TextUtil.getTextContent(node, true);
				} else if("free".equals(node_name)) {
					program.free = TextUtil.getTextContent(node, false);
				} else if("hashtag".equals(node_name)) {
					// hashtag is stored untrimmed here, while parseNOAItem trims it.
					program.hashtag = TextUtil.getTextContent(node, false);
				} else if("filler".equals(node_name)) {
					program.filler = TextUtil.getTextContent(node, false);
				} else if("url_goods".equals(node_name)) {
					program.url_goods = TextUtil.getTextContent(node, true);
				} else if("sozaitani".equals(node_name)) {
					program.sozaicode = TextUtil.getTextContent(node, true);
				} else if("programid".equals(node_name)) {
					program.programid = TextUtil.getTextContent(node, true);
				}
			}

			if(program.title.length() > 100) {
				program.title = program.title.substring(0, 100);
			}

			dst.add(program);
		}
		return dst;
	}

	/**
	 * Flattens every channel array under list into one list in key and array order. A
	 * JSONException stops parsing and returns the programs collected so far, and a null or absent
	 * list returns an empty list.
	 */
	public static ArrayList<RadiruProgram> parseProgramListJson(String json_str) {
		ArrayList<RadiruProgram> dst = new ArrayList<RadiruProgram>();
		try {
			JSONObject json_root = new JSONObject(json_str);
			if(!json_root.isNull("list")) {
				JSONObject json_list = json_root.getJSONObject("list");
				for(Iterator<String> it = json_list.keys(); it.hasNext(); ) {
					String id = it.next();
					JSONArray json_channel_array = json_list.getJSONArray(id);

					for(int j = 0; j < json_channel_array.length(); j++) {
						JSONObject json_item = json_channel_array.getJSONObject(j);

						RadiruProgram program = new RadiruProgram();
						// The channel comes from the list key, not from the item, so every item in
						// one array shares the same channel.
						program.channel = RadiruStation.convertServiceIdNhk2Radiru(id);
						if(!json_item.isNull("area")) {
							program.station = json_item.getJSONObject("area").optString("id");
						}
						// The item's id is stored as eventid here, whereas parseNOAJson stores it
						// as id.
						program.eventid = json_item.optString("id");

						String val = json_item.optString("start_time");
						if(val.isEmpty()) {
							program.time_start = 0;
						} else {
							program.time_start = parseProgramTimeNhkApi(val);
						}

						val = json_item.optString("end_time");
						if(val.isEmpty()) {
							program.time_end = 0;
						} else {
							program.time_end = parseProgramTimeNhkApi(val);
						}

						program.title = convert_space_hankaku(json_item.optString("title"));
						program.subtitle = convert_space_hankaku(json_item.optString("subtitle"));
						if(!json_item.isNull("flags")) {
							program.rebroad = json_item.getJSONObject("flags").optString("");
						}
						program.content = convert_space_hankaku(json_item.optString("content"));
						program.act = convert_space_hankaku(json_item.optString("act"));
						program.music = convert_space_hankaku(json_item.optString("music"));
						program.free = convert_space_hankaku(json_item.optString("free"));

						if(!json_item.isNull("url")) {
							JSONObject json_url = json_item.getJSONObject("url");
							program.link = json_url.optString("short");
							if(TextUtils.isEmpty(program.link)) {
								program.link = json_url.optString("pc");
							}
						}
						if(id.equals("n1")) {
							program.hashtag = "#radiru" + " " + "#nhkr1";
						} else if(id.equals("n2")) {
							program.hashtag = "#radiru" + " " + "#nhkr2";
						} else if(id.equals("n3")) {
							program.hashtag = "#radiru" + " " + "#nhkfm";
						} else {
							program.hashtag = "";
						}
						if(!json_item.isNull("codes")) {
							String cval = json_item.getJSONObject("codes").optString("code");
							if(cval != null && cval.equals("0000000")) {
								program.filler = "filler";
							} else {
								program.filler = "";
							}
						}
						if(!json_item.isNull("extra")) {
							JSONObject jsobjWk = json_item.getJSONObject("extra");
							if(!jsobjWk.isNull("goods")) {
								jsobjWk = jsobjWk.getJSONObject("goods");
								if(!jsobjWk.isNull("book")) {
									program.url_goods = jsobjWk.getJSONObject("book").optString("url");
								}
							}
						}

						if(!json_item.isNull("codes")) {
							JSONObject jsonsozai = json_item.getJSONObject("codes");
							if(!jsonsozai.isNull("split1")) {
								program.sozaicode = jsonsozai.getJSONArray("split1").get(0).toString();
							}
						}
						program.programid = json_item.optString("site_id");
						if(!json_item.isNull("images")) {
							JSONObject imgs = json_item.getJSONObject("images");
							if(!imgs.isNull("thumbnail_m")) {
								program.url_programimage = imgs.getJSONObject("thumbnail_m").optString("url");
							}
						}

						// The title is cut after convert_space_hankaku, so the 100-char limit
						// applies to the normalized text.
						if(program.title.length() > 100) {
							program.title = program.title.substring(0, 100);
						}
						dst.add(program);
					}
				}
			}
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return dst;
	}

	/**
	 * A non-empty free text is used as is; otherwise subtitle, content, act, music and a
	 * rebroadcast note are joined as paragraphs, and the result is capped at 8192 chars.
	 */
	public String getContent(Context context) {
		String dst;
		if(free.length() > 0) {
			dst = free;
		} else {
			StringBuilder sb = new StringBuilder();
			add_paragraph(sb, subtitle);
			add_paragraph(sb, content);
			add_paragraph(sb, act);
			add_paragraph(sb, music);
			// When rebroad is not "1" the argument is null, and add_paragraph skips null, so no
			// note is added.
			add_paragraph(sb, "1".equals(rebroad) ? context.getString(R.string.rebroad) : null);
			dst = sb.toString();
		}
		if(dst.length() > 8192) { dst = dst.substring(0, 8192); }
		return dst;
	}

	/**
	 * Returns "" for null or empty input. NFKC maps full-width letters, digits and spaces to their
	 * half-width forms. Any run of two or more spaces is then removed entirely rather than reduced
	 * to one: "A  B" becomes "AB".
	 */
	public static String convert_space_hankaku(final String src) {
		if(src != null && !src.isEmpty()) {
			// 半角化、使用文字の統一
			String dst = Normalizer.normalize(src, Normalizer.Form.NFKC);
			// はじめと終わりの空白除去
			dst = dst.trim();
			// 半角空白スペース2回以上を除去します
			dst = dst.replaceAll(" {2,}", "");
			return dst;
		}
		return "";
	}

	/**
	 * Appends text as a new paragraph separated by one blank line, skipping null, empty text and
	 * text that already occurs anywhere in the buffer, so a subtitle repeated inside the content
	 * is not shown twice.
	 */
	private static void add_paragraph(StringBuilder sb, String text) {
		if(text == null || text.length() == 0) return;
		// This is a substring check on the whole buffer, so a short paragraph contained in an
		// earlier one is also skipped.
		if(sb.indexOf(text) != - 1) return;
		if(sb.length() > 0) {
			// If the buffer already ends with a newline, only one more is added, so paragraphs are
			// always separated by exactly one blank line.
			if(sb.charAt(sb.length() - 1) != '\n') {
				sb.append('\n');
			}
			sb.append('\n');
		}
		sb.append(text);
	}

	/**
	 * Uses the same test as getContent: only the exact string "1" counts as a rebroadcast.
	 */
	boolean isRebroad() {
		return "1".equals(rebroad);
	}

	/**
	 * Any non-empty filler counts, including the "filler" marker set by the JSON parsers and any
	 * text read from an XML filler tag.
	 */
	boolean isFiller() {
		return ! TextUtils.isEmpty(filler);
	}
}
