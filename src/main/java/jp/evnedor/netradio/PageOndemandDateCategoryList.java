/*
 * Shows the list of on-demand broadcast dates as one page of the on-demand pager. reload() refuses
 * to start while mIsLoading is set, saves the scroll position, and then starts two worker threads.
 * One fetches the date index, which is parsed on the UI thread through mGetjsonDetailCallback into
 * mDataList for ProgramListAdapter to render. The other fetches the banner. Tapping a row passes
 * its date string to the fragment's next page, and the header buttons switch pager pages.
 */
package jp.evnedor.netradio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.TextUtil;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//********************************************************************************
//	オンデマンド 放送日別カテゴリリストのページ
//********************************************************************************

public class PageOndemandDateCategoryList extends PagerAdapterOndemand.PageViewHolder
	implements AdapterView.OnItemClickListener, View.OnClickListener{
	static final LogCategory log = new LogCategory("RrKakoDateCategoryList");
	static final boolean DEBUG_BITMAP_LOADING = false;

	/**
	 * Passed as the timeout and retry arguments to every HTTPClient created here, both for the
	 * date index and for the banner.
	 */
	static final private int HTTP_TIMEOUT = 30000;
	static final private int HTTP_RETRY_COUNT = 10;

	static final private Drawable EMPTY_DRAWABLE = new ColorDrawable(0xffffffff);


	
	private TextView mTvInfo;
	private ListView mListView;
	private ProgramListAdapter mListAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Null until the first successful parse, then replaced as a whole by each parseJson call;
	 * getCount treats null as an empty list.
	 */
	private List<CategoryListInfo> mDataList;
	private BannerInfo mBannerInfo;
	/**
	 * Set by reload() and cleared only by the two callback methods, so a refresh while a fetch is
	 * pending is dropped; the banner thread never touches it.
	 */
	private boolean mIsLoading;
	private ImageView mIvBanner;
	
	/**
	 * Scroll state captured before a reload and restored by showNewList only if the row count is
	 * unchanged; for example, 30 dates before and 30 after keeps the position, while 31 leaves the
	 * list at the top.
	 */
	private int mBeforeReloadPosition;
	private int mBeforeReloadYOffset;
	private int mBeforeReloadDataNum;

	/**
	 * One list row; category holds the raw onair_date string from the index JSON.
	 */
	private class CategoryListInfo {
		public String category;
	}

	/**
	 * Filled on the banner worker thread and published to mBannerInfo on the UI thread only after
	 * its bitmap has been decoded.
	 */
	private class BannerInfo{
		public String urlClick;
		public String urlImage;
		public String alt;
		public Bitmap bitmap;
	}
	
	//////////////////////
	private class ViewHolder {
		TextView tvCategory;
	}

	@Override public void notifyDataSetChanged(){
		mListAdapter.notifyDataSetChanged();
	}
	//////////////////////
	private class ProgramListAdapter extends BaseAdapter {
		/**
		 * Taken from the activity when the adapter is built in onPageCreate.
		 */
		LayoutInflater inflater = env.act.getLayoutInflater();


		@Override public int getCount() {
			return mDataList == null ? 0 :  mDataList.size();
		}

		@Override public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override public long getItemId(int position) {
			// Every row reports id 0, so nothing here relies on stable ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			ViewHolder holder;
			// Reuses recycled rows; the holder stored in the tag avoids repeating findViewById for
			// each bind.
			if (convertView == null) {
				holder = new ViewHolder();
				rowView = inflater.inflate(R.layout.lv_ondemand_category_item, parent, false);
				rowView.setTag(holder);
				holder.tvCategory =
					((TextView) rowView.findViewById(R.id.tvCategory));
			} else {
				rowView = convertView;
				holder = (ViewHolder) rowView.getTag();
			}

			CategoryListInfo info =  mDataList.get(position);

			holder.tvCategory.setText(info.category);
			// The spoken description goes through Utils.replaceDateDescription, while the visible
			// text stays the raw date string.
			holder.tvCategory.setContentDescription(Utils.replaceDateDescription(info.category));
			return rowView;
		}
	}



	private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener(){
		@Override
		public void onRefresh(){
			reload();
		}
	};
	
	@Override public void reload(){
		// The pull-to-refresh spinner is hidden at once; progress is shown by the info text
		// instead.
		// Before the guard, so a refresh during a load does not leave it spinning.
		mSwipeRefreshLayout.setRefreshing(false);
		if(mIsLoading){
			return;
		}
		mIsLoading = true;

		// Only captured when the list has a visible row; otherwise the values from the previous
		// reload are kept.
		if( mListView!= null && mListView.getChildAt(0) != null){
			mBeforeReloadPosition = mListView.getFirstVisiblePosition();
			mBeforeReloadYOffset = mListView.getChildAt(0).getTop();
			if( mDataList != null){
				mBeforeReloadDataNum = mDataList.size();
			}else{
				mBeforeReloadDataNum = 0;
			}
		}
		
		onSizeChanged();
		clearViews();
		
		// The banner and the date list load on separate threads with no ordering between them.
		loadBanner();
		getDateCategorylistJson(mGetjsonDetailCallback);
	}
	
	//////////////////////
	private static final int [] BUTTON_LIST = new int[]{
		R.id.btn_ondemand_new,
		R.id.btn_ondemand_date,
		R.id.btn_ondemand_genre,
		R.id.btn_ondemand_50on,
		R.id.btn_ondemand_bookmark,
	};


	public PageOndemandDateCategoryList (RadiruFragmentEnv env, View root){
		super(env,root);
	}

	@Override protected void onPageDestroy(int position,View root) throws Throwable{
		clearBitmapPool();
	}

	@Override protected void onPageCreate(int position,View root) throws Throwable{
		//ボタンのイベントを有効化する
		for(int id : BUTTON_LIST){
			View view =root.findViewById(id);
			if( view != null ){
				view.setOnClickListener(this);
			}
		}

		{
			mListView = (ListView) root.findViewById(R.id.list);
			mListAdapter = new ProgramListAdapter();
			mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			mListView.setVerticalFadingEdgeEnabled(false);
			mListView.setClipChildren(false);
			mListView.setOnItemClickListener(this);
		}

		mTvInfo = (TextView) root.findViewById(R.id.tvInfo);

		mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh);
		mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);

		mIvBanner = (ImageView) root.findViewById(R.id.ivBanner);

		mListView.setAdapter(mListAdapter);
		
		// Cleared before the first reload so that the guard there does not drop the initial load.
		mIsLoading = false;
		reload();

	}
	

	@Override public void onSizeChanged() {
		// Bottom padding is the station bar height plus 8dp, so the last row can scroll clear of
		// the bar; for example, a 120px bar with 8dp as 16px gives 136px.
		int ss = getFragment().getStationBarHeight();
		mListView.setPadding(
			mListView.getPaddingLeft(),
			mListView.getPaddingTop(),
			mListView.getPaddingRight(),
			ss + env.dp2px_int(8f)
			);

	}
		
	@Override public void clearBitmapPool(){
	}

	private void clearViews(){
	}


	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Guards against clicks arriving before data exists or after the list shrank.
		if( mDataList == null || position <0||position >= mDataList.size()){
			return;
		}
		String category = mDataList.get(position).category;
		// optString can return the literal text "null" for a JSON null, so that value is treated
		// as having no date.
		if( category == null || category.equals("null")){
			return;
		}
		getFragment().moveNextPage(category);
	}

	private void getDateCategorylistJson(final Callback callback) {
		showInfo("読み込み中…");
		new Thread(new Runnable() {
			@Override public void run() {
				final AtomicBoolean ab = new AtomicBoolean(false);
				// The download blocks this worker thread; getFile yields null when it gets no
				// file, and that is reported as a failure.
				final File fileOndemandDate = new HTTPClient(HTTP_TIMEOUT, HTTP_RETRY_COUNT,"detail_json", ab)
					.getFile(RadiruConfig.getCacheDir(env.context),
						RadiruConfig.getURLList(env.context,"url_ondemand_index_housoubi")
					);
				// Parsing runs on the UI thread, and any exception from reading or JSON goes to
				// onFailure, so mIsLoading is cleared on every path once a file result exists.
				env.act.runOnUiThread(new Runnable(){
					@Override public void run(){
						if (fileOndemandDate != null){
							try{
								String s = TextUtil.decodeUTF8(TextUtil.loadStream(true, new FileInputStream(fileOndemandDate)));
								JSONObject result = new JSONObject(s);
								callback.onSuccess(result);
							} catch (Throwable e){
								callback.onFailure();
							}
						}else{
							callback.onFailure();
						}
					}
				});
			}
		}).start();
	}

	private void parseJson(JSONObject src){
		if(src == null) return;
		// A missing or empty onair_date_list leaves an empty list, which buildLayout then reports
		// as a load failure.
		mDataList = new ArrayList<>();
		JSONArray ja;
		JSONObject jo;
		//{"onair_date_list": [{"onair_date": "20180802"},{"onair_date":"20180801"},……]}
		{
			ja = src.optJSONArray("onair_date_list");
			if( ja != null && ja.length() > 0){
				for(int i=0;i<ja.length();i++){
					CategoryListInfo dataInfo = new CategoryListInfo();
					jo = ja.optJSONObject(i);
					// Rows keep the order of the JSON array.
					dataInfo.category=jo.optString("onair_date");
					mDataList.add(dataInfo);
				}
			}
		}
	}
	private void buildLayout(){
		// An empty result shows the same failure text as a failed download.
		if( mDataList == null || mDataList.size() == 0 ){
			showInfo("読み込みに失敗しました");
			return;
		}
		showNewList();
		return;
	}
	private void showFallbackImage(ImageView image, int program_id ){
		int resId = ActRoot.getProgramFallbackImageId(-1,program_id);
		image.setImageResource(resId);
	}


	/**
	 * Each header button maps to one pager page. The banner case relies on mBannerInfo, which is
	 * set in the same UI-thread step that attaches this listener to the banner.
	 */
	@Override public void onClick(View v){
		switch(v.getId()){
			case R.id.btn_ondemand_new:
			getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_NEW,true);
			break;
			case R.id.btn_ondemand_date:
			getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_DATE,true);
			break;
			case R.id.btn_ondemand_genre:
			getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_GENRE,true);
			break;
			case R.id.btn_ondemand_50on:
			getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_50ON,true);
			break;
			case R.id.btn_ondemand_bookmark:
			getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_BOOKMARK,true);
			break;
			case R.id.ivBanner:
			env.act.open_browser(mBannerInfo.urlClick);
			break;
		}
	}

	public interface Callback {
		void onSuccess(JSONObject result);
		void onFailure();
	}

	/**
	 * Both methods run on the UI thread from getDateCategorylistJson. The steps run in order:
	 * parse, then show the list, then set the subtitle from the whole response, and only then
	 * allow the next reload.
	 */
	private Callback mGetjsonDetailCallback = new Callback() {
		@Override
		public void onSuccess(JSONObject result) {
			clearBitmapPool();
			parseJson(result);
			buildLayout();
			env.getUIBackend().setOndemandRandomSubTitle(result);
			mIsLoading = false;
			
		}

		@Override
		public void onFailure() {
			showInfo("読み込みに失敗しました");
			mIsLoading = false;
		}
	};
	/**
	 * Posts to the UI thread, so it can be called from any thread; showing the message also hides
	 * the list.
	 */
	private void showInfo(final String text){
		env.act.runOnUiThread(new Runnable(){
			@Override public void run(){
				mTvInfo.setText(text);
				mTvInfo.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * The adapter is set again before the saved position is restored, so the restore applies to
	 * the new rows.
	 */
	private void showNewList(){
		env.act.runOnUiThread(new Runnable(){
			@Override public void run(){
				mTvInfo.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mListView.setAdapter(mListAdapter);
				mListAdapter.notifyDataSetChanged();
				mListView.requestFocus();
				if(mListView != null && mDataList != null && mDataList.size() == mBeforeReloadDataNum){
					mListView.setSelectionFromTop(mBeforeReloadPosition, mBeforeReloadYOffset);
				}
			}
		});
	}
	

	/**
	 * Each failure, whether a missing file, a read error or bad JSON, returns silently and leaves
	 * the banner view as it was.
	 */
	private void loadBanner(){
		new Thread(new Runnable(){
			@Override public void run() {
				Context ctx = env.act.getApplicationContext();
				File cacheDir = RadiruConfig.getCacheDir(env.act);

				final AtomicBoolean ab = new AtomicBoolean(false);
				final HTTPClient httpClient = new HTTPClient(HTTP_TIMEOUT, HTTP_RETRY_COUNT, "ondemand-banner", ab);

				//オンデマンドの情報に含まれる画像キャッシュを取得するため、予めJsonもダウンロードしておく
				httpClient.getFile(RadiruConfig.getCacheDir(env.context)
					,RadiruConfig.getURLList(env.context,"url_ondemand_index_new"));

				final File fileBanner = httpClient.getFile(cacheDir
					,RadiruConfig.getConfigL(ctx,"url_banner"));
				if( fileBanner == null){
					return;
				}
				String s;
				try{
				s = TextUtil.decodeUTF8(TextUtil.loadStream(true, new FileInputStream(fileBanner)));
				}catch(IOException e){
					e.printStackTrace();
					return;
				}
				JSONObject result;
				try{
					result = new JSONObject(s);
				}catch(JSONException e){
					e.printStackTrace();
					return;
				}

				//バナー情報を読み取る
				JSONObject banner;
				banner = result.optJSONObject("ondemand");
				if( banner == null ){
					return;
				}
				JSONArray ja;
				JSONObject jo;
				// {"ondemand":{"banner_list":[{"url_click":"...","url_image":"...","alt":"..."}]}}
				ja = banner.optJSONArray("banner_list");
				//バナー情報をパースする
				if(ja != null && ja.length() > 0){
					jo = ja.optJSONObject(0);//最初の情報だけパースする
					if(jo != null){
						final BannerInfo info = new BannerInfo();
						info.urlClick = jo.optString("url_click");
						info.urlImage =jo.optString("url_image");
						info.alt = jo.optString("alt");

						// An empty image URL skips the image download, so the banner stays
						// unchanged.
						if(!TextUtils.isEmpty(info.urlImage) ){
							final File fileImage = httpClient.getFile(cacheDir, new String[]{ info.urlImage });
							if(fileImage != null){//キャッシュを保存する
								info.bitmap = BitmapFactory.decodeFile(fileImage.getAbsolutePath());

								// A file that cannot be decoded hides the banner instead of
								// showing a broken image.
								if( info.bitmap != null ){
									env.act.runOnUiThread(new Runnable(){
										@Override public void run() {
											mBannerInfo = info;
											mIvBanner.setVisibility(View.VISIBLE);
											mIvBanner.setImageBitmap(info.bitmap);
											mIvBanner.setOnClickListener(PageOndemandDateCategoryList.this);
										}
									});
								}else{
									env.act.runOnUiThread(new Runnable(){
										@Override public void run() {
											mIvBanner.setVisibility(View.GONE);
										}
									});
								}
							}
						}
					}
				}
			}
		}).start();
	}
}
