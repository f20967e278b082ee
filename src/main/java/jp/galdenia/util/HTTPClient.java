/*
 * Performs HTTP GETs with retries, cancellation, optional cookies and a file cache. getString,
 * getFile and getXML try their URLs in order, and each URL goes through fetch, which makes up to
 * max_try attempts. Results of the latest attempt are left in the public fields rcode, date_delta,
 * mtime and last_error, so they are read after a call returns. Cancellation is true when either
 * the external checker or the cancel() flag is set. A cancel from another thread also disconnects
 * the current connection, which breaks off a blocked read.
 */
package jp.galdenia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Element;

public class HTTPClient {
	static final LogCategory log = new LogCategory("HTTPClient");

	// null なら送らない
	public static String user_agent;

	/**
	 * The callback gets the milliseconds since fetch started for this URL, the 1-based attempt
	 * number and how many attempts are left.
	 */
	public interface TimeoutCallback{
		// elapsed_remain: そのURLの最初の試行からの経過時間(ms)
		void HTTPClient_onTimeout(long elapsed_remain,int attempt,int attempt_remain,String url);
	}
	public TimeoutCallback timeout_callback;

	public int rcode; // 最後のHTTPステータス。0ならHTTPの応答がなかった
	public String last_error;
	public long date_delta = Long.MAX_VALUE; // サーバのDate - 端末の時刻。不明ならLong.MAX_VALUE
	public long mtime; // Last-Modified
	public int max_try;
	public boolean no_cache = true; // false ならキャッシュ済みのファイルを If-Modified-Since で再検証する

	final int timeout;
	final String caption;
	final CancelChecker cancel_checker;
	volatile boolean bCancelled;
	volatile HttpURLConnection current_conn;
	CookieManager cookie_pot;

	/**
	 * This is the combined cancel test: it is polled by the retry wait and copy, and it is handed
	 * to receivers.
	 */
	final CancelChecker checker = new CancelChecker(){
		@Override public boolean get(){
			return bCancelled || cancel_checker.get();
		}
	};

	public HTTPClient(int timeout,int max_try,String caption,CancelChecker cancel_checker){
		this.timeout = timeout;
		this.max_try = max_try;
		this.caption = caption;
		this.cancel_checker = cancel_checker;
	}

	public HTTPClient(int timeout,int max_try,String caption,final AtomicBoolean cancel_flag){
		this(timeout,max_try,caption,new CancelChecker(){
			@Override public boolean get(){
				return cancel_flag.get();
			}
		});
	}

	// 別スレッドから通信を中断する
	public void cancel(){
		// The flag is set before disconnect, so the failing attempt records "cancelled" rather
		// than the I/O error.
		bCancelled = true;
		HttpURLConnection conn = current_conn;
		if( conn != null ) conn.disconnect();
	}

	// リクエスト間でクッキーを保持する
	public void setCookiePot(boolean enable){
		// Either choice discards any cookies stored so far; enabling starts an empty store.
		cookie_pot = enable ? new CookieManager() : null;
	}

	public byte[] getHTTP(String url){
		return (byte[])fetch(url,null,null);
	}

	public byte[] getHTTP(String url,HTTPClientReceiver receiver){
		return (byte[])fetch(url,null,receiver);
	}

	// URLを順に試し、最初に取得できた本文をUTF-8で返す。失敗したらnull
	public String getString(String[] urls){
		if( urls == null || urls.length == 0 ){
			rcode = 0;
			last_error = "missing URL";
			return null;
		}
		// A URL whose fetch fails or whose body is not valid UTF-8 is skipped, so a null result
		// leaves the last URL's error in last_error.
		for( String url : urls ){
			byte[] data = getHTTP(url);
			if( data == null ) continue;
			try{
				return TextUtil.decodeUTF8(data);
			}catch(Throwable ex){
				last_error = ex.toString();
			}
		}
		return null;
	}

	// URLを順に試し、cacheDir/url2name(url) に保存したファイルを返す。失敗したらnull
	public File getFile(File cacheDir,String[] urls){
		if( urls == null || urls.length == 0 ){
			rcode = 0;
			last_error = "missing URL";
			return null;
		}
		cacheDir.mkdirs();
		for( String url : urls ){
			// 空のURLは fetch がエラーにする
			File file = (File)fetch(url,url == null ? null : new File(cacheDir,TextUtil.url2name(url)),null);
			if( file != null ) return file;
		}
		return null;
	}

	public File getFile(File cacheDir,String url){
		return getFile(cacheDir,new String[]{ url });
	}

	// ダウンロードしたXMLのルート要素を返す。失敗したらnull
	public Element getXML(File cacheDir,String[] urls){
		File file = getFile(cacheDir,urls);
		if( file == null ) return null;
		try{
			return TextUtil.xml_document(file);
		}catch(Throwable ex){
			last_error = "XML parse error: " + ex.getMessage();
			return null;
		}
	}

	// 1つのURLを最大max_try回試す。
	// file があれば保存してFileを、receiver があればその戻り値を、なければ本文を返す
	Object fetch(String url,File file,HTTPClientReceiver receiver){
		// The results are reset before the URL check, so a missing URL reports rcode 0. A max_try
		// below 1 returns null without any attempt.
		rcode = 0;
		date_delta = Long.MAX_VALUE;
		mtime = 0;
		if( url == null || url.length() == 0 ){
			last_error = "missing URL";
			return null;
		}
		long time_start = System.currentTimeMillis();
		for(int attempt=1;attempt<=max_try;++attempt){
			if( attempt > 1 ){
				// 再試行の前に少し待つ
				for(int i=0;i<10 && !checker.get();++i){
					try{ Thread.sleep(100); }catch(InterruptedException ex){ break; }
				}
			}
			if( checker.get() ){
				last_error = "cancelled";
				return null;
			}
			rcode = 0;
			date_delta = Long.MAX_VALUE;
			mtime = 0;
			HttpURLConnection conn = null;
			try{
				URI uri = new URI(url);
				conn = (HttpURLConnection)new URL(url).openConnection();
				current_conn = conn;
				// cancel() reads current_conn, so a cancel that ran before it was set is caught
				// here instead.
				if( checker.get() ) throw new IOException("cancelled");
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.setUseCaches(false);
				if( user_agent != null ) conn.setRequestProperty("User-Agent",user_agent);
				if( cookie_pot != null ){
					for( Map.Entry<String,List<String>> e : cookie_pot.get(uri,conn.getRequestProperties()).entrySet() ){
						for( String v : e.getValue() ) conn.addRequestProperty(e.getKey(),v);
					}
				}
				// Revalidation happens only when caching is allowed and an earlier copy exists; a
				// 304 then returns that copy untouched.
				boolean revalidate = file != null && !no_cache && file.exists();
				if( revalidate ) conn.setIfModifiedSince(file.lastModified());

				rcode = conn.getResponseCode();
				long date = conn.getDate();
				// getDate gives 0 when there is no Date header, and then the delta stays unknown.
				// A server 1000 ms ahead gives +1000.
				if( date != 0 ) date_delta = date - System.currentTimeMillis();
				mtime = conn.getLastModified();
				if( cookie_pot != null ) cookie_pot.put(uri,conn.getHeaderFields());

				if( revalidate && rcode == HttpURLConnection.HTTP_NOT_MODIFIED ){
					log.d("%s: not modified. %s",caption,url);
					return file;
				}
				if( rcode < 200 || rcode >= 300 ){
					last_error = String.format("HTTP %d %s",rcode,url);
					log.e("%s: %s",caption,last_error);
					// 4xx は再試行しても変わらない
					if( rcode >= 400 && rcode < 500 ) return null;
					continue;
				}

				InputStream in = conn.getInputStream();
				try{
					if( receiver != null ){
						byte[] data = receiver.onHTTPClientStream(checker,in,conn.getContentLength());
						// A null result from the receiver falls through to the next attempt, after
						// finally has closed the stream and disconnected.
						if( data != null ) return data;
						last_error = checker.get() ? "cancelled" : "data receive failed: " + url;
					}else if( file != null ){
						// 同じURLを別スレッドが同時に取得することがあるので、一時ファイルは取得ごとに別にする
						File tmp = File.createTempFile(file.getName(),".tmp",file.getParentFile());
						try{
							OutputStream os = new FileOutputStream(tmp);
							try{
								copy(in,os);
							}finally{
								os.close();
							}
							if( !tmp.renameTo(file) ) throw new IOException("rename failed: " + file);
						}finally{
							tmp.delete();
						}
						return file;
					}else{
						ByteArrayOutputStream bao = new ByteArrayOutputStream();
						copy(in,bao);
						return bao.toByteArray();
					}
				}finally{
					in.close();
				}
			}catch(SocketTimeoutException ex){
				last_error = "timeout: " + url;
				log.e("%s: %s (try %d/%d)",caption,last_error,attempt,max_try);
				if( timeout_callback != null ){
					timeout_callback.HTTPClient_onTimeout(System.currentTimeMillis() - time_start,attempt,max_try - attempt,url);
				}
			}catch(Throwable ex){
				last_error = checker.get() ? "cancelled" : ex.getClass().getSimpleName() + ": " + ex.getMessage();
				log.e("%s: %s %s (try %d/%d)",caption,last_error,url,attempt,max_try);
			}finally{
				// current_conn is cleared before disconnect, so a later cancel() does not act on a
				// finished connection.
				current_conn = null;
				if( conn != null ) conn.disconnect();
			}
		}
		return null;
	}

	void copy(InputStream in,OutputStream os) throws IOException{
		byte[] buf = new byte[8192];
		for(;;){
			// Cancel is checked before each 8 KiB read; a read that is already blocked is broken
			// by cancel()'s disconnect.
			if( checker.get() ) throw new IOException("cancelled");
			int delta = in.read(buf);
			if( delta < 0 ) break;
			os.write(buf,0,delta);
		}
	}
}
