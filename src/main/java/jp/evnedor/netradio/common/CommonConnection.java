/*
 * Downloads a URL on a new thread, copies the response body into a given file stream and reports
 * the outcome through onDoneConnection. doPost starts the thread, and _doPostBackground fills
 * mStatusCode. The callback then picks onSuccess for 200, or onError with the code, which is 0
 * when there was no response or the copy failed. Callbacks run on the worker thread, not the main
 * one.
 */
package jp.evnedor.netradio.common;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CommonConnection {

	// HttpConnection Constraint
	private static final int HTTP_CONNECTION_TIMEOUT = 60000;
	
	// Member functions
	public CommonConnection(Context context,String url,onDoneConnection done){
		try{
			// A bad URL is swallowed and leaves mURL null; openConnection then throws in the
			// background, so the caller gets onError(0).
			mURL = new URL(url);
		}catch(Exception e){
		}
		mContext = context;
		mOnDone = done;
	}
	
	public void doPost(FileOutputStream out){
		mOut = out;
		mStatusCode = 0;
		Thread th = new Thread(new Runnable(){
			public void run(){
				_doPostBackground();
				
				if( mStatusCode == 200 ){
					mOnDone.onSuccess();
				}else{
					mOnDone.onError(mStatusCode);
				}
			}
		});
		th.start();
	}
	
	
	Context mContext = null;
	URL mURL = null;
	onDoneConnection mOnDone = null;
	FileOutputStream mOut;
	int mStatusCode = 0;
	private void _doPostBackground(){

		HttpURLConnection con = null;
		try{
			// HTTP connectionの取得
			con = (HttpURLConnection)mURL.openConnection();
			con.setAllowUserInteraction(false);
			con.setInstanceFollowRedirects(true);
			
			// リクエストメソッドの設定
			con.setRequestMethod("GET");
			con.setReadTimeout(HTTP_CONNECTION_TIMEOUT);
			con.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
			con.connect();
			
			// データの読み込み
			mStatusCode = con.getResponseCode();
			
			try{
				StringBuilder sb = new StringBuilder();
				// Logs any error body; when there is none, setting up the reader throws and the
				// catch skips logging.
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
				String str ="";
				while(true){
					if ((str = br.readLine()) == null) break;
					sb.append(str);
				}
				Log.e("HTTP-CONNECT","ErrorStream: "+sb.toString());
			}catch(Exception e){
			}
			
			InputStream istream = con.getInputStream();
			
			// Copies the body in 1 KB chunks until read returns -1; the stream passed to doPost is
			// closed here.
			byte[] buf = new byte[1024];
			int readnum=0;
			while(true){
				readnum = istream.read(buf);
				if( -1 == readnum ){
					break;
				}
				mOut.write(buf, 0, readnum);
			}
			mOut.flush();
			mOut.close();
			
			istream.close();
		}catch(Exception e){
			Log.e("HTTP-CONNECT",e.toString());
			// A 200 whose body was not fully copied is not a success.
			if( mStatusCode == 200 ){
				mStatusCode = 0;
			}
			try{
				mOut.close();
			}catch(Exception ce){
			}
		}
		if( con != null ){
			con.disconnect();
			con = null;
		}
	}
	
	public interface onDoneConnection{
		public void onError(int statuscode);
		public void onSuccess();
	}
}
