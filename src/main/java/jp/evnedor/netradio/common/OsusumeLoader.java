/*
 * Downloads the recommendation XML on a background worker and keeps the parsed item list used for
 * matching. checkUpdate starts a download only if none is running and the list is missing or its
 * reload time has passed. The worker posts its result through env.handler to onDataLoaded, which
 * schedules the next load and swaps in the new list while reusing old item objects with equal
 * getHash values, so their match caches survive a refresh. getMatchList then runs each item's
 * cached match against the current play status.
 */
package jp.evnedor.netradio.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.WorkerBase;

import org.w3c.dom.Element;

// おすすめ番組情報のダウンロードを受け持つ
public class OsusumeLoader{
	static final LogCategory log = new LogCategory("OsusumeLoader");
	static final boolean DEBUG = false;
	
	final HelperEnv env;

	/**
	 * Null until the first successful download; osusume_next_load is the wall-clock time after
	 * which checkUpdate may fetch again.
	 */
	ArrayList<OsusumeInfo> osusume_list;
	long osusume_next_load;
	
	DataLoader loader;
	
	public OsusumeLoader(HelperEnv env){
		this.env = env;
	}
	
	/**
	 * Cancelling sets the worker's flag, so a result it has already posted is discarded instead of
	 * applied.
	 */
	public void dispose(){
		if(loader != null){
			loader.cancel();
		}
	}
	
	// 更新チェックをする
	public void checkUpdate(long now,String[] url_osusume){
		if(loader != null && loader.isAlive()){
			// NOP 多重にダウンロードを試みるケースがおすすめ情報には発生しそう
		}else if(osusume_list == null || now >= osusume_next_load){
			loader = new DataLoader(url_osusume);
			loader.start();
		}
	}
	
	public void clearMatchingCache(){
		if(osusume_list != null) for(OsusumeInfo item : osusume_list ){
			item.clearMatchingCache();
		}
	}
	
	/**
	 * Fills the caller's list with matching items and returns whether any matched; when there is
	 * no list or it is empty, it returns false and leaves the caller's list untouched.
	 */
	public boolean getMatchList(ArrayList<OsusumeInfo> list,PlayStatus st){
		if(osusume_list == null) return false;
		if(osusume_list.isEmpty()) return false;

		int ch_index = st.last_spec.station_index;
		// Station id and area are lowercased because parseItem lowercases the item's channel and
		// parseArea lowercases area entries.
		String cur_station = RadiruStation.STATION_LIST[ch_index].alarm_id.toLowerCase();
	
		long now = st.getPseudoTime();
		String cur_area = st.last_spec.area_id.toLowerCase();
		boolean is_playing = st.is_playing;
		
		list.clear();
		for(OsusumeInfo item : osusume_list){
			if( item.match(env.context,cur_station,cur_area,is_playing,now,true) ){
				list.add(item);
			}
		}
		
		return list.size() > 0;
	}
	
	/**
	 * A null list means failure: the old list is kept and a retry is allowed after 5 minutes,
	 * while a success waits 60 minutes.
	 */
	void onDataLoaded(ArrayList<OsusumeInfo> new_osusume_list){
		long cur_time = System.currentTimeMillis();
		
		if(new_osusume_list == null){
			osusume_next_load = cur_time + 5*60*1000;
		}else{
			osusume_next_load = cur_time + 60*60*1000;

			// 同じ番組がまだ生きてれば古い方を使う
			ArrayList<OsusumeInfo> old_osusume_list = osusume_list;
			osusume_list = new_osusume_list;
			
			// 素早く比較するためのハッシュ値がキーになったマップを作成
			if(old_osusume_list != null){
				HashMap<String,OsusumeInfo> item_by_hash = new HashMap<String,OsusumeInfo>();
				for(OsusumeInfo old_item : old_osusume_list){
					item_by_hash.put(old_item.getHash(),old_item);
				}
				int ie = osusume_list.size();
				for( int ii=0 ; ii<ie ; ++ii){
					OsusumeInfo new_item = osusume_list.get(ii);
					OsusumeInfo old_item = item_by_hash.get(new_item.getHash());
					if(old_item != null){
						// Keeping the old object preserves its v_nextCheck, cached result and wait
						// fields, so an unchanged item does not restart its timing.
						osusume_list.set(ii,old_item); // 生存フラグなどを引き継ぐため
					}else{
						new_item.v_wait = new_item.wait;
						new_item.v_expire  = 0;
					}
				}
			}else{
				int ie = osusume_list.size();
				for( int ii=0 ; ii<ie ; ++ii){
					OsusumeInfo new_item = osusume_list.get(ii);
					new_item.v_wait = new_item.wait;
					new_item.v_expire  = 0;
				}
			}
		}
	}
	
	public void onUIActivated(){
	}
	
	public void onUIDeactivated(){
	}

	/**
	 * Runs once per download: it fetches from the first URL list it was given, parses on the
	 * worker thread, and posts exactly one onDataLoaded call.
	 */
	class DataLoader extends WorkerBase {
		final AtomicBoolean bCancelled = new AtomicBoolean(false);
		final HTTPClient client = new HTTPClient(60000,10,"today",bCancelled);
		final String[] url_list;
		public DataLoader(String[] url_list){
			this.url_list = url_list;
		}
		@Override
		public void cancel(){
			bCancelled.set(true);
			client.cancel();
			notifyEx();
		}
		@Override
		public void run() {
			try{
				if(url_list == null || url_list.length == 0 ){
					log.e("missing url_list for %s","url_osusume");
				}else{
					// おすすめ情報のXMLを取得
					client.no_cache = false;
					// A root element that is not "osusume" makes parseList return null, which
					// onDataLoaded treats as a failure.
					Element e = client.getXML(RadiruConfig.getCacheDir(env.context),url_list);
	
					if( e != null ){
						final ArrayList<OsusumeInfo> list = OsusumeInfo.parseList(e);
						env.handler.post(new Runnable(){
							@Override
							public void run() {
								if(bCancelled.get()) return;
								onDataLoaded(list);
							}
						});
						// Returning here skips the failure post below, so a success never also
						// triggers onDataLoaded(null).
						return;
					}else{
						log.e("http error: %s",client.last_error);
					}
				}
			}catch(Throwable ex){
				ex.printStackTrace();
			}
			
			// 失敗
			env.handler.post(new Runnable(){
				@Override
				public void run() {
					// Reached after a missing URL list, an HTTP failure or any exception.
					if(bCancelled.get()) return;
					onDataLoaded(null);
				}
			});
		}
		
	}
}
