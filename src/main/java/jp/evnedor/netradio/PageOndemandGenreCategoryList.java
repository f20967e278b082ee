/*
 * Shows a page of the on-demand pager that lists genre names read from a downloaded JSON index,
 * with buttons that switch pager pages and an optional tappable banner. onPageCreate wires the
 * views and calls reload, which saves the scroll position and starts two background threads: one
 * for the banner and one for the genre JSON. The JSON thread caches the file and passes it to the
 * UI thread, where mGetjsonDetailCallback fills mDataList and shows either the list or a failure
 * message. mIsLoading stops reloads from overlapping until one of the callbacks clears it. Tapping
 * a genre passes its name to the fragment's moveNextPage.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageOndemandGenreCategoryList
extends PagerAdapterOndemand.PageViewHolder
implements AdapterView.OnItemClickListener
	,View.OnClickListener
{
    private static final LogCategory log = new LogCategory("RrKakoGenreCategoryList");


	private static final boolean DEBUG_BITMAP_LOADING = false;
	private static final Drawable EMPTY_DRAWABLE = new ColorDrawable(0xffffffff);

	/** HTTP Timeout */
	private static final int HTTP_TIMEOUT = 30*1000;
	
	/**
	 * Both the genre download and the banner downloads pass this retry count to HTTPClient, along
	 * with the 30 second timeout above.
	 */
	private static final int HTTP_RETRY_COUNT = 10;

	private ProgramListAdapter mListAdapter;
	
	private BannerInfo mBannerInfo;
	
	/**
	 * Null until the first successful parse. Each parse replaces it with a new list rather than
	 * appending, so a reload never duplicates rows.
	 */
	private List<CategoryListInfo> mDataList ;
	

	/**
	 * Page-switch buttons handled in onClick. onPageCreate skips any id the page layout does not
	 * contain.
	 */
	private static final int[] BUTTON_LIST = new int[]{
		R.id.btn_ondemand_new
		,R.id.btn_ondemand_date
		,R.id.btn_ondemand_genre
		,R.id.btn_ondemand_50on
		,R.id.btn_ondemand_bookmark
	};



	private ListView mListView;
	private TextView mTvInfo;
	private ImageView mIvBanner;

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private boolean mIsLoading;
	
	/**
	 * Row count and scroll offset captured by reload. showNewList restores the scroll only when
	 * the new data has the same row count.
	 */
	private int mBeforeReloadDataNum;
	private int mBeforeReloadPosition;
	private int mBeforeReloadYOffset;

	@Override
	public void onClick(View v)
	{
		switch(v.getId()){
		case R.id.btn_ondemand_50on:
			getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_50ON, true);
			break;
		case R.id.btn_ondemand_bookmark:
			getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_BOOKMARK, true);
			break;
		case R.id.btn_ondemand_date:
			getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_DATE, true);
			break;
		case R.id.btn_ondemand_genre:
			getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_GENRE, true);
			break;
		case R.id.btn_ondemand_new:
			getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_NEW, true);
			break;
		// The banner's click listener is attached only after mBannerInfo has been assigned on the
		// UI thread, so it is set whenever this case runs.
		case R.id.ivBanner:
			env.act.open_browser( mBannerInfo.urlClick );
			break;
		}
	}

	public PageOndemandGenreCategoryList(RadiruFragmentEnv env, View page){
		super(env,page);
	}

	@Override
	public void clearBitmapPool() {
	}

	@Override
	public void notifyDataSetChanged() {
		mListAdapter.notifyDataSetChanged();
	}



	// 再読み込み後にスクロール位置を戻すため、現在の位置を保存しておく
	@Override public void reload() {
		// The spinner is hidden at once; progress is shown through tvInfo
		// instead.
		// Before the guard, so a refresh during a load does not leave it spinning.
		mSwipeRefreshLayout.setRefreshing(false);
		// Cleared only by mGetjsonDetailCallback, so swipes made while a load is running are
		// ignored.
		if(mIsLoading) return;
		mIsLoading = true;

		// With no visible child there is nothing to restore, so the earlier saved values are kept.
		if(mListView != null && mListView.getChildAt(0) != null){
			
			mBeforeReloadPosition = mListView.getFirstVisiblePosition();
			// Pixel offset of the first visible row's top edge. It can be negative when that row
			// is partly scrolled off.
			mBeforeReloadYOffset = mListView.getChildAt(0).getTop();
			if(mDataList != null){
				mBeforeReloadDataNum = mDataList.size();
			}else{
				mBeforeReloadDataNum = 0;
			}

		}

		// Reapplies the bottom padding in case the station bar height has changed since the last
		// load.
		onSizeChanged();
		clearViews();

        loadBanner();
		// JSON
		getGenreCategorylistJson(mGetjsonDetailCallback);
    }

	private void clearViews(){
	}


	@Override protected void onPageDestroy(int page_idx,View page) throws Throwable{
		clearBitmapPool();
	}

	/**
	 * Runs once per page creation and ends by starting the first load.
	 */
	@Override protected void onPageCreate(int page_idx,View page)
	throws Throwable {
		

		// init button
		for(int button_id : BUTTON_LIST){
			View view = page.findViewById(button_id);
			if(view != null){
				view.setOnClickListener(this);
			}
		}

		mListView = (ListView)page.findViewById(R.id.list);
		mListAdapter = new ProgramListAdapter();
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mListView.setVerticalFadingEdgeEnabled(false);
		mListView.setClipChildren(false);
		mListView.setOnItemClickListener(this);

		mTvInfo = (TextView)page.findViewById(R.id.tvInfo);
		mSwipeRefreshLayout = (SwipeRefreshLayout) page.findViewById(R.id.refresh);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reload();
			}
		});
		mIvBanner = (ImageView)page.findViewById(R.id.ivBanner);

		mListView.setAdapter(mListAdapter);
		// Reset before the first reload so that the guard in reload does not block it.
		mIsLoading = false;
		reload();
	}

	@Override public void onSizeChanged(){
		// Bottom padding is the station bar height plus 8dp. For example, a 120px bar at density 2
		// gives 120 + 16 = 136px.
		int fragbar_height = getFragment().getStationBarHeight();
		mListView.setPadding(
			mListView.getPaddingLeft()
			, mListView.getPaddingTop()
			, mListView.getPaddingRight()
			, fragbar_height + env.dp2px_int(8f)
		);
	}

	// カテゴリをタップした時の動作
	@Override public void onItemClick(AdapterView<?> parent,View item,int idx,long arg){
		if(mDataList == null || idx < 0 || idx >= mDataList.size()){
			return;
		}
		CategoryListInfo ci = mDataList.get(idx);
		String category = ci.category;
		// Rows whose genre is a null reference or the literal text "null" do nothing when tapped.
		if(category!=null && !category.equals("null")){
			getFragment().moveNextPage(category);
		}
	}

	/**
	 * Shows a loading message, downloads the genre index into the cache directory off the UI
	 * thread, then reads and parses the file on the UI thread.
	 */
	private void getGenreCategorylistJson(final Callback callback){
		showInfo("読み込み中…");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				AtomicBoolean bAbort = new AtomicBoolean(false);
				HTTPClient http_client = new HTTPClient(HTTP_TIMEOUT,HTTP_RETRY_COUNT,"detail_json", bAbort);
				final File fileOndemandGenre = http_client.getFile(RadiruConfig.getCacheDir(env.context),
						RadiruConfig.getURLList(env.context, "url_ondemand_index_genre"));
				
				// If the activity is gone, neither callback method runs.
				if(env.act != null){
					env.act.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {

							if(fileOndemandGenre != null){
								// onSuccess runs inside this try block, so an exception thrown
								// while parsing or building the layout is also reported through
								// onFailure.
								try {
									String str = TextUtil.decodeUTF8(TextUtil.loadStream(true,new FileInputStream(fileOndemandGenre)));
									JSONObject json = new JSONObject(str);
									callback.onSuccess(json);
								} catch (Throwable e) {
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
	 * A response with no genre_list, or an empty one, leaves mDataList empty, and buildLayout then
	 * shows the failure message. A missing "genre" key becomes an empty string through optString.
	 */
	private void parseJson(JSONObject json){
		if(json == null) return;
		
		mDataList = new ArrayList<CategoryListInfo>();
		JSONArray genre_list = json.optJSONArray("genre_list");
		if(genre_list!=null && genre_list.length() > 0){
			for(int i=0;i<genre_list.length();i++){
				CategoryListInfo ci = new CategoryListInfo();
				JSONObject cj= genre_list.optJSONObject(i);
				ci.category = cj.optString("genre");
				mDataList.add(ci);
			}
		}
	}
	
	private void buildLayout(){
		// Both a null and an empty list are treated as a failed load.
		if(mDataList == null || mDataList.size() == 0 ){
			showInfo("読み込みに失敗しました");
			return ;
		}

		showNewList();
	}
	

    private void showFallbackImage(ImageView iv,int service_id){

        // ---------------------
        // サービスごとのデフォルト画像
        iv.setImageResource(ActRoot.getProgramFallbackImageId(-1,service_id));

    }

	/**
	 * Posts to the UI thread, so it can be called from either thread. It hides the list while the
	 * message is shown.
	 */
	private void showInfo(final String msg){
		
		env.act.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mTvInfo.setText(msg);
				mTvInfo.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
		});
		
	}
	
	
	/**
	 * Called on the UI thread from the success callback. The posted runnable therefore runs after
	 * the scroll restore below, and it resets the adapter.
	 */
	private void showNewList(){
		

		env.act.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mTvInfo.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				
				mListView.setAdapter(mListAdapter);
				mListAdapter.notifyDataSetChanged();
				mListView.requestFocus();
			}
		});
		
		// Restores the scroll only when the row count matches the count saved before the reload.
		// For example, if 12 rows were loaded before and 12 arrive again, the view returns to the
		// saved row and offset. A different count leaves the list at its default position.
		if(mListView != null 
			&& mDataList!=null
			&& mDataList.size() == mBeforeReloadDataNum
					){
			mListView.setSelectionFromTop(mBeforeReloadPosition, mBeforeReloadYOffset);
		}
		
	}
	
	/**
	 * Binds each CategoryListInfo row to a single text view. It reads mDataList directly, so it
	 * must be notified after every parse.
	 */
	private class ProgramListAdapter extends BaseAdapter{

	    LayoutInflater inflater = env.act.getLayoutInflater();
		@Override
		public int getCount() {
			return mDataList==null ? 0 : mDataList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder ;
			// A recycled row already carries its ViewHolder as its tag, so the layout is not
			// inflated again.
			if(view != null){
				holder = (ViewHolder)view.getTag();
			}else{

				holder = new ViewHolder();

				view = inflater.inflate(R.layout.lv_ondemand_category_item, parent, false);
				view.setTag(holder);
				
				
				holder.tvCategory= ((TextView)view.findViewById(R.id.tvCategory));

			}
			
			CategoryListInfo ri = mDataList.get(position);
			
			holder.tvCategory.setText(ri.category);
			
			return view;
		}
		
	
	}
	
	private static class ViewHolder{
		private TextView tvCategory;
	}
	
	
	private class CategoryListInfo{
		
		String category;
	}
	
	
	
	
		/**
		 * Both methods are called on the UI thread by getGenreCategorylistJson.
		 */
		public interface Callback {
		    void onSuccess(JSONObject json);

	        void onFailure();
	    }
		
		/**
		 * The order matters: parse first, then build the list from mDataList, then update the
		 * subtitle from the raw JSON, and only then allow another reload. Failure also clears the
		 * flag.
		 */
		private Callback mGetjsonDetailCallback = new Callback() {
			@Override
            public void onSuccess(JSONObject json) {
                clearBitmapPool();
                parseJson(json);
                buildLayout();
                env.getUIBackend().setOndemandRandomSubTitle(json);
                mIsLoading = false;
            }

            @Override
            public void onFailure() {

                showInfo("読み込みに失敗しました");
                mIsLoading = false;
            }

		};

		/**
		 * Runs off the UI thread. Only the first banner entry is used. mBannerInfo is set on the UI
		 * thread together with the banner image and read by onClick there.
		 */
		private void loadBanner(){
			new Thread(new Runnable() {

				@Override
				public void run() {
					final Context ctx = env.act.getApplicationContext();
					
					// Downloaded files go to the same cache directory used for the genre index.
					final File c_dir = RadiruConfig.getCacheDir(env.act);
					
					AtomicBoolean bAbort = new AtomicBoolean(false);
					HTTPClient http_client = new HTTPClient(HTTP_TIMEOUT,HTTP_RETRY_COUNT,"ondemand-banner", bAbort);
					http_client.getFile(RadiruConfig.getCacheDir(env.context),
							RadiruConfig.getURLList(env.context, "url_ondemand_index_new"));

					final File cache_banner = http_client.getFile(
							c_dir
							, RadiruConfig.getConfigL(ctx,"url_banner")
					);
					
					// When the banner config cannot be downloaded, read or parsed, the thread ends
					// early and the banner view keeps its current state.
					if(cache_banner == null) return;

					// 読み込み
					String str = null;
					try {
						str = TextUtil.decodeUTF8(TextUtil.loadStream(true,new FileInputStream(cache_banner)));
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}

					JSONObject json = null;
					try {
						json = new JSONObject(str);
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					
					json = json.optJSONObject("ondemand");
					if(json == null) return;
					
					JSONArray banner_list = json.optJSONArray("banner_list");
					if(banner_list!=null && banner_list.length()>0){
						JSONObject bj = banner_list.optJSONObject(0);
						if(bj != null){

							final BannerInfo info = new BannerInfo();
							info.urlClick =  bj.optString("url_click");
							info.urlImage =  bj.optString("url_image");
							info.alt =  bj.optString("alt");
							
							// With no image URL the banner is left untouched and mBannerInfo is
							// not replaced.
							if(TextUtils.isEmpty(info.urlImage)){
								
								return;
							}
							File bitmap_file = http_client.getFile(c_dir,new String[]{ info.urlImage });
							if(bitmap_file != null){
								// A file that cannot be decoded gives a null bitmap, and in that
								// case the banner is hidden.
								info.bitmap = BitmapFactory.decodeFile(bitmap_file.getAbsolutePath());

								if( info.bitmap != null) {
									env.act.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mBannerInfo = info;
											mIvBanner.setVisibility(View.VISIBLE);
											mIvBanner.setImageBitmap(info.bitmap);
											// The click listener is attached here, after
											// mBannerInfo is set, so onClick never sees a banner
											// click before info exists.
											mIvBanner.setOnClickListener(PageOndemandGenreCategoryList.this);
										}
									});
								} else {
									env.act.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mIvBanner.setVisibility(View.GONE);
										}
									});
								}
							}
						}
					}
				}
			}).start();
		}
		
	
	
	/**
	 * Holds the first banner entry: the click target, the image source, the alt text and the
	 * decoded image.
	 */
	private class BannerInfo{
		String urlClick;
		String urlImage;
		String alt;
		Bitmap bitmap;
	}
}
