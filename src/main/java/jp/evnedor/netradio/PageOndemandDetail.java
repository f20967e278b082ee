/*
 * Shows one on-demand program's detail page as a list of headline rows and playable audio-file
 * rows. The header above the list holds program and corner names with bookmark and share buttons.
 * The footer below holds channel, schedule, description, cast, an official-site link and a program
 * image. reload starts getDetailJson, which downloads the detail JSON on a worker thread and then,
 * on the UI thread, hands the parsed object to mGetjsonDetailCallback. That callback runs
 * parseJson to fill mCornerInfo and mDetailDataList, then buildLayout. ProgramDetailListAdapter
 * draws mDetailDataList by each item's type, and mIsLoading keeps two loads from overlapping.
 */
package jp.evnedor.netradio;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.TextUtil;
import jp.evnedor.netradio.common.BitmapPool;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.Utils;
import jp.evnedor.netradio.db.OndemandBookmark;
import jp.evnedor.netradio.db.OndemandBookmarkDBHelper;
import jp.evnedor.netradio.db.OndemandBookmarkDao;
import jp.evnedor.netradio.helper.SocialParams;
import jp.evnedor.netradio.loader.LoadCallback;
import jp.evnedor.netradio.loader.LoadRequest;
import jp.evnedor.netradio.loader.LoadResult;
import jp.evnedor.netradio.loader.ProgramImageLoader;
import jp.evnedor.netradio.playservice.ondemand.OndemandPlayInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pager page for the detail screen. onPageCreate must run first, because it finds the views and
 * creates the adapter and bitmap pool that every other method dereferences. onClick serves the
 * header's bookmark and share buttons, whose listeners are attached in buildHeaderLayout.
 */
public class PageOndemandDetail extends PagerAdapterOndemand.PageViewHolder
	implements AdapterView.OnItemClickListener,View.OnClickListener {
	private static final LogCategory log = new LogCategory("RrKakoNewDetail");
	/**
	 * Failure text that buildLayout shows when parsing leaves no rows; reload and onFailure write
	 * the same text as a literal.
	 */
	private String 読み込みに失敗しました = "読み込みに失敗しました";
	private static final boolean DEBUG_BITMAP_LOADING = false;
	/**
	 * Program-level data from the JSON "main" object, replaced by each parse. Header and footer
	 * builders check it for null, while onClick and getView read it directly, relying on buttons
	 * and rows existing only after a parse.
	 */
	private CornerInfo mCornerInfo;
	
	public PageOndemandDetail(RadiruFragmentEnv env, View view) {
		super(env, view);
	}
	
	@Override
	public void clearBitmapPool(){
		// Drops cached headline thumbnails; runs on page destroy and before each successful parse,
		// so one program's images are not reused for another.
		mBitmapPool.clearBitmapPool();
	}
	@Override
	public void notifyDataSetChanged(){
		mListAdapter.notifyDataSetChanged();
	}
	/**
	 * Image callbacks check isPageDestroyed, so results that arrive after this point leave the
	 * views alone.
	 */
	@Override protected void onPageDestroy(int position,View page_root) throws Throwable {
		clearBitmapPool();
		clearViews();
	}
	@Override protected void onPageCreate(int position,View page_root) throws Throwable {
	    // 56dp thumbnail size in pixels; the width is later passed to the fallback-image chooser
	    // for headline rows.
	    mThumbnailWidth = env.dp2px_int(56);
		mThumbnailHeight = env.dp2px_int(56);
		mRootView = page_root;
		mListView = (ListView)page_root.findViewById(R.id.list);	
		mTvInfo = (TextView)page_root.findViewById(R.id.tvInfo);
		mSwipeRefreshLayout = (SwipeRefreshLayout)page_root.findViewById(R.id.refresh);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override public void onRefresh() {
				reload();
			}
		});
		
		mListAdapter = new ProgramDetailListAdapter();
		mBitmapPool = new BitmapPool();
		// Ties pool trimming (dietPool) to this list view.
		mBitmapPool.setViewForDiet(mListView);
		// Reset before the first reload so its guard lets the load through.
		mIsLoading = false;
		reload();
	}
	@Override
	public void onSizeChanged(){
		
		// Pads the list bottom by the station bar height plus 8dp so the last rows can scroll
		// clear of the bar; for example a 120px bar at density 2 gives 120 + 16 = 136px.
		int stationbar_height = getFragment().getStationBarHeight();
		mListView.setPadding(mListView.getPaddingLeft(),
			mListView.getPaddingTop(),
			mListView.getPaddingRight(),
			stationbar_height +	env.dp2px_int(8));
		
		// The info text copies the list's left, top and right padding rather than its own, so both
		// views share one inset.
		mTvInfo.setPadding(mListView.getPaddingLeft(),
			mListView.getPaddingTop(),
			mListView.getPaddingRight(),
			stationbar_height +	env.dp2px_int(8));
	}
	@Override
	public void reload(){
		// Stops the swipe spinner at once; progress is shown through showInfo instead.
		// Before the guard, so a refresh during a load does not leave it spinning.
		mSwipeRefreshLayout.setRefreshing(false);
		// A fetch is already running; its callback clears the flag. The flag is set before any
		// work so a second swipe returns at once.
		if( mIsLoading ) return;
		mIsLoading = true;
	
		onSizeChanged();
		clearViews();
		// With no detail URL the failure text shows without any network call, and the flag is
		// cleared here because no callback will run.
		String uri = env.getUIBackend().getCurrentOndemandDetailUrl();
		if( uri == null || uri.equals("")){
			showInfo("読み込みに失敗しました");
			mIsLoading = false;	
		}else{
			// Returns at once; the result arrives later on the UI thread through the callback,
			// which clears mIsLoading.
			getDetailJson(mGetjsonDetailCallback);		
		}
	}
	@Override
	public void invalidateListView(){
		if( mListView != null){
			mListView.invalidateViews();
		}
	}
	
	
	/**
	 * Builds the share payload: the file's share URL when present, else the corner's site id as
	 * program id. The optString calls in parseJson turn JSON null into the text "null", hence the
	 * literal checks. Example: program "A", on-air "B", no corner gives "【聴き逃し】A | B | " followed
	 * by the fixed service suffix.
	 */
	private RadiruProgram makeShareParam(String shareUrl,String onAirDate) {
	    RadiruProgram p = new RadiruProgram();
	    if( shareUrl != null && !shareUrl.equals("null") ){ 
	        p.link = shareUrl;
	    }
	    else{
	        p.programid = mCornerInfo.siteId;
	    }
        p.title = mCornerInfo.programName;
	    p.channel = mCornerInfo.mediaName; 
		
        String fmt_str = "【聴き逃し】";
        fmt_str += ((mCornerInfo.programName == null || mCornerInfo.programName.equals("null")) ? "" : (mCornerInfo.programName +" | "));
        fmt_str += ((onAirDate == null || onAirDate.equals("null")) ? "" : (onAirDate +" | "));
        fmt_str += ((mCornerInfo.cornerName == null || mCornerInfo.cornerName.equals("null")) ? "" : (mCornerInfo.cornerName +" | "));
        fmt_str += "NHKラジオ らじる★らじる ";
		p.content = fmt_str;
	    return p;
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Bookmark toggle: deletes the saved row if one exists for this detail URL, else inserts
		// one, then refreshes the icon.
		if( id == R.id.ibBookmark ){
			// Ignores taps while a toggle is still being written.
			if( mIsBookmarkProcess )
				return;
			mIsBookmarkProcess = true;
			OndemandBookmarkDBHelper helper = new OndemandBookmarkDBHelper(env.act);
			SQLiteDatabase db = helper.getWritableDatabase();
			OndemandBookmarkDao dao = new OndemandBookmarkDao(db);
			// A nonzero mBookmarkId was found by setBookmarkButtonState for the current URL, so
			// that row is looked up and deleted.
			if( mBookmarkId != 0 ){
				OndemandBookmark a = dao.findById(mBookmarkId);
				dao.delete(a);
			} else {
				OndemandBookmark a = new OndemandBookmark();
				// New bookmarks get sort id 0. The thumbnail prefers the corner image, falling
				// back to the program image when the corner image is "null".
				a.setSortId(0);
				a.setProgramName(mCornerInfo.programName);
				a.setCornerName(mCornerInfo.cornerName);
				if( mCornerInfo.cornerImageUrl == null ||
					mCornerInfo.cornerImageUrl.equals("null")){
					a.setThumbnailUrl(mCornerInfo.programImageUrl);
				}else{
					a.setThumbnailUrl(mCornerInfo.cornerImageUrl);
				}
				a.setDetailJsonUrl(env.getUIBackend().getCurrentOndemandDetailUrl());
				if( mCornerInfo.openTime != null ){
					// Corner open and close times are stored as the int cast of their millisecond
					// values, or 0 when parseJson found no dated file.
					a.setOpenTime((int)mCornerInfo.openTime.getTime());
				}else{
					a.setOpenTime(0);
				}
				if( mCornerInfo.closeTime != null ){
					a.setCloseTime((int)mCornerInfo.closeTime.getTime());
				}else{
					a.setCloseTime(0);
				}
				if( mCornerInfo.onAirDateStr == null ||
					mCornerInfo.onAirDateStr.equals("null")){
					a.setOnAirDate("");
				}else{
					a.setOnAirDate(mCornerInfo.onAirDateStr);
				}

				dao.insert(a);
			}
			// Closed before setBookmarkButtonState, which opens its own readable database, rereads
			// the row and updates mBookmarkId and the icon.
			db.close();
			setBookmarkButtonState();
			mIsBookmarkProcess = false;
		}else if( id == R.id.ibShare ){
			// Share: stores program and station on the UI backend and then opens the share target.
			// The station is null when the media code matches none of the three mapped codes.
			env.getUIBackend().setShareProgram(makeShareParam(mCornerInfo.shareUrl,mCornerInfo.onAirDateStr));
			env.getUIBackend().setShareStation(mCornerInfo.getRadiruStation());
		    SocialParams.openShareTarget(env);
		}
	
	}
	
	private void getDetailJson(Callback callback) {
		// Shows the loading text at once; the list stays hidden until showDetailList or showInfo
		// runs again.
		showInfo("読み込み中…");
		new Thread(new Runnable(){
			@Override
			public void run() {
				final AtomicBoolean ab = new AtomicBoolean(false);
				// Downloads with a 30-second timeout value and retry count of 10, into the app
				// cache directory. A null file means the download failed and leads to onFailure.
				HTTPClient client = new HTTPClient(
					HTTP_TIMEOUT,
					HTTP_RETRY_COUNT,
					"detail_json",
					ab);
				// The URL is read again on the worker thread, so it is whatever the backend holds
				// at that moment, not necessarily the value reload checked.
				String resUrl[] = {env.getUIBackend().getCurrentOndemandDetailUrl()};
				
				final File fileOndemandDetail = client.getFile( RadiruConfig.getCacheDir(env.context),resUrl );
				// Callbacks are posted only when the activity is present; otherwise neither
				// onSuccess nor onFailure runs.
				if( env.act != null ){
					env.act.runOnUiThread( new Runnable(){
						@Override public void run(){
							if( fileOndemandDetail != null ){
								try{
									// Reading and JSON parsing happen on the UI thread; any error
									// in either goes to onFailure.
									String strOndemandDetailJson = TextUtil.decodeUTF8(TextUtil.loadStream( true, new FileInputStream(fileOndemandDetail) ));
									JSONObject joOndemandDetailsJson = new JSONObject(strOndemandDetailJson);
									callback.onSuccess(joOndemandDetailsJson);
								}catch(Throwable ex){
									callback.onFailure();
								}
							}else{
								callback.onFailure();
							}
						}
					});
				}
			}
		}).start();		
	}
	/**
	 * Outcome of one detail fetch, always invoked on the UI thread by getDetailJson.
	 */
	public interface Callback {
		void onFailure();
		void onSuccess(JSONObject romArray);
	}

	/**
	 * Success clears the pool, parses, builds header, footer and list, then frees the loading
	 * guard. Failure shows the failure text and frees the guard.
	 */
	private Callback mGetjsonDetailCallback = new Callback(){
		@Override
		public void onSuccess(JSONObject joArray) {
			clearBitmapPool();
			parseJson(joArray);
			buildLayout();
			mIsLoading = false;
		}
		@Override
		public void onFailure() {
			showInfo("読み込みに失敗しました");
			mIsLoading = false;	
		}
	};
	/**
	 * Fills mCornerInfo from "main" and rebuilds mDetailDataList. When any file is currently
	 * streamable, each headline is listed with its in-window files. Otherwise a single message row
	 * says whether audio is pending or none is available. Display texts pass through
	 * convert_space_hankaku.
	 */
	private void parseJson(JSONObject joOndemandDetail){
		// A null object leaves the earlier CornerInfo and list in place.
		if( joOndemandDetail == null ) return;
		JSONObject joMain = joOndemandDetail.optJSONObject("main");
		mCornerInfo = new CornerInfo();
		mCornerInfo.programName = RadiruProgram.convert_space_hankaku(joMain.optString("program_name"));
		String strProgramDetail = joMain.optString("site_detail");
		strProgramDetail = strProgramDetail.replaceAll("\r\n", "\n");	//改行コード違い(CRLF/LF混在)の正規化
		mCornerInfo.programDetail = RadiruProgram.convert_space_hankaku(strProgramDetail);
		mCornerInfo.cornerName = RadiruProgram.convert_space_hankaku(joMain.optString("corner_name"));
		mCornerInfo.mediaCode = joMain.optString("media_code");
		mCornerInfo.siteId = joMain.optString("site_id");
		mCornerInfo.officialUrl = joMain.optString("official_url");
		mCornerInfo.cornerDetail = RadiruProgram.convert_space_hankaku(joMain.optString("corner_detail"));
		mCornerInfo.mediaName = joMain.optString("media_name");
		mCornerInfo.programSchedule = RadiruProgram.convert_space_hankaku(joMain.optString("schedule"));
		
		mCornerInfo.cast = joMain.optString("cast");
		mCornerInfo.cast = RadiruProgram.convert_space_hankaku(joMain.optString("cast"));
		mCornerInfo.programImageUrl = joMain.optString("thumbnail_p");
		mCornerInfo.cornerImageUrl = joMain.optString("thumbnail_c");
        mCornerInfo.shareUrl = joMain.optString("share_url");
	    // Replaced, not cleared, so the adapter sees the new list once showDetailList notifies it.
	    mDetailDataList = new ArrayList<Object>();
		JSONArray joaDetailList = joMain.optJSONArray("detail_list");
		//見出し・ファイル取得状況の確認（配信終了 と 配信中があるかのチェック
		boolean hasValidFiles = checkHasValidFiles(joaDetailList);
		Date deviceTime = new Date(System.currentTimeMillis());		
		if(hasValidFiles){
			//有効なファイルがある
			if( joaDetailList != null && joaDetailList.length() > 0){
				// Tracks runs of unnamed headlines. Example: headlines [none, none, "X"] add
				// nothing, then a blank spacer, then "X", so consecutive unnamed groups get
				// separated.
				boolean isPreviousNull = false;
				for( int i = 0; i < joaDetailList.length(); i++ ) {//見出しの数だけ繰り返し
			    	HeadlineItem oiHeadline = new HeadlineItem();
			    	JSONObject jsonHeadline = joaDetailList.optJSONObject(i);
					oiHeadline.headlineName = RadiruProgram.convert_space_hankaku(jsonHeadline.optString("headline"));
					oiHeadline.headlineDetail = RadiruProgram.convert_space_hankaku(jsonHeadline.optString("headline_sub"));
			    	oiHeadline.headlineImageUrl = jsonHeadline.optString("headline_image");
			    	
			    	if( oiHeadline.headlineName == null || oiHeadline.headlineName.equals("null")){
			    		//見出し無しが続いた場合、区切りとしてブランクの見出しを追加する。
			    		if( isPreviousNull ){
			    			mDetailDataList.add(new BlankHeadLineItem());
			    		}
			    		isPreviousNull = true;
			    	}else{
			    		mDetailDataList.add(oiHeadline);
			    		isPreviousNull = false;
			    	}
			    	int num_files = 0; //配信されるファイルがひとつでもあったかのカウント用
			    	JSONArray joaFileList = jsonHeadline.optJSONArray("file_list");
			    	if( joaFileList != null && joaFileList.length() > 0){
			    		for( int j = 0; j < joaFileList.length(); j++ ){//ファイルの数だけ繰り返し
			        		FileItem oiFile = new FileItem();
					    	JSONObject jsonFile = joaFileList.optJSONObject(j);
					    	String opentimeStr = jsonFile.optString("open_time");
					    	// Files missing either time are skipped outright: not listed, not
					    	// counted and not used for the corner's times.
					    	if( opentimeStr == null || opentimeStr.equals("null"))
					    		continue;
					    	oiFile.openTime = parseDatetime(opentimeStr);
							String closetimeStr =jsonFile.optString("close_time");
					    	if( closetimeStr == null || closetimeStr.equals("null"))
					    		continue;
				    		oiFile.closeTime = parseDatetime(closetimeStr);
					    	oiFile.fileTitle = RadiruProgram.convert_space_hankaku(jsonFile.optString("file_title"));
					    	oiFile.fileDetail = RadiruProgram.convert_space_hankaku(jsonFile.optString("file_title_sub"));
					    	oiFile.fileUrl = jsonFile.optString("file_name");
					    	oiFile.shareUrl = jsonFile.optString("share_url");
					    	oiFile.aaMeasurementId = jsonFile.optString("aa_measurement_id");
					    	oiFile.aaVinfo1 = jsonFile.optString("aa_vinfo1");
					    	oiFile.aaVinfo2 = jsonFile.optString("aa_vinfo2");
					    	oiFile.aaVinfo3 = jsonFile.optString("aa_vinfo3");
					    	oiFile.aaVinfo4 = jsonFile.optString("aa_vinfo4");
					    	oiFile.onAirDateStr = jsonFile.optString("onair_date");
					    	// Back-reference so getView can copy the headline name into the play
					    	// info.
					    	oiFile.headlineItem = oiHeadline;
				    		// The first dated file seeds the corner's times even if it has not
				    		// opened yet. Later files replace them only if they open later and
				    		// have already opened. Example: files opening on days 1, 5 and 9, with
				    		// today day 7: seed day 1, replaced by day 5, day 9 ignored.
				    		if( oiFile.openTime != null ){
			    				//コーナーのオンエア情報を保持する（配信開始済みの最新のファイルで更新）。
			    				if( mCornerInfo.openTime == null){
			    					mCornerInfo.openTime = oiFile.openTime;
			    					mCornerInfo.closeTime = oiFile.closeTime;
			    					mCornerInfo.onAirDateStr = oiFile.onAirDateStr;
			    				}else if( (mCornerInfo.openTime.compareTo(oiFile.openTime) < 0)&&( deviceTime.compareTo(oiFile.openTime) > 0) ){
			    					mCornerInfo.openTime = oiFile.openTime;
			    					mCornerInfo.closeTime = oiFile.closeTime;
			    					mCornerInfo.onAirDateStr = oiFile.onAirDateStr;
			    				}
				    		}
		    				//配信中（現在時刻がopenTime以上、closeTime以下）の場合のみリストに追加する。
		    				if( (oiFile.openTime == null || deviceTime.compareTo(oiFile.openTime) >= 0) &&
		    					(oiFile.closeTime == null || deviceTime.compareTo(oiFile.closeTime) <= 0)){
		    					// Both bounds inclusive: a file is listed at its exact open
		    					// instant and still at its exact close instant.
		    					num_files++;
		    					mDetailDataList.add(oiFile);
		    				}
			    		}
			    	}
			    	//配信ファイルが無かった場合、見出しの行を削除
			    	if( num_files == 0 ){
			    		// The headline had no listed files. An unnamed one undoes the spacer it
			    		// may have just added, if the list ends in one; a named one is removed by
			    		// identity.
			    		if( oiHeadline.headlineName == null || oiHeadline.headlineName.equals("null")){
			    			//配信ファイルが無くかつブランク見出しの場合、ブランク見出し行を削除する。
			    			if( mDetailDataList.size() > 0 && mDetailDataList.get(mDetailDataList.size()-1) instanceof BlankHeadLineItem ){
			    				mDetailDataList.remove(mDetailDataList.size()-1);
			    			}
			    		}else{
			    			//配信ファイルが無かった場合は見出しも表示しない。
			    			mDetailDataList.remove(oiHeadline);
			    		}
			    	}
				}
				//リストの一番目がブランク見出しだったら表示しない
				if( mDetailDataList.size() > 0 && mDetailDataList.get(0) instanceof BlankHeadLineItem ){
					// A spacer can still lead the list when the first group was removed, so it is
					// dropped here.
					mDetailDataList.remove(0);
				}
			}
		}else{
			//有効なファイルが無いケース。
			//ファイル時刻から 準備中 / ただいま配信中の音声はありません を判定する。
			if( joaDetailList != null && joaDetailList.length() > 0){
				// Only the first headline is examined. Files whose open time is still ahead are
				// counted: any gives "準備中です", none gives the no-audio message. So a non-empty
				// detail_list yields exactly one message row.
				HeadlineItem oiHeadline = new HeadlineItem();
		    	JSONObject jsonHeadline = joaDetailList.optJSONObject(0);
		    	int num_files = 0; //配信予定のファイルの数
		    	JSONArray joaFileList = jsonHeadline.optJSONArray("file_list");
		    	if( joaFileList != null && joaFileList.length() > 0){
		    		for( int j = 0; j < joaFileList.length(); j++ ){//ファイルの数だけ繰り返し
		        		FileItem oiFile = new FileItem();
				    	JSONObject jsonFile = joaFileList.optJSONObject(j);
				    	oiFile.openTime = parseDatetime(jsonFile.optString("open_time"));
					    oiFile.closeTime = parseDatetime(jsonFile.optString("close_time"));
					    // Only files not yet open affect the count; files already closed leave it
					    // unchanged.
					    if( deviceTime.compareTo(oiFile.openTime) < 0 ){
					    	num_files++;
					    }else if( deviceTime.compareTo(oiFile.closeTime) >= 0 ){
					    	
					    }
		    		}
		    	}
		    	InformationItem info = new InformationItem();
		    	if( num_files > 0 ){
		    		info.message = "準備中です";
		    		mDetailDataList.add(info);
		    	}else{
		    		info.message = "ただいま配信中の音声はありません";
			    	mDetailDataList.add(info);
		    	}
		    }
		}
	}
	//有効なファイルがあるか確認
	private boolean checkHasValidFiles(JSONArray joaDetailList ){
		// Evaluates now separately from parseJson but applies the same skip rule and inclusive
		// window as the listing loop, returning at the first match.
		Date deviceTime = new Date(System.currentTimeMillis());
		if( joaDetailList != null && joaDetailList.length() > 0){
			for( int i = 0; i < joaDetailList.length(); i++ ) {//見出しの数だけ繰り返し
		    	JSONObject jsonHeadline = joaDetailList.optJSONObject(i);
		    	JSONArray joaFileList = jsonHeadline.optJSONArray("file_list");
		    	if( joaFileList != null && joaFileList.length() > 0){
		    		for( int j = 0; j < joaFileList.length(); j++ ){//ファイルの数だけ繰り返し
		    	    	JSONObject jsonFile = joaFileList.optJSONObject(j);
				    	String opentimeStr = jsonFile.optString("open_time");
				    	String closetimeStr =jsonFile.optString("close_time");
				    	if( opentimeStr == null || opentimeStr.equals("null") ||
				    		closetimeStr == null || closetimeStr.equals("null")){
				    		continue;
				    	}
					    Date opentime = parseDatetime(opentimeStr);  
						Date closetime = parseDatetime(closetimeStr);
						if( deviceTime.compareTo(opentime) >= 0 &&
							deviceTime.compareTo(closetime) <= 0){
							return true;
						}
		    		}
		    	}
			}
		}
		return false;
	}
	private void buildLayout() {
		// Header and footer are filled before the emptiness check, though showInfo then hides the
		// ListView that carries them.
		buildHeaderLayout();
		buildFooterLayout();
		if( mDetailDataList == null ||
			mDetailDataList.size() == 0){
			// An empty list, for instance when detail_list is missing, shows the failure text and
			// frees the loading guard.
			showInfo(読み込みに失敗しました);
			mIsLoading = false;	
		}else{
			showDetailList();
		}
	}
	
	private void buildHeaderLayout(){
    	// Inflated and attached once per page; later loads reuse the same header and only refresh
    	// its contents.
    	if( mHeaderLayout == null ){
    		mHeaderLayout = (RelativeLayout)env.act.getLayoutInflater().inflate(R.layout.lv_ondemand_detail_corner, (ViewGroup)mRootView, false);
    		mHeaderLayout.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
            mListView.addHeaderView(mHeaderLayout);
        }
        final TextView tvProgramName = (TextView)mHeaderLayout.findViewById(R.id.tvProgramName);
        final TextView tvCornerName = (TextView)mHeaderLayout.findViewById(R.id.tvCornerName);
        final TextView tvCornerDetail = (TextView)mHeaderLayout.findViewById(R.id.tvCornerDetail);
        
        final ImageButton imageButton = (ImageButton)mHeaderLayout.findViewById(R.id.ibShare);
        // Listeners are set on every build; setBookmarkButtonState needs mHeaderLayout, so it runs
        // only after the inflation above.
        imageButton.setOnClickListener(this);
        final ImageButton imageBookmark = (ImageButton)mHeaderLayout.findViewById(R.id.ibBookmark);
        imageBookmark.setOnClickListener(this);
        setBookmarkButtonState();
        
        if( mCornerInfo != null ){
        	if( mCornerInfo.programName != null && !mCornerInfo.programName.equals("null")){
            	tvProgramName.setText(mCornerInfo.programName);
            	tvProgramName.setContentDescription(Utils.replaceDateDescription(mCornerInfo.programName));
            }else{
        		tvProgramName.setText("");
        		tvProgramName.setContentDescription("");
            }
        	if( mCornerInfo.cornerName != null && !mCornerInfo.cornerName.equals("null")){
            	tvCornerName.setText(mCornerInfo.cornerName);
            	tvCornerName.setContentDescription(Utils.replaceDateDescription(mCornerInfo.cornerName));
            	tvCornerName.setVisibility(View.VISIBLE);
            	if( mCornerInfo.cornerDetail != null && !mCornerInfo.cornerDetail.equals("null")){
            		tvCornerDetail.setText(mCornerInfo.cornerDetail);
            		tvCornerDetail.setVisibility(View.VISIBLE);
            	}else{
            		tvCornerDetail.setVisibility(View.GONE);
            	}
            }else{
            	// Without a corner name the program name is enlarged to 18dp and both corner rows
            	// are hidden.
            	tvProgramName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
            	tvCornerName.setVisibility(View.GONE);
            	tvCornerDetail.setVisibility(View.GONE);
            }
        }	
	}
	private void buildFooterLayout(){
		// Like the header, the footer is inflated once and then refreshed on each load.
		if(mFooterLayout == null){
			mFooterLayout = (RelativeLayout)env.act.getLayoutInflater().inflate(R.layout.lv_ondemand_detail_program_detail, (ViewGroup)mRootView, false);
			mFooterLayout.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
    		mListView.addFooterView(mFooterLayout);
        }
		final TextView tvChannel = (TextView)mFooterLayout.findViewById(R.id.tvChannel);
		final TextView tvProgramTitle = (TextView)mFooterLayout.findViewById(R.id.tvProgramTitle);
		TextView tvProgramSchedule = (TextView)mFooterLayout.findViewById(R.id.tvProgramSchedule);
		TextView tvProgramDetail = (TextView)mFooterLayout.findViewById(R.id.tvProgramDetail);
		TextView tvProgramCast = (TextView)mFooterLayout.findViewById(R.id.tvProgramCast);
		TextView tvProgramSite = (TextView)mFooterLayout.findViewById(R.id.tvProgramSite);
		final ImageView ivProgramImage = (ImageView)mFooterLayout.findViewById(R.id.ivProgramImage);
		if( mCornerInfo != null ){
			if( mCornerInfo.mediaName != null && !mCornerInfo.mediaName.equals("null")){
            	tvChannel.setText(mCornerInfo.mediaName);
            	tvChannel.setVisibility(View.VISIBLE);
            }else{
            	tvChannel.setVisibility(View.GONE);
            }
			if( mCornerInfo.programName != null && !mCornerInfo.programName.equals("null")){
            	tvProgramTitle.setText(mCornerInfo.programName);
            	tvProgramTitle.setContentDescription(Utils.replaceDateDescription(mCornerInfo.programName));
            	tvProgramTitle.setVisibility(View.VISIBLE);
            }else{
            	tvProgramTitle.setVisibility(View.GONE);
            }
			if( mCornerInfo.programSchedule != null && !mCornerInfo.programSchedule.equals("null")){
				tvProgramSchedule.setText(mCornerInfo.programSchedule);
				tvProgramSchedule.setContentDescription(convertContentDescription(mCornerInfo.programSchedule));
				tvProgramSchedule.setVisibility(View.VISIBLE);
            }else{
            	tvProgramSchedule.setVisibility(View.GONE);
            }
			if( mCornerInfo.programDetail != null && !mCornerInfo.programDetail.equals("null")){
				tvProgramDetail.setText(mCornerInfo.programDetail);
				tvProgramDetail.setVisibility(View.VISIBLE);
            }else{
            	tvProgramDetail.setVisibility(View.GONE);
            }
			if( mCornerInfo.cast != null && !mCornerInfo.cast.equals("null")){
				tvProgramCast.setText("出演者：" + mCornerInfo.cast);
				tvProgramCast.setVisibility(View.VISIBLE);
            }else{
            	tvProgramCast.setVisibility(View.GONE);
            }
			if( mCornerInfo.officialUrl==null || mCornerInfo.officialUrl.equals("null")){
				tvProgramSite.setVisibility(View.GONE);
			}else{
				tvProgramSite.setVisibility(View.VISIBLE);
				tvProgramSite.setOnClickListener( new View.OnClickListener() {
		            @Override public void onClick(View v) {
		            	// Reads officialUrl at tap time, so it opens the URL from the latest
		            	// parse.
		            	env.act.open_browser(mCornerInfo.officialUrl);
		            }
		        });
			}
			// The fallback drawable is used when there is no image URL, when loading fails, or
			// when decoding returns null. Callbacks that arrive after destroy change nothing.
			if( mCornerInfo.programImageUrl == null || mCornerInfo.programImageUrl.equals("null") ){
				ivProgramImage.setImageResource(R.drawable.od_na_1280);
			}else{
				env.getUIBackend().program_image_loader.addRequest(
					mCornerInfo.programImageUrl,
					new LoadCallback(){
						@Override public void onError(int status){
							if( isPageDestroyed() ) return;
							ivProgramImage.setImageResource(R.drawable.od_na_1280);
						}
						@Override public void onDataLoaded(LoadResult result){
							if( isPageDestroyed() ) return;
							Bitmap bitmap = ProgramImageLoader.decode(result);
							if( bitmap != null ){
								ivProgramImage.setImageBitmap(bitmap);
							}else{
								ivProgramImage.setImageResource(R.drawable.od_na_1280);
							}
						}
					}
				);
			}
		}
	}
	
	/**
	 * Renders mDetailDataList in order, one row layout per item type, reusing a recycled row only
	 * when its tag holds the matching holder class.
	 */
	class ProgramDetailListAdapter extends BaseAdapter {
		LayoutInflater inflater = env.act.getLayoutInflater();
		
	    @Override
	    public int getCount() {
	    	// Zero rows until the first parse has created the list.
	    	return (mDetailDataList == null) ? 0 : mDetailDataList.size();
	    }
	    @Override
	    public Object getItem(int position) {
	    	return mDetailDataList.get( position);
	    }
	    @Override
	    public long getItemId(int position) {
	    	// Every row reports id 0.
	    	return 0;
	    }
	    
	    private List<Object> mViewTypes;	
	    
	    
	    @Override
	    public int getViewTypeCount() {
	        return super.getViewTypeCount();
	    }
	    @Override
	    public int getItemViewType(int position) {
	    	Object obj = mDetailDataList.get(position);
	    	// Every item this page adds implements IOndemandDetailItem; anything else would be
	    	// drawn as a headline.
	    	if( obj instanceof IOndemandDetailItem){
	    		return ((IOndemandDetailItem)obj).getItemType();
	    	}
	    	return ITEM_TYPE_HEADLINE;
	    }
	    
	    
	    @Override  
	    public View getView(final int position, View view, ViewGroup parent) {
	    	HeadlineViewHolder hvh;FileViewHolder fvh;	InformationViewHolder ivh;
	    	// Blank spacer rows carry no tag, so a recycled spacer is never reused as another row
	    	// kind.
	    	Object viewholder = null;
	    	if(view != null)
	    		viewholder = view.getTag();
	    	final int item_type = getItemViewType(position);
    		switch( item_type){
    		case ITEM_TYPE_HEADLINE:
    			if( viewholder instanceof HeadlineViewHolder)
    			{
    				hvh = (HeadlineViewHolder)viewholder;
    			}else{
    				view = env.act.getLayoutInflater().inflate(R.layout.lv_ondemand_detail_headline, parent, false);
    	        	hvh = new HeadlineViewHolder();
    	            hvh.tvHeadlineTitle = (TextView)view.findViewById(R.id.tvheadlineTitle);
    	            hvh.tvHeadlineDetail = (TextView)view.findViewById(R.id.tvheadlineDetail);
    	            hvh.ivHeadlineImage = (ImageView)view.findViewById(R.id.ivHeadlineImage);
    			    view.setTag(hvh);
    			}
    	        HeadlineItem item = (HeadlineItem)getItem(position);
    	        if( item.headlineName == null || item.headlineName.equals("null")){
    	        	hvh.tvHeadlineTitle.setText("");
    	        }else{
	    			
	    			hvh.tvHeadlineTitle.setText(item.headlineName);
	    			hvh.tvHeadlineTitle.setContentDescription(Utils.replaceDateDescription(item.headlineName));
	    			
	    			if( item.headlineDetail == null || item.headlineDetail.equals("null")){
	    				hvh.tvHeadlineDetail.setText("");
	    			}else{
	    				hvh.tvHeadlineDetail.setText(item.headlineDetail);
	    			}
	 			
	    			// Cancels the load started for the headline this recycled row showed before,
	    			// so a late image cannot land on the wrong row.
	    			if( hvh.request != null ){
	    				hvh.request.cancel();
	    				hvh.request = null;
	    			}
	    			if( item.headlineImageUrl == null || item.headlineImageUrl.equals("null")){
	    				hvh.setBitmap(null);
	    			}
	    			else{
	    				// The pool is tried first; on a miss the image is hidden until the loader
	    				// delivers it.
	    				Bitmap bitmap = mBitmapPool.findBitmapFromPool( item.headlineImageUrl );	
	    				if (bitmap != null) {
	    					hvh.setBitmap(bitmap);
	    				} else {
	    					hvh.setBitmap(null);
	    					// 画像の読み込みを要求し、届いたら表示してプールに保存する
	    					if( item.headlineImageUrl != null && !item.headlineImageUrl.equals("") )
	    					{
	    						// Effectively-final copy for the callback, which also clears the
	    						// holder's request when the load ends.
	    						final HeadlineViewHolder hvh_dup = hvh;
	    						hvh.request = env.getUIBackend().program_image_loader.addRequest(
	    							item.headlineImageUrl,
	    							new LoadCallback(){
	    								@Override public void onError(int status){
	    									hvh_dup.request = null;
	    									if( isPageDestroyed() ) return;
	    									showFallbackImage( hvh_dup.ivHeadlineImage, mThumbnailWidth );
	    								}
	    								@Override public void onDataLoaded(LoadResult result){
	    									hvh_dup.request = null;
	    									if( isPageDestroyed() ) return;

	    									// Trims the pool before adding the new bitmap, keeping
	    									// it bounded by what setViewForDiet allows.
	    									mBitmapPool.dietPool();
	    									Bitmap bitmap = ProgramImageLoader.decode(result);
	    									if( bitmap != null ){
	    										hvh_dup.setBitmap(bitmap);
	    										mBitmapPool.saveBitmapPool( bitmap,item.headlineImageUrl);
	    									}else{
	    										log.d("image decode failed. %s",result.error);
	    									}
	    								}
	    							}
	    						);
	    					}
	    				}
	    			}
    			}
    			break;
    		case ITEM_TYPE_FILE:
    			if( viewholder instanceof FileViewHolder)
    			{
    				fvh = (FileViewHolder)viewholder;
    			}else{
    				view = env.act.getLayoutInflater().inflate(R.layout.lv_ondemand_detail_file, parent, false);
    	        	fvh = new FileViewHolder();

    	        	fvh.tvFileTitle = (TextView)view.findViewById(R.id.tvFileTitle);
    	        	fvh.tvFileDetail= (TextView)view.findViewById(R.id.tvFileDetail);
    	        	fvh.tvFileOnAir = (TextView)view.findViewById(R.id.tvFileOnAir);
    	        	fvh.tvFileEndDate= (TextView)view.findViewById(R.id.tvFileEndDate);
    	        	fvh.ibFilePlay = (ImageButton)view.findViewById(R.id.ibFilePlay);
    	        	fvh.divider = view.findViewById(R.id.divider);
    			    view.setTag(fvh);
    			}
    	        FileItem oif = (FileItem)getItem(position);
    	        if( oif.fileTitle == null || oif.fileTitle.equals("null")){
        			fvh.tvFileTitle.setText("");
        			fvh.tvFileTitle.setContentDescription("");
    	        }
    	        else{
    	        	fvh.tvFileTitle.setText( oif.fileTitle );
            		fvh.tvFileTitle.setContentDescription(Utils.replaceDateDescription(oif.fileTitle));
    	        }
    	        if( oif.fileDetail == null || oif.fileDetail.equals( "null" )){
    	        	fvh.tvFileDetail.setText("");
    	        }
    	        else{
    	        	fvh.tvFileDetail.setText( oif.fileDetail );
    	        }
    	        if( oif.onAirDateStr == null || oif.onAirDateStr.equals( "null" )){
    	        	fvh.tvFileOnAir.setText("");
    	        	fvh.tvFileOnAir.setContentDescription("");
    	        }
    	        else{
    	        	fvh.tvFileOnAir.setText( oif.onAirDateStr );
        			fvh.tvFileOnAir.setContentDescription(Utils.replaceDateDescription(oif.onAirDateStr));
    	        }
    	        if( oif.closeTime == null ){
    	        	// Files without a close time show no end-date line.
    	        	fvh.tvFileEndDate.setVisibility(View.GONE);
    	        }else{
    	        	String datestr = getEndDateStr( oif.closeTime );
    	        	fvh.tvFileEndDate.setText( datestr);
        			fvh.tvFileEndDate.setContentDescription(Utils.replaceDateDescription(datestr));
    	        	fvh.tvFileEndDate.setVisibility(View.VISIBLE);
    	        }
    	        //次がブランク見出しの場合はセパレータを消す。
    	        if( position + 1 < mDetailDataList.size() ){
    		        if( getItemViewType(position + 1) == ITEM_TYPE_BLANK_HEADLINE ){
    		        	fvh.divider.setVisibility(View.GONE);
    		        }else{
    		        	fvh.divider.setVisibility(View.VISIBLE);
    		        }
    	        }else{
    	        	fvh.divider.setVisibility(View.VISIBLE);
    	        }
    	        // Play info is rebuilt on every bind. The corner image is the thumbnail only when
    	        // both corner name and corner image are present; otherwise the program image is
    	        // used.
    	        final OndemandPlayInfo playInfo = new OndemandPlayInfo();
    	        playInfo.programName = mCornerInfo.programName;
    	        playInfo.cornerName = mCornerInfo.cornerName;
    	        if(mCornerInfo.cornerName != null &&  !mCornerInfo.cornerName.equals("null"))
    	        {
					if( mCornerInfo.cornerImageUrl != null &&  !mCornerInfo.cornerImageUrl.equals("null"))
					{
						playInfo.thumbnailUrl = mCornerInfo.cornerImageUrl;
					}else{
						playInfo.thumbnailUrl = mCornerInfo.programImageUrl;
					}
				}else{
					playInfo.thumbnailUrl = mCornerInfo.programImageUrl;
				}
    	        playInfo.mediaCode = mCornerInfo.mediaCode;
    	        playInfo.siteId = mCornerInfo.siteId;
    	        playInfo.mediaName = mCornerInfo.mediaName;
    	        playInfo.shareUrl = mCornerInfo.shareUrl;
    	       	playInfo.imgUrl = playInfo.thumbnailUrl;
    			playInfo.detailJsonUrl = env.getUIBackend().getCurrentOndemandDetailUrl();
    			playInfo.isMute = false;
    			playInfo.fileTitle = oif.fileTitle;
    			playInfo.headline = oif.headlineItem.headlineName;
    			playInfo.onAirStr = oif.onAirDateStr;
    			playInfo.url = oif.fileUrl;
    			playInfo.closeTime = oif.closeTime;
    			playInfo.seek = 0;
    			playInfo.aaMeasurementId = oif.aaMeasurementId;
    			playInfo.aaVinfo1 = oif.aaVinfo1;
    			playInfo.aaVinfo2 = oif.aaVinfo2;
    			playInfo.aaVinfo3 = oif.aaVinfo3;
    			playInfo.aaVinfo4 = oif.aaVinfo4;
    	       	fvh.ibFilePlay.setTag(playInfo);
    	       	// Pause icon only when this file's URL is the activity's current on-demand URL and
    	       	// it is playing; every other case shows play.
    	       	if( env.act.getOndemandPlayInfo() != null && playInfo.url.equals(env.act.getOndemandPlayInfo().url) && env.act.isPlayingOndemand() ){
    	       		fvh.ibFilePlay.setImageResource(R.drawable.btn_pause);
    	       		fvh.ibFilePlay.setContentDescription("再生停止");
    	       	}else{
    		       	fvh.ibFilePlay.setImageResource(R.drawable.v5_player_play);
    				fvh.ibFilePlay.setContentDescription("再生開始");
    	       	}
    			fvh.ibFilePlay.setTag(playInfo);
    			fvh.ibFilePlay.setOnClickListener(new View.OnClickListener() {
    	            @Override public void onClick(View v) {
    	            	// Tapping the current file toggles pause and replay; tapping any other
    	            	// file starts it. The list is then invalidated so every row's icon is
    	            	// redrawn against the new state.
    	            	if( env.act.getOndemandPlayInfo() != null && playInfo.url.equals(env.act.getOndemandPlayInfo().url) ){
        	            	if( env.act.isPlayingOndemand() ){
        	            		getFragment().pauseOndemand();
        	            	}else{
        	            		getFragment().replayOndemand();
        	            	}
    	            	}else{
    	            		getFragment().playOndemand(playInfo);
    	            	}
    	            	env.act.runOnUiThread( new Runnable(){
    	            		@Override public void run() {
    	            			mListView.invalidateViews();
    	            		}
    	            	});
    	            }
    	        });
    			break;
    		case ITEM_TYPE_INFORMATION:
    			if( viewholder instanceof InformationViewHolder)
    			{
    				ivh = (InformationViewHolder)viewholder;
    			}else{
    				view = env.act.getLayoutInflater().inflate(R.layout.lv_ondemand_detail_information, parent, false);
    	        	ivh = new InformationViewHolder();
    			    ivh.tvMessage = (TextView)view.findViewById(R.id.tvMessage);
    			    view.setTag(ivh);
    			}
    			InformationItem info = (InformationItem)getItem(position);
	        	ivh.tvMessage.setText(info.message);
    			break;
    		case ITEM_TYPE_BLANK_HEADLINE:
    			// Spacer row: a plain 20dp view with a fixed background color, created fresh for
    			// each bind.
    			view = new View(env.context);
              	view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,env.dp2px_int(20)));
              	view.setBackgroundColor(0xfff7f7f7);
    			break;
    		}
        	
    	
	        return view;
	    }    
		
	}
	/**
	 * Looks up a bookmark by the current detail URL and stores its id, 0 meaning none, which
	 * onClick uses to choose delete or insert. Found shows the remove icon and description, else
	 * the add ones.
	 */
	private void setBookmarkButtonState(){
		//bookmarked state
		final ImageButton imageBookmark = (ImageButton)mHeaderLayout.findViewById(R.id.ibBookmark);
		OndemandBookmarkDBHelper helper = new OndemandBookmarkDBHelper(env.act);
		SQLiteDatabase db = helper.getReadableDatabase();
		OndemandBookmarkDao dao = new OndemandBookmarkDao(db);
		OndemandBookmark a = dao.findByDetailJsonUrl(env.getUIBackend().getCurrentOndemandDetailUrl());
		db.close();
		if( a != null )	{
			mBookmarkId = a.getId();
			imageBookmark.setImageResource(R.drawable.btn_bookmark_off);;
			imageBookmark.setContentDescription("お気に入り解除");
		}else{
			mBookmarkId = 0;
			imageBookmark.setImageResource(R.drawable.btn_bookmark);;
			imageBookmark.setContentDescription("お気に入り登録");
		}
	}
	private void showFallbackImage( ImageView iv ,int icon_size){
		// Fallback headline image chosen by ActRoot for the given pixel size.
		int resid = ActRoot.getProgramFallbackImageId(-1,icon_size);
		iv.setImageResource(resid);
	}
	private String getDayOfWeekText(Calendar cal){
		String[] dayOfWeek_text ={
			"(日)","(月)","(火)","(水)",
				"(木)","(金)","(土)"
		};
		// DAY_OF_WEEK runs 1 for Sunday through 7 for Saturday, so minus one indexes the array;
		// Wednesday is 4 and gives "(水)".
		return dayOfWeek_text[ cal.get(Calendar.DAY_OF_WEEK) - 1 ];
	}
	/**
	 * Rewrites ISO-8601 endings to fit the SimpleDateFormat pattern. For "T10:00:00+09:00" the
	 * colon goes, giving "+0900", then ".000" is inserted after the seconds, giving
	 * "T10:00:00.000+0900". A trailing Z becomes "+0000" and "+04" becomes "+0400". Null gives
	 * null; an unparseable string throws RuntimeException.
	 */
	private Date parseDatetime(String datetime_str){
		if( datetime_str == null) return null;
		//+09:00→+0900
		//Z→+0000
		String s = datetime_str
			.replaceAll("[zZ]\\z","+0000")
			.replaceAll("([+-]\\d{2}):(\\d{2})\\z","$1$2")	//+04:00  →+0400
			.replaceAll("([+-]\\d{2})\\z","$100")	//+04  →+0400
			.replaceAll("(:\\d{1,2})([+-]\\d{4})\\z","$1.000$2");
		
		DateFormat format = new SimpleDateFormat(
			 "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
		);
		try {
			return format.parse(s);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	private String getEndDateStr(Date date_){
		// Formats in App1.timezone as year, month and day with a weekday, then a 12-hour clock.
		// HOUR is 0–11, so 15:05 gives " 午後03:05 配信終了" and 12:30 gives " 午後00:30".
		Calendar cal  =Calendar.getInstance(App1.timezone);
		cal.setTime(date_);
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%1$d年%2$d月%3$d日%4$s"
			, cal.get(Calendar.YEAR)
			, cal.get(Calendar.MONTH) + 1
			, cal.get(Calendar.DATE)
			, getDayOfWeekText(cal)
		));
		sb.append( cal.get(Calendar.HOUR_OF_DAY) >= 12? " 午後":" 午前" );
		sb.append( String.format("%1$02d",cal.get(Calendar.HOUR)) );
		sb.append( ":"+ String.format("%1$02d",cal.get(Calendar.MINUTE)));
		sb.append(" 配信終了");
		return sb.toString();
	}
	/**
	 * HTTP settings passed to HTTPClient in getDetailJson.
	 */
	private static final int HTTP_RETRY_COUNT = 10;
	private static final int HTTP_TIMEOUT = 30000;
	/**
	 * Row kinds returned by getItemType and switched on in getView.
	 */
	private static final int ITEM_TYPE_HEADLINE = 1;
	private static final int ITEM_TYPE_FILE = 2;
	private static final int ITEM_TYPE_INFORMATION = 3;
	private static final int ITEM_TYPE_BLANK_HEADLINE = 4;
	private View mRootView;
    private ListView mListView;
    private TextView mTvInfo;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgramDetailListAdapter mListAdapter;
    private BitmapPool mBitmapPool;
    private RelativeLayout mHeaderLayout;
    private RelativeLayout mFooterLayout;
    private int mThumbnailWidth;
    private int mThumbnailHeight;
    /**
     * Set by reload and cleared when a fetch fails or finishes building.
     */
    private boolean mIsLoading;
    /**
     * Mixed row objects in display order: headlines, files, spacers and message rows.
     */
    private List<Object> mDetailDataList;
    /**
     * Id of this detail's bookmark row, or 0 when none is saved.
     */
    private int mBookmarkId;
    /**
     * Separator between consecutive unnamed headline groups; carries no data.
     */
    class BlankHeadLineItem implements  IOndemandDetailItem{
    	@Override
    	public int getItemType(){
    		return ITEM_TYPE_BLANK_HEADLINE;
    	}
    }
    /**
     * Single message row used when nothing is currently streamable.
     */
    class InformationItem implements IOndemandDetailItem{
    	public  String message;
    	@Override
    	public int getItemType(){
    		return ITEM_TYPE_INFORMATION;
    	}
    }
    /**
     * One audio file under a headline, with its availability window and the values copied into
     * OndemandPlayInfo on bind.
     */
    public class FileItem implements IOndemandDetailItem{
    	public HeadlineItem headlineItem;
    	public String fileTitle;
    	public String fileDetail;
    	public String fileUrl;
    	public String shareUrl;
    	public String aaMeasurementId;
    	public String aaVinfo1;
    	public String aaVinfo2;
    	public String aaVinfo3;
    	public String aaVinfo4;
    	public Date openTime;
    	public Date closeTime;
    	public String onAirDateStr;
    	@Override
    	public int getItemType(){
    		return ITEM_TYPE_FILE;
    	}
    }
    class FileViewHolder{
    	TextView tvFileTitle;
    	TextView tvFileDetail;
    	TextView tvFileOnAir;
    	TextView tvFileEndDate;
    	ImageButton ibFilePlay;
		View divider;	
    }
    /**
     * Headline row; JSON null fields arrive as the text "null".
     */
    public class HeadlineItem  implements IOndemandDetailItem{
    	public String headlineName;
    	public String headlineDetail;
    	public String headlineImageUrl;
    	@Override
    	public int getItemType(){
    		return ITEM_TYPE_HEADLINE;
    	}
    }
    /**
     * Row views plus the last bitmap shown and the image request in flight. setBitmap(null) hides
     * the image view.
     */
    class HeadlineViewHolder implements BitmapPool.IBitmapPoolHolder {
    	TextView tvHeadlineTitle;
    	TextView tvHeadlineDetail;
    	ImageView ivHeadlineImage;
    	Bitmap lastBitmap;
    	LoadRequest  request;
    	@Override public Bitmap getBitmap() {
    		return lastBitmap;
    	}
    	@Override public void setBitmap(Bitmap bitmap) {
    		if (bitmap == null) {
    			ivHeadlineImage.setVisibility(View.GONE);
    			lastBitmap = null;
    		} else {
    			ivHeadlineImage.setImageBitmap(bitmap);
    			ivHeadlineImage.setVisibility(View.VISIBLE);
    			lastBitmap = bitmap;
    		}
    	}
    }
    
    /**
     * Program and corner data from "main". openTime, closeTime and onAirDateStr come from the
     * chosen file, as set in parseJson.
     */
    public class CornerInfo{
    	public String programName;
    	public String cornerName;
    	public String cornerDetail;
    	public String mediaCode;
    	public String mediaName;
    	public String siteId;
    	public String programImageUrl;
    	public String cornerImageUrl;
    	public CharSequence programDetail;
    	public String programSchedule;
    	public String onAirDateStr;
    	public String cast;
    	public String shareUrl;
    	public Date openTime;
    	public Date closeTime;
    	public String officialUrl;
    	/**
    	 * Maps media code "05", "06" and "07" to the R1, R2 and FM station entries; any other code
    	 * or null gives null.
    	 */
    	public RadiruStation getRadiruStation(){
    		RadiruStation ret = null;
    		if( mediaCode != null ){
    			if( mediaCode.equals("05")){
    				ret = RadiruStation.STATION_LIST[RadiruStation.INDEX_R1];
    			}else if( mediaCode.equals("06")){
    				ret = RadiruStation.STATION_LIST[RadiruStation.INDEX_R2];
    			}else if( mediaCode.equals("07")){
    				ret = RadiruStation.STATION_LIST[RadiruStation.INDEX_FM];
    			}
    		}
    		return ret;
    	}
    }
    /**
     * Gives each row object its ITEM_TYPE value for getItemViewType.
     */
    interface IOndemandDetailItem {
    	public int getItemType();
    }
    class InformationViewHolder{
    	TextView tvMessage;
    }
    
	/**
	 * Set while a bookmark toggle is being written, so repeat taps are ignored.
	 */
	private boolean mIsBookmarkProcess = false;
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	
    }
    private void clearViews(){
    	
    }
    
	/**
	 * Spoken form of the schedule text for accessibility. The weekday rules run before the general
	 * one, so "月～金" becomes "月曜から金" rather than "月から金". All three tilde variants are handled, and
	 * one fixed pattern is removed first.
	 */
	private static String convertContentDescription(String date){
		return date
			.replaceAll("\u00a5\u00a5s","")
			.replaceAll("月[～〜~]","月曜から")
			.replaceAll("火[～〜~]","火曜から")
			.replaceAll("水[～〜~]","水曜から")
			.replaceAll("木[～〜~]","木曜から")
			.replaceAll("金[～〜~]","金曜から")
			.replaceAll("土[～〜~]","土曜から")
			.replaceAll("日[～〜~]","日曜から")
			.replaceAll("[～〜~]","から")
		;
	}
	
	/**
	 * Posted through runOnUiThread so the worker thread can call it; on the UI thread it runs
	 * immediately. Shows the text and hides the list.
	 */
	private void showInfo(final String info_text){
		env.act.runOnUiThread(new Runnable(){
			@Override public void run() {
				mTvInfo.setText(info_text);
				mTvInfo.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
		});
	}
	/**
	 * Resets the adapter on every load and then notifies it, so the list redraws from the new
	 * mDetailDataList, and gives the list focus.
	 */
	private void showDetailList(){
		env.act.runOnUiThread(new Runnable(){
			@Override public void run() {
				mTvInfo.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mListView.setAdapter(mListAdapter);
				mListAdapter.notifyDataSetChanged();
				mListView.requestFocus();
			}
		});
	}
}
