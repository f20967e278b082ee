/*
 * Decides whether the UI runs in tablet mode and at what density. overwriteDensity is the entry
 * point: it reads the shared DisplayMetrics, and checkTabletMode measures the portrait-oriented
 * screen in inches and then picks the highest standard dpi whose portrait size in dp is still
 * large enough. When the chosen dpi differs from the device's own, the shared DisplayMetrics is
 * rewritten, so later dp conversions through those Resources use the new density. Original density
 * values are remembered per DisplayMetrics object, so repeated calls still see the pre-overwrite
 * values. Results are published in public fields, and debug data can force phone mode or a
 * specific dpi.
 */
package jp.evnedor.netradio;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import jp.galdenia.util.LogCategory;
import jp.evnedor.netradio.common.RadiruConfig;

public class UIScaler {

	static final int required_land_w = 550;
	static final int required_land_h = 300;
	/**
	 * Minimum portrait width and height in dp that a candidate dpi must yield in checkTabletMode.
	 */
	static final int required_port_w = 350;
	static final int required_port_h = 550;

	/**
	 * Minimum physical portrait width and height in inches; a smaller screen is refused tablet
	 * mode before any dpi is tried.
	 */
	static final float required_screen_inch_port_w = 3.14f;
	static final float requires_screen_inch_port_h = 4.6f;

	static final LogCategory log = new LogCategory("UIScaler");

	public float original_dpi_x;
	public float original_dpi_y;

	public float density;
	public int density_pixel;
	public int density_screen;

	public boolean isTabletMode = false;
	public boolean isLandscape;
	public int widthPixels;
	public int heightPixels;

	// デバグデータによる制御フラグ
	boolean force_smartphone;
	int     force_tablet_dpi;
	
	/**
	 * Set by getOriginal: true when the DisplayMetrics was already in the memo list, false when a
	 * new entry was just created.
	 */
	private boolean metrics_memo_found;
	/**
	 * Snapshot of density and densityDpi taken the first time a DisplayMetrics is seen, before
	 * overwriteDensity may rewrite them; the weak reference lets the entry be swept once that
	 * object is collected.
	 */
	private static class MetricsMemo {
		WeakReference<DisplayMetrics> ref;
		//
		float original_density;
		int original_density_dpi;
	}
	private LinkedList< MetricsMemo > metrics_memo_list = new LinkedList<MetricsMemo>();
	
	/**
	 * getIdentifier returns 0 when no such framework dimen exists, so def is returned unchanged in
	 * that case.
	 */
	private int getResourceDimensionSize(android.content.res.Resources res,String name,int def){
		int id = res.getIdentifier(name,"dimen","android");
		if(id > 0 ) def = res.getDimensionPixelSize(id);
		return def;
	}
	
	// 文字列を数値にparseする。失敗したらdefを返す。
	private static int parseInt(String data, int def ){
		try{
			return Integer.parseInt(data,10);
		}catch(Throwable e){
		}
		return def;
	}

	// 文字列を真偽値にparseする。失敗したらfalseを返す。
	private static boolean parseBool(String data){
		// Only exactly "1" or "true" after trimming count as true; "TRUE" or "yes" give false.
		if( data == null ) return false;
		data = data.trim();
		if( data.length() == 0 ) return false;
		if( data.equals("1") || data.equals("true") ) return true;
		return false;
	}

	/**
	 * Matches by object identity, not equals. A new entry goes to the front, and its values are
	 * captured before any later overwrite, so density stays recoverable after dm.density is
	 * changed.
	 */
	private MetricsMemo getOriginal( DisplayMetrics dm ){
		for( MetricsMemo v : metrics_memo_list ){
			DisplayMetrics target = v.ref.get();
			if(target == dm ){
				metrics_memo_found = true;
				return v;
			}
		}
		MetricsMemo v = new MetricsMemo();
		metrics_memo_list.addFirst(v);
		v.ref = new WeakReference<DisplayMetrics>(dm);
		v.original_density = dm.density;
		v.original_density_dpi = dm.densityDpi;
		metrics_memo_found = false;
		return v;
	}
	/**
	 * Drops entries whose DisplayMetrics has been garbage collected; it runs each time
	 * overwriteDensity actually recomputes.
	 */
	private void sweepMetricsMemo(){
		Iterator<MetricsMemo> it = metrics_memo_list.iterator();
		while( it.hasNext() ){
			MetricsMemo v = it.next();
			DisplayMetrics target = v.ref.get();
			if( target == null ) it.remove();
		}
	}
	public void overwriteDensity(
		Resources resources
		,Context context
		,boolean s_force
	){
		
		DisplayMetrics dm = resources.getDisplayMetrics();
		
		// Must run before any write to dm, because a first-time memo copies whatever density dm
		// holds at this moment.
		MetricsMemo dm_original = getOriginal(dm);
		
		this.isLandscape = ( resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE );
		// Recomputation is skipped only when dm was seen before, no force is asked, and density
		// and pixel sizes equal the cached fields. After a fake-dpi write, dm.density equals
		// this.density, so the next unforced call returns here.
		if( ! metrics_memo_found ){
			log.d("overwriteDensity: metrics not cached.");
		}else if( s_force ){
			log.d("overwriteDensity: force update required.");
		}else if(
			this.density == dm.density &&
			this.widthPixels == dm.widthPixels &&
			this.heightPixels == dm.heightPixels
		){
			return;
		}
		
		// Normalises the pair so width is the long side in landscape and the short side in
		// portrait, whatever order dm reports.
		if( this.isLandscape ){
			this.widthPixels  = Math.max( dm.widthPixels,dm.heightPixels );
			this.heightPixels = Math.min( dm.widthPixels,dm.heightPixels );
		}else{
			this.widthPixels  = Math.min( dm.widthPixels,dm.heightPixels );
			this.heightPixels = Math.max( dm.widthPixels,dm.heightPixels );
		}
		this.original_dpi_x = dm.xdpi;
		this.original_dpi_y = dm.ydpi;

		sweepMetricsMemo();
		
		// デバグデータによるタブレットモードの制御
		{
			HashMap<String, String> debug_data = RadiruConfig.getDebugData();
			if(debug_data == null ) debug_data = new HashMap<String, String>();
			this.force_smartphone     = parseBool(debug_data.get("uiscaler_force_smartphone"));
			this.force_tablet_dpi     = parseInt( debug_data.get("uiscaler_force_tablet_dpi")      , 0);
			if( this.force_smartphone ) log.d("force_smartphone detected! " );
			if( this.force_tablet_dpi != 0   ) log.d("force_tablet_dpi: %s",this.force_tablet_dpi);
		}
		
		// タブレットモードの有効と適用 禁止と解除
		int tablet_target_dpi = checkTabletMode(
			context
			,resources
			,dm_original.original_density
			,dm.widthPixels
			,dm.heightPixels
			,dm.xdpi
			,dm.ydpi
		);
		
		// force_smartphone overrides any tablet result. force_tablet_dpi only replaces the dpi
		// when checkTabletMode already allowed tablet mode.
		if( tablet_target_dpi > 0 && ! this.force_smartphone ){

			if( this.force_tablet_dpi != 0 ){
				tablet_target_dpi = this.force_tablet_dpi;
			}

			log.d("tabled_dpi = %s", tablet_target_dpi);
			// When the chosen dpi equals the device's own, nothing in dm is written; only the
			// fields are set from the memo.
			if( tablet_target_dpi == dm_original.original_density_dpi ){
				log.d("tablet(original dpi %s) set!", dm_original.original_density_dpi );
				this.isTabletMode = true;
				// this.density は "dp"で表現されたスクリーンの幅を "px"に変換するために使う。
				this.density        = dm_original.original_density;

				this.density_pixel  = dm_original.original_density_dpi;

				this.density_screen = dm_original.original_density_dpi;

			}else{
				log.d("tablet(fake dpi %s) set!", tablet_target_dpi );
				this.isTabletMode = true;
				// this.density は "dp"で表現されたスクリーンの幅を "px"に変換するために使う。
				this.density        = tablet_target_dpi / (float) DisplayMetrics.DENSITY_DEFAULT;
				dm.scaledDensity = this.density;
				dm.density = this.density;

				
				this.density_screen =tablet_target_dpi;
				this.density_pixel  =tablet_target_dpi;

				dm.densityDpi = tablet_target_dpi;

			}
		}else{
			log.d("phone mode set!");
			this.isTabletMode = false;
			// this.density は "dp"で表現されたスクリーンの幅を "px"に変換するために使う。
			this.density        = dm_original.original_density;

			this.density_pixel  = dm_original.original_density_dpi;

			this.density_screen = dm_original.original_density_dpi;
			
		}
	}

	/**
	 * Returns the chosen tablet dpi, or 0 when tablet mode is refused. It reads this.isLandscape,
	 * so overwriteDensity must set that first.
	 */
	int checkTabletMode(
		Context context
		,android.content.res.Resources resources
		,float original_density
		,int metrics_width
		,int metrics_height
		,float scaled_density_x
		,float scaled_density_y
	){
		log.d("metrics_width=%s,metrics_height=%s,original_density=%s"
			,metrics_width,metrics_height,original_density
		);
		
		// タブレットとして幅と高さはどれくらい？
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Left at -1 when reflection fails, so the Math.max calls below fall back to the metrics
		// values.
		int raw_x=-1,raw_y=-1;

		Display disp = wm.getDefaultDisplay();
		{
			// From API 17, getRealSize reports the full display including system bars; older
			// levels try the Display getRawWidth and getRawHeight methods reflectively.
			if( Build.VERSION.SDK_INT >= 17 ){
				{
					Point outSize = new Point(0,0);
					disp.getRealSize(outSize);
					raw_x = outSize.x;
					raw_y = outSize.y;
				}
			}else{
				try{
					Method getRawWidth  = Display.class.getMethod("getRawWidth");
					raw_x = (Integer) getRawWidth.invoke(disp);
				}catch(Throwable e){
				}
				try{
					Method getRawHeight = Display.class.getMethod("getRawHeight");
					raw_y = (Integer) getRawHeight.invoke(disp);
				}catch(Throwable e){
				}

			}
		}

		log.d("raw pixels %d,%d",raw_x,raw_y);

		// ステータスバーの高さ each API 10 or unknown, 11-13, 14 and newer,
		int status_bar_height;
		{
			// API 11-13 counts the status bar as 0. Other levels use the framework dimen,
			// defaulting to 25dp converted with the density field as it stood before this call.
			if( Build.VERSION.SDK_INT < 11 ){
				status_bar_height =getResourceDimensionSize(
					resources, "status_bar_height",dp2px(density,25)
				);
			}else if( Build.VERSION.SDK_INT <14 ){
				status_bar_height =0;
			}else{
				status_bar_height =getResourceDimensionSize(
					resources, "status_bar_height",dp2px(density,25)
				);
			}
		}

		// ナビゲーションバーの高さ each API 10 or unknown, 11-13, 14 and newer,
		int navigation_bar_height_portrait;
		{
			if( Build.VERSION.SDK_INT < 11 ){
				navigation_bar_height_portrait=0;
			}else if( Build.VERSION.SDK_INT <14 ){
				navigation_bar_height_portrait=getResourceDimensionSize(
					resources, "system_bar_height",dp2px(density,48)
				);
			}else{
				navigation_bar_height_portrait=getResourceDimensionSize(
					resources, "navigation_bar_height",dp2px(density,48)
				);
			}
		}

		// 横向きのナビゲーションバーの高さ each API 15 or older, 16 and newer,
		int navigation_bar_height_landscape;
		{
			if( Build.VERSION.SDK_INT < 16 ){
				navigation_bar_height_landscape= navigation_bar_height_portrait;
			}else{
				navigation_bar_height_landscape=getResourceDimensionSize(
					resources, "navigation_bar_height_landscape",dp2px(density,48)
				);
			}
		}

		// 横向きのナビゲーションバーの幅 each API 13 or older, 14 and newer,
		int navigation_bar_width;
		{
			if( Build.VERSION.SDK_INT < 14 ){
				navigation_bar_width=0;
			}else{
				navigation_bar_width=getResourceDimensionSize(
					resources, "navigation_bar_width",dp2px(density,42)
				);
			}
		}

		log.d("status_bar=%s,navi_height_port=%s,navi_height_land=%s,navi_width=%s"
			,status_bar_height,navigation_bar_height_portrait
			,navigation_bar_height_landscape,navigation_bar_width
		);


		// ポートレートモードの幅をピクセル単位で・・・
		int port_px_w = Math.min(metrics_width,metrics_height);
		// Takes the larger of the metrics short side and the raw short side, so a -1 raw value
		// never wins.
		port_px_w =Math.max(Math.min(raw_x,raw_y),port_px_w);
		log.d("port_px_w=%s,dm_value=%s,raw=%s",port_px_w,Math.min(metrics_width,metrics_height),Math.min(raw_x,raw_y));
		if( port_px_w != Math.min(raw_x,raw_y) && this.isLandscape ){
			log.d("warning: port_px_w may incorrect!");
		}

		// ポートレートモードの高さをピクセル単位で・・・
		int port_px_h;{
			// ポートレートモード時にGetDisplayMetricsとraw sizeのどちらの値を使うか。
			port_px_h = Math.max(Math.max(raw_x,raw_y), Math.max(metrics_width, metrics_height));
			// The raw size includes the system bars, so both the status bar and the portrait
			// navigation bar are removed. For example, raw 1920 with status 75 and navigation 144
			// gives 1701. The metrics size is assumed to lack only the status bar.
			if( port_px_h == Math.max(raw_x,raw_y) ){
				// raw sizeの場合です
				log.d("port_px_h=%s,dm_value=%s,raw=%s",port_px_h,Math.max(metrics_width,metrics_height),Math.max(raw_x,raw_y));
				port_px_h -=( status_bar_height + navigation_bar_height_portrait);
				log.d("port_px_h=%s, (removed status_bar %s, navigation_bar %s)",port_px_h,status_bar_height,navigation_bar_height_portrait);
			}else{
				// GetDisplayMetricsの場合です
				log.d("port_px_h=%s,dm_value=%s,raw=%s",port_px_h,Math.max(metrics_width,metrics_height),Math.max(raw_x,raw_y));
				port_px_h -=status_bar_height;
				log.d("port_px_h=%s, (removed status_bar %s)",port_px_h,status_bar_height);
				if( this.isLandscape ){
					log.d("warning: port_px_h may incorrect!");
				}
				
			}
		}

		// ポートレートモードの幅と高さをインチ単位で・・・
		float inch_port_w = port_px_w / ( metrics_width < metrics_height ? scaled_density_x:scaled_density_y );
		float inch_port_h = port_px_h / ( metrics_width > metrics_height ? scaled_density_x:scaled_density_y );
		log.d("inch_port_w=%s,inch_port_h=%s",inch_port_w,inch_port_h);
		
		// 何もかも小さすぎる場合はタブレットモードを禁止する
		if( Build.VERSION.SDK_INT < 11 ){
			log.d("tablet mode disabled: too small api level");
			return 0;
		}
		if( inch_port_w < required_screen_inch_port_w || inch_port_h < requires_screen_inch_port_h ){
			log.d("tablet mode disabled: too small screen");
			return 0;
		}

		// 既にある dpi が使えるかどうかを確認する
		int known_dpis[] = {
			640,   // XXXHDPI (4.0)
			480,   // XXHDPI  (3.0)
			320,   // XHDPI   (2.0)
			240,   // HDPI    (1.5)
			213,   // TV      (1.33)
			160,   // MDPI    (1.0)
			120    // LDPI    (0.75)
		};
		for( int dpi : known_dpis ){
			if( dpi == 640 && Build.VERSION.SDK_INT < 18 ){
				// API 18 未満では使わない
				continue;
			}
			if( dpi == 480 && Build.VERSION.SDK_INT < 16 ){
				// API 16 未満では使わない
				continue;
			}
			if( dpi == 213 && Build.VERSION.SDK_INT < 13 ){
				// API 13 未満では使わない
				continue;
			}
			// Example: 1200x1850 px at 320 gives density 2.0 and 600x925 dp, which meets 350x550,
			// so 320 is returned.
			float density = dpi / (float) DisplayMetrics.DENSITY_DEFAULT;
			float port_dp_w = px2dp( density, port_px_w );
			float port_dp_h = px2dp( density, port_px_h );
			if( port_dp_w < required_port_w || port_dp_h < required_port_h ){
				// 幅が足りないと諦める
				log.d(
					  "cannot select dpi %s : portrait dp(%s,%s) is smaller than required dp(%s,%s)"
					,dpi
					,port_dp_w
					,port_dp_h
					,required_port_w
					,required_port_h
				);
				continue;
			}
			log.d(
				  "tabled mode( dp) enabled. dpi=%s, port_dp=(%s,%s)"
				,dpi
				,port_dp_w
				,port_dp_h
			);
			return dpi;
		}

		// 通常ありえない
		return 0;
	}
	private int dp2px(float density,float dp){
		// Adding 0.5 before truncation rounds positive values to the nearest pixel.
		return (int)( density * dp + 0.5f );
	}
	private float px2dp(float density,int dp){
		// Divides a pixel count by density to get dp, without rounding.
		return dp / density;
	}
	/**
	 * Calls the manager's method reflectively. It returns false when the method is absent, when
	 * the result is not a Boolean, or when anything throws.
	 */
	public static boolean isTouchExplorationEnabled(Context context){
		try{
			AccessibilityManager manager =(AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
			{
				Method getIcs = AccessibilityManager.class.getMethod("isTouchExplorationEnabled" );
				Object value = getIcs.invoke(manager);
				if( value instanceof Boolean ) return (Boolean)value;
			}
		}catch(Throwable ex){
		}
		return false;
	}
}
