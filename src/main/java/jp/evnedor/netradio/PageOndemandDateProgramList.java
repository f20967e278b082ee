/*
 * Shows the on-demand programs for one broadcast date as a list with a date header row followed by
 * program rows. onPageCreate wires the navigation buttons, list, swipe refresh and bitmap pool,
 * then calls reload. reload saves the scroll state, downloads the date index JSON on a worker
 * thread, and hands the parsed object to mGetjsonDetailCallback on the UI thread. That callback
 * runs parseJson and buildLayout. ProgramListAdapter renders the two row kinds and fetches
 * thumbnails through the UI backend's program_image_loader, keeping decoded bitmaps in mBitmapPool
 * by URL. mIsLoading stops overlapping reloads and is only changed on the UI thread.
 */
package jp.evnedor.netradio;

import android.graphics.Bitmap;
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
import java.util.ArrayList;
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

public class PageOndemandDateProgramList extends PagerAdapterOndemand.PageViewHolder implements AdapterView.OnItemClickListener,View.OnClickListener {

	private static final LogCategory log = new LogCategory( "RrKakoDateProgramList");

    /**
     * 放送日で絞ったオンデマンド　番組の履歴データ
     */
    private List<Object> mDataList ;



	//--------------------------------------
	//ネットワーク関係
	private final static int HTTP_TIMEOUT = 30000;
	/**
	 * Passed to HTTPClient together with HTTP_TIMEOUT for every index download.
	 */
	private final static int HTTP_RETRY_COUNT = 10;

	//ビットマップ関係
	private final static boolean DEBUG_BITMAP_LOADING = false;
	/**
	 * Created in onPageCreate and emptied on each successful load and on page destroy, so it only
	 * holds thumbnails of the current list.
	 */
	private BitmapPool mBitmapPool;
	private int mThumbnailWidth;
	private int mThumbnailHeight;

	/**
	 * Set true in reload and back to false in both callback branches, so a second reload is
	 * ignored until the first one has finished.
	 */
	private boolean mIsLoading;

	//UI関係
	private ProgramListAdapter mListAdapter;
	private TextView mTvInfo;
	private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

	// reloadする前のItemの位置を記憶しておく
	private int mBeforeReloadPosition;
	/**
	 * Saved by reload and re-applied by showDateProgramList only when the new list has the same
	 * row count as mBeforeReloadDataNum.
	 */
	private int mBeforeReloadYOffset;
	private int mBeforeReloadDataNum;

	//################################################################################
	@Override public void clearBitmapPool() {
		mBitmapPool.clearBitmapPool();
	}

	public PageOndemandDateProgramList(RadiruFragmentEnv env, View root) {
		super(env,root);
	}

	//################################################################################

	@Override public void notifyDataSetChanged(){
		mListAdapter.notifyDataSetChanged();
	}

	//################################################################################

    private static final int[] BUTTON_LIST = new int[] {
            R.id.btn_ondemand_new,
            R.id.btn_ondemand_date,
            R.id.btn_ondemand_genre,
            R.id.btn_ondemand_50on,
            R.id.btn_ondemand_bookmark,
    };
    
    /**
     * Each navigation button id maps to one page constant of FragmentOndemand; ids not in
     * BUTTON_LIST fall through and do nothing.
     */
    @Override public void onClick( View v ){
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
        }
    }
    
	//################################################################################
	@Override public void reload(){
		// The swipe spinner stops at once; progress is shown by the "loading" info text, and the
		// list comes back when the callback runs.
		// Before the guard, so a refresh during a load does not leave it spinning.
		mSwipeRefreshLayout.setRefreshing(false);
		if ( this.mIsLoading ) return;

		// getChildAt(0) is null when no row is laid out, for example on the first load, and the
		// previously saved values stay as they are (zero at first).
		if ( mListView != null && mListView.getChildAt(0) != null ) {
			// リロードする前の状態を保存。これはリロード後に同じ状態に戻すため
			mBeforeReloadPosition = mListView.getFirstVisiblePosition();
			// The top of the first visible child can be negative when that row is partly scrolled
			// off, which lets setSelectionFromTop restore the exact offset.
			mBeforeReloadYOffset = mListView.getChildAt(0).getTop();
			if ( mDataList != null ) {
				mBeforeReloadDataNum = mDataList.size();
			} else mBeforeReloadDataNum = 0;
		}

		this.mIsLoading = true;
		// Re-applies the bottom padding in case the station bar height changed since the last
		// layout.
		onSizeChanged();
		clearViews();
		getDateDatalistJson(mGetjsonDetailCallback);
	}

	//################################################################################
	// UI
    
	@Override
	protected void onPageDestroy(int page_idx, View this_page) throws Throwable {
		clearBitmapPool();
	}

	@Override
	protected void onPageCreate(int page_idx, View this_page) throws Throwable {

		mThumbnailWidth = env.dp2px_int(96);
		mThumbnailHeight = env.dp2px_int(48);
		// A button id missing from this page's layout is skipped, so the same id list can be used
		// with layouts that lack some buttons.
		for( int id : BUTTON_LIST ){
		    View v = this_page.findViewById(id);
		    if( v != null ) v.setOnClickListener(this);
		}

		mListView = (ListView) this_page.findViewById(R.id.list);

		mListAdapter = new ProgramListAdapter();

		// Overscroll glow and fading edges are off, and children are not clipped to the list
		// bounds.
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		mListView.setVerticalFadingEdgeEnabled(false);
		mListView.setClipChildren(false);
		mListView.setOnItemClickListener(this);

		mTvInfo = ((TextView) this_page.findViewById(R.id.tvInfo));

		mSwipeRefreshLayout
		        = (SwipeRefreshLayout)this_page.findViewById(R.id.refresh);

        // A pull to refresh runs the same reload path as the first load, including the mIsLoading
        // guard.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
               reload();
            }
        });

		mBitmapPool = new BitmapPool();
		// Registers the list with the pool, which receives the rows to trim through DataViewHolder
		// as an IBitmapPoolHolder.
		mBitmapPool.setViewForDiet(mListView);
		mListView.setAdapter(mListAdapter);

		// Must be false before reload below, or its guard would return without loading anything.
		mIsLoading = false;

		reload();
	}

	//################################################################################
	//サイズ変更をうけとる
	@Override public void onSizeChanged(){
		// Bottom padding is the station bar height plus 8dp; for example a 120px bar on a 2x
		// screen gives 136px.
		int station_bar_height = getFragment().getStationBarHeight();
		mListView.setPadding(
			mListView.getPaddingLeft(),
			mListView.getPaddingTop(),
			mListView.getPaddingRight(),
			station_bar_height + env.dp2px_int(8)
		);
	}

	//################################################################################
	// リスナ

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(mDataList == null) return;
		// Positions index mDataList directly because the list has no header views, so any position
		// outside the data is ignored.
		if ( position < 0 || position >= mDataList.size() ) return;

		// Header rows are CategoryInfo and fall through with no action; only DataListInfo rows
		// navigate.
		Object o = mDataList.get(position);
		if( o instanceof DataListInfo ) {
			DataListInfo info = (DataListInfo) o;

			String detailJsonUrl = info.detailJsonUrl;
			// optString turns a JSON null into the text "null", so that text counts as no URL; a
			// detail JSON URL wins over the link URL.
			if ( detailJsonUrl != null && !detailJsonUrl.equals("null") ) {
				getFragment().moveNextPage(detailJsonUrl);
			} else {
				String linkUrl = info.linkUrl;
				if ( linkUrl != null && !linkUrl.equals("null") ) {
					getFragment().openBrowser(linkUrl);
				}
			}
		}
	}


	//################################################################################

	private Callback mGetjsonDetailCallback = new Callback(){

		@Override
		public void onSuccess(JSONObject jsonObject) {
			// Old thumbnails are dropped before the new list is built, because the pool is keyed
			// by URLs of the previous data.
			clearBitmapPool();
			parseJson(jsonObject);
			buildLayout();
			mIsLoading = false;
		}

		@Override
		public void onFailure() {
			// On failure mDataList is kept, but showInfo hides the list behind the message.
			showInfo("読み込みに失敗しました");
			mIsLoading = false;
		}
	};

	//詳細ページ
	public interface Callback {
		void onSuccess(JSONObject json);
		void onFailure();
	}
	/**
	 * The download runs on a new thread, and the result is always delivered on the UI thread
	 * through runOnUiThread.
	 */
	private void getDateDatalistJson(final Callback callback) {
		showInfo("読み込み中…");
												
		new Thread(new Runnable() {
			@Override
			public void run() {
			    
			    AtomicBoolean cancelled = new AtomicBoolean(false);
			    final HTTPClient http_client =
		                new HTTPClient( HTTP_TIMEOUT
		                    , HTTP_RETRY_COUNT
		                    , "detail_json"
		                    , cancelled );
			    
			    // Downloads the URL configured under "url_ondemand_index_housoubi" into the app's
			    // cache directory; a null file is reported as failure.
			    final File fileOndemandDate
				    = http_client.getFile(RadiruConfig.getCacheDir(env.context),RadiruConfig.getURLList(env.context, "url_ondemand_index_housoubi"));

			    
                env.act.runOnUiThread(new Runnable() {
                    
                    @Override public void run() {
                        if ( fileOndemandDate != null ) {
                            try {
                                JSONObject jsonObject =
                                        new JSONObject( TextUtil.decodeUTF8(TextUtil.loadStream(true,new FileInputStream(fileOndemandDate))) );
                                // onSuccess runs inside the try, so any exception from parseJson
                                // or buildLayout also lands in onFailure, which still resets
                                // mIsLoading.
                                callback.onSuccess(jsonObject);
                            } catch (Throwable ex) {
                                callback.onFailure();
                            }
                        } else {
                            callback.onFailure();
                        }
                    }
                });
			}
		}).start();
						
	}

	/**
	 * Keeps only the day whose onair_date equals getCurrentOndemandCategory of the UI backend. For
	 * example, with days A, B, C and a current value of B, the result is [header B, each item of
	 * B]. If no day matches, the list is left empty and buildLayout shows the failure text.
	 */
	private void parseJson(JSONObject root) {
		CategoryInfo category;
		DataListInfo dataList;
		// A null root leaves the previous mDataList untouched.
		if (root == null) {
			return;
		}

		// A new list replaces the old one instead of being appended to, so a reload never
		// duplicates rows.
		mDataList = new ArrayList<Object>();

		JSONArray list = root.optJSONArray("onair_date_list");
		if ( list != null && list.length() > 0 ) {
			for ( int i = 0; i < list.length(); i++ ) {
				JSONObject day = list.optJSONObject(i);
				// Read again for every day; a null value or a null day throws and is caught by the
				// download callback as a failure.
				String onairDate = env.getUIBackend().getCurrentOndemandCategory();
				String onairDate2 = day.optString("onair_date");
				if ( onairDate.equals( onairDate2 ) ) {
					category = new CategoryInfo();
					category.title = onairDate2;
					mDataList.add(category);
					JSONArray list2 = day.optJSONArray("data_list");
					if( list2 != null && list2.length() > 0 ) {
						for( int j = 0; j < list2.length(); j++ ) {
							dataList = new DataListInfo();
							JSONObject item = list2.optJSONObject(j);
							dataList.programName = RadiruProgram.convert_space_hankaku( item.optString("program_name") );
							dataList.cornerName = RadiruProgram.convert_space_hankaku( item.optString("corner_name") );
							String thumbnail = item.optString("thumbnail_c");
							// thumbnail_c is used only when both a corner name and thumbnail_c
							// exist; an item with corner "null" always takes thumbnail_p even if
							// thumbnail_c is set.
							if ( dataList.cornerName == null || dataList.cornerName.equals("null") || thumbnail == null || thumbnail.equals("null") ) {
								dataList.thumbnailUrl = item.optString("thumbnail_p");
							} else {
								dataList.thumbnailUrl = thumbnail;
							}
							dataList.detailJsonUrl = item.optString("detail_json");
							dataList.onAirDateStr = item.optString("onair_date");
							dataList.linkUrl = item.optString("link_url");
							mDataList.add(dataList);
						}
					}
				}
			}
		}
	}

	private void buildLayout() {
		// An empty result, including a date with no match, is shown as a load failure instead of
		// an empty list.
		if(mDataList == null || mDataList.size() == 0) {
			showInfo("読み込みに失敗しました");
		} else {
			showDateProgramList();
		}
	}

	private void showFallbackImage( ImageView v, int s_or_l ) {
		v.setImageResource(ActRoot.getProgramFallbackImageId(-1,s_or_l));
	}

	/**
	 * Posted to the UI thread so it can be called from any thread; it always hides the list while
	 * the text is shown.
	 */
	private void showInfo(final String info) {
		env.act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTvInfo.setText(info);
				mTvInfo.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
		});
	}

	private void showDateProgramList() {
		env.act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTvInfo.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				// Setting the adapter again sends the list back to the top, so the saved scroll
				// position is applied after it.
				mListView.setAdapter(mListAdapter);
				mListAdapter.notifyDataSetChanged();
				mListView.requestFocus();
				// For example 20 rows before and 20 after restore the old position and offset,
				// while 21 after leaves the list at the top, since the saved index may point to a
				// different row.
				if ( mListView != null && mDataList != null && mDataList.size() == mBeforeReloadDataNum ) {
					mListView.setSelectionFromTop(mBeforeReloadPosition, mBeforeReloadYOffset);
				}
			}
		});
	}

	private void clearViews(){
	}

	//################################################################################
	// 放送日別番組リストの項目
	interface IOndemandDateProgramListItem {
		int getItemType();
	}

	/**
	 * The pool reads and replaces the shown bitmap through getBitmap and setBitmap; a null bitmap
	 * shows the od_na_1280 placeholder.
	 */
	private static class DataViewHolder implements BitmapPool.IBitmapPoolHolder {
		ImageView ivProgramImage;
		TextView tvProgramName;
		ImageView ivArrow;
		TextView tvCornerName;
		TextView tvDate;
		//
		Bitmap last_bitmap;
		/**
		 * The pending thumbnail load for this row, cleared when it finishes or when the row is
		 * bound again.
		 */
		LoadRequest request;
		//
		@Override public Bitmap getBitmap() { return last_bitmap; }
		@Override public void setBitmap(Bitmap bitmap) {
			if( bitmap == null) {
				ivProgramImage.setImageResource(R.drawable.od_na_1280);
				last_bitmap = null;
			}else{
				ivProgramImage.setImageBitmap(bitmap);
				last_bitmap = bitmap;
			}
		}
	}

	class CategoryInfo implements IOndemandDateProgramListItem {
		public String title;
		@Override
		public int getItemType() {
			return ITEM_TYPE_CATEGORY;
		}
	}

	private class DataListInfo implements IOndemandDateProgramListItem {
		public String programName;
		public String cornerName;
		public String thumbnailUrl;
		public String detailJsonUrl;
		public String onAirDateStr;
		public String linkUrl;

		@Override
		public int getItemType() {
			return ITEM_TYPE_DATA;
		}
	}

	/**
	 * Values returned by getItemType, used as view types and switch cases in getView.
	 */
	private final static int ITEM_TYPE_CATEGORY = 1;
	private final static int ITEM_TYPE_DATA = 2;

	private class ProgramListAdapter extends BaseAdapter {

		LayoutInflater inflater;

		public ProgramListAdapter() {
			this.inflater = env.act.getLayoutInflater();
		}

		@Override
		public int getCount() {
			// Before the first parse mDataList is null and the list shows no rows.
			return mDataList == null ? 0 : mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			// Every object that parseJson adds implements the item interface; anything else is
			// treated as a header.
			Object o = mDataList.get(position);
			if ( o instanceof IOndemandDateProgramListItem) {
				return ((IOndemandDateProgramListItem) o).getItemType();
			}
			return ITEM_TYPE_CATEGORY;
		}

		@Override
		public View getView(int position, View row_view, ViewGroup parent) {
			// The tag tells which holder a recycled row carries, so a row of the other kind is
			// inflated fresh instead of reused.
			final Object tag = (row_view!=null) ? row_view.getTag() : null;
			int type = getItemViewType(position);
			switch (type) {

			case ITEM_TYPE_CATEGORY:
				{
					CategoryViewHolder holder;
					if (tag instanceof CategoryViewHolder) {
						holder = (CategoryViewHolder) tag;
					} else {
						row_view = env.act.getLayoutInflater().inflate(R.layout.lv_ondemand_date_list_title, parent, false);
						holder = new CategoryViewHolder();
						holder.tvCategory = (TextView) row_view.findViewById(R.id.tvTitle);

						row_view.setTag(holder);
						// Header rows are disabled so they do not look selectable.
						row_view.setEnabled(false);
					}
					CategoryInfo info = (CategoryInfo) mDataList.get(position);
					holder.tvCategory.setText(info.title);
					// The spoken description comes from Utils.replaceDateDescription, not from the
					// raw date text.
					holder.tvCategory.setContentDescription((Utils.replaceDateDescription(info.title)));

				}
				break;
			case ITEM_TYPE_DATA:
			{
				final DataViewHolder holder;
				if (tag instanceof DataViewHolder ) {
					holder = (DataViewHolder) tag;
				} else {
					row_view = env.act.getLayoutInflater().inflate(R.layout.lv_ondemand_program_item, parent, false);
					holder = new DataViewHolder();

					holder.ivProgramImage = (ImageView) row_view.findViewById(R.id.ivProgramImage);
					holder.tvProgramName = (TextView) row_view.findViewById(R.id.tvProgramName);
					holder.tvCornerName = (TextView) row_view.findViewById(R.id.tvCornerName);
					holder.ivArrow = (ImageView) row_view.findViewById(R.id.ivRightArrow);
					holder.tvDate = (TextView) row_view.findViewById(R.id.tvDate);

					row_view.setTag(holder);
				}

				final DataListInfo info =(DataListInfo) mDataList.get(position);
				// Without a corner name the program name moves into the corner text view and the
				// program name view is hidden.
				if ( info.cornerName == null || info.cornerName.equals("null")){
					holder.tvProgramName.setVisibility(View.GONE);
					holder.tvCornerName.setText(info.programName);
				} else {
					holder.tvProgramName.setVisibility(View.VISIBLE);
					holder.tvProgramName.setText(info.programName);
					holder.tvCornerName.setText(info.cornerName);
				}

				// The icon matches what onItemClick will do: a link icon when only the browser URL
				// can be opened, an arrow when a detail page exists.
				if ( info.detailJsonUrl == null || info.detailJsonUrl.equals("null") ){
					holder.ivArrow.setImageResource(R.drawable.link);
				} else {
					holder.ivArrow.setImageResource(R.drawable.program_arrow_right);
				}

				if ( info.onAirDateStr == null || info.onAirDateStr.equals("null")){
					holder.tvDate.setText("");
					holder.tvDate.setContentDescription("");
				} else {
					holder.tvDate.setText(info.onAirDateStr);
					holder.tvDate.setContentDescription(Utils.replaceDateDescription(info.onAirDateStr));
				}

				// A recycled row may still be waiting on an image for another URL, so its old
				// request is cancelled before the row is bound again.
				if (holder.request != null) {
					holder.request.cancel();
					holder.request = null;
				}
				if( info.thumbnailUrl == null || info.thumbnailUrl.equals("null") ) {
					// 画像がない？
					holder.setBitmap(null);
				} else {
					// Thumbnails already decoded for this URL are reused from the pool without a
					// new request.
					Bitmap cached_bitmap = mBitmapPool.findBitmapFromPool(info.thumbnailUrl);

					if( cached_bitmap != null ){
						// プールから復元された
						holder.setBitmap(cached_bitmap);
					}else{
						// The placeholder is shown while loading, so a recycled row never shows
						// the previous item's picture.
						holder.setBitmap(null);

						holder.request
								= env.getUIBackend()
										.program_image_loader
												.addRequest(info.thumbnailUrl,new LoadCallback(){
													@Override public void onError(int code) {
														// The request is cleared before the destroyed check,
														// so the holder never keeps a finished request.
														holder.request = null;
														// After page destroy the views are no longer
														// touched.
														if( isPageDestroyed() ) return;
														holder.setBitmap(null);
													}

													@Override public void onDataLoaded(LoadResult src) {
														holder.request = null;
														if( isPageDestroyed() ) return;
														// The pool is trimmed before a new bitmap is stored,
														// keeping its size in bounds.
														mBitmapPool.dietPool();
														Bitmap bitmap = ProgramImageLoader.decode(src);

														if (bitmap != null) {
															holder.setBitmap(bitmap);
															// Stored under the same URL, so later binds of this
															// item are served from the pool.
															mBitmapPool.saveBitmapPool(bitmap, info.thumbnailUrl);
														}else {
															// On a decode failure the row keeps the placeholder
															// set before the request.
															log.d("image decode failed. %s", src.error);
														}
													}

												} );
					}
				}
			}
			break;
			}
			// The returned view is either the recycled row or the one inflated above for its type.
			return row_view;
		}
	}
	private static class CategoryViewHolder {
		TextView tvCategory;
	}
	
}
