/*
 * Loads one day's program list for an area and station, using a broadcast day that begins at
 * 05:00. get fills the configured day-schedule URL with a dashed date and returns any cached
 * result under the first URL. Otherwise it downloads and parses the JSON into a list of programs,
 * caching failed results too. castResult and the two date formatters are helpers for callers.
 */
package jp.evnedor.netradio.loader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.galdenia.util.HTTPClient;
import jp.evnedor.netradio.App1;
import jp.evnedor.netradio.RadiruProgram;
import jp.evnedor.netradio.common.HelperEnv;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruStation;

public class ProgramListLoader extends LoaderBase{
	static final boolean DEBUG = false;

	public static class Params{
		public RadiruArea area;
		public RadiruStation station;
		public long date;
	}
	public ProgramListLoader(HelperEnv env){
		super(env);
		
	}

	public LoadRequest addRequest(RadiruArea area,RadiruStation station,long date,LoadCallback callback){
		Params params = new Params();
		params.area = area;
		params.station = station;
		params.date = date;
		return addRequest(params, callback);
	}

	
	
	@Override protected LoadResult get(final HTTPClient client, final LoadRequest request ){
		final Params p = (Params)request.params;

		final String area = p.area.sche_id;
		final String service = RadiruStation.convertServiceIdRadiru2Nhk(p.station.prog_id);
		final String date = formatDateParamDashed(p.date);

		final String[] url_list = RadiruConfig.getURLList(env.context,RadiruConfig.KEY_URL_AREA_SCHE_DAY
			,"${level}" ,"2"
			,"${area}"  ,area
			,"${service}",service
			,"${date}",date
		);
		if( url_list==null || url_list.length == 0){
			return new LoadResult(p, "設定エラー");
		}

		{
			LoadResult result = cache_map.get(url_list[0]);
			// Any cached entry is returned, error results included, so a failure persists until
			// eviction or clearCache.
			if( result == null ){

				// 新しい結果を作る
				result = new LoadResult(p);
				
				try{
					client.no_cache= false;

					// URLからデータを取得
					final String json_string = client.getString(url_list);
					if( json_string == null ){
						result.error = client.last_error;
					}else{
						// Whatever parseProgramListJson returns becomes data, with no emptiness
						// check here.
						result.data = RadiruProgram.parseProgramListJson(json_string);
					}
				}catch(Throwable e){
					e.printStackTrace();
					result.error = formatError(e);
				}finally{
					cache_map.put(url_list[0], result);
				}
			}
			return result;
		}
		
	}

	/**
	 * Unchecked generic cast: null data gives null, and non-ArrayList data throws
	 * ClassCastException, which is caught and also gives null.
	 */
	public static ArrayList<RadiruProgram> castResult(LoadResult result){
		try{
			@SuppressWarnings("unchecked")
			ArrayList<RadiruProgram> l = (ArrayList<RadiruProgram>)result.data;
			return l;
		}catch(Throwable e){
		}
		return null;
	}

	@Override
	protected int getCacheMax(){
		return 30;
	}
	
	// 5時より前は前日扱い
	public static String formatDateParam(long time_in_ms){
		Calendar cal = Calendar.getInstance(App1.timezone);
		cal.setTimeInMillis(time_in_ms);
		// Times before 05:00 in App1.timezone belong to the previous broadcast day, e.g. 03:30 is
		// formatted with the day before, 05:00 with its own day; the output has no separators,
		// with month and day zero-padded.
		if( cal.get(Calendar.HOUR_OF_DAY) < 5){
			 cal.setTimeInMillis(time_in_ms- 24 * 60 * 60 * 1000);
		}
		return String.format(Locale.US,"%1$d%2$02d%3$02d"
			, cal.get(Calendar.YEAR)
			, (cal.get(Calendar.MONTH) + 1)
			, cal.get(Calendar.DAY_OF_MONTH)
		);
	}
	/**
	 * Same day rule as formatDateParam, but year, month and day are joined by hyphens to fill the
	 * URL's date placeholder.
	 */
	public static String formatDateParamDashed(long time_in_ms){
		Calendar cal = Calendar.getInstance(App1.timezone);
		cal.setTimeInMillis(time_in_ms);
		if( cal.get(Calendar.HOUR_OF_DAY) < 5){
			 cal.setTimeInMillis(time_in_ms- 24 * 60 * 60 * 1000);
		}
		return String.format(Locale.US,"%1$d-%2$02d-%3$02d"
			, cal.get(Calendar.YEAR)
			, (cal.get(Calendar.MONTH) + 1)
			, cal.get(Calendar.DAY_OF_MONTH)
		);
	}
}
