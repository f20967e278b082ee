/*
 * Holds the preference key names and server URLs for app settings, and turns a downloaded settings
 * XML into SharedPreferences entries. parseSetting reads top-level config and area elements
 * through parseConfig1 and parseArea into one map from key to value list. It checks that map
 * against check_list and the per-area stream keys, and writes only when no error was found. Each
 * key is saved as its Uri-encoded values joined by '&', and the area list is saved as JSON.
 * getConfigL, getConfig1, getInt, getLong, getURLList and the area lookups decode those strings
 * back, keeping decoded arrays in static maps keyed by the stored string. Area-scoped keys carry
 * the "area!<id>!" prefix on both the write and the read paths.
 */
package jp.evnedor.netradio.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.galdenia.util.LogCategory;
import jp.galdenia.util.TextUtil;
import jp.galdenia.util.UIUtil;
import jp.evnedor.netradio.R;

import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// 各種のURLや表示文字列などアプリの設定一式
@SuppressWarnings({"SameParameterValue"})
public class RadiruConfig {

	// 開発者モード
	public static final boolean DEVELOPER_MODE = false;
	static final String debug_md5 = "3062aa24cccf23eefd78c8bc9a63f560";

	private static final String AA_CONFIG_PRD = "ADBMobileConfig_nhkonlineprd.json";
	private static final String AA_CONFIG_DEV = "ADBMobileConfig_nhkonlinedev.json";
	// AA RSID(アプリケーションID)
	public static final String AA_RSID = "YOUR_AA_RSID_PRD"; //固定値
	private static final String AA_RSID_PRD = "YOUR_AA_RSID_PRD"; //本番
	private static final String AA_RSID_DEV = "YOUR_AA_RSID_DEV"; //検証
	public static final String AA_SERVER = "mtcs.broadcaster.example"; //本番検証共通
	public static final String AA_CONFIG = AA_CONFIG_PRD; //固定値
	public static final String AA_TRACKER_CONFIG = "TrackerConfig.json"; //固定値
	public static final String AA_SCREEN_MAP = "screen-map.json"; //固定値
	
	// config_url is same in both production enviroment and develop enviroment.
	public static final String URL_SERVICE_XML = RadiruConfigDependency.URL_SERVICE_XML;
	public static final String URL_CONFIG1 = RadiruConfigDependency.URL_CONFIG_RC1;
	public static final String URL_CONFIG2 = RadiruConfigDependency.URL_CONFIG_RC2;

	// 利用規約の同意関連
	public static final String KEY_LAST_AGREEMENT = "last_agreement"; // 固定値
	public static final String KEY_AGREEMENT_PREAMBLE = "agreement_preamble"; // 固定値
	public static final String KEY_URL_AGREEMENT = "url_agreement"; // 固定値
	public static final String KEY_AGREEMENT_TITLE = "agreement_title"; // 固定値
	
	// サーバ時刻との差
	public static final String KEY_TIME_DELTA = "time_delta"; // 固定値
	
	public static final String KEY_AA_POLICY_VERSION = "aa_policy_version"; // 固定値
	public static final String KEY_AA_OPT_IN_ENABLE = "aa_opt_in_enable"; // 固定値
	public static final String KEY_AA_INTERVAL = "aa_interval"; // 固定値
	
	// 初回のエリア選択が済んだかどうか
	public static final String KEY_INITIAL_AREA_SELECT_DONE = "initial_area_select_done"; // 固定値
	
	// 最後に再生したアラーム
	public static final String KEY_LAST_ALARM_PLAYED = "last_alarm_played"; // 固定値
	public static final String KEY_LAST_ALARM_PLAYED_SELECTOR_INDEX = "last_alarm_played_selector_index"; // 固定値
	// 最後に表示した局
	public static final String KEY_LAST_SHOW_STATION = "last_show_station"; // 固定値 
	public static final String KEY_LAST_SHOW_STATION_CHANGED = "last_show_station_changed"; // 固定値
	public static final String KEY_LAST_SPEC_TIME = "spec_time"; // 固定値

	// prefs：最後に選択したエリアと局のインデックス番号
	public static final String KEY_LAST_AREA_ID = "area_id"; // 固定値
	public static final String KEY_LAST_AREA_NAME = "area_name"; // 固定値
	public static final String KEY_LAST_STATION_INDEX = "station_idx"; // 固定値
	
	// エリア一覧
	public static final String KEY_AREA_LIST = "area_list"; // 固定値
	
	// オフタイマーの秒数
	public static final String KEY_OFFTIMER_SECONDS = "offtimer_seconds"; // 固定値
	
	// アラーム回数の上限
	public static final String KEY_ALARM_COUNT_MAX ="alarm_count_max"; // 固定値
	
	// カスタムURLのプレフィクス
	public static final String KEY_CUSTOM_URL_PREFIX = "custom_url_prefix"; // 固定値
	
	// Facebook
    public static final String KEY_FACEBOOK_DESCRIPTION = "facebook_description"; // 固定値
	public static final String KEY_FACEBOOK_PICTURE = "facebook_picture"; // 固定値
	
	// メールの件名
    public static final String KEY_EMAIL_SUBJECT_PROGRAM = "email_subject_program"; // 固定値
	public static final String KEY_EMAIL_SUBJECT_NOW = "email_subject_now"; // 固定値

	// PCMバッファの初期値
    public static final String KEY_PCM_INITIAL_BUFFER = "pcm_initial_buffer"; // 固定値

	// 各種URL , タブレット用
	public static final String KEY_URL_APP_INFO_ABOUT = "url_app_info_about"; // 固定値
	public static final String KEY_URL_APP_INFO_ABOUT_TABLET = "url_app_info_about_tablet"; // 固定値
	
	public static final String KEY_URL_APP_INFO_RADIRU = "url_app_info_radiru"; // 固定値
	public static final String KEY_URL_APP_INFO_RADIRU_TABLET = "url_app_info_radiru_tablet"; // 固定値
	
	public static final String KEY_URL_APP_INFO_HOWTO = "url_app_info_howto"; // 固定値
	public static final String KEY_URL_APP_INFO_HOWTO_TABLET = "url_app_info_howto_tablet"; // 固定値
	
	public static final String KEY_URL_APP_INFO_FAQ = "url_app_info_faq"; // 固定値
	public static final String KEY_URL_APP_INFO_FAQ_TABLET = "url_app_info_faq_tablet"; // 固定値
	
	public static final String KEY_URL_APP_INFO_PRIVACY_POLICY = "url_app_info_privacy_policy"; // 固定値
	public static final String KEY_URL_APP_INFO_PRIVACY_POLICY_TABLET = "url_app_info_privacy_policy_tablet"; // 固定値
	
	public static final String KEY_URL_APP_INFO_INFORMATION = "url_app_info_information"; // 固定値
	public static final String KEY_URL_APP_INFO_INFORMATION_TABLET = "url_app_info_information_tablet"; // 固定値
	// 利用規約
	public static final String KEY_URL_APP_INFO_KIYAKU = "url_app_info_kiyaku"; // 固定値
	public static final String KEY_URL_APP_INFO_KIYAKU_TABLET = "url_app_info_kiyaku_tablet"; // 固定値
	
	// PR area
	public static final String KEY_URL_PR_AREA = "radiru_pr_area"; // 固定値
	
	public static final String KEY_URL_LIVECHECK = "url_livecheck"; // 固定値
	public static final String KEY_URL_AREACHECK = "url_areacheck"; // 固定値

	// お知らせバッジ関連
	public static final String KEY_URL_INFO_BADGE = "url_info_badge"; // 固定値
	public static final String KEY_INFO_BADGE_UPDATE_TIME = "info_badge_update_time"; // 固定値
	public static final String KEY_INFO_BADGE_CHECK_COOL_TIME = "info_badge_check_cool_time"; // 固定値
	public static final String KEY_INFO_BADGE_SHOWN_TIME = "info_badge_shown_time"; // 固定値

	public static final String KEY_URL_VERSION = "url_version"; // 固定値
	// These three keys are not final because the static block below may swap them for their
	// old-format names.
	public static String KEY_URL_AREA_NOA = "url_area_noa";
	public static String KEY_URL_AREA_SCHE_DAY = "url_area_sche_day";
	public static String KEY_URL_AREA_SCHE_DETAIL = "url_area_sche_detail";
	// API 21未満では旧形式のキーを使う
	static {
		// Static initializers run in textual order, so this runs before check_list is built;
		// check_list and every reader then use the swapped names on API levels below 21.
		if (Build.VERSION.SDK_INT < 21) {
			KEY_URL_AREA_NOA = "url_area_noa_old";
			KEY_URL_AREA_SCHE_DAY = "url_area_sche_day_old";
			KEY_URL_AREA_SCHE_DETAIL = "url_area_sche_detail_old";
		}
	}
	
	// トップページヘッダー画像
	public static final String KEY_URL_TOP_HEADER = "url_top_header"; // 固定値
	// おすすめ番組表のURL
	public static final String KEY_URL_OSUSUME = "url_osusume"; // 固定値
	public static final String KEY_URL_OSUSUME_TABLET = "url_osusume_tablet"; // 固定値
	// バナーのURL
	public static final String KEY_URL_BANNER = "url_banner"; // 固定値
	// オンデマンドの索引URL
	public static final String KEY_URL_ONDEMAND_NEW = "url_ondemand_index_new"; // 固定値
	public static final String KEY_URL_ONDEMAND_HOUSOUBI = "url_ondemand_index_housoubi"; // 固定値
	public static final String KEY_URL_ONDEMAND_GENRE = "url_ondemand_index_genre"; // 固定値
	public static final String KEY_URL_ONDEMAND_50ON = "url_ondemand_index_50on"; // 固定値

	// 番組情報の画像ダウンロード
	public static final String KEY_URL_LIVE_PROGRAM_IMAGE = "url_live_program_image"; // 固定値

	// v5デザインの色
	public static final String KEY_V5_COLOR1 = "v5_color1"; // 固定値
	// v5デザインの画像
	public static final String KEY_URL_V5_IMAGE1 = "url_v5_image1"; // 固定値

	// サイマル放送のバナー
	public static final String KEY_URL_SIMUL_BANNER = "url_simul_banner"; // 固定値

	// エリアチェック失敗時のボタン
	public static final String KEY_AREA_CHECK_FAILED_BUTTON_TEXT = "area_check_failed_button_text"; // 固定値
	public static final String KEY_AREA_CHECK_FAILED_URL = "area_check_failed_button_url"; // 固定値
	public static final String KEY_AREA_CHECK_FAILED_URL_TABLET = "area_check_failed_button_url_tablet"; // 固定値

	public static HashMap<String,String> getDebugData(){
		return null;
	}
	
	// 設定XMLのURL
	public static String[] get_config_url(HelperEnv env, boolean is_dev){
		return new String[]{ RadiruConfigDependency.URL_CONFIG_RC1, RadiruConfigDependency .URL_CONFIG_RC2};
	}
	
	//////////////////////////////////////////////
	
	static class ParamChecker {
		String key;
		int mode=CHECK_NUMBER;
		ParamChecker(String key,int mode){
			this.key = key;
			this.mode = mode;
		}
	}
	// Modes read by check(). CHECK_NUMBER needs exactly one base-10 int. CHECK_TEXT needs exactly
	// one value of any content. CHECK_URL accepts any number of values, but at least one, each
	// non-blank and without surrounding whitespace.
	static final int CHECK_NUMBER = 0;
	static final int CHECK_TEXT = 1;
	static final int CHECK_URL = 2;
	// XMLにあるべきキーの定義
	static final ParamChecker check_list[] = {
		new ParamChecker(KEY_URL_AREACHECK, CHECK_URL),
		new ParamChecker(KEY_URL_LIVECHECK, CHECK_URL),
		new ParamChecker(KEY_URL_VERSION, CHECK_URL),
		new ParamChecker(KEY_URL_AREA_NOA, CHECK_URL),
		new ParamChecker(KEY_URL_AREA_SCHE_DAY, CHECK_URL),
		new ParamChecker(KEY_URL_AREA_SCHE_DETAIL, CHECK_URL),
		new ParamChecker(KEY_URL_OSUSUME, CHECK_URL),
		new ParamChecker(KEY_ALARM_COUNT_MAX, CHECK_NUMBER),
		new ParamChecker(KEY_CUSTOM_URL_PREFIX, CHECK_URL),
		
        new ParamChecker(KEY_FACEBOOK_DESCRIPTION, CHECK_TEXT),
		new ParamChecker(KEY_EMAIL_SUBJECT_NOW, CHECK_TEXT),
		new ParamChecker(KEY_EMAIL_SUBJECT_PROGRAM, CHECK_TEXT),

		new ParamChecker(KEY_PCM_INITIAL_BUFFER, CHECK_NUMBER),
		
		new ParamChecker(KEY_URL_APP_INFO_ABOUT, CHECK_URL),
		new ParamChecker(KEY_URL_APP_INFO_ABOUT_TABLET, CHECK_URL),
		new ParamChecker(KEY_URL_APP_INFO_RADIRU, CHECK_URL),
		new ParamChecker(KEY_URL_APP_INFO_RADIRU_TABLET, CHECK_URL),
		new ParamChecker(KEY_URL_APP_INFO_HOWTO, CHECK_URL),
		new ParamChecker(KEY_URL_APP_INFO_HOWTO_TABLET, CHECK_URL),
		new ParamChecker(KEY_URL_APP_INFO_FAQ, CHECK_URL),
		new ParamChecker(KEY_URL_APP_INFO_FAQ_TABLET, CHECK_URL),
		new ParamChecker(KEY_URL_APP_INFO_PRIVACY_POLICY, CHECK_URL),
		new ParamChecker(KEY_URL_APP_INFO_PRIVACY_POLICY_TABLET, CHECK_URL),
		new ParamChecker(KEY_URL_APP_INFO_INFORMATION, CHECK_URL),
		new ParamChecker(KEY_URL_APP_INFO_INFORMATION_TABLET, CHECK_URL),
		new ParamChecker(KEY_URL_APP_INFO_KIYAKU, CHECK_URL),
		new ParamChecker(KEY_URL_APP_INFO_KIYAKU_TABLET, CHECK_URL),
		
		new ParamChecker(KEY_URL_TOP_HEADER, CHECK_URL),
		new ParamChecker(KEY_URL_INFO_BADGE, CHECK_URL),
		
		new ParamChecker(KEY_URL_BANNER, CHECK_URL),
		new ParamChecker(KEY_URL_ONDEMAND_NEW, CHECK_URL),
		new ParamChecker(KEY_URL_ONDEMAND_HOUSOUBI, CHECK_URL),
		new ParamChecker(KEY_URL_ONDEMAND_GENRE, CHECK_URL),
		new ParamChecker(KEY_URL_ONDEMAND_50ON, CHECK_URL),
			
	};
	// Appends one message per problem to sb instead of stopping, so one call can add several
	// lines; parseSetting treats any non-empty sb as failure. A mode other than the three
	// constants appends nothing.
	static void check( Context context,StringBuffer sb, HashMap<String,ArrayList<String>> params , int mode, String key){
		ArrayList<String> data = params.get(key);
		// A key that is absent gets only the missing message, and none of the mode checks run.
		if( data == null ){	
			appendLine(sb,context.getString( R.string.error_config_missing, key));
			return;
		}
		switch( mode ){
		case CHECK_URL:
			// An empty list is reported here, and the loop below then adds nothing more.
			if( data.size() == 0 ){
				appendLine(sb,context.getString( R.string.error_config_no_values, key));
			}
			for( String value : data ){
				String trimmed = value.trim();
				if( trimmed.length() == 0 ){
					appendLine(sb,context.getString( R.string.error_config_value_empty, key));
				}else{
					// 前後に空白を含む値はエラー
					if( ! value.equals(trimmed) ){
						appendLine(sb,context.getString( R.string.error_config_value_invalid_space, key));
					}
				}
			}
			break;
		case CHECK_NUMBER :
			// Two values such as "1" and "x" give both a not-single line and a not-number line for
			// "x".
			if( data.size() != 1 ){
				appendLine(sb,context.getString( R.string.error_config_not_single, key));
			}
			for( String value : data ){
				try{
					// Values like "12a" or "" throw here and are reported together with the
					// offending value.
					Integer.parseInt(value,10);
				}catch(Throwable ex){
					appendLine(sb,context.getString( R.string.error_config_value_not_number, key,value));
				}
			}
			break;
		case CHECK_TEXT :
			if( data.size() != 1 ){
				appendLine(sb,context.getString( R.string.error_config_not_single, key));
			}
			break;
		}
	}
	// A newline goes only between entries, so the result has no leading or trailing newline.
	static void appendLine(StringBuffer sb,String data){
		if( sb.length()> 0 ) sb.append( "\n" );
		sb.append( data );
	}

	static final LogCategory log = new LogCategory("RRConfig");
	
	// 設定の取得
	public static String[] getConfigL(Context context,String key){
		SharedPreferences pref = UIUtil.pref( context );
		String data = pref.getString(key,null);
		if( data == null ){
			log.e("missing configuration: %s", key);
			
			Map<String,?> al = pref.getAll();
			for( Map.Entry<String,?> entry : al.entrySet() ){
				log.d("entry=%s,data=%s",entry.getKey(),entry.getValue());
			}
			
			return null;
		}
		// Cached arrays are shared between callers, so a caller that modifies the returned array
		// changes what later calls get for the same stored string.
		synchronized (decode_cache) {
			String[] ret = decode_cache.get(data);
			if( ret == null ){
				ArrayList<String> list = new ArrayList<String>();
				int data_length = data.length(); 
				int pos =0;
				while( pos < data_length ){
					// Splits on '&' and decodes each piece, undoing parseSetting's encoding:
					// "a%26b&c" becomes ["a&b", "c"], because a '&' inside a value was stored as
					// %26.
					int end = data.indexOf('&',pos);
					if( end == -1 ) end = data_length;
					String value = data.substring(pos, end);
					list.add( Uri.decode( value ));
					pos = end + 1;
				}
				ret = list.toArray(new String[list.size()]);
				decode_cache.put(data,ret);
			}
			return ret;
		}
	}
	// Both caches are keyed by the stored string, so newly saved data gets a new entry; nothing in
	// this class removes entries.
	static final HashMap<String,String[]> decode_cache= new HashMap<String,String[]>();
	// Guarded by the decode_cache lock in getAreaList, not by its own monitor.
	static HashMap<String,RadiruArea[]> decode_cache_area= new HashMap<String,RadiruArea[]>();
	public static String getConfig1(Context context,String key){
		String[] data = getConfigL(context,key);
		// Gives the first stored value, or null when the key is missing or holds no values.
		return data != null && data.length >= 1 ? data[0] : null;
	}
	public static int getInt(Context context,String key, int default_value){
		try{
			// A missing key makes getConfig1 return null, and parseInt then throws; missing and
			// non-numeric values both end in default_value.
			return Integer.parseInt( getConfig1(context,key),10);
		}catch(Throwable ignored){
		}
		return default_value;
	}
	public static long getLong(Context context,String key, long default_value){
		try{
			return Long.parseLong( getConfig1(context,key),10);
		}catch(Throwable ignored){
		}
		return default_value;
	}
	
	// URL用の設定アクセス：値をリストで返す
	// params: old,new, old,new,old,new..
	public static String[] getURLList( Context context,String key,String ... params){
		
		String[] source_list = getConfigL(context,key);
		if( source_list == null ) return null;
		String[] dest_list = new String[source_list.length];
		
		int i=0;
		int source_list_length = source_list.length;
		while( i < source_list_length){
			String dest = source_list[i];
			// The bound params.length-1 makes an unpaired last argument be ignored.
			for(int j=0;j<params.length-1;j+=2){
				dest = dest.replace(params[j],params[j+1]);
			}
			dest_list[i] = dest;
			++i;
		}
		return dest_list;
	}
	
	public static String[] getAreaConfigL(Context context,RadiruArea area,String key){
		// Builds the same "area!<id>!<key>" form that parseArea uses when storing area-scoped
		// configs.
		return getConfigL( context,  "area!"+ area.id +"!"+key);
	}
	public static String getAreaConfig1(Context context,RadiruArea area,String key){
		return getConfig1( context,  "area!"+ area.id +"!"+key);
	}
	public static RadiruArea[] getAreaList(Context context){
		SharedPreferences pref = UIUtil.pref( context );
		String data = pref.getString(KEY_AREA_LIST,null);
		if( data == null ){
			log.e("missing configuration: %s", KEY_AREA_LIST);
			return null;
		}
		synchronized (decode_cache){
			RadiruArea[] area = decode_cache_area.get(data);
			if( area == null ){
				try{
					// A JSON failure returns null without caching, so the next call tries the
					// decode again.
					area = RadiruArea.decodeJSON( data );
					decode_cache_area.put(data, area);
				}catch(JSONException ex){
					log.e("cannot decode area_list!");
					return null;
				}
			}
			return area;
		}
	}
	// エリア取得
	public static RadiruArea findArea(Context context, String area_id ){
		RadiruArea[] arealist = RadiruConfig.getAreaList( context );
		RadiruArea  default_value =null;
		if( arealist != null ){
			for( RadiruArea area : arealist ){
				if( area.is_default ){
					default_value = area;
				}
				if( area.id.equals(area_id)){
					return area;
				}
			}
		}
		return default_value;
	}
																
	/**
	 * 該当するものがなければnull
	 */
	public static RadiruArea findAreaExact(Context context, String area_id ){
		RadiruArea[] arealist = RadiruConfig.getAreaList( context );
		if( arealist != null ){
			for( RadiruArea area : arealist ){
				if( area.id.equals(area_id)){
					return area;
				}
			}
		}
		return null;
	}
	static final HashMap<String,RadiruArea> findAreaCached_cache
	= new HashMap<String,RadiruArea>();
	
	public static RadiruArea findAreaCached(Context context, String area_id ){
		// A null id is mapped to a fixed key so the default-area result is cached like any other.
		// findArea then matches no id and falls back to the default area.
		if( area_id == null ) area_id = "want_default_area";
		
		synchronized (findAreaCached_cache) {
			RadiruArea area = findAreaCached_cache.get( area_id );
			if( area == null ){
				area = findArea( context , area_id );
				// A null result is not cached, so later calls look the area up again.
				if( area == null ){
					return null;
				}
				findAreaCached_cache.put(area_id, area);
			}
			return area;
		}
	}

	
	/////////////////////////////////////////
	
	public static File getCacheDir( Context context ){
		// Resolves "xml_cache" inside the app's private files directory via
		// Context.getFileStreamPath.
		return context.getFileStreamPath("xml_cache");
	}
	public static void sweep_cache(Context context){
		File dir = getCacheDir(context);
		long now = System.currentTimeMillis();
		// Ten days is 864,000,000 ms; the 1000L factor makes the product a long.
		long threshold = 10 * 24 * 3600 * 1000L;
		int n =0;
		String[] names = dir.list();
		// File.list() returns null when the directory does not exist yet; an empty array lets the
		// loop simply do nothing.
		if( names == null ) names = new String[0];
		for( String name : names ){
			File file = new File(dir,name);
			// Only plain files older than the threshold are removed; subdirectories are left
			// alone.
			if(file.isFile() && (now - file.lastModified()>threshold )){
				++n;
				file.delete();
			}
		}
		log.d("sweep xml cache: %d",n);
	}
	
	// XMLから設定値を読む。失敗したらエラー文字列。成功はnull
	private static String parseConfig1(Context context, HashMap<String,ArrayList<String>>  params
	,	Node item
	,	String key_prefix // 「area!XXX!」みたいな感じ
	) {
		// Records one config element's values under key_prefix plus its trimmed "key" attribute.
		// Returns null on success, or an error string for a missing, blank or duplicate key.
		NamedNodeMap attrs = item.getAttributes();
		String key = TextUtil.getAttrValue( attrs, "key" );
		if( key == null) return context.getString(R.string.error_config_key_missing);
		key = key.trim();
		if( key.length() == 0 ) return context.getString(R.string.error_config_key_missing);
		
		key = key_prefix + key;
		
		// The prefix keeps a top-level "x" apart from an area-level "area!A!x", so only repeats
		// within the same scope count as duplicates.
		if( params.containsKey(key)) return context.getString(R.string.error_config_key_duplicate,key);
		ArrayList<String> list = new ArrayList<String>();
		// The list is registered before its children are read. A config with no values then
		// reaches check() as "no values" rather than "missing".
		params.put(key, list);

		NodeList children = item.getChildNodes();
		int count = children.getLength();
		for( int i=0 ; i < count ; ++i ){
			Node child = children.item(i);
			String name = child.getNodeName();
			if( "value".equals(name) ){
				NamedNodeMap ca = child.getAttributes();
				String text = TextUtil.getAttrValue(ca,"text");
				// A value element without a text attribute is skipped, and children not named
				// "value" are ignored.
				if( text != null){
					list.add(text);
				}
			}
		}
		return null;
	}
	private static RadiruArea parseArea(Context context, HashMap<String,ArrayList<String>> params
	,	Node item  ) {

		// <area id="..." name="..." noa_id="..." sche_id="..." default="1">
		RadiruArea area = new RadiruArea();
		NamedNodeMap na = item.getAttributes();
		area.id = TextUtil.getAttrValue(na,"id");
		area.name = TextUtil.getAttrValue(na,"name");
		area.noa_id = TextUtil.getAttrValue(na,"noa_id");
		area.sche_id = TextUtil.getAttrValue(na,"sche_id");
		area.is_default = "1".equals(TextUtil.getAttrValue(na,"default"));

		String area_key_prefix = "area!"+ area.id +"!";
		NodeList children = item.getChildNodes();
		int count = children.getLength();
		for( int i=0 ; i < count ; ++i ){
			Node child = children.item(i);
			String name = child.getNodeName();
			if( "config".equals(name) )
			{
				// エリア別の設定
				String error = parseConfig1(context, params, child, area_key_prefix );
				if( error != null ){
					// parseSetting catches the exception and records its message; the area is then
					// not added to its list.
					throw new RuntimeException(error);
				}
			}
		}

		return area;
	}

	// Returns null on success, or the newline-joined error messages. Preferences are written only
	// when no error at all occurred. A server_time of Long.MAX_VALUE means no time delta is
	// stored.
	public static String parseSetting( Context context,File file, long server_time ){
		Element root;
		try{
			root = TextUtil.xml_document(file);
		}catch( Throwable ex ){
			// Any failure to read or parse the file gives the single data_error message.
			log.d("parseSetting: fail to parse xml: %s",ex.getMessage());
			return context.getString(R.string.data_error);
		}
		StringBuffer sb = new StringBuffer();
		HashMap<String,ArrayList<String>> params = new HashMap<String,ArrayList<String>>();
		ArrayList<RadiruArea> arealist = new ArrayList<RadiruArea>();
		// 設定の解析
		{
			NodeList children = root.getChildNodes();
			int count = children.getLength();
			for( int i=0 ; i < count ; ++i ){
				Node child = children.item(i);
				String child_name = child.getNodeName();
				// Root children other than config and area, including text nodes, are ignored.
				if( "config".equals(child_name) )
				{
					String error = parseConfig1(context, params, child, "" );
					if( error != null ) appendLine(sb,error);
				}else if( "area".equals(child_name) )
				{
					try{
						arealist.add(parseArea(context,params,child));
					}catch( RuntimeException ex ){
						appendLine(sb,ex.getMessage());
					}
				}
			}
		}
		// 各種キーの存在チェック
		ParamChecker chk_array[] = check_list;
		// Top-level keys are checked against check_list; keys present in params but not listed are
		// still saved without any check.
		for( ParamChecker chk : chk_array){
			check( context, sb,params,chk.mode,chk.key);
		}
		// arearも全部のキーをチェックする
		if( arealist.size() == 0 ){
			appendLine(sb, context.getString(R.string.error_config_area_empty));
		}else
		{
			for( RadiruArea area : arealist ){
				// An area with a blank attribute gets one message, and its station URLs are
				// skipped.
				if(    area.id == null       ||  area.id.trim().length()==0   
					|| area.name == null     ||  area.name.trim().length()==0
					|| area.noa_id == null   ||  area.noa_id.trim().length()==0
				   	|| area.sche_id == null  ||  area.sche_id.trim().length()==0
				) {
					appendLine(sb, context.getString(R.string.error_config_area_attr));
					continue;
				}
				log.d("area %s %s %s %s",area.id,area.name,area.noa_id,area.sche_id);

				String area_key_prefix = "area!"+ area.id +"!";
				// Every station except the R2 ones needs a URL config per area, under a key such
				// as "area!<id>!" followed by that station's key_url_hls.
				for( RadiruStation st: RadiruStation.STATION_LIST ){
					if(! st.isR2() )
						check( context, sb, params, CHECK_URL, area_key_prefix + st.key_url_hls );
				}
			}
		}
		
		// エラーに遭遇している場合は保存しない
		if( sb.length() > 0 ) return sb.toString();
		
		
		// 全てのデータをSharedPreference保存する
		{
			// Reached only when sb is empty, so either all parsed keys are written or none are.
			SharedPreferences.Editor ed =  UIUtil.pref( context ).edit();
			for( Map.Entry<String, ArrayList<String>> entry :params.entrySet() ){
				// sb is reused as scratch space per key. Uri.encode turns a '&' inside a value
				// into %26, which keeps getConfigL's split on '&' lossless.
				sb = new StringBuffer();
				for(  String data : entry.getValue() ){
					if( sb.length() > 0 ) sb.append("&");
					sb.append(Uri.encode( data ));
				}
				ed.putString( entry.getKey(), sb.toString() );
			}
	
			// Long.MAX_VALUE marks "no server time", so an earlier stored delta stays in place.
			if( server_time != Long.MAX_VALUE ){
				log.d("%s =%s", KEY_TIME_DELTA, server_time);
				ed.putLong( KEY_TIME_DELTA, server_time );
			}
			try{
				// On a JSON failure the method returns before commit, so none of the edits made
				// above are saved.
				ed.putString( KEY_AREA_LIST,  RadiruArea.encodeJSON( arealist ) );
			}catch(JSONException ex){
				return ex.getMessage();
			}
			// commit() writes synchronously, so the settings can be read as soon as this returns.
			ed.commit();
		}
		return null; 
	}

	////////////////////////////////////////////////////////

	// MD5ハッシュの計算
	public static String md5(String s) {
		// Produces 32 lowercase hex digits, two per digest byte. getBytes() uses the platform
		// default charset, so non-ASCII input hashes by that encoding.
		try {
			// Create MD5 Hash
			MessageDigest digest
				= java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			
			// Create Hex String
			StringBuilder sb = new StringBuilder();
			for (byte b : messageDigest ){
				// Masking with 0xFF turns a negative byte such as -1 into 255, which is formatted
				// as "ff" and not as a sign-extended value.
				sb.append(String.format("%02x", 0xFF & b));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	
	// リストの文字列結合
	public static String join(String[] elements, String separator) {
		// Puts the separator between elements by checking the builder's length: ["a","b"] with ","
		// gives "a,b".
		StringBuilder sb = new StringBuilder();
		for (String s : elements){
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(s);
		}
		return sb.toString();
	}

}
