/*
 * Pairs an area with a station and turns that pair into a URI query of ch, area, play and
 * force_area, or back again. Encoding appends these to a configured prefix. Decoding reads them
 * back, derives the auto-play and force-area flags, and fills a missing station or area from a
 * fallback spec. The comparison helpers ignore the area when the station is R2.
 */
package jp.evnedor.netradio.common;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Comparator;

import jp.galdenia.util.LogCategory;

/**
 * URIからエリアやストリーム種別、再生開始の有無をデコードする
 */
public class RadiruStreamSpec {
	
	/**
	 * encodeUri and decodeUri both use these names, so renaming one breaks round-tripping of URIs
	 * already handed out.
	 */
	public static String PARAM_AREA = "area";
	public static String PARAM_CH = "ch";
	public static String PARAM_AUTO_PLAY = "play";
	public static String PARAM_FORCE_AREA = "force_area";
	static final LogCategory log = new LogCategory("RrStreamSpec");
	
	public RadiruArea area;
	public RadiruStation station;
	
	public boolean decode_AutoPlay = true;
	public boolean decode_ForceArea = false;
	
	/**
	 * Only decodeUri uses this, and the spec it returns may still have a null station or area when
	 * no fallback supplies one.
	 */
	private RadiruStreamSpec(){
	}
	
	public RadiruStreamSpec(@NonNull RadiruArea area, @Nullable RadiruStation station){
		this.area = area;
		// A null station defaults to R1, so station is never null for specs built here.
		this.station = (station==null ? RadiruStation.get(0) : station);
	}
	
	@Nullable public Uri encodeUri(@NonNull Context context, boolean autoPlay, boolean forceArea){
		StringBuilder sb = new StringBuilder();
		
		String prefix = RadiruConfig.getConfig1(context,"custom_url_prefix");
		// Without a configured prefix no URI can be built, and the caller receives null.
		if( prefix == null ) return null;

		sb.append(prefix);
		
		int idx = prefix.indexOf('?');
		if(idx == -1 ){
			sb.append('?');
		}else if(idx < prefix.length() -1 ){
			sb.append('&');
		}
		// if idx == prefix.length()-1 then nothing to add
		
		sb.append(PARAM_CH).append("=").append(station.alarm_id);
		// play is written only when false and force_area only when true, matching the defaults
		// decodeUri assumes when a parameter is absent.
		if(area != null) sb.append("&").append(PARAM_AREA).append("=").append(area.id);
		if(!autoPlay   ) sb.append("&").append(PARAM_AUTO_PLAY).append("=0");
		if(forceArea   ) sb.append("&").append(PARAM_FORCE_AREA).append("=1");
		return Uri.parse(sb.toString());
	}

	static final boolean DEBUG_DECODE_URI = false;

	@Nullable public static RadiruStreamSpec decodeUri(@NonNull Context context,@NonNull Uri uri,@Nullable RadiruStreamSpec fallback){

		RadiruStreamSpec spec = new RadiruStreamSpec();


		// Only the exact value "0" turns auto-play off and only "1" forces the area; absent or
		// other values keep the defaults.
		spec.decode_AutoPlay = ! "0".equals( uri.getQueryParameter(PARAM_AUTO_PLAY) );
		spec.decode_ForceArea =  "1".equals( uri.getQueryParameter(PARAM_FORCE_AREA) );

		// A missing or unknown ch yields null here, unlike findFromAlarmID, which would substitute
		// R1; the checks below depend on that null.
		spec.station = RadiruStation.findFromAlarmIDAllowNull(uri.getQueryParameter(PARAM_CH));

		String param_area = uri.getQueryParameter(PARAM_AREA);

		if(param_area!=null){
			spec.area = RadiruConfig.findArea(context,param_area);
		}

		// uriにストリームコードが指定されていなかったなら自動再生しない
		if( spec.station == null ){
			spec.decode_AutoPlay = false;
		}

		// uriに地域が指定されているが、ストリームコードが不明だったなら地域の指定を強制します
		if (spec.area != null && spec.station == null ) {
			spec.decode_ForceArea = true;
		}

		// R2ストリームの場合、ForceAreaが指定されていないなら地域指定は無視します
		if( spec.station != null && spec.station.isR2() &&!spec.decode_ForceArea && fallback != null ){
			if(fallback.area != null) spec.area = fallback.area;
		}

		// Fills only fields still null after decoding, so values taken from the URI win except in
		// the R2 case above.
		if(fallback != null){
			if(spec.station == null && fallback.station != null) spec.station = fallback.station;
			if(spec.area == null && fallback.area != null) spec.area = fallback.area;
		}

		return spec;
	}

	public boolean equalsAreaStation(@Nullable String other_area_id,int other_station_index){
		// For any station other than R2, this.area must be non-null, since area.id is
		// dereferenced.
		return other_station_index == station.index
			&& ( other_station_index == RadiruStation.INDEX_R2 || area.id.equals( other_area_id ) )
			;
	}

	public boolean equalsAreaStation(@Nullable RadiruArea other_area, int other_station_index){
		return other_area != null
			&& other_station_index == station.index
			&& ( other_station_index == RadiruStation.INDEX_R2 || area.id.equals( other_area.id ) )
			;
	}

	@SuppressWarnings("unused")
	public boolean equalsAreaStation(@Nullable RadiruArea other_area, @Nullable RadiruStation other_station) {
		return other_area != null
			&& other_station != null
			&& other_station.index == station.index
			&& (other_station.index == RadiruStation.INDEX_R2 || area.id.equals(other_area.id))
			;
	}

	@SuppressWarnings("unused")
	public boolean equalsStream( @Nullable RadiruStreamSpec other ) {
		// A null station or area on either side throws inside the expression, and the catch turns
		// that into false.
		try{
			return other != null
				&& station.index == other.station.index
				&& (station.index == RadiruStation.INDEX_R2 || area.id.equals( other.area.id ))
				;
		}catch(Throwable ex){
		}
		return false;
	}


	@SuppressWarnings("unused")
	public static final Comparator<RadiruStreamSpec> COMPARATOR_IGNORE_DATE = new Comparator<RadiruStreamSpec>() {

		// Orders by station index, then area index; flags are ignored. Both indexes are small, so
		// the subtraction cannot overflow.
		@Override public int compare( RadiruStreamSpec a, RadiruStreamSpec b ){
			int rv;
			rv = a.station.index - b.station.index;
			if( rv != 0 ) return rv;
			rv = a.area.index - b.area.index;
			if( rv != 0 ) return rv;
			return 0;
		}
	};

	public String getName() {
		// Delegates to the station, so R2 names carry no area and a null area adds nothing.
		return station.getNameForNotification(area);
	}

	public String getNameForRead() {
		return station.getNameForNotificationRead(area);
	}
}
