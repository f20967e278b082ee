/*
 * Builds and runs a sliding menu with a left and a right panel around the player screen. The left
 * panel switches between a table of areas with banners below it and a list of the program now on
 * air for each station; the right panel holds buttons that open other pages. initUI must run
 * first: it creates the SideMenu2, inflates both panels and keeps their views. setSideMenuAllowed
 * then builds the area rows, banners and background once and refreshes the selection marks.
 * Program rows arrive through current_callback, banners are downloaded in the background into
 * banner_cache, and each right-panel action runs only after the menu has finished closing.
 */
package jp.evnedor.netradio.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.UIUtil;
import jp.galdenia.view.SideMenu2;
import jp.galdenia.view.ViewGroupTraverser;
import jp.evnedor.netradio.App1;
import jp.evnedor.netradio.FragmentAlarmList;
import jp.evnedor.netradio.FragmentBufferTime;
import jp.evnedor.netradio.FragmentOSSLicence;
import jp.evnedor.netradio.FragmentPlayer;
import jp.evnedor.netradio.FragmentServiceInfo;
import jp.evnedor.netradio.FragmentSplash;
import jp.evnedor.netradio.R;
import jp.evnedor.netradio.RadiruFragmentEnv;
import jp.evnedor.netradio.common.AreaBanner;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.RadiruStreamSpec;
import jp.evnedor.netradio.drawable.SideMenuBackground;
import jp.evnedor.netradio.view.SideCurrentProgramButton;

/**
 * One onClick serves both close buttons, the left switch button and every right-panel button,
 * telling them apart by view id.
 */
public class SideMenuHelper implements View.OnClickListener {
	static final LogCategory log = new LogCategory("SideMenuHelper");
	/**
	 * Captures the first run of hex digits after a '#', so "color:#a1B" yields "a1B"; parseColor
	 * accepts only 3 or 6 of them.
	 */
	static final Pattern reColor = Pattern.compile("#([0-9A-Fa-f]+)");

	/**
	 * Supplies the activity, context, fragment, play status and the dp and percent pixel
	 * conversions used throughout.
	 */
	final RadiruFragmentEnv env;

	////////////////////////////////////////////////////////////////////////////////////////
	// メニュー

	public SideMenuHelper(RadiruFragmentEnv env){
		this.env = env;
	}

	// 後始末
	public void dispose(){
		// Requires initUI to have run, because sidemenu is dereferenced without a null check. Once
		// it returns, any method that touches sidemenu will throw.
		sidemenu_left = null;
		sidemenu_background_left = null;
		sidemenu_background_right = null;
		sidemenu.setMenuListener(null);
		sidemenu = null;

		if( llCurrentProgramPortrait != null ){
			llCurrentProgramPortrait.removeAllViews();
			llCurrentProgramPortrait = null;
		}
		if( llCurrentProgramLandscape != null ){
			llCurrentProgramLandscape.removeAllViews();
			llCurrentProgramLandscape = null;
		}
		if( btnMenuBufferTime != null ){
			btnMenuBufferTime.setOnClickListener(null);
			btnMenuBufferTime = null;
		}
		// Each cached banner bitmap is recycled before the map is cleared, so its pixel memory is
		// freed now.
		for( Map.Entry<String,Bitmap> entry : banner_cache.entrySet() ){
			Bitmap b = entry.getValue();
			if( b != null ) b.recycle();
		}
		banner_cache.clear();
		
		if( menu_bitmap != null ){
			menu_bitmap.recycle();
			menu_bitmap = null;
		}
	}

	public SideMenu2 sidemenu;

	// 初期化
	public View initUI( int layout_id ){
		// Each call makes a new SideMenu2 and clears bSideMenuInitialized, so the next
		// setSideMenuAllowed rebuilds the area rows and background inside the newly inflated
		// panels.
		sidemenu = new SideMenu2(env.act);

		bSideMenuInitialized = false;
		View viewRoot = sidemenu.attachToActivity(env.act,layout_id);

		sidemenu.setMenuListener(sidemenu_listener);

		sidemenu_left = env.act.getLayoutInflater().inflate(
			App1.pl_int(R.layout.sidemenu_left,R.layout.y_sidemenu_left)
			,null
		);

		// Both panels use the id btnClose for their close button, so one case in onClick closes
		// the menu from either side.
		sidemenu_left.findViewById(R.id.btnClose).setOnClickListener(this);

		llCurrentProgramPortrait = (LinearLayout)sidemenu_left.findViewById(R.id.llCurrentProgramPortrait);
		llCurrentProgramLandscape = (RelativeLayout)sidemenu_left.findViewById(R.id.llCurrentProgramLandscape);
		
		sidemenu_area_table = (TableLayout)sidemenu_left.findViewById(R.id.tableArea);

		llBannerParent = (LinearLayout) sidemenu_left.findViewById(R.id.llBannerParent);

		btnMenuSwitchLeft = (Button)sidemenu_left.findViewById(R.id.btnMenuSwitchLeft);
		btnMenuSwitchLeft.setOnClickListener(this);


		sidemenu_right = env.act.getLayoutInflater().inflate(
			App1.pl_int(R.layout.sidemenu_right,R.layout.y_sidemenu_right)
			,null
		);
		// Kept as a field so updateBufferTimeIcon can change its icon later and dispose can detach
		// its listener.
		btnMenuBufferTime = (Button)sidemenu_right.findViewById(R.id.btnMenuBufferTime);


		sidemenu_right.findViewById(R.id.btnClose).setOnClickListener(this);
		sidemenu_right.findViewById(R.id.btnMenuProgramList).setOnClickListener(this);
		sidemenu_right.findViewById(R.id.btnMenuAlarmList).setOnClickListener(this);
		btnMenuBufferTime.setOnClickListener(this);
		sidemenu_right.findViewById(R.id.btnMenuAbout).setOnClickListener(this);
		sidemenu_right.findViewById(R.id.btnMenuRadiru).setOnClickListener(this);
		sidemenu_right.findViewById(R.id.btnMenuUsage).setOnClickListener(this);
		sidemenu_right.findViewById(R.id.btnMenuFaq).setOnClickListener(this);
		sidemenu_right.findViewById(R.id.btnMenuInformation).setOnClickListener(this);
		sidemenu_right.findViewById(R.id.btnMenuPolicy).setOnClickListener(this);
		sidemenu_right.findViewById(R.id.btnMenuOSSLicence).setOnClickListener(this);

		sidemenu.setMenuContent(SideMenu2.DIRECTION_LEFT,sidemenu_left);
		sidemenu.setMenuContent(SideMenu2.DIRECTION_RIGHT,sidemenu_right);

		sidemenu_background_left = new SideMenuBackground();
		sidemenu_background_right = new SideMenuBackground();
		sidemenu.setBackground(SideMenu2.DIRECTION_LEFT, sidemenu_background_left );
		sidemenu.setBackground(SideMenu2.DIRECTION_RIGHT, sidemenu_background_right );

		// On API level 10 and below the thumbnail is neither rotated nor given a reduced shadow.
		// Newer levels tilt it 15 degrees, and the translation becomes 0.32 in landscape.
		if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ){
			sidemenu.setThumbnailPivot(0.75f);
			sidemenu.setThumbnailScale(0.75f);
			sidemenu.setThumbnailRotation(0f);
			sidemenu.setThumbnailTranslation(0.5f);
			sidemenu.setShadowVisible(true);
		}else{
			sidemenu.setThumbnailPivot(0.5f);
			sidemenu.setThumbnailScale(0.9f);
			sidemenu.setThumbnailRotation(15f);
			sidemenu.setThumbnailTranslation(App1.isLandscape()?0.32f:0.5f);
			sidemenu.setShadowVisible(false);
		}

		sidemenu.setDragSensitivity(0.2f);

		// Density is the original dpi divided by 160. At 320 dpi that is 2.0, which gives a
		// minimum flick speed of 1000 and 64-pixel limits on where a flick may start.
		float original_density_x = App1.ui_scaler.original_dpi_x / 160f;
		float original_density_y = App1.ui_scaler.original_dpi_y / 160f;

		sidemenu.setFlickVelocityMin(
			500f * original_density_x
		);

		sidemenu.setFlickStartMaxY(
			original_density_y * 32f
		);
		
		sidemenu.setFlickStartMinX(
				original_density_x * 32f
			);
		

		return viewRoot;
	}

	////////////////////////////////////////////////////////////////////////////////////////

	RadiruStreamSpec last_stream; // 最後に表示した選局データ

	/**
	 * Compared with the current area so updateAreaMenuSelection can skip an unforced refresh.
	 */
	RadiruArea last_area = null; // 最後にとった現在の地域

	LinearLayout llBannerParent;
	/**
	 * Holds the two banner slots. They stay null until initAreaMenu fills them, which
	 * updateAreaExtra checks through index 0.
	 */
	final ImageButton sidemenu_banner[] = new ImageButton[2];

	/**
	 * Ensures the area rows and background are built only once for each initUI.
	 */
	boolean bSideMenuInitialized = false;

	// メニューがアクティブ状態になった
	public void setSideMenuAllowed(){
		//
		if(! bSideMenuInitialized ){
			// The first call after initUI builds the area table, the banners and the background;
			// later calls only refresh them.
			bSideMenuInitialized = true;
			initAreaMenu();
			initSideMenuBackground();
		}
		
		// Forced, because the rows may have just been created and have no selection shown yet.
		updateAreaMenuSelection(true);
		updateCurrentProgramSelection(true);
		updateAreaExtra();

		updateSwipeDirections();
	}

	public void updateSwipeDirections() {
		// env.fragment must be a FragmentPlayer, or this cast throws. Left swipe is blocked while
		// on-demand is selected; right swipe stays enabled.
		boolean ondemand = ((FragmentPlayer)env.fragment).isOndemandSelected();
		sidemenu.setSwipeDirectionDisable(SideMenu2.DIRECTION_LEFT, ondemand);
		sidemenu.setSwipeDirectionDisable(SideMenu2.DIRECTION_RIGHT, false);
	}

	////////////////////////////////////////////////////////////////////////////////////////

	Bitmap menu_bitmap;
	
	// サイドメニューの背景を初期化する
	private void initSideMenuBackground(){

		// Each gradient colour falls back to opaque grey 0xff808080 when its config value is
		// missing or cannot be parsed.
		int grade_left_top = parseColor (
			0xff808080
			,RadiruConfig.getConfig1(env.context,"sidemenu_left_gradation_top")
		);
		int grade_left_bottom = parseColor(
			0xff808080
			,RadiruConfig.getConfig1(env.context,"sidemenu_left_gradation_bottom")
		);

		int grade_right_top = parseColor (
			0xff808080
			,RadiruConfig.getConfig1(env.context,"sidemenu_right_gradation_top")
		);
		int grade_right_bottom = parseColor (
			0xff808080
			,RadiruConfig.getConfig1(env.context,"sidemenu_right_gradation_bottom")
		);

		log.d("initSideMenuBackground %x-%x %x-%x "
			, grade_left_top
			, grade_left_bottom
			, grade_right_top
			, grade_right_bottom
		);

		// Frees any earlier background before decoding again, so repeated calls do not hold two
		// large bitmaps.
		if( menu_bitmap != null ){
			menu_bitmap.recycle();
			menu_bitmap = null;
		}
		// Any failure while decoding is only printed. menu_bitmap may then be null, but the
		// gradients below are still applied.
		try{
			if( App1.isLandscape() ){
				File file = FragmentSplash.getRightMenuBackgroundFileLandscape(env.context);
				log.d("initSideMenuBackground %s",file);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This first pass reads only the image size and allocates no pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(),options);
		
				log.d("initSideMenuBackground(original image) %dx%d",options.outWidth,options.outHeight);
				
				int width = options.outWidth;
				int sampleSize = 1;
				// Halves the sample width until it drops below 1.5 times the screen width. For a
				// 4000-pixel image on a 1080-pixel screen (limit 1620), 4000 becomes 2000 with
				// sample 2, then 1000 with sample 4, where the loop stops.
				while( width >= App1.ui_scaler.widthPixels * 1.5f){
					sampleSize *= 2;
					width /= 2;
				}
				options.inJustDecodeBounds = false;
				options.inSampleSize = sampleSize;

				menu_bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),options);
				
			}else{
				File file = FragmentSplash.getRightMenuBackgroundFile(env.context);
				log.d("initSideMenuBackground %s",file);
				// Portrait decodes the file at full size with no sampling. If decoding returns
				// null, the log line below throws and is caught.
				menu_bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				log.d("initSideMenuBackground %dx%d",menu_bitmap.getWidth(),menu_bitmap.getHeight());
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		

		sidemenu_background_left.setGradationLeft(grade_left_top, grade_left_bottom );
		sidemenu_background_right.setGradationRight(grade_right_top, grade_right_bottom ,menu_bitmap);
		sidemenu.invalidate();


		// Both close buttons are sized here, once the panels exist.
		setMenuCloseButtonWidth(sidemenu_right.findViewById(R.id.btnClose));
		setMenuCloseButtonWidth(sidemenu_left.findViewById(R.id.btnClose));
		
	}

	//
	void setMenuCloseButtonWidth(View btnClose){
		// Clamps the width from env.percent2px_width(28f) between 48dp and the screen width minus
		// 230dp. At density 3 on a 1080-pixel screen the limits are 144 and 390, so a preferred
		// 500 becomes 390.
		int prefer = env.percent2px_width(28f);
		int min = env.dp2px_int(48f);
		int max = App1.ui_scaler.widthPixels - env.dp2px_int(230f);
		log.d("close button width: %s <= %s <= %s",min,prefer,max);
		// On narrow screens, where the upper limit would fall below 48dp, the minimum wins.
		if( max <= min ) max = min;
		LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) btnClose.getLayoutParams();
		// Only the existing layout params are changed, and the cast requires the button's parent
		// to be a LinearLayout.
		l.width = prefer< min ? min : prefer > max ? max : prefer;
	}
	

	////////////////////////////////////////////////////////////////////////////////////////
	// メニュー表示切替のアレ


	Button btnMenuBufferTime;
	Button btnMenuSwitchLeft;
	View sidemenu_left;
	View sidemenu_right;
	TableLayout sidemenu_area_table;
	LinearLayout llCurrentProgramPortrait; // 縦画面のレイアウト
	RelativeLayout llCurrentProgramLandscape; // 横画面のレイアウト
	SideMenuBackground sidemenu_background_left;
    SideMenuBackground sidemenu_background_right;

	
	private void switchSideMenuLeft(){
		// Toggles by the current visibility of the area table. The banners follow the table, and
		// the program containers take the opposite state. Either program container may be null if
		// the layout lacks it.
		if( sidemenu_area_table.getVisibility() == View.VISIBLE ){
			btnMenuSwitchLeft.setText(R.string.broadcast_station);
			sidemenu_area_table.setVisibility(View.GONE);
			llBannerParent.setVisibility(View.GONE);
			if( llCurrentProgramPortrait != null ) llCurrentProgramPortrait.setVisibility(View.VISIBLE);
			if( llCurrentProgramLandscape != null ) llCurrentProgramLandscape.setVisibility(View.VISIBLE);
		}else{
			btnMenuSwitchLeft.setText(R.string.current_program_on_each_area);
			sidemenu_area_table.setVisibility(View.VISIBLE);
			llBannerParent.setVisibility(View.VISIBLE);
			if( llCurrentProgramPortrait != null ) llCurrentProgramPortrait.setVisibility(View.GONE);
			if( llCurrentProgramLandscape != null ) llCurrentProgramLandscape.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Forces the program view whatever state the panel was in, then slides the left panel open.
	 */
	public void openCurrentStreamMenu(){
		btnMenuSwitchLeft.setText("放送局");
		sidemenu_area_table.setVisibility(View.GONE);
		llBannerParent.setVisibility(View.GONE);
		if( llCurrentProgramPortrait != null ) llCurrentProgramPortrait.setVisibility(View.VISIBLE);
		if( llCurrentProgramLandscape != null ) llCurrentProgramLandscape.setVisibility(View.VISIBLE);
		sidemenu.openMenu(SideMenu2.DIRECTION_LEFT);
	}
	/**
	 * Forces the area table and banners whatever state the panel was in, then slides the left
	 * panel open.
	 */
	public void openAreaMenu(){
		btnMenuSwitchLeft.setText("各地の放送中");
		sidemenu_area_table.setVisibility(View.VISIBLE);
		llBannerParent.setVisibility(View.VISIBLE);
		if( llCurrentProgramPortrait != null ) llCurrentProgramPortrait.setVisibility(View.GONE);
		if( llCurrentProgramLandscape != null ) llCurrentProgramLandscape.setVisibility(View.GONE);
		sidemenu.openMenu(SideMenu2.DIRECTION_LEFT);
	}

	
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// エリアメニュー

	// 地域選択メニューを初期化する
	private void initAreaMenu(){
		// Rebuilds one row per configured area. Each button and its selection image are tagged
		// with the area so the click listener and updateAreaMenuSelection can map a view back to
		// it.
		sidemenu_area_table.removeAllViews();
		{
			int n = 0;
			for( RadiruArea area : RadiruConfig.getAreaList(env.context) ){
	
				TableRow row = (TableRow) env.act.getLayoutInflater().inflate(
					App1.pl_int(R.layout.inc_areamenu_row,R.layout.y_inc_areamenu_row)
					,sidemenu_area_table
					,false
				);
				TableLayout.LayoutParams lp =  (TableLayout.LayoutParams) row.getLayoutParams();
				if( lp == null ) lp = new TableLayout.LayoutParams();
				// The first row gets no top margin and later rows a fixed dp gap, so the spacing
				// only falls between rows.
				lp.topMargin = (n ++ == 0) ? 0
					: env.dp2px_int( App1.pl_float(24f,5.5f) )
				;
				row.setLayoutParams(lp);
				
				//
				Button btnArea = (Button)row.findViewById(R.id.btnArea);
				btnArea.setText( area.name );
				btnArea.setTag( area );
				btnArea.setOnClickListener(areamenu_click);
	
				//
				ImageView ivSelection =  (ImageView)row.findViewById(R.id.ivSelection);
				// updateAreaMenuSelection treats every ImageView in the table as tagged with a
				// RadiruArea; this tag is what it compares.
				ivSelection.setTag(area);
	
				sidemenu_area_table.addView(row);
	
			}
		}
		
		llBannerParent.removeAllViews();

		{
			int n = 0;
			// Both banner slots start invisible; updateAreaExtra shows them once banner data and
			// images arrive.
			for(int i=0,ie=sidemenu_banner.length;i<ie;++i){
				ImageButton iv = (ImageButton) env.act.getLayoutInflater().inflate(
					App1.pl_int(R.layout.inc_areamenu_banner,R.layout.y_inc_areamenu_banner)
					,llBannerParent
					,false // 値をアタッチしない
				);
				LinearLayout.LayoutParams lp =  (LinearLayout.LayoutParams) iv.getLayoutParams();
				// TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the fallback fits
				// this variable.
				if( lp == null ) lp = new TableLayout.LayoutParams();
				lp.topMargin = (n ++ == 0) ? 0
					: env.dp2px_int(App1.pl_float(11.25f,8.5f) )
				;
				iv.setLayoutParams(lp);
				sidemenu_banner[i] = iv;
				sidemenu_banner[i].setVisibility(View.INVISIBLE);
				llBannerParent.addView(iv);
			}
		}
	}

	// メニュークリックでの選局
	final View.OnClickListener areamenu_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks on views without an area tag are ignored.
			Object o = v.getTag();
			if( ! (o instanceof RadiruArea) ) return;
			
			RadiruArea target_area = (RadiruArea) o;
			RadiruStreamSpec current_stream = env.getPlayStatus().getStreamSpec(env.context);

			// Acts only when the area changes, keeping the current station. With nothing playing
			// it uses RadiruStation.get(0). Tapping the area already playing leaves the menu open.
			if( current_stream == null || ! current_stream.area.equals( target_area) ){
				RadiruStreamSpec new_stream = new RadiruStreamSpec(
					target_area
					, current_stream != null ? current_stream.station : RadiruStation.get(0)
				);
				// The third flag is true here and false in side_program_click, which is the one
				// difference between the two selection paths.
				env.act.stream_select(new_stream,false,true);
				sidemenu.closeMenu();
			}
		}
	};



	////////////////////////////////////////////////////////////////////////////////////////
	// 地域を選択するメニュー


	// 地域選択状態の表示を更新
	public void updateAreaMenuSelection(final boolean bForce) {
		// Returns quietly before initUI or after the table is missing. An unforced call also
		// returns when the area is the same as last time.
		if( sidemenu_area_table == null ){
			log.d("updateAreaMenuSelection: missing sidemenu_area_table");
			return;
		}
		final RadiruArea current_area = env.getPlayStatus().getArea(env.context);
		if( current_area == null ){
			log.d("updateAreaMenuSelection: missing current_area");
			return;
		}
	
		if( current_area.equals(last_area) && ! bForce ){
			log.d("updateAreaMenuSelection:area selection not changed. skip.");
			return;
		}
		last_area = current_area;
	
		ViewGroupTraverser.traverse(sidemenu_area_table, new ViewGroupTraverser.Callback(){
			@Override
			public void onView(View v) {
				// Shows only the selection mark whose tagged area equals the current one. The area
				// buttons are Buttons, not ImageViews, so they are skipped.
				if( v instanceof ImageView ){
					RadiruArea area = (RadiruArea)v.getTag();
					v.setVisibility( current_area.equals(area) ? View.VISIBLE : View.INVISIBLE );
				}
			}
		});
	}


	//////////////////////////////////////////////////////////////////////////////////////////
	// 地域ごとの

	// 表示済の地域追加情報
	public void updateAreaExtra(){
		// Nothing to show until initAreaMenu has created the banner slots.
		if( sidemenu_banner[0] == null ){
			log.d("updateAreaExtra: ImageButton not prepared.");
			return;
		}

		final ArrayList<AreaBanner> list = new ArrayList<AreaBanner>();
		AreaBanner.DeviceType type;
		if( env.isTabletMode() ){
			type = AreaBanner.DeviceType.Tablet;
		}else{
			type = AreaBanner.DeviceType.SmartPhone;
		}
		
		// getData fills the list for the device type and returns false while the banner data is
		// not yet loaded.
		if( ! env.getUIBackend().area_extra_loader.getData(list,type) ){
			log.d("updateAreaExtra: list not loaded");
			return;
		}
		log.d("updateAreaExtra: start image loading..");

		// Downloads missing banner images off the UI thread. banner_cache is a ConcurrentHashMap
		// because this thread writes to it while the UI thread reads it.
		new AsyncTask< Void, Void, String >(){

			final Context context = env.context;
			final AtomicBoolean bCancelled = new AtomicBoolean(false);
			final HTTPClient client = new HTTPClient(
				60000
				,10
				,"area_banner_bitmap"
				,bCancelled
			);

			@Override
			protected String doInBackground(Void... params) {
				for( AreaBanner banner : list ){
					if( bCancelled.get() ) return null;

					String url = banner.img;
					// Entries with an empty image URL, or one already cached, are skipped, so each
					// URL is fetched at most once.
					if( url == null || url.length() == 0 ) continue;
					if( banner_cache.containsKey(url) ) continue;
					log.d("download banner %s",url);

					BitmapFactory.Options opt = new BitmapFactory.Options();
					// Turning off scaling decodes the banner at its stored pixel size, ignoring
					// screen density.
					opt.inScaled = false;

					// A null file means the fetch failed, and that banner is left without an
					// image.
					File file = client.getFile(RadiruConfig.getCacheDir(context), url );
					if( file == null ) continue;
					try{
						FileInputStream in = new FileInputStream(file);
						try{
							Bitmap b = BitmapFactory.decodeStream( in, null, opt );
							if(b != null){
								log.d("illust w=%s,h=%s",b.getWidth(),b.getHeight());
								banner_cache.put(url, b);
							}
						}finally{
							// The stream is closed in finally even when decoding throws, and the
							// catch keeps one bad file from stopping the loop.
							in.close();
						}
					}catch(Throwable ex){
						ex.printStackTrace();
					}
				}
				// Reports success even if some downloads failed. Only the cancelled path returns
				// null, which makes onPostExecute do nothing.
				return "OK";
			}

			@Override
			protected void onPostExecute(String result) {
				if( "OK".equals(result) ){
					log.d("updateAreaExtra: image loading complete.");

					// 不要になったバナーをキャッシュから除去
					{
						// マッチしなかったURLだけを除去する
						HashSet<String> url_set = new HashSet<String>();
						// Copies the cached URLs and removes those still in the list; what remains
						// is recycled. With cache {a,b} and list {b,c}, only a is dropped.
						for( String url : banner_cache.keySet() ) url_set.add(url);
						for( AreaBanner banner : list ) url_set.remove( banner.img );
						for( String url : url_set ){
							Bitmap b = banner_cache.remove(url);
							b.recycle();
						}
					}

					// Slot i shows list item i. Slots past the end of the list are hidden, and
					// banners beyond the two slots are never shown, so a one-item list hides slot
					// 1.
					for(int i=0,ie=sidemenu_banner.length;i<ie;++i){
						updateBannerView(sidemenu_banner[i], i >= list.size() ? null : list.get(i) );
					}
				}
			}
		}.execute();
	}

	/**
	 * Banner bitmaps keyed by image URL. It is shared between the download task, updateBannerView
	 * and dispose.
	 */
	final ConcurrentHashMap<String,Bitmap> banner_cache = new ConcurrentHashMap<String,Bitmap>();

	void updateBannerView( ImageButton iv ,final AreaBanner banner ){
		if( banner == null ){
			iv.setVisibility(View.INVISIBLE);
		}else{
			iv.setVisibility(View.VISIBLE);
			Bitmap b = banner_cache.get( banner.img );
			// An image that failed to load shows as a transparent drawable, but the button stays
			// clickable.
			if( b == null ){
				iv.setImageDrawable(new ColorDrawable(0));
			}else{
				iv.setImageBitmap(b);
			}
			iv.setContentDescription(banner.desc);
			// The listener is replaced on every update and opens the link of the banner it was
			// built for.
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					log.d("banner onClick link=%s",banner.link);
					env.act.open_browser(banner.link);
				}
			});
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////
	// 放送局ごとの

	// メニューの$放送局の$番組欄を更新する
	public final ProgramNoaTracker.Callback current_callback = new ProgramNoaTracker.Callback() {
		@Override
		public void showProgramNoa( CurrentProgramInfo.List program_list , int data_state){
			// Other data states are ignored, so the old rows stay. Orientation decides which
			// container is filled.
			if( data_state == ProgramNoaTracker.LOAD_OK ){
				if( App1.isLandscape() ){
					updateProgramNoaLandscape( program_list );
				}else{
					updateProgramNoaPortrait( program_list );
				}
			}
		}
	};


	// fill side menu current
	void updateProgramNoaLandscape( CurrentProgramInfo.List program_list ){

		// Rebuilds the landscape list from nothing; it is skipped when the layout has no landscape
		// container.
		if( llCurrentProgramLandscape == null ) return;
		llCurrentProgramLandscape.removeAllViews();

		ArrayList<CurrentProgramInfo> info_r1 = new ArrayList<CurrentProgramInfo>();
		ArrayList<CurrentProgramInfo> info_r2 = new ArrayList<CurrentProgramInfo>();
		ArrayList<CurrentProgramInfo> info_fm = new ArrayList<CurrentProgramInfo>();

		// A program goes into every group whose station test it passes, and the groups are added
		// in the order R1, R2, FM.
		for( CurrentProgramInfo info : program_list ){
			if( info.stream.station.isR1() ) info_r1.add(info);
			if( info.stream.station.isR2() ) info_r2.add(info);
			if( info.stream.station.isFM() ) info_fm.add(info);
		}
		
		//
		addChannelRowsLandscape(info_r1 , R.drawable.y_sidemenu_r1 );
		addChannelRowsLandscape(info_r2 , R.drawable.y_sidemenu_r2 );
		addChannelRowsLandscape(info_fm , R.drawable.y_sidemenu_fm );

		// Widths are aligned only after every row exists, since the widest area name is not known
		// earlier.
		fixAreaNameWidth(llCurrentProgramLandscape);
		llCurrentProgramLandscape.requestLayout();

		// Forced, because all the buttons are new and none shows the check mark yet.
		updateCurrentProgramSelection(true);
	}

	/**
	 * Chains views in the RelativeLayout by placing each one below the last child's id and giving
	 * buttons the id last plus 1. For two R1 rows and one R2 row: the icon and button 1 sit at the
	 * top, button 2 goes below 1, a spacer with id 3 goes below 2, and the R2 icon and button 4 go
	 * below 3.
	 */
	void addChannelRowsLandscape( ArrayList<CurrentProgramInfo> list , int icon_id ){
		if( list.size() > 0 ){
			if( llCurrentProgramLandscape.getChildCount() > 0){
				// 放送局の間のスペーサー
				int n = llCurrentProgramLandscape.getChildCount();
				if( n > 0 ){
					int last_id = llCurrentProgramLandscape.getChildAt(n-1).getId();
					View v = new View(env.act);
					// A 24dp-tall spacer with zero width separates station groups and takes the
					// next id in the chain.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0,env.dp2px_int(24));
					lp.addRule( RelativeLayout.BELOW , last_id );
					v.setLayoutParams(lp);
					v.setId( last_id + 1 );
					llCurrentProgramLandscape.addView(v);
					
				}
			}
			
			int n = 0;
			for( CurrentProgramInfo info : list ){
				//
				int last_id = 0;
				int child_count = llCurrentProgramLandscape.getChildCount(); 
				if( child_count > 0 ){
					last_id = llCurrentProgramLandscape.getChildAt(child_count-1).getId();
				}

				// The station icon is added only with a group's first row and is placed level with
				// that row, because last_id was read before the icon was added.
				if( n == 0 ){
					ImageView iv = (ImageView)env.act.getLayoutInflater().inflate(
						R.layout.y_inc_side_current_program_channel,
						llCurrentProgramLandscape,
						false
					);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
					if( last_id > 0 ) lp.addRule( RelativeLayout.BELOW , last_id );
					iv.setLayoutParams(lp);
					iv.setImageResource( icon_id );
					llCurrentProgramLandscape.addView( iv );
				}
				
				SideCurrentProgramButton btn = (SideCurrentProgramButton)env.act.getLayoutInflater().inflate(
					R.layout.y_inc_side_current_program,
					llCurrentProgramLandscape,
					false
				);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btn.getLayoutParams();
				// The first row of a group has no top margin, and each later row has a 1dp gap.
				lp.topMargin = (n ++ == 0) ? 0
					: env.dp2px_int(1)
				;
				if( last_id > 0 ) lp.addRule( RelativeLayout.BELOW , last_id );
				btn.setLayoutParams(lp);
				btn.setId( last_id + 1 );
				btn.set(
					info.stream.station.isR2() ? "" : info.stream.area.name // 第2放送は地域名を表さない
					,0xff745e23 // left text color
					,env.dp2px_int(10f)
					,info.program==null ? "" : info.program.title
					,0xff292929 //right text color
					,env.dp2px_int(16f)
					,R.drawable.blue_check // icon
					,env.dp2px_int(12f) // icon right margin
					,env.dp2px_int(6.5f) // between text
				);
				// The stream tag lets the selection marks and side_program_click identify the row.
				btn.setTag(info.stream);
				btn.setOnClickListener(side_program_click);
				llCurrentProgramLandscape.addView(btn);

			}
		}
	}
	// fill side menu current
	void updateProgramNoaPortrait( CurrentProgramInfo.List program_list ){

		if( llCurrentProgramPortrait == null ) return;
		llCurrentProgramPortrait.removeAllViews();

		ArrayList<CurrentProgramInfo> info_r1 = new ArrayList<CurrentProgramInfo>();
		ArrayList<CurrentProgramInfo> info_r2 = new ArrayList<CurrentProgramInfo>();
		ArrayList<CurrentProgramInfo> info_fm = new ArrayList<CurrentProgramInfo>();

		for( CurrentProgramInfo info : program_list ){
			if( info.stream.station.isR1() ) info_r1.add(info);
			if( info.stream.station.isR2() ) info_r2.add(info);
			if( info.stream.station.isFM() ) info_fm.add(info);
		}
		
		//
		addChannelRowsPortrait(info_r1 , R.drawable.sidemenu_r1 );
		addChannelRowsPortrait(info_r2 , R.drawable.sidemenu_r2 );
		addChannelRowsPortrait(info_fm , R.drawable.sidemenu_fm );

		fixAreaNameWidth(llCurrentProgramPortrait);
		llCurrentProgramPortrait.requestLayout();

		updateCurrentProgramSelection(true);
	}

	/**
	 * The portrait list is linear: one station icon, then one button per program stacked below it
	 * with 1dp gaps.
	 */
	void addChannelRowsPortrait( ArrayList<CurrentProgramInfo> list , int icon_id ){
		if( list.size() > 0 ){
			ImageView iv = (ImageView)env.act.getLayoutInflater().inflate(
				R.layout.inc_side_current_program_channel,
				llCurrentProgramPortrait,
				false
			);
			iv.setImageResource( icon_id);
			llCurrentProgramPortrait.addView( iv );
			
			int line_spacing = env.dp2px_int(1f);
			
			int n = 0;
			for( CurrentProgramInfo info : list ){
				SideCurrentProgramButton btn = (SideCurrentProgramButton)env.act.getLayoutInflater().inflate(
					R.layout.inc_side_current_program,llCurrentProgramPortrait
					,false
				);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn.getLayoutParams();
				if( lp == null ) lp = new TableLayout.LayoutParams();
				if( n > 0 ) lp.topMargin = line_spacing;
				btn.setLayoutParams(lp);

				btn.set(
					info.stream.station.isR2() ? "" : info.stream.area.name // 第2放送は地域名を表さない
					,0xff745e23 // left text color
					,env.dp2px_int(12f)
					,info.program==null ? "" : info.program.title
					,0xff292929 //right text color
					,env.dp2px_int(18f)
					,R.drawable.blue_check // icon
					,env.dp2px_int(12f) // icon right margin
					,env.dp2px_int(6.5f) // between text
				);
				btn.setTag(info.stream);
				btn.setOnClickListener(side_program_click);
				llCurrentProgramPortrait.addView(btn);
				
				++ n;
			}
		}
	}

	// サイドメニューの番組ボタンに左パーツの幅を合わせる
	void fixAreaNameWidth( ViewGroup parent){
		// Two passes: the first finds the widest area-name part, the second gives every button
		// that width so the titles line up. For widths 40, 65 and 52, all three become 65. The
		// AtomicInteger is only a mutable holder the callbacks can reach.
		final AtomicInteger max_left_width = new AtomicInteger(0);
		ViewGroupTraverser.traverse( parent, new ViewGroupTraverser.Callback(){
			@Override
			public void onView(View v) {
				if( v instanceof SideCurrentProgramButton){
					int left_width = ((SideCurrentProgramButton)v).getTextLeftWidth();
					if( left_width > max_left_width.get() ){
						max_left_width.set(left_width);
					}
				}
			}
		});

		ViewGroupTraverser.traverse( parent , new ViewGroupTraverser.Callback(){
			@Override
			public void onView(View v) {
				if( v instanceof SideCurrentProgramButton){
					((SideCurrentProgramButton)v).setFakeTextLeftWidth( max_left_width.get() );
				}
			}
		});
	}

	// 放送局を選択するメニュー
	public void updateCurrentProgramSelection(boolean bForce) {

		// Without a playing stream nothing is marked. An unforced call is skipped when the stream
		// equals the one last marked.
		final RadiruStreamSpec current_stream = env.getPlayStatus().getStreamSpec(env.context);
		if( current_stream == null ){
			log.d("updateCurrentProgramSelection: missing current_stream");
			return;
		}

		if( current_stream.equalsStream(last_stream) && ! bForce ){
			log.d("updateCurrentProgramSelection: not changed. skip.");
			return;
		}
		last_stream = current_stream;

		// The landscape container is used whenever it is non-null; otherwise the portrait one is
		// used.
		ViewGroup vg = llCurrentProgramLandscape != null
				?  llCurrentProgramLandscape 
				:  llCurrentProgramPortrait
		;

		if( vg == null ){
			log.d("updateCurrentProgramSelection: missing view group");
			return;
		}

		ViewGroupTraverser.traverse( vg, new ViewGroupTraverser.Callback(){
			@Override
			public void onView(View v) {
				// Each button's check icon shows only when its tagged stream matches the playing
				// one.
				if( v instanceof SideCurrentProgramButton){
					RadiruStreamSpec stream = (RadiruStreamSpec) v.getTag();
					((SideCurrentProgramButton)v).setIconVisible( current_stream.equalsStream( stream ) );
				}
			}
		});
	}

	
	// サイドメニュー経由で番組リスト選択
	final View.OnClickListener side_program_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object o = v.getTag();
			// Clicks on views without a stream tag are ignored.
			if( ! (o instanceof RadiruStreamSpec) ) return;

			RadiruStreamSpec target_stream = (RadiruStreamSpec)o;
			RadiruStreamSpec current_stream = env.getPlayStatus().getStreamSpec(env.context);

			if( ! target_stream.equals( current_stream ) ){

				// R2 rows show no area, so the playing area is kept. Playing area X and tapping an
				// R2 row tagged with area Y selects R2 in area X.
				if( target_stream.station.isR2() && current_stream != null ){
					target_stream = new RadiruStreamSpec(current_stream.area,target_stream.station);
				}

				env.act.stream_select(target_stream,false,false);
				sidemenu.closeMenu();
			}
		}
	};

	@Override
	public void onClick( View v ){
		// Close and switch act at once. The listed right-panel buttons store their id, close the
		// menu, and run their action in onAfterCloseEvent.
		switch( v.getId() ){
		case R.id.btnClose: sidemenu.closeMenu(); break;

		case R.id.btnMenuSwitchLeft: switchSideMenuLeft(); break;

		case R.id.btnMenuProgramList:
		case R.id.btnMenuAlarmList:
		case R.id.btnMenuBufferTime:
		case R.id.btnMenuAbout:
		case R.id.btnMenuRadiru:
		case R.id.btnMenuUsage:
		case R.id.btnMenuFaq:
		case R.id.btnMenuInformation:
		case R.id.btnMenuPolicy:
		case R.id.btnMenuOSSLicence:
			sidemenu.setAfterCloseEvent( v.getId() );
			sidemenu.closeMenu();
			break;
		}
	}

	final SideMenu2.OnMenuListener sidemenu_listener = new SideMenu2.OnMenuListener() {

		@Override
		public void onAnimationStart( boolean is_opened , int direction ){
		}

		@Override
		public void onAnimationCancel( boolean is_opened , int direction ){
		}

		@Override
		public void onAnimationEnd( boolean is_opened , int direction ){
			// Tells the player fragment only when a close animation ends, not an open one.
			if( ! is_opened ) ((FragmentPlayer)env.fragment).onSideMenuClosed();
		}

		@Override
		public void onAfterCloseEvent( int id ){
			switch( id ){
			case R.id.btnMenuProgramList:
				env.act.openProgramList();
				break;
			case R.id.btnMenuAlarmList:
				{
					FragmentAlarmList f = FragmentAlarmList.create();
					env.act.page_push(f);
				}break;
			case R.id.btnMenuBufferTime:
				env.act.page_push(FragmentBufferTime.create(env));
				break;
			case R.id.btnMenuAbout:
			case R.id.btnMenuUsage:
			case R.id.btnMenuFaq:
			case R.id.btnMenuInformation:
			case R.id.btnMenuPolicy:
			case R.id.btnMenuRadiru:
				{
					// the page of each row, as FragmentGuide opens it
					String name, key;
					// Maps the button to a page title and a config key. The default branch covers
					// btnMenuInformation.
					switch(id){
					case R.id.btnMenuAbout: name = "このアプリについて"; key = "url_app_info_about"; break;
					case R.id.btnMenuRadiru: name = "サービスについて"; key = "url_app_info_radiru"; break;
					case R.id.btnMenuUsage: name = "使い方"; key = "url_app_info_howto"; break;
					case R.id.btnMenuFaq: name = "よくある質問"; key = "url_app_info_faq"; break;
					case R.id.btnMenuPolicy: name = "プライバシーポリシー"; key = "url_app_info_privacy_policy"; break;
					default: name = "お知らせ"; key = "url_app_info_information"; break;
					}
					// Tablet mode reads a separate URL, for example url_app_info_faq_tablet
					// instead of url_app_info_faq.
					if( env.isTabletMode() ) key += "_tablet";
					env.act.page_push(FragmentServiceInfo.create(name, RadiruConfig.getConfig1(env.context, key), "", ""));
				}break;
			case R.id.btnMenuOSSLicence:
				env.act.page_push(new FragmentOSSLicence());
				break;
			}
		}
     };

    ////////////////////////////////////////////////////////////////////////////////////

    private int parseColor( int defval, String src){
		try{
			// A null src makes matcher throw, and the catch returns defval.
			Matcher m = reColor.matcher(src);
			if( ! m.find() ){
				log.d("parseColor: not match. %s",src);
				return defval;
			}
			
			String rgb = m.group(1);
			// Three digits are doubled, so "f80" becomes "ff8800", which returns 0xffff8800.
			if( rgb.length() == 3 ){
				rgb = rgb.substring(0,1) + rgb.substring(0,1)
					+ rgb.substring(1,2) + rgb.substring(1,2)
					+ rgb.substring(2,3) + rgb.substring(2,3)
				;
			}
			// Six digits always come back fully opaque; other lengths, such as eight, fall through
			// to defval.
			if( rgb.length() == 6 ){
				return 0xff000000 | Integer.parseInt(rgb,16);
			}
			
			log.d("parseColor: bad length. %s",src);
			return defval;
			
		}catch(Throwable ex){
			return defval;
		}
	}

    //////////////////////////////////////////////////////////////////////////////////
	// バッファ時間

    // バッファ時間表示を更新する
	public void updateBufferTimeIcon() {
		// The buffer_time setting defaults to 60, and any value other than 30 or 180 shows the 60
		// icon.
		int current_value = UIUtil.pref(env.context).getInt("buffer_time",60);
		switch( current_value ){
		default:
		case 60:
			setDrawableLeft(btnMenuBufferTime,App1.pl_int(R.drawable.black_menu_buffer_time_60,R.drawable.y_black_menu_buffer_time_60));
			break;
		case 30:
			setDrawableLeft(btnMenuBufferTime,App1.pl_int(R.drawable.black_menu_buffer_time_30,R.drawable.y_black_menu_buffer_time_30));
			break;
		case 180:
			setDrawableLeft(btnMenuBufferTime,App1.pl_int(R.drawable.black_menu_buffer_time_180,R.drawable.y_black_menu_buffer_time_180));
			break;
		}
	}

	private void setDrawableLeft(Button btn,int drawable_id ){
		// Does nothing before initUI has found the button or after dispose has cleared it.
		if( btn != null ) btn.setCompoundDrawablesWithIntrinsicBounds(drawable_id,0,0,0);
	}

	//////////////////////////////////////////////////////////////////////////////
	
	public void setContentColor(int color) {
		// Passes the colour on to the SideMenu2, which must exist, so this needs initUI first.
		sidemenu.setContentColor(color);
	}

}
