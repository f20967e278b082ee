/*
 * Fetches the detail record of one broadcast event for an area, station and event id. get builds
 * candidate URLs from configuration and returns a cached result only when it holds data. Otherwise
 * it downloads the JSON, keeps the first parsed program as data, and stores the result, success or
 * failure, under the first URL.
 */
package jp.evnedor.netradio.loader;

import java.util.ArrayList;

import jp.galdenia.util.HTTPClient;
import jp.evnedor.netradio.RadiruProgram;
import jp.evnedor.netradio.common.HelperEnv;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruStation;

public class ProgramDetailLoader extends LoaderBase{
	static final boolean DEBUG = false;

	public static class Params{
		public RadiruArea area;
		public RadiruStation station;
		public long date;
		public String event_id;
	}
	public ProgramDetailLoader(HelperEnv env){
		super(env);
	}

	public LoadRequest addRequest(RadiruArea area,RadiruStation station,long date,String event_id,LoadCallback callback){
		Params params = new Params();
		params.area = area;
		params.station = station;
		params.date = date;
		params.event_id = event_id;
		return addRequest(params, callback);
	}

	
	
	@Override protected LoadResult get(final HTTPClient client,final LoadRequest request ){
		final Params p = (Params)request.params;

		final String area = p.area.sche_id;
		final String service = RadiruStation.convertServiceIdRadiru2Nhk(p.station.prog_id);

		final String[] url_list = RadiruConfig.getURLList(env.context,RadiruConfig.KEY_URL_AREA_SCHE_DETAIL
			,"${level}" ,"4"
			,"${area}"  ,area
			,"${service}",service
			,"${id}",p.event_id
		);
		// With no URL configured, the error result is returned without being cached.
		if( url_list==null || url_list.length == 0){
			return new LoadResult(p, "設定エラー");
		}

		{
			LoadResult result = cache_map.get(url_list[0]);
			// Cached error results are ignored, so a failed lookup is retried on the next request.
			if( result != null && result.data != null ){
				return result;
			}

			// 新しい結果を作る
			result = new LoadResult(p);
			try{
				client.no_cache= false;

				// URLからデータを取得
				final String json_string = client.getString(url_list);
				if( json_string == null ){
					result.error = client.last_error;
				}else{
					final ArrayList<RadiruProgram> list = RadiruProgram.parseProgramListJson(json_string);
					// A null or empty parsed list counts as a data error.
					if( list == null || list.size() == 0){
						result.error = "データエラー";
					}else{
						result.data = list.get(0);
					}
				}
			}catch(Throwable e){
				e.printStackTrace();
				result.error = formatError(e);
			}finally{
				// Runs after success, error or exception alike, so an error result replaces any
				// earlier entry under this key.
				cache_map.put(url_list[0], result);
			}
			return result;
		}
		
	}


	@Override
	protected int getCacheMax(){
		return 30;
	}
}
