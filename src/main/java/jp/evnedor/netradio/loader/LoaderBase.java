/*
 * Runs queued loads one at a time on a background worker and delivers results through env.handler.
 * addRequest pushes onto the front of request_queue, and openWorker starts a LoadWorker for the
 * newest live request unless one is still running. The worker calls the subclass's get, trims
 * cache_map, then posts workerClosed, which invokes the callback and opens the next worker.
 */
package jp.evnedor.netradio.loader;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.WorkerBase;
import jp.evnedor.netradio.common.HelperEnv;

abstract public class LoaderBase{
	static final boolean DEBUG_LOADER = false;
	static final LogCategory log = new LogCategory("RrLoader");
	
	/**
	 * Pending requests, newest first; a request leaves this queue when its worker starts.
	 */
	final LinkedList<LoadRequest> request_queue = new LinkedList<LoadRequest>(); 
	
	protected abstract int getCacheMax();
	final ConcurrentHashMap<String,LoadResult> cache_map = new ConcurrentHashMap<String,LoadResult>();

	boolean bDisposed = false;
	
	final public HelperEnv env;
	

	public void clearCache(){
		cache_map.clear();
	}

	public void dispose(){
		bDisposed = true;
		if( worker != null){
			worker.joinLoop(log, "loader");
			worker = null;
		}
		request_queue.clear();
		cache_map.clear();
		
	}
	
	public LoaderBase(HelperEnv env){
		this.env = env;
	}

	LoadWorker worker;
	
	protected LoadRequest addRequest(Object params,LoadCallback callback){
		LoadRequest request = new LoadRequest(this,params,callback);
		this.request_queue.addFirst(request);
		openWorker();
		return request;
	}
	
	public void cancelRequest(LoadRequest request){
		request.is_cancelled_by_user = true;
		this.request_queue.remove(request);
	}
	private void openWorker(){
		if( bDisposed){
			log.d("module disposed.");
			return;
		}
		// A worker that is present and not yet flagged cancelled means a load is in progress; the
		// next one starts from workerClosed.
		if(worker != null && ! worker.bCancelled.get() ) return;
		
		{
			// Requests cancelled while waiting are discarded here so they never start.
			Iterator<LoadRequest> it = this.request_queue.iterator();
			while(it.hasNext()){
				LoadRequest request = it.next();
				if( request.is_cancelled_by_user || request.is_cancelled_by_thread ){
					it.remove();
				}
			}
		}
		
		if( request_queue.isEmpty() ){
			return;
		}
		LoadRequest request = request_queue.removeFirst();
		worker = new LoadWorker(request);
		worker.start();
	}
	
	/**
	 * Runs on the handler thread. A user-cancelled request gets no callback; one whose worker was
	 * cancelled gets ERROR_CANCELLED_BY_THREAD instead of its result.
	 */
	void workerClosed(LoadRequest request,LoadResult result){
		worker = null;
		if( !request.is_cancelled_by_user ){
			if( request.is_cancelled_by_thread){
				request.callback.onError(LoadCallback.ERROR_CANCELLED_BY_THREAD);
			}else{
				request.callback.onDataLoaded(result);
			}
		}
		openWorker();
	}
	class LoadWorker extends WorkerBase{
		public LoadWorker(LoadRequest request){
			this.request = request;
		}
		@Override
		public void cancel(){
			bCancelled.set(true);
			client.cancel();
			this.notifyEx();
		}
		final AtomicBoolean bCancelled = new AtomicBoolean(false);
		final HTTPClient client = new HTTPClient(60000,20,"loader",bCancelled);
		final LoadRequest request;
		

		@Override
		public void run(){
			// データをロード
			final LoadResult result = get(client,request);
			
			// ロードに成功したら古いキャッシュを1件削除して空きを作る
			result.last_used = System.currentTimeMillis();
			// Only results with data trigger eviction, once the map holds getCacheMax() entries;
			// the smallest last_used goes, and cache hits are restamped just above.
			if( result.data != null && cache_map.size() >= getCacheMax() ){
				long min_used = Long.MAX_VALUE;
				String min_key =null;
				for( Map.Entry<String, LoadResult> it:cache_map.entrySet() ){
					LoadResult a_result = it.getValue();
					if( min_used > a_result.last_used){
						min_key=it.getKey();
						min_used = a_result.last_used;
					}
				}
				if( min_key!=null) cache_map.remove(min_key);
			}
				
			// 処理完了をメインスレッドに伝える
			env.handler.post(new Runnable(){
				@Override public void run(){
					// スレッド終了フラグを立てる
					if( bCancelled.get() ){
						request.is_cancelled_by_thread =true;
					}
					bCancelled.set(true);
					workerClosed(request,result);
				}
			});
		}
	}
	protected abstract LoadResult get(final HTTPClient client,final LoadRequest request );
	
	public static String formatError( Throwable e){
		return String.format("%s %s" ,e.getClass().getSimpleName() ,e.getMessage() );
	}
}
