/*
 * Outcome of one load, carrying data or an error message, plus timestamps the loader uses for
 * cache eviction and error expiry.
 */
package jp.evnedor.netradio.loader;

public class LoadResult{
	/** 取得結果. */
	public Object data;
	/** エラーメッセージ */
	public String error;
	/** 元になったパラメータ */
	public final Object params;
	
	long last_used;
	/** データ取得時刻、ミリ秒  */
	long last_load;
	/**
	 * A LoadRequest passed as params is rejected, so params holds the caller's own parameter
	 * object; last_load starts at construction time.
	 */
	public LoadResult(Object params){
		if( params instanceof LoadRequest ){
			throw new IllegalArgumentException("LoadRequest is not params!");
		}
		last_load = System.currentTimeMillis();
		this.params=params;
	}
	public LoadResult(Object params,String error){
		this(params);
		this.error=error;
	}
}
