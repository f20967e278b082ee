/*
 * Provides helpers for preferences, a top-centered custom toast and setting a view background on
 * old and new API levels.
 */
package jp.galdenia.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class UIUtil {
	public static final boolean no_browser = false;//ホントにブラウザを使う機能を外すときはtrueにすること
	public static final boolean banner_clickable = true; ///バナーのタップを有効にする

	static public SharedPreferences pref(Context context){
		Context app_context = context.getApplicationContext();
		// The file name and private mode match what the platform's default shared preferences use,
		// and the application context is used so any context reaches the same file.
		return app_context.getSharedPreferences( app_context.getPackageName() + "_preferences",Context.MODE_PRIVATE);
	}

	static public Toast showIconToast(Context context,String msg,boolean long_toast,int layout_id){
		// layout_id には R.id.text を持つレイアウトを指定する
		try{
			LayoutInflater layout_inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View layout = layout_inflater.inflate( layout_id, null );
			
			((TextView)layout.findViewById( R.id.text )).setText( msg );
			
			// Uses the application context, so the toast does not keep the calling context alive.
			Toast toast = new Toast( context.getApplicationContext() );
			toast.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0 );
			toast.setDuration( long_toast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT );
			toast.setView( layout );
			toast.show();
			return toast;
		}catch(Throwable ex){
			ex.printStackTrace();
			return null;
		}
	}
	
	@SuppressLint("NewApi")
	public static void setBackground(View view,Drawable drawable){
		// setBackground exists from API 16; older devices fall back to setBackgroundDrawable.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		}else{
			view.setBackgroundDrawable( drawable);
		}
	}
}
