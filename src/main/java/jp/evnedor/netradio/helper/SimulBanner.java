/*
 * Downloads a banner XML document on a background thread, turns each `data` element into
 * SimulBanner records keyed by content id, and stores them as JSON in a private SharedPreferences
 * file together with the reload interval. `getSimulBanner` and `getInterval` later read back from
 * that same store, so they only see data once a download has been parsed and applied. Callback
 * methods run on the worker thread, not on the UI thread.
 */
package jp.evnedor.netradio.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.TextUtil;
import jp.evnedor.netradio.common.RadiruConfig;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SimulBanner{
	
	private String contentsid;
	private String banner;
	private String link;
	private String alt;
	
	public void setContentsid(String contentsid){
		this.contentsid = contentsid;
	}
	public String getContentsid(){
		return contentsid;
	}
	
	public void setBanner(String banner){
		this.banner = banner;
	}
	public String getBanner(){
		return banner;
	}

	public void setLink(String link){
		this.link = link;
	}
	public String getLink(){
		return link;
	}

	public void setAlt(String alt){
		this.alt = alt;
	}
	public String getAlt(){
		return alt;
	}

	/**
	 * Private, so instances come only from parsing; Gson still rebuilds them from stored JSON in
	 * getSimulBanner.
	 */
	private SimulBanner(String contentsid, String banner, String link, String alt){
		setContentsid(contentsid);
		setBanner(banner);
		setLink(link);
		setAlt(alt);
	}
	
	private static final String PREF_KEY = "simul_banner";
	private static final int HTTP_TIMEOUT = 30 * 1000;
	private static final int HTTP_RETRY_COUNT = 10;
	
	
	/**
	 * Falls back to 60000 ms until a download has stored a `reload_interval` value.
	 */
	public static long getInterval(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		return pref.getLong("reload_interval", 60*1000);
	}
	
	public static void downloadSimulBannerData(final Context context, final Callback callback){
		// バナーデータありませんの場合がある
		new Thread(new Runnable() {
			@Override
			public void run() {
				AtomicBoolean cancel_flag = new AtomicBoolean(false);
				HTTPClient http = new HTTPClient(HTTP_TIMEOUT, HTTP_RETRY_COUNT, "simul-banner", cancel_flag);
				File file = http.getFile( RadiruConfig.getCacheDir(context), RadiruConfig.getConfigL(context, "url_simul_banner") );
				if(file != null) {
					Element _banners;
					try {
						_banners = TextUtil.xml_document(file);
					}catch(Throwable e){
						if(callback != null) callback.onError();
						return;
					}
					if("banners".equals(_banners.getNodeName())) {
						SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
						SharedPreferences.Editor e = pref.edit();
						// The clear only takes effect at apply(), so a parse that throws below
						// leaves the previously stored banners untouched; a successful parse
						// replaces them all, dropping ids no longer listed.
						e.clear();

						// reload_intervalの値を読み、デフォルト60秒にする
						String reload_interval = _banners.getAttribute("reload_interval");
						long interval = 60*1000;
						try{
							// The attribute is stored as-is in milliseconds; a missing or
							// non-numeric attribute makes Long.valueOf throw and leaves the 60000
							// default.
							interval = Long.valueOf(reload_interval);
						}catch(Exception ex){
						}
						
						try{

							e.putLong("reload_interval", interval);
							
							NodeList sub_list = _banners.getChildNodes();
							int length = sub_list.getLength();
							for(int i = 0;i<length;i++){
								Node sub = sub_list.item(i);
								if("data".equals(sub.getNodeName())){
									
									String contentsid = null;
									String banner = "";
									String link = "";
									String alt = "";

									NodeList data = sub.getChildNodes();
									int cnt_data = data.getLength();
									for(int j = 0; j < cnt_data; j++){
										Node s2 = data.item(j);
										String name = s2.getNodeName();
										if("contentsid".equals(name)){
											// A child element with no text node makes
											// getFirstChild() null and throws here, which lands in
											// the catch below and reports onError.
											contentsid = s2.getFirstChild().getNodeValue();
										}else if("banner".equals(name)){
											banner = addHttps( s2.getFirstChild().getNodeValue() );
										}else if("link".equals(name)){
											link= addHttps( s2.getFirstChild().getNodeValue() );
										}else if("alt".equals(name)){
											alt= s2.getFirstChild().getNodeValue();
										}
									}
									// A data element without a contentsid is skipped, since there
									// would be no key to store it under.
									if(contentsid != null) {
										// 複数のコンテンツIDを返す場合がある
										// 複数IDをカンマ区切り
										// これをpreferenceに個別に保存しなおす
										String[] ids = contentsid.split(",");
										for(String id : ids){
											id = id.trim();
											SimulBanner b = new SimulBanner(id,banner,link,alt);
											e.putString(
												id
												, new Gson().toJson(b)
											);
										}
									}
									
								}
							}
							e.apply();
							if(callback != null) callback.onSuccess(); 
							
						}catch(Throwable ex){
							ex.printStackTrace();
							if(callback != null)callback.onError(); // データフォーマットとかあやしい
						}
					}else{
						// バナーデータありませんの場合がある
						if(callback != null)callback.onError(); // データフォーマットとかあやしい
					}
				}
			}
		}).start();

	}

	public interface Callback{
		void onSuccess();
		void onError();
	};
	
	/**
	 * Returns null both for an unknown id and when the stored JSON cannot be parsed.
	 */
	public static SimulBanner getSimulBanner(Context context, String contentsid){
		SimulBanner banner = null;
		try{
			SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

			String sv = pref.getString(contentsid, null);
			if(sv == null) return null;
			Gson gson = new Gson();
			banner = gson.fromJson(sv, SimulBanner.class);
		}catch(Throwable e){
		}

		return banner;
	}

	private static String addHttps(String base_url) {
		if( base_url == null ) return null;
		if( base_url.matches("^//.+") ) return "https:"+base_url;
		return base_url;
	}

}
