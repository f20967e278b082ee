/*
 * Wraps a twitter4j client held in static state. loadAccessToken builds it from consumer keys and
 * any token pair stored in SharedPreferences, and saveAccessToken and logout rewrite that pair,
 * rebuild the client and run the registered auth listeners. request runs caller-supplied calls
 * against the shared client under a lock, retrying I/O failures, while twitter_error_cause turns
 * exceptions into short messages. The decode_result variants convert timeline, direct-message and
 * search results into TwitterItem rows, skipping ids the caller already holds, expanding URLs and
 * coloring markup through TwitterUtil. TwitterAuth drives the OAuth flow: start gets a request
 * token and browser URL, check_callback reads the verifier from the redirect, and
 * parse_auth_result trades it for an access token that is then saved.
 */
package jp.galdenia.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.SpannableString;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

import twitter4j.DirectMessage;
import twitter4j.EntitySupport;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterClient {
	static final String TAG = "TwitterClient";
	////////////////////////////////////////////////////////////////
	private static Object lock = new Object();
	/**
	 * True only when the last client rebuild found both token and secret in the preferences; read
	 * under lock through hasAccessToken.
	 */
	private static boolean has_access_token;
	/**
	 * Shared client, replaced on each forced reload and null until loadAccessToken first runs, so
	 * request, post and getScreenName need that call first.
	 */
	private static Twitter twitter;
	private static final String OAUTH_VERIFIER = "oauth_verifier";
	public static boolean hasAccessToken(){
		synchronized(lock){ return has_access_token;}
	}
	public static final String KEY_ACCESS_TOKEN = "Twitter_Token";
	public static final String KEY_ACCESS_TOKEN_SECRET = "Twitter_TokenSecret";
	/**
	 * Builds the client only when none exists or force is set, so a later unforced call keeps the
	 * old keys. A missing token or secret leaves the client with consumer keys only and clears
	 * has_access_token.
	 */
	public static void loadAccessToken(SharedPreferences pref,boolean force,String consumer_key,String consumer_secret){
		synchronized (lock) {
			if( twitter == null || force){
				String token = pref.getString( KEY_ACCESS_TOKEN , null );
				String token_secret = pref.getString( KEY_ACCESS_TOKEN_SECRET , null );
				ConfigurationBuilder conf = new ConfigurationBuilder()
						.setOAuthConsumerKey(consumer_key)
						.setOAuthConsumerSecret(consumer_secret);
				if(token!=null &&  token_secret!=null){
					conf.setOAuthAccessToken(token);
					conf.setOAuthAccessTokenSecret(token_secret);
					has_access_token = true;
				}else{
					has_access_token = false;
				}
				Log.d(TAG,"twitter setup. has_access_token="+has_access_token);
				twitter = new TwitterFactory(conf.build()).getInstance();
			}
		}
	}
	public static void saveAccessToken(SharedPreferences pref,String token,String token_secret,String consumer_key,String consumer_secret){
		SharedPreferences.Editor editor = pref.edit();
		editor.putString( KEY_ACCESS_TOKEN , token );
		editor.putString( KEY_ACCESS_TOKEN_SECRET , token_secret );
		// commit writes synchronously, so the forced reload right after reads the new pair back
		// from the same preferences.
		editor.commit();
		//
		loadAccessToken(pref,true,consumer_key,consumer_secret);
		//
		for(Runnable r : list_authentication_listener ){
			// Each listener runs in its own try, so one that throws does not stop the rest;
			// listeners run on the caller's thread after the client is rebuilt.
			try{
				r.run();
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		}
	}
	public static void logout(SharedPreferences pref){
		SharedPreferences.Editor editor = pref.edit();
		editor.remove( KEY_ACCESS_TOKEN  );
		editor.remove( KEY_ACCESS_TOKEN_SECRET );
		// With both keys removed, the forced reload below yields a client without an access token,
		// so has_access_token is false before listeners run.
		editor.commit();
		//
		loadAccessToken(pref,true,"dummy","dummy");
		//
		for(Runnable r : list_authentication_listener ){
			try{
				r.run();
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Copy-on-write set: a listener may add or remove listeners while being notified without
	 * breaking the loop, and the same Runnable is held only once.
	 */
	public static CopyOnWriteArraySet<Runnable> list_authentication_listener = new CopyOnWriteArraySet<Runnable>();
	public static void addAuthListener(Runnable listener){
		list_authentication_listener.add(listener);
	}
	public static void removeAuthListener(Runnable listener){
		list_authentication_listener.remove(listener);
	}
	public static boolean canRead( TimelineSpec t,boolean bError){
		// User and search timelines count as readable even without a token or after an error;
		// other types need a token and no prior error.
		return ( ( hasAccessToken() && ! bError ) || t.tl_type == TimelineSpec.TL_USER || t.tl_type == TimelineSpec.TL_SEARCH); 
	}
	////////////////////////////////////////////////////////////////
	public static class TimelineSpec{
		public static final int TL_DEFAULT = 1;
		public static final int TL_MENTIONS = 2;
		public static final int TL_DIRECT = 3;
		public static final int TL_USER = 4;
		public static final int TL_SEARCH = 5;
		/**
		 * One of the TL_ constants; open_app handles any other value as TL_DEFAULT.
		 */
		public int tl_type ;
		public String title;
		// for query 
		public String query;
		public String add_prefix = "";
		public String add_suffix = "";
		//
		public void open_app(Context context){
			String url;
			switch(tl_type){
			// default shares the TL_DEFAULT branch, so unknown types open the home page; the
			// search query is URL-encoded while the user name is appended as is.
			default:
			case TL_DEFAULT: url = "https://twitter.com/"; break;
			case TL_MENTIONS : url = "https://twitter.com/"; break;
			case TL_DIRECT : url = "https://twitter.com/"; break;
			case TL_USER: url = "https://twitter.com/"+query; break;
			case TL_SEARCH: url = "https://search.twitter.com/search/"+Uri.encode(query); break;
			}
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				context.startActivity(intent);
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		}
	};
	////////////////////////////////////////////////////////////////
	public static abstract class RequestProc<T> {
		public abstract T proc(Twitter twitter) throws TwitterException;
	}
	/**
	 * Runs proc against the shared client while holding lock, so a call never overlaps a client
	 * rebuild. A TwitterException whose cause chain holds an IOException is retried, up to 10
	 * attempts in all, keeping its simplified cause; any other TwitterException is simplified and
	 * thrown at once. After 10 failed attempts the last simplified cause is thrown.
	 */
	public static <T> T request( RequestProc<T> proc) throws Throwable {
		T list = null;
		Throwable last_error = null;
		for(int nTry=0;nTry<10;++nTry){
			try{
				synchronized(lock){
					list =  proc.proc(twitter);
				}
				return list; // ok
			}catch(IllegalStateException ex){
				ex.printStackTrace();
				throw ex;
			}catch(TwitterException ex){
				ex.printStackTrace();
				Throwable cause = twitter_error_cause(ex);
				Throwable io_cause = ex;
				while( io_cause != null && !(io_cause instanceof IOException) ) io_cause = io_cause.getCause();
				if(		io_cause instanceof SocketTimeoutException 
					||  io_cause instanceof SocketException 
					||  io_cause instanceof IOException 
					) {
					last_error = cause;
					continue;
				}
				throw cause;
			}
		}
		if(last_error!=null) throw last_error;
		return null;
	}
	/////////////////////////////////////////////////////////
	static final boolean validstr(String s){
		return s != null && s.length() != 0;
	}
	/////////////////////////////////////////////////////////
	public static final class TwitterItem{
		public long id;
		public String user_id; // 発言者
		public String user_name; // 発言者
		public String user_thumb; // 発言者
		public String text;
		public SpannableString text_colored;
		public long created_at;
		public String source;
		public long in_reply_to;
		public long rt_original_id;
		public String recipient;
		public String recipient_thumb;
		public boolean is_retweet = false;
		public long retweet_count;
	}
	/**
	 * Matches runs of control characters, space and several Unicode spaces, including the
	 * no-break, zero-width, ideographic and byte-order-mark characters.
	 */
	static Pattern reWhitespace = Pattern.compile("[\\x00-\\x20\\xa0\u2000-\u200b\u205f\u3000\ufeff]+");
	
	static final void item_trim(Context context,TwitterItem item,int link_color ){
		// Each run becomes one space, so "a", two line breaks and a space, then "b" becomes "a b";
		// text_colored is built from the cleaned text so span offsets match it.
		item.text = reWhitespace.matcher(item.text).replaceAll(" ");
		item.text_colored = TwitterUtil.text_markup(item.text,link_color);
	}
	static String getExtendedText(final EntitySupport src,String text){
		// URLの拡張
		URLEntity url_list[] = src.getURLEntities();
		if( url_list != null && url_list.length > 0 ){
			// Sorts entities by start, last first, so replacing a later span does not shift the
			// offsets of earlier ones; with spans at 10-33 and 40-63, the 40-63 span is rewritten
			// first.
			Arrays.sort(url_list, new Comparator<URLEntity>() {
				@Override
				public int compare(URLEntity lhs, URLEntity rhs) {
					return rhs.getStart() - lhs.getStart();
				}
			});
			StringBuilder sb = new StringBuilder(text);
			for(URLEntity entry : url_list ){
				try{
					// Only expanded URLs starting with http replace their span; any failure for
					// one entity, such as a null URL or out-of-range offsets, skips just that
					// entity.
					String url = entry.getExpandedURL().toString();
					if(url.startsWith("http")){
						sb.replace(entry.getStart(),entry.getEnd(),url);
					}
				}catch( Throwable e){ }
			}
			text = sb.toString();
		}
		//
		return text;
	}
	/**
	 * Returns null for a null list. Statuses whose id is already a key in map are skipped, and map
	 * is only read here. For a retweet, item.id stays the retweet's id while text, author and
	 * counts come from the original status.
	 */
	public static ArrayList<TwitterItem> decode_result(final Context context,final ConcurrentHashMap<Long,TwitterItem> map,final ResponseList<Status> src_list,int link_color) {
		ArrayList<TwitterItem> result;
		if( src_list == null ){ 
			result = null;
		} else {
			result = new ArrayList<TwitterItem>();
			for(Status src : src_list ){
				long id = src.getId();
				if(map !=null && map.containsKey(id)) continue;
				///////////////////
				TwitterItem item = new TwitterItem();
				item.id = id;
				result.add(item);
				////////////////////////
				item.is_retweet = src.isRetweet();
				if( src.isRetweet() ){
					Status rt = src.getRetweetedStatus();
					item.rt_original_id = rt.getId();
					item.text =  getExtendedText(rt,rt.getText());
					item.created_at = rt.getCreatedAt().getTime();
					item.source = rt.getSource();
					item.in_reply_to = rt.getInReplyToStatusId();
					item.retweet_count = rt.getRetweetCount();
					item.user_id = rt.getUser().getScreenName();
					item.user_name = rt.getUser().getName();
					item.user_thumb = rt.getUser().getProfileImageURL().toString();
				}else{
					item.text =  getExtendedText(src,src.getText());
					item.created_at = src.getCreatedAt().getTime();
					item.source = src.getSource();
					item.in_reply_to = src.getInReplyToStatusId();
					item.retweet_count = src.getRetweetCount();
					item.user_id = src.getUser().getScreenName();
					item.user_name = src.getUser().getName();
					item.user_thumb = src.getUser().getProfileImageURL().toString();
				}
				item_trim(context,item,link_color);
			}
		}
		return result;
	}
	/**
	 * Same null and skip rules as decode_result; direct-message text is kept without URL
	 * expansion, and the recipient fields are filled.
	 */
	public static ArrayList<TwitterItem> decode_result_dm(final Context context,final ConcurrentHashMap<Long,TwitterItem> map,final ResponseList<DirectMessage> src_list,int link_color) {
		ArrayList<TwitterItem> result;
		if( src_list == null ){ 
			result = null;
		} else {
			result = new ArrayList<TwitterItem>();
			for(DirectMessage src : src_list ){
				long id = src.getId();
				if(map !=null && map.containsKey(id)) continue;
				///////////////////
				TwitterItem item = new TwitterItem();
				item.id = id;
				result.add(item);
				////////////////////////
				item.created_at = src.getCreatedAt().getTime();
				item.user_id = src.getSender().getScreenName();
				item.user_name = src.getSender().getName();
				item.user_thumb = src.getSender().getProfileImageURL().toString();
				item.text = src.getText();
				item.recipient = src.getRecipient().getScreenName();
				item.recipient_thumb = src.getRecipient().getProfileImageURL().toString();
				item_trim(context,item,link_color);
			}
		}
		return result;
	}



	/**
	 * Search variant: walks getTweets and skips known ids but, unlike the timeline variant, does
	 * not unwrap retweets or set reply and retweet counts.
	 */
	public static ArrayList<TwitterItem> decode_result(final Context context,final ConcurrentHashMap<Long,TwitterItem> map,final QueryResult src_list,int link_color) {
		ArrayList<TwitterItem> result;
		if( src_list == null ){ 
			result = null;
		} else {
			result = new ArrayList<TwitterItem>();
			for(Status src : src_list.getTweets() ){
				long id = src.getId();
				if(map !=null && map.containsKey(id)) continue;
				///////////////////
				TwitterItem item = new TwitterItem();
				item.id = id;
				result.add(item);
				////////////////////////
				item.created_at = src.getCreatedAt().getTime();
				item.source = src.getSource();
				item.text =  getExtendedText(src,src.getText());
				item.user_id = src.getUser().getScreenName();
				item.user_name = src.getUser().getName();
				item.user_thumb = src.getUser().getProfileImageURL();
				item_trim(context,item,link_color);
			}
		}
		return result;
	}

	public static Comparator<TwitterItem> tweet_comparator = new Comparator<TwitterItem>() {
		@Override public int compare(TwitterItem lhs, TwitterItem rhs) {
			// Maps the sign of the id difference to -1, 0 or 1, giving ascending id order.
			long n = lhs.id - rhs.id;
			return n>0?1:n<0?-1:0;
		}
	};

	///////////////////////////////////////////////////////////////////////////////////
	// 認証
	public static class TwitterAuth{
		/**
		 * Client built by start with consumer keys only; request_token comes from start and
		 * auth_verifier from check_callback, so parse_auth_result must follow both.
		 */
		Twitter twitter;
		RequestToken request_token;
		String auth_verifier;
		public String url_callback;
		String consumer_key;
		String consumer_secret;
		public TwitterAuth(String url_callback,String consumer_key,String consumer_secret){
			this.url_callback = url_callback;
			this.consumer_key = consumer_key;
			this.consumer_secret = consumer_secret;
		}
		public void prepareAccessToken(){
			
		}
		
		/**
		 * Twitterが認証済みのリダイレクトを返したかどうかチェックする
		 * 
		 * @param url
		 * @return 0=対象ではない url 1=成功 2=デニードされた、または検証コードがない
		 */
		public int check_callback(String url){
			int ret = 0; // 対象ではない url
			if(url != null &&  url.startsWith(url_callback)){
				// A URL under the callback counts as a failure until no denied parameter is
				// present and a verifier is found.
				ret = 2;
				Uri uri = Uri.parse(url);
				String denied = uri.getQueryParameter("denied");
				if( denied == null ){
					auth_verifier = uri.getQueryParameter(OAUTH_VERIFIER);
					if(auth_verifier != null) ret =1;
				}
			}
			return ret;
		}
		/**
		 *  認証結果を得る
		 * @param pref
		 * @throws TwitterException
		 */
		public void parse_auth_result(SharedPreferences pref) throws TwitterException{
			// Exchanges the request token and verifier for an access token. An empty token or
			// secret raises an error; otherwise the pair is saved, which rebuilds the shared
			// client and notifies listeners.
			AccessToken accessToken = twitter.getOAuthAccessToken(request_token,auth_verifier);
			String token  = accessToken .getToken();
			String tokenSecret =accessToken . getTokenSecret();
			if( validstr(token) && validstr(tokenSecret) ){
				Log.d(TAG,"save access token..");
				saveAccessToken(pref,token,tokenSecret,consumer_key,consumer_secret);
			}else{
				throw new RuntimeException("認証トークンの取得に失敗しました");
			}
		}
		
		//////////////////////////////////////////////////////
		public String url_browser;
		
		/**
		 * Makes up to 10 attempts to get a request token for url_callback; an empty authentication
		 * URL also counts as a failed attempt, since its exception is caught below. On success
		 * url_browser holds that URL with a Japanese language parameter appended; after 10
		 * failures the last error is simplified and thrown.
		 */
		public void start() throws Throwable{
			ConfigurationBuilder conf = new ConfigurationBuilder()
				.setOAuthConsumerKey(consumer_key)
				.setOAuthConsumerSecret(consumer_secret);
			twitter = new TwitterFactory(conf.build()).getInstance();
			Throwable last_ex = null;
			for( int nTry =0;nTry < 10 ; ++nTry ){
				try{
					request_token = twitter.getOAuthRequestToken(url_callback);
					url_browser = request_token.getAuthenticationURL();
					if( ! validstr(url_browser)){
						throw new RuntimeException("getAuthenticationURL not return URL");
					}
					url_browser += "&lang=ja";
					return; // non error
				}catch(TwitterException ex){
					ex.printStackTrace();
					last_ex = ex;
				}catch(Throwable ex){
					ex.printStackTrace();
					last_ex = ex;
				}
			}
			throw twitter_error_cause(last_ex);
		}

	}

	/**
	 * Uses the shared client from loadAccessToken, so that call must have run first.
	 */
	public static void post(String text) throws TwitterException{
		twitter.updateStatus(text);
	}
	public static String getScreenName() throws TwitterException{
		User user = twitter.verifyCredentials();
		return user.getScreenName();
	}
	
	
	/**
	 * First walks the cause chain: a network-type cause (connect, route, timeout, unknown host,
	 * socket) is wrapped in a connection-failure error, otherwise the deepest cause is kept. Then
	 * the message is shortened: a null, blank or "null" message becomes the class name, text up to
	 * "error - " and from "request - /" on is cut, and a changed message is wrapped around the
	 * exception.
	 */
	public static Throwable twitter_error_cause(Throwable ex){
		for(;;){
			Throwable cause = ex.getCause();
			if (cause ==null) break;
			if( cause instanceof ConnectException
				|| cause instanceof NoRouteToHostException
				|| cause instanceof SocketTimeoutException
				|| cause instanceof UnknownHostException 
				|| cause instanceof SocketException 
			){
				ex = new RuntimeException("接続できませんでした",cause);
				break;
			}
			ex = cause;
		}
		
		for(;;){
			String errmsg = ex.getMessage();
			if(errmsg==null){
				ex = new RuntimeException(ex.getClass().getSimpleName(),ex);
				break;
			}
			errmsg = errmsg.trim();
			if( errmsg.length()==0 || errmsg.equals("null") ){
				ex = new RuntimeException(ex.getClass().getSimpleName(),ex);
				break;
			}
			// For "404 error - Not found request - /x", the first cut gives "Not found request -
			// /x" and the second gives "Not found".
			int n = errmsg.indexOf("error - ");
			if(n!=-1){
				String v = errmsg.substring(n+8).trim();
				if(v.length()>0) errmsg =v;
			}
			
			n = errmsg.indexOf("request - /");
			if(n !=-1 ){
				String v = errmsg.substring(0,n).trim();
				if(v.length()>0) errmsg =v;
			}
			
			if(errmsg.length()>0 && ! errmsg.equals(ex.getMessage())){
				ex = new RuntimeException(errmsg,ex);
			}
			break;
		}
		return ex;
	}
	

}
