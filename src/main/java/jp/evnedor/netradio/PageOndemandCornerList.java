/*
 * Shows the on-demand corner list for one program. reload fetches a JSON document on a worker
 * thread into a cache file. Back on the UI thread, that JSON is parsed into a header record plus
 * row records, which fill a header view and a ListView. mIsLoading blocks overlapping loads, and
 * the callback clears it on success or failure. Rows fetch thumbnails through the backend's
 * program image loader and keep decoded bitmaps in a per-page BitmapPool keyed by URL. Tapping a
 * row either moves to a detail page or opens the row's link in a browser.
 */
package jp.evnedor.netradio;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import jp.evnedor.netradio.common.Utils;
import jp.evnedor.netradio.loader.LoadCallback;
import jp.evnedor.netradio.loader.LoadRequest;
import jp.evnedor.netradio.loader.LoadResult;
import jp.evnedor.netradio.loader.ProgramImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class PageOndemandCornerList extends PagerAdapterOndemand.PageViewHolder implements AdapterView.OnItemClickListener{
	
	private static final LogCategory log = new LogCategory( "RrKakoCorner");
	
	/**
	 * Compile-time false, so every log call guarded by it is skipped; only the decode-failure log
	 * in getView always runs.
	 */
	private static final boolean DEBUG_BITMAP_LOADING = false;
	
	/**
	 * Header values from the top-level JSON keys. optString turns a JSON null into the string
	 * "null", which is why readers compare with "null" as well as null.
	 */
	private class CornerInfo{
		public String programName;
		public String mediaName;
		public String siteDetail;
		public String schedule;
	}
	
	/**
	 * One entry per element of data_list, filled by parseJson and read by getView and onItemClick.
	 */
	private class DataListInfo{
		public String programName;
		public String cornerName;
		public String thumbnailUrl;
		public String detailJsonUrl;
		public String cornerJsonUrl;
		public String onAirDateStr;
		public String linkUrl;
	}
	
	private View mRootView;
	private ListView mListView;
	private ProgramCornerListAdapter mListAdapter;
	private RelativeLayout mHeaderLayout;
	private TextView mTvInfo;
	private boolean mIsLoading;
    private static final int HTTP_RETRY_COUNT = 10;
    private static final int HTTP_TIMEOUT = 30 * 1000;
	private int mBeforeReloadPosition;
	private int mBeforeReloadYOffset;
	private int mBeforeReloadDataNum;
	
	/**
	 * Holds DataListInfo objects and is replaced by a new list on each parse. It stays null until
	 * the first parse, which getCount reports as 0 rows.
	 */
	private List<Object> mDataList;
	private CornerInfo mCornerInfo;
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	
	public PageOndemandCornerList(RadiruFragmentEnv env, View mainView){
		super(env,mainView);
	}
	
	@Override public void clearBitmapPool(){
		mBitmapPool.clearBitmapPool();
	}
	
	/**
	 * Bottom padding is the station bar height plus 8dp, so the last row and the info text can sit
	 * above the bar. For example, a 120 px bar and 8dp = 16 px give 136 px.
	 */
	@Override public void onSizeChanged(){
		int stationBarHeight = getFragment().getStationBarHeight();
		mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), stationBarHeight + env.dp2px_int(8f) );
		mTvInfo.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), stationBarHeight + env.dp2px_int(8f) );
	}
	
	// アダプタからのデータ更新
	@Override public void notifyDataSetChanged(){
		mListAdapter.notifyDataSetChanged();
	}
	
	// 画面を閉じる時の処理
	@Override protected void onPageDestroy(int page_idx,View page_root) throws Throwable{
		clearBitmapPool();
		clearViews();
	}
	
	// 再読み込みの処理
	@Override public void reload(){
		// The swipe spinner stops at once, and the "読み込み中…" text set in getCornerJson shows
		// progress instead.
		// Before the guard, so a refresh during a load does not leave it spinning.
		mSwipeRefreshLayout.setRefreshing(false);
		// A reload while a fetch is in flight is ignored; the flag is cleared only by the callback
		// or by the bad-URL branch below.
		if( mIsLoading ) return;
		mIsLoading = true;
		onSizeChanged();
		clearViews();
		String cornerJsonUrl = env.getUIBackend().getCurrentOndemandCornerUrl();
		// A missing URL, the literal string "null" or an empty string means no fetch runs and no
		// callback will clear the flag, so it is cleared here.
		if( cornerJsonUrl == null || cornerJsonUrl.equals("null") || cornerJsonUrl.equals("") ){
			showInfo( "読み込みに失敗しました" );
			mIsLoading = false;
		}else{
			getCornerJson( mGetjsonCornerCallback );
		}
	}
	
	// Createの処理
	@Override protected void onPageCreate(int page_idx,View mRootView) throws Throwable{
		this.mRootView = mRootView;
		
		// The views, adapter and pool must all exist before the reload call at the end, because
		// showInfo, buildLayout and the success callback use them.
		mListView = (ListView)mRootView.findViewById(R.id.list);
		
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mListView.setVerticalFadingEdgeEnabled(false);
		mListView.setClipChildren(false);
		mListView.setOnItemClickListener(this);

		mTvInfo = (TextView)mRootView.findViewById(R.id.tvInfo);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout)mRootView.findViewById( R.id.refresh );
		mSwipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener(){
			@Override public void onRefresh(){
				reload();
			}
		});
		// Its constructor reads the activity's inflater, so env.act must already be set at this
		// point.
		mListAdapter = new ProgramCornerListAdapter();

		mBitmapPool = new BitmapPool();
		mBitmapPool.setViewForDiet( mListView );
		
		mIsLoading =false;
		
		reload();
	}
	
	@Override public void invalidateListView() {
		if(mListView != null){
			mListView.invalidateViews();
		}
	}
	
	// 番組JSONを取得する
	public interface Callback{
		void onSuccess(JSONObject json);
		void onFailure();
	}
	
	private Callback mGetjsonCornerCallback = new Callback(){
		
		@Override public void onSuccess(JSONObject json){
			if( DEBUG_BITMAP_LOADING ) log.d( "getjsonCorner:success." );
			// Old bitmaps are dropped before the new list is parsed, so rows for the new data
			// start from an empty pool; the flag is cleared only after the layout is built.
			clearBitmapPool();
			parseJson(json);
			buildLayout();
			mIsLoading = false;
		}
		
		@Override public void onFailure() {
			showInfo( "読み込みに失敗しました" );
			mIsLoading = false;
		}
		
	};
	
	/**
	 * The download and file write run on a new thread, while parsing and the callback are posted
	 * back to the UI thread.
	 */
	private void getCornerJson(final Callback callback){
		showInfo( "読み込み中…" );
		Thread thread = new Thread(new Runnable(){
			@Override public void run(){
				// HTTPClient.getFile takes an array of URLs, so the single corner URL is wrapped
				// in a one-element array.
				String url_list[] = new String[1];
				url_list[0] = env.getUIBackend().getCurrentOndemandCornerUrl();
				if(url_list[0] == null){
					return;
				}
				// Nothing in this class sets this flag to true, so the download is never cancelled
				// from here.
				AtomicBoolean cancel_checker = new AtomicBoolean(false);
        		HTTPClient hc = new HTTPClient(HTTP_TIMEOUT,HTTP_RETRY_COUNT,"corner_json",cancel_checker);
				final File fileOndemandCorner = hc.getFile( RadiruConfig.getCacheDir(env.context),url_list);
				// Without an activity there is nowhere to post the result, so it is dropped
				// without calling the callback.
				if( env.act == null ) return;
				env.act.runOnUiThread(new Runnable(){
					@Override public void run(){
						if( fileOndemandCorner != null ){
							try{
								FileInputStream data = new FileInputStream(fileOndemandCorner);
								String json_string = TextUtil.decodeUTF8(TextUtil.loadStream(true, data));
								JSONObject json = new JSONObject(json_string);
								callback.onSuccess(json);

							}catch(Throwable ex){
								callback.onFailure();
							}
						}else{
							callback.onFailure();
						}
					}
				});
			}
		});
		thread.start();
	}

	
	// 番組JSONをパースする
	private void parseJson(JSONObject json){
		// A null object leaves the previous mCornerInfo and mDataList in place.
		if(json == null) return;
		mCornerInfo = new CornerInfo();
		mCornerInfo.programName = json.optString("program_name");
		mCornerInfo.mediaName = json.optString("media_name");
		mCornerInfo.siteDetail = json.optString("site_detail");
		mCornerInfo.schedule = json.optString("schedule");

		mDataList = new ArrayList<Object>();
		JSONArray dataList_json = json.optJSONArray("data_list");

		if (dataList_json != null && dataList_json.length() > 0) {
			for (int i = 0; i < dataList_json.length(); i++) {
				DataListInfo info = new DataListInfo();
				JSONObject item = dataList_json.optJSONObject(i);
				info.programName = RadiruProgram.convert_space_hankaku(item.optString("program_name"));
				info.cornerName = RadiruProgram.convert_space_hankaku(item.optString("corner_name"));

				String thumbnails = item.optString("thumbnail_c");
				// thumbnail_c is used only when the row has a corner name and thumbnail_c is not
				// "null". For example, corner_name "null" with any thumbnail_c falls back to
				// thumbnail_p.
				if (info.cornerName != null && !info.cornerName.equals("null") && thumbnails != null && !thumbnails.equals("null")) {
					info.thumbnailUrl = thumbnails;
				} else {
					info.thumbnailUrl = item.optString("thumbnail_p");
				}
				info.detailJsonUrl = item.optString("detail_json");
				info.onAirDateStr = item.optString("onair_date");
				info.linkUrl = item.optString("link_url");
				mDataList.add(info);
			}
		}
	}
	
	// コーナー一覧を表示する
	private void buildLayout(){
		// The header is filled even for an empty list, but showInfo then hides the whole ListView,
		// header included.
		buildHeaderLayout();
		if( mDataList == null || mDataList.size() == 0 ){
			showInfo( "読み込みに失敗しました" );
			mIsLoading = false;
			return;
		}
		
		showCornerList();
	}
	
	// ヘッダーを作成
	private void buildHeaderLayout(){
		// The header is inflated and added only once; later reloads just refill its texts. As the
		// list's first item, it pushes every data row down by one position.
		if(mHeaderLayout == null){
			LayoutInflater inflater = env.act.getLayoutInflater();
			
			mHeaderLayout = (RelativeLayout)inflater.inflate(R.layout.lv_ondemand_corner_headline,(ViewGroup)mRootView,false);
			mHeaderLayout.setLayoutParams( new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));

			mListView.addHeaderView(mHeaderLayout);
		}
		
		// 情報を表示するViewを取得
		TextView tvProgramName = (TextView)mHeaderLayout.findViewById(R.id.tvProgramName);
		TextView tvChannel = (TextView)mHeaderLayout.findViewById(R.id.tvChannel);
		TextView tvProgramSchedule = (TextView)mHeaderLayout.findViewById(R.id.tvProgramSchedule);
    	TextView tvProgramDetail = (TextView)mHeaderLayout.findViewById(R.id.tvProgramDetail);
    	
		// ヘッダーに表示する情報を代入
		if(mCornerInfo != null){
			if(mCornerInfo.mediaName != null && !mCornerInfo.mediaName.equals("null")){
				tvChannel.setText(mCornerInfo.mediaName);
				tvChannel.setVisibility(View.VISIBLE);
			}else{
				tvChannel.setVisibility(View.GONE);
			}
			if(mCornerInfo.programName != null && !mCornerInfo.programName.equals("null")){
				tvProgramName.setText(mCornerInfo.programName);
				tvProgramName.setContentDescription( Utils.replaceDateDescription(mCornerInfo.programName) );
			}else{
				tvProgramName.setText("");
				tvProgramName.setContentDescription("");
			}
			if(mCornerInfo.mediaName != null && !mCornerInfo.mediaName.equals("null")){
				tvChannel.setText(mCornerInfo.mediaName);
			}else{
				tvChannel.setText("");
			}
			// The visible text keeps the original schedule, while the spoken description gets the
			// converted form.
			if(mCornerInfo.schedule != null && !mCornerInfo.schedule.equals("null")){
				// "月～土 5時30分～"など、漢字読みでダメな記号を読めるようにする
				String contentDescription = convertContentDescription( mCornerInfo.schedule );
				tvProgramSchedule.setContentDescription( contentDescription );
				tvProgramSchedule.setText( mCornerInfo.schedule );
			}else{
				tvProgramSchedule.setText("");
				tvProgramSchedule.setContentDescription("");
			}
			if(mCornerInfo.siteDetail != null && !mCornerInfo.siteDetail.equals("null")){
				tvProgramDetail.setText(mCornerInfo.siteDetail);
			}else{
				tvProgramDetail.setText("");
			}
		}
	}
	
	/**
	 * Each weekday character followed by a fullwidth tilde, wave dash or ASCII tilde becomes
	 * "曜から", and any tilde left after that becomes "から". For example, "月～土 5時30分～" becomes "月曜から土
	 * 5時30分から". The weekday rules must run first, or "月～" would turn into "月から".
	 */
	private static String convertContentDescription( String src ){
		// "月～土 5時30分～"など、漢字読みでダメな記号を読めるようにする
		String content = src;
		content = content.replaceAll( "\u00a5\u00a5s","" );
		content = content.replaceAll( "月[\uff5e\u301c~]","月曜から" ); // 月～の部分
		content = content.replaceAll( "火[\uff5e\u301c~]","火曜から" );
		content = content.replaceAll( "水[\uff5e\u301c~]","水曜から" );
		content = content.replaceAll( "木[\uff5e\u301c~]","木曜から" );
		content = content.replaceAll( "金[\uff5e\u301c~]","金曜から" );
		content = content.replaceAll( "土[\uff5e\u301c~]","土曜から" );
		content = content.replaceAll( "日[\uff5e\u301c~]","日曜から" );
		content = content.replaceAll( "[\uff5e\u301c~]","から" ); // 残った～
		return content;
	}
	
	class HeadlineViewHolder{
		TextView tvProgramName;
		TextView tvChannel;
		TextView tvProgramSchedule;
		TextView tvProgramDetail;
	}

	/**
	 * Stored as the row view's tag. It exposes the shown bitmap through the pool's holder
	 * interface, and request tracks the row's in-flight image load.
	 */
	private static class DataViewHolder implements BitmapPool.IBitmapPoolHolder{
		ImageView ivProgramImage; // 番組画像
		TextView tvProgramName; // 番組名
		TextView tvCornerName; // コーナー名
		ImageView ivArrow; // 矢印画像
		TextView tvDate; // 放送日

		LoadRequest request;
		Bitmap last_bitmap;
		
		@Override public Bitmap getBitmap(){
			return last_bitmap;
		}
		
		@Override public void setBitmap(Bitmap bitmap){
			// A null bitmap shows the placeholder drawable and forgets the last bitmap.
			if(bitmap == null){
				ivProgramImage.setImageResource(R.drawable.od_na_1280);
				last_bitmap = null;
			}else{
				ivProgramImage.setImageBitmap(bitmap);
				last_bitmap = bitmap;
			}
		}
	}
	
	/**
	 * Created in onPageCreate, keyed by thumbnail URL, and cleared on each successful reload and
	 * on page destroy.
	 */
	private BitmapPool mBitmapPool;
	
	private void showFallbackImage(ImageView iv,int channel_id){
		iv.setImageResource( ActRoot.getProgramFallbackImageId(-1,channel_id));
	}

	// アダプタ
	private class ProgramCornerListAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		
		public ProgramCornerListAdapter(){
			inflater = env.act.getLayoutInflater();
		}

		@Override public int getCount() {
			return mDataList == null ? 0 : mDataList.size();
		}

		@Override public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override public long getItemId(int position) {
			return 0;
		}

		/**
		 * A recycled view is reused only if its tag is a DataViewHolder; any other view is
		 * replaced by a fresh inflate.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View result = convertView;
			Object viewholder = null;
			if(result != null){
				viewholder = result.getTag();
			}
			if( !(viewholder instanceof DataViewHolder) ){
				result = env.act.getLayoutInflater().inflate(R.layout.lv_ondemand_program_item, parent, false);
				DataViewHolder dataViewHolder = new DataViewHolder();
				dataViewHolder.ivProgramImage = (ImageView) result.findViewById(R.id.ivProgramImage);
				dataViewHolder.tvProgramName = (TextView) result.findViewById(R.id.tvProgramName);
				dataViewHolder.tvCornerName = (TextView) result.findViewById(R.id.tvCornerName);
				dataViewHolder.ivArrow = (ImageView) result.findViewById(R.id.ivRightArrow);
				dataViewHolder.tvDate = (TextView) result.findViewById(R.id.tvDate);
				result.setTag(dataViewHolder);
			}
			final DataListInfo info = (DataListInfo)mDataList.get(position);
			DataViewHolder dataViewHolder = (DataViewHolder) result.getTag();

			dataViewHolder.tvProgramName.setVisibility(View.GONE);
			// The program-name view is always hidden, so the corner name is shown, falling back to
			// the program name when the corner name is "null".
			if(info.cornerName != null && !info.cornerName.equals("null")){
				dataViewHolder.tvCornerName.setText(info.cornerName);
			}else{
				dataViewHolder.tvCornerName.setText(info.programName);
			}
			
			// The arrow icon marks rows that open a detail page and the link icon marks rows that
			// open in a browser, matching the choice in onItemClick.
			if( info.detailJsonUrl != null && !info.detailJsonUrl.equals("null") ){
				dataViewHolder.ivArrow.setImageResource( R.drawable.program_arrow_right );
			}else{
				dataViewHolder.ivArrow.setImageResource( R.drawable.link );
			}
			
			if( info.onAirDateStr != null && !info.onAirDateStr.equals("null") ){
				dataViewHolder.tvDate.setText( info.onAirDateStr );
				dataViewHolder.tvDate.setContentDescription( Utils.replaceDateDescription(info.onAirDateStr) );
			}else{
				dataViewHolder.tvDate.setText( "" );
				dataViewHolder.tvDate.setContentDescription( "" );
			}

			// A recycled row cancels its earlier request. Otherwise a late image for the previous
			// position could land on this row.
			if( DEBUG_BITMAP_LOADING ) log.d("serviceIcon: cancel req=%s",dataViewHolder.request);
			if(dataViewHolder.request != null ){
				dataViewHolder.request.cancel();
				dataViewHolder.request = null;
			}
			if(info.thumbnailUrl != null && !info.thumbnailUrl.equals("null")){
				if( DEBUG_BITMAP_LOADING ) log.d( "serviceIcon=%s", info.thumbnailUrl);
				Bitmap bitmap = mBitmapPool.findBitmapFromPool(info.thumbnailUrl);
				// A pool hit is shown at once and starts no request.
				if(bitmap != null){
					dataViewHolder.setBitmap(bitmap);
				}else{
					// A recycled row first shows the placeholder.
					dataViewHolder.setBitmap(null);
					final DataViewHolder dataViewHolder_capture = dataViewHolder;
					dataViewHolder.request = env.getUIBackend().program_image_loader.addRequest(info.thumbnailUrl, new LoadCallback() {
						@Override public void onDataLoaded(LoadResult data) {
							if( DEBUG_BITMAP_LOADING ) log.d( "serviceIcon: onDataLoaded req=%s",dataViewHolder_capture.request);
							// The request is cleared in both outcomes, so the next bind does not
							// cancel a load that has already finished.
							dataViewHolder_capture.request = null;
							if(isPageDestroyed()) return;
							mBitmapPool.dietPool();
							Bitmap bitmap = ProgramImageLoader.decode(data);
							if(bitmap != null){
								if( DEBUG_BITMAP_LOADING ) log.d("serviceIcon: decode ok");
								dataViewHolder_capture.setBitmap(bitmap);
								// Storing the bitmap under its URL lets later binds of the same
								// thumbnail skip the loader.
								mBitmapPool.saveBitmapPool(bitmap,info.thumbnailUrl);
							}else{
								log.d("image decode failed. %s", data.error);
							}
						}
						@Override public void onError(int statusCode){
							if( DEBUG_BITMAP_LOADING ) log.d("serviceIcon: onError req=%s",dataViewHolder_capture.request);
							dataViewHolder_capture.request = null;
							if(isPageDestroyed()) return;
							dataViewHolder_capture.setBitmap(null);
						}
					});
				}
			}else{
				dataViewHolder.setBitmap(null);
			}
			
			return result;
		}

	}

	// カレンダーから日本語曜日"(月)"の形式で返す
	private String getDayOfWeekText(Calendar calendar) {
		String[] Youbi = new String[]{"(日)", "(月)", "(火)", "(水)", "(木)", "(金)", "(土)" };
		return Youbi[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}

	// 日付文字列をDateオブジェクトに変換
	private Date parseDatetime(String sDate) {
		if( sDate == null ) return null;
		// +0900,+09:00,Z,+09などを +0900形式に統一する
		// 秒の直後にタイムゾーンが続く場合は.000を補う
		sDate = sDate.replaceAll("[zZ]\\z", "+0000");
		sDate = sDate.replaceAll("([+-]\\d{2}):(\\d{2})\\z", "$1$2");
		sDate = sDate.replaceAll("([+-]\\d{2})\\z", "$100");
		sDate = sDate.replaceAll("(:\\d{1,2})([+-]\\d{4})\\z", "$1.000$2");

		@SuppressWarnings("SpellCheckingInspection") DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		try {
			return format.parse(sDate);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	// 配信終了日時を返す
	private String getEndDateStr(Date endDate) {
		Calendar calendar = Calendar.getInstance( App1.timezone );
		calendar.setTime(endDate);
		String amPeriod = " 午前";
		if(calendar.get(Calendar.HOUR_OF_DAY) >= 12){
			amPeriod = " 午後";
		}else{
			amPeriod = " 午前";
		}
		return calendar.get(Calendar.YEAR) + "年"
				+ (calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日"
				+ getDayOfWeekText(calendar) 
				+ amPeriod
				+ String.format("%1$02d", calendar.get(Calendar.HOUR)) + ":"
				+ String.format("%1$02d", calendar.get(Calendar.MINUTE)) + " 配信終了"
				;
	}
	
	@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long l){
		// Position 0 is the header, and rows occupy positions 1 to size. For example, with 3 rows,
		// positions 1–3 map to indices 0–2, while positions 0 and 4 are ignored.
		if(mDataList == null || position < 1 || position > mDataList.size()) return;
		// リストヘッダがあるから
		Object data = mDataList.get(position - 1);
		
		if(data instanceof DataListInfo){
			DataListInfo info = (DataListInfo)data;
			String program_detail_url = info.detailJsonUrl;
			// A detail JSON URL wins; otherwise a link URL opens the browser, and a row with
			// neither does nothing.
			if(program_detail_url != null && !program_detail_url.equals("null") ){
				getFragment().moveNextPage(program_detail_url);
			}else{
				String link_url = info.linkUrl;
				if(link_url != null && !link_url.equals("null")){
					getFragment().openBrowser(link_url);
				}
			}
			return;
		}
	}
	
	/**
	 * Posted to the UI thread so it can be called from any thread; it shows the message and hides
	 * the list.
	 */
	private void showInfo(final String msg){
		env.act.runOnUiThread(new Runnable(){
			@Override public void run(){
				mTvInfo.setText( msg );
				mTvInfo.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * The adapter is set on every successful load, followed by a refresh, and focus moves to the
	 * list.
	 */
	private void showCornerList(){
		env.act.runOnUiThread(new Runnable(){
			@Override public void run(){
				mTvInfo.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mListView.setAdapter(mListAdapter);
				mListAdapter.notifyDataSetChanged();
				mListView.requestFocus();
			}
		});
	}
	
	private void clearViews(){
	}
}
