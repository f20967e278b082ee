/*
 * Defines a fixed table of three stations, each carrying ids, display and reading names, a stream
 * URL key, button text and two colours. Stations are fetched by position, either clamped or
 * wrapped around, or by alarm id through two synchronized caches. Equality and hashing depend on
 * the index alone. Caption and notification-name helpers add the area name for every station
 * except R2. Static helpers map service ids between two naming schemes and map area ids to numeric
 * codes.
 */
package jp.evnedor.netradio.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;

@SuppressWarnings("Convert2Diamond")
public class RadiruStation implements Serializable{

	public final String name;
	public final String name_read;
	public final String prog_id;
	public final String alarm_id;
	public final String key_url_hls;
	public final String button_text;
	public final int color;
	public final int color_text;
	public final int index;
	
	public final boolean isR1(){
		return( index == INDEX_R1 );
	}
	public final boolean isR2(){
		return( index == INDEX_R2 );
	}
	public final boolean isFM(){
		return( index == INDEX_FM );
	}
	
	// この順序で定義します
	public static final int INDEX_R1 = 0;
	public static final int INDEX_R2 = 1;
	public static final int INDEX_FM = 2;
	
	/**
	 * Arguments follow the constructor order, so alarm_id comes before prog_id, e.g. "r1" is the
	 * alarm id and "netr1" the prog id.
	 */
	public static RadiruStation STATION_LIST[] = new RadiruStation[]{
			new RadiruStation(
					INDEX_R1
					, "r1"
					, "netr1"
					, "\u30e9\u30b8\u30aa\u7b2c1" //ﾗｼﾞｵ第1
					, "\u30e9\u30b8\u30aa\u7b2c1" //ﾗｼﾞｵ第1
					, "url_stream_r1"
					, "R1"
					, 0xFFDD000E
					, 0xFFC3000A
			),new RadiruStation(
					INDEX_R2
					, "r2"
					, "netr2"
					, "\u30e9\u30b8\u30aa\u7b2c2" //ﾗｼﾞｵ第2
					, "\u30e9\u30b8\u30aa\u7b2c2" //ﾗｼﾞｵ第2
					, "url_stream_r2"
					, "R2"
					, 0xFF2BB049
					, 0xFF1D9135
			),new RadiruStation(
					INDEX_FM
					, "fm"
					, "netfm"
					, "NHK-FM"  //NHK-FM
					, "\u3048\u306c\u3048\u3061\u3051\u30fc\u3048\u3075\u3048\u3080" //えぬえちけーえふえむ
					, "url_stream_fm"
					, "FM"
					, 0xFFF28F2A
					, 0xFFF18F2C
			)
	};
	
	@NonNull public static RadiruStation get(int idx){
		// Out-of-range indexes fall back to entry 0 instead of throwing, e.g. get(5) and get(-1)
		// both return R1.
		if(idx< 0 || idx>=STATION_LIST.length ) idx = 0;
		return STATION_LIST[idx];
	}
	
	@NonNull public RadiruStation delta(int delta){
		// Adding the length keeps the dividend non-negative for small negative deltas: R1 with
		// delta -1 gives (3+0-1)%3 = 2, which is FM, and FM with +1 gives (3+3)%3 = 0, which is
		// R1. The delta must be at least -(length+index).
		return STATION_LIST[(STATION_LIST.length+(index+delta))%STATION_LIST.length];
	}
	
	public RadiruStation(
		 int index
		,String alarm_id
		,String prog_id
		,String name
		,String name_read
		,String key_url_hls
		,String button_text
		,int color
		,int color_text
	){
		this.index = index;
		this.prog_id = prog_id;
		this.alarm_id = alarm_id;
		this.name = name;
		this.name_read = name_read;
		this.key_url_hls = key_url_hls;
		this.button_text = button_text;
		this.color = color;
		this.color_text = color_text;
	};

	/**
	 * Two instances with the same index are equal whatever their other fields, and hashCode
	 * returns that same index to stay consistent.
	 */
	@Override public boolean equals( @Nullable Object o){
		return ( o instanceof RadiruStation )
				&& ((RadiruStation)o).index == this.index;
	}

	@Override public int hashCode(){
		return index;
	}

	/**
	 * There are two caches because an unknown alarm id maps to R1 in the first and to null in the
	 * second, so the two lookups must not share results.
	 */
	static final HashMap<String, RadiruStation> getStationIndexFromStationAlarmID_cache1 = new HashMap<>();
	static final HashMap<String, RadiruStation> getStationIndexFromStationAlarmID_cache2 = new HashMap<>();

	/**
	 * A null id returns R1 without touching the cache. An unknown id also yields R1 and that
	 * result is cached, so each distinct id adds at most one entry.
	 */
	@NonNull  public static RadiruStation findFromAlarmID(@Nullable final String alarm_id){
		if(alarm_id==null) return get(0);
		synchronized(getStationIndexFromStationAlarmID_cache1){
			RadiruStation v = getStationIndexFromStationAlarmID_cache1.get(alarm_id);
			if(v==null) {
				v = get(0);

				// The labeled break leaves the search on the first match; without a match v keeps
				// the R1 default set above.
				outer:{
					for (final RadiruStation station : STATION_LIST) {
						if( alarm_id.equals(station.alarm_id)) {
							v = station;
							break outer;
						}
					}
				}
				getStationIndexFromStationAlarmID_cache1.put(alarm_id, v);
			}
			return v;
		}
	}

	@Nullable public static RadiruStation findFromAlarmIDAllowNull(@Nullable final String alarm_id){
		if(alarm_id==null) return null;
		synchronized(getStationIndexFromStationAlarmID_cache2){
			RadiruStation result = getStationIndexFromStationAlarmID_cache2.get(alarm_id);
			if(result==null) {
				for (final RadiruStation station : STATION_LIST) {
					if( alarm_id.equals(station.alarm_id)) {
						result = station;
						break;
					}
				}
				getStationIndexFromStationAlarmID_cache2.put(alarm_id, result);
			}
			return result;
		}
	}

	/**
	 * R2 captions leave out the area name. Any index other than R2 or FM gets the R1 wording.
	 */
	@NonNull public String getListenButtonCaption(@NonNull RadiruArea area,boolean is_play){
		if(is_play){
			switch(index){
			case INDEX_R2: return "ラジオ第2 を再生中";
			case INDEX_FM: return "NHK-FM［"+area.name+"］を再生中";
			case INDEX_R1:
			default: return "ラジオ第1［"+area.name+"］を再生中";
			}
		}else{
			switch(index){
			case INDEX_R2: return "ラジオ第2 を聴く";
			case INDEX_FM: return "NHK-FM［"+area.name+"］を聴く";
			case INDEX_R1:
			default: return "ラジオ第1［"+area.name+"］を聴く";
			}
		}
	}

	/**
	 * Differs from getListenButtonCaption only for FM, where name_read replaces the literal
	 * station name.
	 */
	@NonNull public String getListenButtonCaptionRead(@NonNull RadiruArea area,boolean is_play){
		if(is_play){
			switch(index){
			case INDEX_R2: return "ラジオ第2 を再生中";
			case INDEX_FM: return name_read + "［"+area.name+"］を再生中";
			case INDEX_R1:
			default: return "ラジオ第1［"+area.name+"］を再生中";
			}
		}else{
			switch(index){
			case INDEX_R2: return "ラジオ第2 を聴く";
			case INDEX_FM: return name_read + "［"+area.name+"］を聴く";
			case INDEX_R1:
			default: return "ラジオ第1［"+area.name+"］を聴く";
			}
		}
	}

	public String getNameForNotification(@Nullable final RadiruArea area){
		// R2 returns the bare name. Other stations append the area name in parentheses, or nothing
		// when area is null.
		return (isR2()? RadiruStation.this.name : RadiruStation.this.name + (area != null ? "(" + area.name + ")" : ""));
	}

	public String getNameForNotificationRead(@Nullable final RadiruArea area){
		return (isR2()? RadiruStation.this.name_read : RadiruStation.this.name_read + (area != null ? "(" + area.name + ")" : ""));
	}

	@Nullable public static String convertServiceIdRadiru2Nhk(@Nullable String sv_id){
		// Recognises exactly the three prog_id values; empty, null or any other id gives null.
		// convertServiceIdNhk2Radiru is the exact inverse.
		if(sv_id == null || sv_id.isEmpty()  ) return null;
		if(sv_id.equals("netr1") ) return "n1";
		if(sv_id.equals("netr2") ) return "n2";
		if(sv_id.equals("netfm") ) return "n3";
		return null;
	}

	@Nullable public static String convertServiceIdNhk2Radiru(@Nullable String sv_id){
		if(sv_id == null || sv_id.isEmpty()  ) return null;
		if(sv_id.equals("n1") ) return "netr1";
		if(sv_id.equals("n2") ) return "netr2";
		if(sv_id.equals("n3") ) return "netfm";
		return null;
	}

	// アラームが受け付けるストリームコードの一覧
	// 130=東京
	// 010=札幌
	// 040=仙台
	// 230=名古屋
	// 270=大阪
	// 340=広島
	// 380=松山
	// 400=福岡
	@NonNull public static String getStationCode(@Nullable String area_id){
		// Null and any unrecognised area id, including different letter case, give the same code
		// as "tokyo".
		if(area_id==null) return "130";
		if(area_id.equals("sapporo" ))  return "010";
		if(area_id.equals("sendai")  )  return "040";
		if(area_id.equals("tokyo") )    return "130";
		if(area_id.equals("nagoya") )   return "230";
		if(area_id.equals("osaka" ) )   return "270";
		if(area_id.equals("hiroshima")) return "340";
		if(area_id.equals("matsuyama")) return "380";
		if(area_id.equals("fukuoka" ))  return "400";
		return "130";
	}



}
