package jp.evnedor.netradio;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.util.TimeZone;

/**
 * Holds the process-wide state: the UI backend (created by ActRoot), the screen scaler, the
 * broadcaster's time zone and a handler on the main looper.
 */
public class App1 extends Application {

	public static UIBackend ui_backend;
	public static UIScaler ui_scaler;

	/**
	 * Every programme time is given in the broadcaster's zone, whatever the device zone is.
	 */
	public static final TimeZone timezone = TimeZone.getTimeZone("Asia/Tokyo");

	// Services started by an alarm use it before any activity exists.
	static final Handler handler = new Handler(Looper.getMainLooper());

	@Override public void onCreate(){
		super.onCreate();
		// Needed before the first ActRoot.getResources() and before any fragment is constructed.
		ui_scaler = new UIScaler();
	}

	public static Handler getHandler(){
		return handler;
	}

	public static boolean isLandscape(){
		return ui_scaler.isLandscape;
	}

	public static boolean isPortrait(){
		return ! ui_scaler.isLandscape;
	}

	// The landscape value is the one for the "y_" resources.
	public static int pl_int(int portrait,int landscape){
		return isLandscape() ? landscape : portrait;
	}

	public static float pl_float(float portrait,float landscape){
		return isLandscape() ? landscape : portrait;
	}

	/**
	 * Applies the tablet mode and fake dpi of ui_scaler to res, and returns res itself.
	 */
	public static Resources overwriteDensity(Context app_context,Resources res,boolean force){
		ui_scaler.overwriteDensity( res, app_context, force );
		return res;
	}
}
