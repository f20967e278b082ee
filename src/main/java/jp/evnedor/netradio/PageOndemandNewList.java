/*
 * Shows the newest on-demand programs as a list page inside a pager, with an optional banner above
 * it. onPageCreate wires the section buttons, the list and pull-to-refresh, then calls reload,
 * which saves the scroll position and starts two background threads. The list thread downloads the
 * index JSON and hands it back on the UI thread to mGetjsonDetailCallback, which parses it into
 * DataListInfo rows and shows the list or an error text. The banner thread fetches a config and
 * its first banner image, then shows it. Row thumbnails come from mBitmapPool or from an async
 * loader whose callbacks stop once the page is destroyed, and mIsLoading allows only one list load
 * at a time.
 */
package jp.evnedor.netradio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import jp.evnedor.netradio.common.BitmapPool;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.Utils;
import jp.evnedor.netradio.loader.LoadCallback;
import jp.evnedor.netradio.loader.LoadRequest;
import jp.evnedor.netradio.loader.LoadResult;
import jp.evnedor.netradio.loader.ProgramImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageOndemandNewList extends PagerAdapterOndemand.PageViewHolder
	implements AdapterView.OnItemClickListener, View.OnClickListener
{
	private static final boolean DEBUG_BITMAP_LOADING = false;

	/**
	 * 30 seconds in milliseconds, shared by the list and banner HTTP clients.
	 */
	private static final int HTTP_TIMEOUT = 1000 * 30;
	private static final int HTTP_RETRY_COUNT = 10;
	
	/**
	 * One list row, filled from an entry of "data_list" by parseJson; fields come from optString,
	 * which returns a JSON null as the text "null", so that text is checked wherever these fields
	 * are tested.
	 */
	private class DataListInfo{
		public String programName;
		public String cornerName;
		public String thumbnailUrl;
		public String detailJsonUrl;
		public String onAirDateStr;
		public String linkUrl;
	}

	/**
	 * Built from the first entry of the banner list; bitmap is decoded on the background thread
	 * before the object is published to mBannerInfo on the UI thread.
	 */
	private class BannerInfo{
		public String urlClick;
		public String urlImage;
		public String alt;
		public Bitmap bitmap;
	}

	private List<DataListInfo> mDataList;
	private BannerInfo mBannerInfo;
	/**
	 * Set by reload and cleared by the callback's onSuccess or onFailure; while it is true,
	 * further reloads return at once.
	 */
	private boolean mIsLoading;
	
	// 再取得によるリストの位置合わせ用
	private int mBeforeReloadPosition;
	/**
	 * Pixel offset of the first visible child from the list top, passed back to
	 * setSelectionFromTop after the reload.
	 */
	private int mBeforeReloadYOffset;
	/**
	 * Row count before the reload; the saved position is restored only when the new list has the
	 * same count.
	 */
	private int mBeforeReloadDataNum;

	private TextView mTvInfo;
	private ImageView mIvBanner;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	
	/////////////////////////////////////////////////////
	// Constructors

	public PageOndemandNewList(RadiruFragmentEnv env,View root){
		super(env,root);
	}


	private static final LogCategory log = new LogCategory( "RrKakoNewList" );

	
	/**
	 * Receives the parsed index JSON, or is told of a failure, on the UI thread from
	 * getNewDatalistJson.
	 */
	public interface Callback{
		void onSuccess(JSONObject data);
		void onFailure();
	}
	
	
	// ボタンをクリックした時の処理
	@Override
	public void onClick( View view ){
		// The five section buttons switch the fragment's pager to their page; the banner opens its
		// click URL in a browser.
		switch( view.getId() ){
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
			// The banner's click listener is attached only after mBannerInfo is assigned in
			// loadBanner, so it is set whenever this case is reached.
			if( env.act  != null ) env.act.open_browser(mBannerInfo.urlClick);
			break;
		}
	}

	@Override
	public void clearBitmapPool(){
		mBitmapPool.clearBitmapPool();
	}

	@Override
	public void notifyDataSetChanged(){
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void reload(){
		// The swipe spinner is stopped at once. Progress is shown by the "読み込み中…" text set in
		// getNewDatalistJson instead.
		// Before the guard, so a refresh during a load does not leave it spinning.
		mSwipeRefreshLayout.setRefreshing(false);
		// A pull-to-refresh during a running load is dropped here; the running load still finishes
		// and updates the list.
		if( mIsLoading ){
			return;
		} else {
			mIsLoading = true;
		}

		// scroll-position: キャッシュ抹消前にいまの画面の状態を記憶しておく
		if( mListView != null && mListView.getChildAt(0) != null ){
			mBeforeReloadPosition = mListView.getFirstVisiblePosition();
			mBeforeReloadYOffset = mListView.getChildAt(0).getTop();
			if( mDataList != null ){
				mBeforeReloadDataNum = mDataList.size();
			} else {
				mBeforeReloadDataNum = 0;
			}
		}
		
		// Re-applies the bottom padding so the list clears the station bar before new rows arrive.
		onSizeChanged();
		clearViews();

		// The banner and list loads run on separate threads with no order between them.
		loadBanner();
		
		getNewDatalistJson(mGetjsonDetailCallback);

	}

	@Override protected void onPageDestroy( int position,View view  ) throws Throwable{
		clearBitmapPool();
	}

	private ListView mListView;
	private ProgramListAdapter mListAdapter;
	private int mThumbnailWidth;
	private int mThumbnailHeight;
	/**
	 * Decoded thumbnails keyed by URL; emptied on every successful reload and when the page is
	 * destroyed.
	 */
	private BitmapPool mBitmapPool;
	
	/**
	 * Section buttons; any id missing from this page's layout is skipped in onPageCreate.
	 */
	private static final int[] BUTTON_LIST = {
		R.id.btn_ondemand_new,
		R.id.btn_ondemand_date,
		R.id.btn_ondemand_genre,
		R.id.btn_ondemand_50on,
		R.id.btn_ondemand_bookmark
	};

	@Override protected void onPageCreate( int position,View root ) throws Throwable{
		mThumbnailWidth = env.dp2px_int(96f);
		mThumbnailHeight = env.dp2px_int(48f);

		for( int id : BUTTON_LIST){
			View child =  root.findViewById( id );
			if( child != null) child.setOnClickListener( this );
		}

		mListView = root.findViewById( R.id.list );
		mListAdapter = new ProgramListAdapter();

		mListView.setOverScrollMode( ListView.OVER_SCROLL_NEVER );
		mListView.setVerticalFadingEdgeEnabled( false );
		mListView.setClipChildren(false);
		
		mListView.setOnItemClickListener( this );

		mTvInfo = (TextView) root.findViewById( R.id.tvInfo );
		mIvBanner = (ImageView) root.findViewById( R.id.ivBanner );
		mSwipeRefreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.refresh);
		// Pull-to-refresh runs reload, which stops the spinner at once and shows progress as text.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override public void onRefresh(){
				reload();
			}
		});
		
		mBitmapPool = new BitmapPool();
		mBitmapPool.setViewForDiet( mListView );
		
		mListView.setAdapter( mListAdapter );
		// Must be false before the first reload, or reload would return without loading anything.
		mIsLoading = false;
		reload();
	}

	
	@Override public void onSizeChanged(){
		// Bottom padding is the station bar height plus 8dp so the last row can scroll above the
		// bar; for example a 120px bar at density 2 gives 120 + 16 = 136px.
		int bottom = getFragment().getStationBarHeight();
		mListView.setPadding( mListView.getPaddingLeft(),mListView.getPaddingTop(),mListView.getPaddingRight(),bottom + env.dp2px_int(8f) );
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps outside the current data, or before any data is loaded, are ignored.
		if( mDataList == null || position < 0 || position >= mDataList.size() ) return;
		
		String jsonUrl = mDataList.get(position).detailJsonUrl;
		// Rows with a detail JSON open the next page; otherwise a link URL opens in the browser;
		// rows with neither do nothing.
		if( jsonUrl != null && ! jsonUrl.equals("null") ){
			// 番組詳細JSONを取得する
			getFragment().moveNextPage(jsonUrl);
		} else {
			String linkUrl = mDataList.get(position).linkUrl;
			if( linkUrl != null && ! linkUrl.equals("null") ){
				getFragment().openBrowser(linkUrl);
			}
		}
	}

	
	// 新着プログラムリストを取得する
	private void getNewDatalistJson( final Callback callback ){
		// Shows the progress text and hides the list until the callback replaces it.
		showInfo("読み込み中…");
		
		new Thread(new Runnable(){
			@Override
			public void run(){
				// 新着一覧JSONを取得する
				AtomicBoolean is_cancelled = new AtomicBoolean(false);
				// The cancel flag is local to this thread and never exposed, so the download runs
				// until it succeeds, times out or uses up its retries.
				HTTPClient http = new HTTPClient( HTTP_TIMEOUT,HTTP_RETRY_COUNT,"detail_json",is_cancelled);
				final File fileOndemandNew = http
					.getFile( RadiruConfig.getCacheDir( env.context )
							, RadiruConfig.getURLList( env.context , "url_ondemand_index_new" )
					);

				// The activity is needed to post the result to the UI thread; if it is gone, no
				// callback is run and mIsLoading stays set.
				if(env.act == null) return; // コールバックが発行されたときにはもう終了していた場合
				
				env.act.runOnUiThread(new Runnable(){
					@Override
					public void run(){

						if( fileOndemandNew != null ){
							try{
								//  ファイルの読み込み
								FileInputStream in = new FileInputStream( fileOndemandNew );
								// Any error here, whether reading, decoding, parsing or thrown by
								// onSuccess itself, ends in onFailure.
								String data = TextUtil.decodeUTF8( TextUtil.loadStream( true , in ) );

								JSONObject obj = new JSONObject(data);

								callback.onSuccess(obj);
							}catch ( Throwable ex ){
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
	 * onSuccess order: old thumbnails are dropped first, parseJson replaces mDataList, then
	 * buildLayout shows the list or the failure text.
	 */
	private Callback mGetjsonDetailCallback = new Callback(){
		@Override
		public void onSuccess(JSONObject data){
			clearBitmapPool();
			parseJson(data);
			buildLayout();
			env.getUIBackend().setOndemandRandomSubTitle(data);
			mIsLoading = false;
		}

		@Override
		public void onFailure(){
			showInfo("読み込みに失敗しました");
			mIsLoading = false;
		}
	};

	
	// 受け取ったJSONからプログラムリストを作成する
	private void parseJson( JSONObject detail_json ){
		// A null object leaves the previous mDataList as it was.
		if(detail_json == null) return;

		// A fresh list on each parse; a missing or empty "data_list" leaves it empty, which
		// buildLayout reports as a failure.
		mDataList = new ArrayList<DataListInfo>();
		
		JSONArray dataArray = detail_json.optJSONArray( "data_list" );
		if( dataArray != null && dataArray.length() > 0 ){
			for( int i=0; i < dataArray.length(); ++i ){
				DataListInfo item = new DataListInfo();
				JSONObject obj = dataArray.optJSONObject(i);
				
				item.programName = RadiruProgram.convert_space_hankaku( obj.optString("program_name") );
				item.cornerName = RadiruProgram.convert_space_hankaku( obj.optString("corner_name") );
				String ondemandCornerThumbUrl = obj.optString( "thumbnail_c" );
				// The corner thumbnail is used only when the row has both a corner name and a
				// "thumbnail_c" value; with corner_name set but thumbnail_c JSON null, optString
				// gives "null" and "thumbnail_p" is used.
				if( item.cornerName != null && ! item.cornerName.equals("null") && ondemandCornerThumbUrl != null && ! ondemandCornerThumbUrl.equals("null") ){
					item.thumbnailUrl = ondemandCornerThumbUrl;
				} else {
					item.thumbnailUrl = obj.optString( "thumbnail_p" );
				}
				item.detailJsonUrl = obj.optString("detail_json");
				item.onAirDateStr = obj.optString("onair_date");
				item.linkUrl = obj.optString("link_url");
				
				mDataList.add(item);
			}
		}
	}

	
	private void buildLayout(){
		// An empty list gets the same message as a failed download.
		if( mDataList == null || mDataList.size() == 0 ){
			showInfo("読み込みに失敗しました");
			return;
		}
		showNewList();
	}


	/**
	 * Posts to the UI thread, so it can be called from the worker thread as well as from the UI
	 * thread.
	 */
	private void showInfo( final String message ){
		env.act.runOnUiThread( new Runnable(){
			@Override
			public void run(){
				mTvInfo.setText( message );
				mTvInfo.setVisibility( View.VISIBLE );
				mListView.setVisibility( View.GONE );
			}
		});
	}

	
	private void showNewList(){
		env.act.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				mTvInfo.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				// Setting the adapter again resets the list to the top before the saved position
				// is applied.
				mListView.setAdapter(mListAdapter);
				mListAdapter.notifyDataSetChanged();
				mListView.requestFocus();
				
				// リストの位置を合わせる
				if(mListView != null && mDataList != null ){
					int dataNum = mDataList.size();
					// With 40 rows before and 40 after, the list returns to the saved row and
					// offset; with 40 before and 42 after it stays at the top.
					if( dataNum == mBeforeReloadDataNum ){
						// データの個数が再取得で変わっていなければ再取得前にいたところで再描画する
						mListView.setSelectionFromTop(mBeforeReloadPosition, mBeforeReloadYOffset);
					}
				}
			}
		});
	}
	
	
	/**
	 * Adapter over mDataList; rows reuse a ViewHolder stored in the row's tag.
	 */
	private class ProgramListAdapter extends BaseAdapter{
		LayoutInflater inflater;

		public ProgramListAdapter(){
			this.inflater = env.act.getLayoutInflater();
		}

		@Override
		public int getCount(){
			// Before the first successful parse mDataList is null, so the list is empty.
			return ( mDataList == null ? 0 : mDataList.size() );
		}

		@Override
		public Object getItem(int position){
			return mDataList.get( position );
		}

		@Override
		public long getItemId(int position){
			return 0;
		}

		@Override
		public View getView( int position, View _row, ViewGroup parent ){
			final View row;
			final ViewHolder holder;
			if( _row != null ){
				row = _row;
				holder = (ViewHolder) row.getTag();
			}else{
				row = inflater.inflate(R.layout.lv_ondemand_program_item, parent, false);
				holder = new ViewHolder();
				row.setTag(holder);

				holder.ivProgramImage = (ImageView) row.findViewById(R.id.ivProgramImage);
				holder.tvProgramName = (TextView) row.findViewById(R.id.tvProgramName);
				holder.tvCornerName = (TextView) row.findViewById(R.id.tvCornerName);
				holder.ivArrow = (ImageView) row.findViewById(R.id.ivRightArrow);
				holder.tvDate = (TextView) row.findViewById(R.id.tvDate);
			}
			
			final DataListInfo info = mDataList.get(position);

			// ProgramName,CornerName
			if( info.cornerName == null || info.cornerName.equals("null") ){
				holder.tvProgramName.setVisibility( View.GONE );
				holder.tvCornerName.setText( info.programName );
			} else {
				holder.tvProgramName.setVisibility( View.VISIBLE );
				holder.tvProgramName.setText( info.programName );
				holder.tvCornerName.setText( info.cornerName );
			}

			// 右矢印 / リンク
			if( info.detailJsonUrl == null || info.detailJsonUrl.equals("null") ){
				holder.ivArrow.setImageResource(R.drawable.link);
			} else {
				holder.ivArrow.setImageResource(R.drawable.program_arrow_right);
			}

			// 配信日
			holder.tvDate.setText( info.onAirDateStr );
			holder.tvDate.setContentDescription( Utils.replaceDateDescription( info.onAirDateStr ) );
			
			// A recycled row may still have a pending request for its previous item; it is
			// cancelled before a new image is chosen.
			if(holder.request != null){
				holder.request.cancel();
				holder.request = null;
			}
			if( info.thumbnailUrl == null || info.thumbnailUrl.equals("null") ){
				holder.setBitmap(null);
			} else {
				Bitmap bitmap = mBitmapPool.findBitmapFromPool(info.thumbnailUrl);
				if( bitmap != null ){
					holder.setBitmap(bitmap);
				} else {
					// The placeholder is shown until the loader delivers the image.
					holder.setBitmap(null);
					
					holder.request = env.getUIBackend().program_image_loader
						.addRequest(info.thumbnailUrl,new LoadCallback(){
							@Override public void onError( int status ){
								holder.request = null;
								// Once the page is destroyed the result is dropped and nothing
								// touches the views or the pool.
								if( isPageDestroyed() ) return;
								holder.setBitmap( null );
							}
							@Override public void onDataLoaded( LoadResult result ){
								holder.request = null;
								if( isPageDestroyed() ) return;
								mBitmapPool.dietPool(); // ロード前に先読みしているので順番を間違えるとロードした画像がdietされる
								Bitmap bitmap = ProgramImageLoader.decode(result);
								if( bitmap != null ){
									holder.setBitmap(bitmap);
									// Stored under its URL so the next getView for the same item
									// takes it from the pool without loading.
									mBitmapPool.saveBitmapPool( bitmap, info.thumbnailUrl );
								} else {
									log.d("image decode failed. %s",result.error);
								}
							}
						});
				}
			}
			return row;
		}
	}

	/**
	 * Holds a row's views and its pending image request; getBitmap reports the bitmap currently
	 * shown so the pool can see it.
	 */
	private static class ViewHolder implements BitmapPool.IBitmapPoolHolder{
		LoadRequest request;
		ImageView ivProgramImage;
		TextView tvProgramName;
		TextView tvCornerName;
		ImageView ivArrow;
		TextView tvDate;

		Bitmap last_bitmap;

		@Override public Bitmap getBitmap(){
			return last_bitmap;
		}
		
		/**
		 * Null shows the placeholder image and forgets the last bitmap.
		 */
		@Override public void setBitmap(Bitmap bitmap){
			if( bitmap == null ){
				ivProgramImage.setImageResource(R.drawable.od_na_1280);
				this.last_bitmap = null;
			} else {
				ivProgramImage.setImageBitmap(bitmap);
				this.last_bitmap = bitmap;
			}
		}
	}


	// バナー画像を読み込む
	private void loadBanner(){
		new Thread(new Runnable(){
			@Override
			public void run(){

				Context context = env.act.getApplicationContext();
				File cache_dir = RadiruConfig.getCacheDir( env.act );
				AtomicBoolean is_cancelled = new AtomicBoolean(false);
				// Separate client with the same timeout and retry count as the list download.
				HTTPClient http = new HTTPClient( HTTP_TIMEOUT,HTTP_RETRY_COUNT,"ondemand-banner",is_cancelled);
				http.getFile( RadiruConfig.getCacheDir( env.context )
							, RadiruConfig.getURLList( env.context , "url_ondemand_index_new" )
				);
				final File file = http
					.getFile(
						cache_dir
						,RadiruConfig.getConfigL( context , "url_banner" )
					);
				// Each failure on the way (no file, unreadable file, bad JSON, no "ondemand"
				// object, empty "banner_list", no image) ends the thread quietly and leaves the
				// banner view as it was.
				if( file != null ){
					String data = null;
					try{
						data = TextUtil.decodeUTF8( TextUtil.loadStream( true , new FileInputStream( file ) ) );
					}catch( IOException ex ){
						ex.printStackTrace();
						return;
					}

					JSONObject obj_root = null;
					try{
						obj_root = new JSONObject(data);
					}catch( JSONException ex ){
						ex.printStackTrace();
						return;
					}

					JSONObject ondemand_root = obj_root.optJSONObject("ondemand");
					if( ondemand_root == null ) return;
					JSONArray bannerArray = ondemand_root.optJSONArray("banner_list");
					if( bannerArray != null && bannerArray.length() > 0 ){
						// Only the first banner in the list is used.
						JSONObject bannerJson = bannerArray.optJSONObject(0);
						if(bannerJson == null){
							return;
						}else{
							final BannerInfo banner = new BannerInfo();
							banner.urlClick = bannerJson.optString("url_click");
							banner.urlImage = bannerJson.optString("url_image");
							banner.alt = bannerJson.optString("alt");

							// Without an image URL no banner is shown.
							if( ! TextUtils.isEmpty(banner.urlImage) ){
								final File file_banner = http.getFile(cache_dir,new String[]{ banner.urlImage });
								if( file_banner != null ){
									banner.bitmap = BitmapFactory.decodeFile(
										file_banner.getAbsolutePath()
									);
									if( banner.bitmap != null ){
										
										if(env.act == null) return; // コールバックの発行時点ではすでに終了していた場合
										
										if( env.act != null ) env.act.runOnUiThread(new Runnable(){
											@Override public void run(){
												mIvBanner.setVisibility(View.VISIBLE);
												// mBannerInfo is assigned on the UI thread before
												// the click listener is attached, so onClick never
												// sees it unset.
												mBannerInfo = banner;
												mIvBanner.setImageBitmap(banner.bitmap);
												mIvBanner.setOnClickListener( PageOndemandNewList.this );
											}
										});
									} else {
										// デコード失敗なので表示しない
										if( env.act != null ) env.act.runOnUiThread(new Runnable(){
											@Override public void run(){
												mIvBanner.setVisibility(View.GONE);
											}
										});
									}
								}
							}
						}
					}
				}
			}
		}).start();
	}

	private void clearViews(){
	}

}
