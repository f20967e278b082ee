/*
 * Bundles a Context with its Resources and ContentResolver, plus the app-wide Handler. It shows
 * toasts from any thread by re-posting off-main calls to that handler.
 */
package jp.evnedor.netradio.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import jp.evnedor.netradio.App1;

public class HelperEnv {
	public HelperEnv(){
	}
	public HelperEnv(Context context){
		this();
		setContext(context);
	}
	
	public Context context;
	public Resources resources;
	public ContentResolver cr;
	public final Handler handler = App1.getHandler();
	
	public void setContext(Context context){
		if( context != null ){
			this.context = context;
			resources = context.getResources();
			cr = context.getContentResolver();
		}else if( this.context != null){
			this.context = this.context.getApplicationContext();
		}
	}
	

	
	public void showToast(boolean bLong,int string_id){
		showToast(bLong, resources.getString(string_id));
	}

	public boolean isMainThread(){
		return context.getMainLooper().getThread() == Thread.currentThread();
	}

	public void showToast(final boolean bLong,final String s){
		// Off the main thread, the same call is re-posted through the shared handler.
		if( isMainThread() ){
			RadiruIconToast.show(context, bLong, s);
		}else{
			handler.post(new Runnable(){
				public void run(){
					showToast(bLong,s);
				}
			});
		}
	}

	public String getString(int resId,Object...args) { return resources.getString(resId,args); }
}
