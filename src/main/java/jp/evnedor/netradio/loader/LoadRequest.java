/*
 * Handle for one queued load, holding its loader, parameters and callback; cancel() marks it
 * user-cancelled and drops it from the queue.
 */
package jp.evnedor.netradio.loader;

public class LoadRequest{
	final LoaderBase loader;
	final Object params;
	final LoadCallback callback;

	LoadRequest(LoaderBase loader,Object params,LoadCallback callback){
		this.loader = loader;
		this.params = params;
		this.callback = callback;
	}
	public void cancel(){
		loader.cancelRequest(this);
	}
	boolean is_cancelled_by_user = false;
	boolean is_cancelled_by_thread = false;
}
