/*
 * Fetches a profile image and an RSS-style timeline feed on a background worker, parses the feed's
 * item elements into DataItem entries, and hands the results to registered Callbacks on
 * env.handler. checkLoaderTimer is the single scheduler: it runs a worker only while the activity
 * is shown, a callback is registered and the app state is initialized, and otherwise stops it.
 * Each worker does one fetch and posts back, and its bCancelled flag doubles as the finished
 * marker that lets a later tick start a fresh worker once next_load passes. The latest list and
 * image are kept so callbacks added later get them at once.
 */
package jp.evnedor.netradio.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galdenia.util.LogCategory;
import jp.galdenia.util.TextUtil;
import jp.galdenia.util.WorkerBase;
import jp.evnedor.netradio.AlarmData;
import jp.evnedor.netradio.RadiruProgram;
import jp.evnedor.netradio.UIBackend;
import jp.evnedor.netradio.common.HelperEnv;
import jp.evnedor.netradio.common.RadiruConfig;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RadiruTweetLoader
{
	static final LogCategory log = new LogCategory("RrTweetLoader");
	
	/**
	 * Upper bound on one handler delay, so the timer re-checks state at least every two minutes
	 * even when the next load is further off.
	 */
	static final long HANDLER_WAIT_MAX = 120000L;

	// コンストラクタから渡される
	final HelperEnv env;
	final UIBackend ui_backend;

	// アクティビティでの表示状態
	private boolean isActivityShown;

	// 読み込み結果を受け取るコールバック
	public interface Callback
	{
		 void setProfImage(Bitmap bitmap);
		 void setTweetData(ArrayList<DataItem> list);
	}

	public static class DataItem
	{
		public String author_id;
		public String author_name;
		public String desc;
		public String link;
		public String pubDate;
		public long pubDate_long;
	}

	public RadiruTweetLoader(HelperEnv env,UIBackend ui_backend)
	{
		this.env = env;
		this.ui_backend = ui_backend;
	}
	
	/**
	 * Callbacks are told to drop the image before it is recycled, so no view keeps drawing a
	 * recycled bitmap.
	 */
	public void destroy()
	{
		log.d("destroy");
		
		if(worker != null){
			worker.joinLoop(log, "radiru_timeline");
		}
		
		if( prof_bitmap != null ){
			for(Callback callback : callback_list ){
				callback.setProfImage(null);
			}
			prof_bitmap.recycle();
			prof_bitmap = null;
		}
	}
	
	// アクティビティの表示状態変化
	public void setActivityShown(boolean shown){
		log.d("setActivityShown %s",shown);
		this.isActivityShown = shown;
		checkLoaderTimer();
	}

	// コールバック
	public void addCallback(Callback callback)
	{
		// A new callback is brought up to date at once with any cached image and list, and may
		// make the module active, so scheduling is re-checked.
		if(callback != null){
			log.d("addCallback");
			callback_list.add(callback);
			if(prof_bitmap != null ){
				callback.setProfImage(prof_bitmap);
			}
			if( last_tweet_list != null){
				callback.setTweetData( last_tweet_list );
			}
			checkLoaderTimer();
		}
	}
	public void removeCallback(Callback callback)
	{
		if( callback != null ){
			log.d("removeCallback");
			// The image is cleared on the callback before it leaves the list so it stops holding
			// the shared bitmap; removing the last callback stops the worker through
			// checkLoaderTimer.
			callback.setProfImage(null);
			callback_list.remove(callback);
			checkLoaderTimer();
		}
	}
	
		
	ArrayList<DataItem> last_tweet_list;
	
	final ArrayList<Callback> callback_list = new ArrayList<Callback>();
	private Bitmap prof_bitmap;

	private TimelineWorker worker;
	/**
	 * Parses RSS-style dates made of day name, day, English month, year, time and numeric zone;
	 * the ENGLISH locale is needed for the day and month names.
	 */
	static SimpleDateFormat pubDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ",Locale.ENGLISH);

	class TimelineWorker extends WorkerBase
	{
		final AtomicBoolean bCancelled = new AtomicBoolean(false);
		final jp.galdenia.util.HTTPClient client = new jp.galdenia.util.HTTPClient(30000,10,"tweet_timeline",bCancelled);
		
		@Override
		public void cancel()
		{
			// The flag is set first so the checks in run stop further steps, then the HTTP request
			// in progress is aborted, then notifyEx is called to pair with the waitEx calls in
			// run.
			bCancelled.set(true);
			client.cancel();
			notifyEx();
		}
		
		@Override
		public void run()
		{
			log.d("radiru_timeline worker start");
			
			// Each step re-checks bCancelled, so a cancel between network calls skips the rest and
			// falls through to the error post, which does nothing once the flag is set.
			final File cache_dir = RadiruConfig.getCacheDir(env.context);
			
			// プロフィール画像を取得
			if(! bCancelled.get() ){
				// A null path means the image was not fetched; the timeline is still tried.
				File cache_path = client.getFile(
					cache_dir, RadiruConfig.getConfigL(env.context,"radiru_twitter_image"));
				
				if( ! bCancelled.get() ){
					if( cache_path != null){
						profimage_update(cache_path);
					}				
					
					if( ! bCancelled.get() ){
						Element item = client.getXML(
							cache_dir,RadiruConfig.getConfigL(env.context,"radiru_twitter_timeline"));
						if( item == null){
							// A failed timeline fetch pauses 20 s through waitEx before the error
							// post.
							waitEx(20000L);
						}else{
							final ArrayList<DataItem> tweet_list = new ArrayList<DataItem>();
							try{
								NodeList node_list = item.getElementsByTagName("item");
								int item_count = node_list.getLength();
								for(int item_index=0;item_index<item_count;++item_index){
									if( bCancelled.get() ){
										break;
									}
									Node src = node_list.item(item_index);
									DataItem data = new DataItem();
									String k;
									{
										NodeList list = src.getChildNodes();
										int child_count = list.getLength();
										for(int child_index=0; child_index<child_count ; ++child_index ){
											Node child = list.item(child_index);
											k = child.getNodeName();
											// Children are matched by element name; title fills
											// author_id along with a fixed author_name, and
											// unknown children are ignored.
											if( "title".equals(k) ){
												data.author_id = TextUtil.getTextContent(child,true);
												data.author_name = "らじる";
											}else if("link".equals(k) ){
												data.link = TextUtil.getTextContent(child,true);
											}else if("description".equals(k) ){
												data.desc = TextUtil.getTextContent(child,false).trim();
											}else if("pubDate".equals(k) ){
												try{
													// A parse failure is printed and leaves pubDate null
													// and pubDate_long 0, but the item is still kept.
													long t = pubDateFormat.parse(TextUtil.getTextContent(child,false)).getTime();
													Calendar tc = Calendar.getInstance(Locale.JAPAN);
													tc.setTimeInMillis(t);
													// Calendar.MONTH is zero-based, hence the +1; the
													// hour text comes from AlarmData.format_hour.
													data.pubDate = String.format("%d月%d日 %s%d分"
														,1+tc.get(Calendar.MONTH)
														,tc.get(Calendar.DAY_OF_MONTH)
														,AlarmData.format_hour(tc.get(Calendar.HOUR_OF_DAY))
														, tc.get(Calendar.MINUTE)
													);
													data.pubDate_long = t;
												}catch(Throwable ex){
													ex.printStackTrace();
												}
											}
										}
									}
									// Items without a description are dropped; runs of whitespace,
									// including newlines, collapse to one space, e.g. "a\n\n  b"
									// becomes "a b".
									if( data.desc != null ){
										data.desc = data.desc.replaceAll("\\s+", " ");
										tweet_list.add(data);
									}
								}
								
								env.handler.post(new Runnable(){
									@Override
									public void run(){
										// Runs on the handler, so the shared list and callbacks
										// are only touched there; a worker cancelled meanwhile
										// delivers nothing, and setting the flag marks this one
										// finished.
										if( !bCancelled.get() ){
											bCancelled.set(true);
											log.d("load complete.");
											last_tweet_list = tweet_list;
											for(Callback callback : callback_list){
												callback.setTweetData(tweet_list);
											}
											// Waits five minutes per item, e.g. 4 items give 20
											// minutes; an empty list sets next_load to now, so the
											// check that follows starts another worker at once.
											next_load = System.currentTimeMillis() + tweet_list.size() * 300000;
											checkLoaderTimer();
										}
										
									}
								});
								// Returning skips the error post below.
								return;
								
							}catch(Throwable ex){
								ex.printStackTrace();
								// A parse failure waits five minutes before the error post.
								waitEx(300000L);
							}
						}
					}
				}
			}
			
			// The error path leaves next_load alone, so a retry comes once the 180 s set when this
			// worker started has run out.
			env.handler.post(new Runnable(){
				@Override
				public void run(){
					if( ! bCancelled.get() ){
						bCancelled.set(true);
						log.d("load error.");
						checkLoaderTimer();
					}
				}
			});
		}
		
		private void profimage_update(File cache_path)
		{
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Decodes at the file's own pixel size in ARGB_8888, with density scaling turned off.
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inPurgeable = true;
			opt.inScaled = false;
			opt.inTargetDensity = 0;
			opt.inDensity = 0;
			final Bitmap src = BitmapFactory.decodeFile(cache_path.getPath(),opt);
			if(src!=null){
				env.handler.post(new Runnable(){
					@Override
					public void run(){
						// Runs on the handler, where isActivityShown and prof_bitmap are read and
						// written.
						if( ! isActivityShown ){
							// アクティビティが表示されていないなら画像は保管しない
							src.recycle();
						}else{
							// 新しい画像に差し替えてコールバックに通知する
							Bitmap old_image = prof_bitmap;
							// The old bitmap is recycled only after every callback has the new
							// one, so none is left pointing at a recycled bitmap.
							prof_bitmap = src;
							for(Callback callback : callback_list ){
								callback.setProfImage(prof_bitmap);
							}
							// 既存の画像を解放する
							if( old_image != null){
								old_image.recycle();
							}
						}
					}
				});
			}
		}
	}
	
	final Runnable loader_timer = new Runnable(){
		@Override
		public void run()
		{
			checkLoaderTimer();
		}
	};

	long next_load = 0;

	/**
	 * All three must hold; any false stops the worker.
	 */
	boolean isModuleActive()
	{
		return isActivityShown
			&& callback_list.size()>0
			&& ui_backend.app_state.isInitialized()
			;
	}
	
	private void checkLoaderTimer()
	{
		// Removing first keeps at most one pending timer, since every call reposts it.
		env.handler.removeCallbacks(loader_timer);
		if( ! isModuleActive() ){
			// モジュールが非アクティブならワーカーを止める
			log.d("checkLoaderTimer: module not active. stop worker..");
			if(worker !=null ){
				worker.joinLoop(log, "radiru_timeline");
			}
		}else{
			// 次回読み込み時刻を過ぎていればワーカーを開始する
			long now = System.currentTimeMillis();
			long wait = next_load - now;
			if( wait <= 0 ){
				// A finished or cancelled worker is replaced; one still running is left alone, and
				// next_load moves forward either way.
				if( worker == null || worker.bCancelled.get() ){
					log.d("checkLoaderTimer: start worker..");
					worker = new TimelineWorker();
					worker.start();
				}else{
					log.d("checkLoaderTimer: worker already running.");
				}
				// Pushes next_load 180 s ahead so repeated checks start no second worker; a
				// successful load later overwrites it with its per-item interval.
				wait = 180000L;
				next_load = System.currentTimeMillis() + wait;
			}
			log.d("checkLoaderTimer: waiting %s",RadiruProgram.formatTimeDuration(wait));
			// Delays are capped at 120 s, e.g. a 15-minute wait is re-checked after 2 minutes and
			// the remaining time recomputed.
			env.handler.postDelayed(loader_timer,wait > HANDLER_WAIT_MAX ? HANDLER_WAIT_MAX : wait);
		}
	}
}
