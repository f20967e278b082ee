/*
 * Downloads program images into the app cache directory and hands back the File as result data. A
 * request names either a direct URL or a key plus a display size, which makeSize rounds up to a
 * listed resolution before the configured URL template is filled. Successful results stay cached
 * until evicted, error results for five minutes, and decode turns a loaded file into a Bitmap.
 */
package jp.evnedor.netradio.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import jp.galdenia.util.HTTPClient;
import jp.evnedor.netradio.common.HelperEnv;
import jp.evnedor.netradio.common.RadiruConfig;

public class ProgramImageLoader extends LoaderBase{
	static final boolean DEBUG = false;

	
	public LoadRequest addRequest(int w,int h,String key,LoadCallback callback){
		Params params = new Params();
		params.size = makeSize(w,h);
		params.key = key;
		return addRequest(params,callback);
	}
	public LoadRequest addRequest(String url,LoadCallback callback){
		Params params = new Params();
		params.url = url;
		return addRequest(params,callback);
	}
	static class Params{
		public String url;
		public String size;
		public String key;
	}

	public ProgramImageLoader(HelperEnv env){
		super(env);
	}
	
	
	
	/**
	 * Width and height pairs in ascending order; makeSize scans them two entries at a time.
	 */
	static final int[] size_list = new int[]{
		160,90,
		320,180,
		640,360,
		1280,720,
	};
	
	/**
	 * Returns the first pair covering both requested dimensions, e.g. 200x100 skips 160x90 and
	 * yields 320x180; anything larger than 1280x720 also falls back to 1280x720.
	 */
	private static String makeSize(int w_want,int h_want){
		for(int i = 0, ie = size_list.length;i<ie; i+=2 ){
			int w=size_list[i+0];
			int h=size_list[i+1];
			if( w_want <=w && h_want <=h ){
				return String.format("%dx%d",w,h);
			}
		}
		return "1280x720";
	}

	@Override protected LoadResult get(HTTPClient client,LoadRequest request ){
		final Params p = (Params)request.params;
		final String[] url_list;
		// A non-empty direct URL takes precedence over size and key.
		if( p.url != null && !p.url.isEmpty() ){
			url_list = new String[]{ p.url };
		}else{
			url_list = RadiruConfig.getURLList(env.context
				,"url_live_program_image"
				,"${size}",p.size
				,"${key}",p.key
			);
		}
		if( url_list==null || url_list.length == 0){
			return new LoadResult(p, "missing url_list");
		}

		{
			LoadResult result = cache_map.get(url_list[0]);
			// A hit is reused if it succeeded or its error is at most 300000 ms old; a stale error
			// entry falls through and is refetched in place.
			if( result !=null ){
				// エラー結果のキャッシュは5分間だけ有効
				if( result.error==null
				|| System.currentTimeMillis() - result.last_load <= 1000 * 60 * 5
				){
					return result;
				}
			}else{
				// 新しい結果を作る
				result = new LoadResult(request.params);
			}
			
			try{
				// Reusing a stale entry means clearing its old error and restamping last_load, so
				// the five-minute window restarts.
				result.error = null;
				result.last_load = System.currentTimeMillis();
				client.no_cache= false;
				final File cache_dir = RadiruConfig.getCacheDir(env.context);
				File file = client.getFile(cache_dir,url_list);
				if( file == null){
					result.error = client.last_error;
				}else{
					result.data = file;
				}
			}catch(Throwable e){
				e.printStackTrace();
				result.error = e.toString();
			}finally{
				cache_map.put(url_list[0], result);
			}
			return result;
		}
		
	}

	
	/**
	 * 読み込まれたファイルからBitmapを生成する
	 */
	public static Bitmap decode(LoadResult result){
		// Returns null for non-File data, an undecodable file, or out of memory, the last also
		// recorded in result.error.
		if( result.data instanceof File ){
			File file = (File)result.data;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			try{
				// Sets inNativeAlloc by reflection where the field exists; any failure is ignored.
				BitmapFactory.Options.class.getField("inNativeAlloc").set(opt,true);
			}catch(Exception ex){
			}
			try{
				Bitmap bitmap =BitmapFactory.decodeFile(file.getAbsolutePath() , opt);
				if( bitmap != null){
					return bitmap;
				}
			}catch(OutOfMemoryError ex){
				result.error = "not enough memory!";
			}
		}
		return null;
	}

	@Override
	protected int getCacheMax(){
		return 60;
	}

}
