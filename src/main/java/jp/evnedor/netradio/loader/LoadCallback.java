/*
 * Receives either loaded data or an error code for a finished request.
 */
package jp.evnedor.netradio.loader;

public interface LoadCallback{
	static final int ERROR_CANCELLED_BY_THREAD = 1;
	public void onDataLoaded(LoadResult result);
	public void onError(int error_code);
}
