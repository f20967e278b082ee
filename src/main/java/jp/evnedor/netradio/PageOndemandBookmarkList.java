/*
 * Shows the user's bookmarked on-demand programs as one page of the on-demand pager. Bookmarks are
 * read from SQLite on a worker thread, and the list is swapped in on the UI thread; the view is
 * then rebuilt, and the scroll position is restored when the bookmark count is unchanged. In edit
 * mode each row shows a drag handle and a delete button. Reordering and deleting change only the
 * in-memory list until editing finishes, when the whole list is written back; cancelling reloads
 * from the database instead. Thumbnails come from the shared program image loader and are cached
 * in a BitmapPool that is cleared on each reload and on page destroy.
 */
package jp.evnedor.netradio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.galdenia.util.LogCategory;
import jp.evnedor.netradio.common.BitmapPool;
import jp.evnedor.netradio.db.OndemandBookmark;
import jp.evnedor.netradio.db.OndemandBookmarkDBHelper;
import jp.evnedor.netradio.db.OndemandBookmarkDao;
import jp.evnedor.netradio.loader.LoadCallback;
import jp.evnedor.netradio.loader.LoadRequest;
import jp.evnedor.netradio.loader.LoadResult;
import jp.evnedor.netradio.loader.ProgramImageLoader;

public class PageOndemandBookmarkList extends PagerAdapterOndemand.PageViewHolder
		implements  AdapterView.OnItemClickListener
		, View.OnClickListener
{
	private static final LogCategory log =new LogCategory("RrKakoBookmarkList");

	private static final boolean DEBUG_BITMAP_LOADING = false ;
	private static final int HTTP_TIMEOUT = 30000 ;
	private static final int HTTP_RETRY_COUNT = 10 ;
	
	/**
	 * Tab buttons of the on-demand pages; onPageCreate makes this page the click listener of each
	 * one present in the layout, and onClick maps each id to its pager page.
	 */
	private static final int[] BUTTON_LIST = {
		R.id.btn_ondemand_new ,
		R.id.btn_ondemand_date ,
		R.id.btn_ondemand_genre ,
		R.id.btn_ondemand_50on ,
		R.id.btn_ondemand_bookmark ,
		} ;


	////////////////////////////////////////////////
	// instance member

	private ListView mListView;
	/**
	 * Null until the first load finishes, then replaced as a whole by getBookmarklist on the UI
	 * thread; edit mode reorders and removes entries in place, and those changes reach the
	 * database only through updateBookmark.
	 */
	private List<OndemandBookmark> mDataList;
	private TextView mTvInfo;
	private ProgramListAdapter mListAdapter;

	private BitmapPool mBitmapPool;

	private int mThumbnailWidth;
	private int mThumbnailHeight;
	
	/** オンデマンド番組編集モードの時にtrue */
	private boolean mIsEditMode;
	
	/** 再読込処理中の時にtrue */
	private boolean mIsLoading;
	
	/** 再読込を開始した時点の各種情報を保存する。読み込み終了時の比較に使う */
	private int mBeforeReloadPosition;
	private int mBeforeReloadYOffset;
	/**
	 * showBookmarkList restores the saved position only when the new size equals this count: 12
	 * before and 12 after restores it, while a newly added bookmark (12 then 13) leaves the list
	 * unpositioned.
	 */
	private int mBeforeReloadDataNum;
	
	// リストスクロール用のメッセージID
	private final int MSG_SCROLL_UP = 0; 
	private final int MSG_SCROLL_DOWN = 1;
	private final int MSG_SCROLL_STOP = 2;
	
	/* 
	 * ドラッグ処理 begin
	 */
	ImageView mDragImageView = null;       // ドラッグイメージ
	/**
	 * Non-null exactly while a drag is in progress: startDrag refuses to start a second drag, the
	 * list touch listener moves the image only while it is set, and stopDrag recycles and clears
	 * it.
	 */
	Bitmap mDragBitmap = null;             // リストアイテムの View Cache
	View mDragImageWrapper = null;         // ドラッグイメージの親Layout
	float mTouchY = 0;              // タッチy座標から親Layoutのy座標を引いたもの
	float mDragY = 0;               // ドラッグイメージの最初のy座標
	/**
	 * Auto-scroll loop: each UP or DOWN message scrolls 200px over 300ms and reposts itself after
	 * 100ms, so scrolling repeats until a STOP message removes both pending kinds.
	 */
	private Handler ScrollHandler = new Handler(){
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if(msg.what == MSG_SCROLL_UP){
				mListView.smoothScrollBy(-200, 300);
				sendEmptyMessageDelayed(MSG_SCROLL_UP, 100);
			}else if(msg.what == MSG_SCROLL_DOWN){
				mListView.smoothScrollBy(200, 300);
				sendEmptyMessageDelayed(MSG_SCROLL_DOWN, 100);
			}else if(msg.what == MSG_SCROLL_STOP){
				removeMessages(MSG_SCROLL_UP);
				removeMessages(MSG_SCROLL_DOWN);
			}
		};
	};

	/** レイアウトが変わった時にリスト下部の余白を調整する */
	@Override public void onSizeChanged(){
		// Bottom padding is the station bar height plus 8dp so the last row can scroll clear of
		// the bar, e.g. a 150px bar at density 2 gives 150 + 16 = 166px.
		int station_bar_height = getFragment().getStationBarHeight();

		mListView.setPadding(
				mListView.getPaddingLeft()
				, mListView.getPaddingTop()
				, mListView.getPaddingRight()
				, station_bar_height + env.dp2px_int(8f)
				);
	}

	/**
	 * Stored in each drag handle's tag at bind time, so the touch listener knows which row view
	 * and adapter position the handle currently belongs to, even though getView recycles handles
	 * across rows.
	 */
	class DragData
	{
		View v;
		int pos;
		DragData(View v,int pos){ this.v = v;this.pos = pos; }
	}

	// ドラッグ開始処理。
	/** 編集モード中にしか発動しない */
	private void startDrag(View view,int position,MotionEvent ev) {
		if( ! mIsEditMode ) return;
		if( mDragBitmap != null ) return;
		
		// ドラッグイメージ、およびドラッグ中のレイアウト位置の設定

		// リストの画面上の位置を取得する
		int[] list_location = new int[2];
		mListView.getLocationOnScreen(list_location);
		
		// Finger y measured from the top of the list on screen, the same frame the list touch
		// listener later uses with ev.getY().
		mTouchY = ev.getRawY() - list_location[1];
		
		view.setDrawingCacheEnabled(true);
		// The row's drawing cache is snapshotted into a bitmap that becomes the floating drag
		// image.
		mDragBitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		
		mDragImageView.setImageBitmap(mDragBitmap);
		mDragImageView.setTag(position);
		// Chosen so that the wrapper padding (mTouchY - mDragY) equals view.getTop() - (wrapperTop
		// - listTop) + DRAG_OFFSET; with the wrapper and list tops equal and a row top of 300, the
		// padding is 300 and the image sits exactly over the row, then follows the finger by the
		// same delta.
		mDragY = mTouchY - view.getTop() + (mDragImageWrapper.getTop() - mListView.getTop()) - DRAG_OFFSET;
		
		// ドラッグイメージのサイズを設定する。
		ViewGroup.LayoutParams pp = mDragImageView.getLayoutParams();
		pp.width = view.getWidth();
		pp.height = view.getHeight();
		mDragImageView.setLayoutParams(pp);
		mDragImageView.setVisibility(View.VISIBLE);
		mDragImageWrapper.setPadding(0, (int) (mTouchY - mDragY), 0, 0);
		mDragImageView.invalidate();
		
		// ドラッグ中は対象のアイテムを表示しないようにする。
		mListAdapter.setDraggingItem(position);
		mListAdapter.notifyDataSetChanged();
	}


	int mLastPos = 0;
	
	// アイテムの配置換え処理。
	private void dropItem(int startingPosition, boolean checkDiff) {
		// The target row is the one under the drag image's top edge at x 0; nothing happens
		// outside the rows or when the target is the current row.
		int top = mDragImageView.getTop();
		int newPosition = mListView.pointToPosition(0, top);
		if( newPosition < 0 ) return;
		if( newPosition >= mDataList.size() ) return;
		if( startingPosition == newPosition ) return;

		int diff;
		if( top < mLastPos ) {
			diff = mLastPos - top;
		} else {
			diff = top - mLastPos;
		}
		// Hysteresis when checkDiff is set: the image must move a third of its height since the
		// last reorder (mLastPos), e.g. height 90 gives th 30, so a 20px move does nothing;
		// stopDrag passes false so the final drop is not held back.
		int th = (mDragImageView.getBottom() - mDragImageView.getTop()) / 3;
		if (diff < th && checkDiff) return;

		// リストアイテムを再配置する。
		OndemandBookmark item = mDataList.get(startingPosition);
		mDataList.remove(startingPosition);
		// Removing then inserting leaves the item at index newPosition: [A,B,C,D] moving 0 to 2
		// gives [B,C,D] and then [B,C,A,D].
		mDataList.add(newPosition, item);

		// アイテムを再配置した後も対象アイテムは表示しないようにする。
		mDragImageView.setTag(newPosition);
		mListAdapter.setDraggingItem(newPosition);

		mListAdapter.notifyDataSetChanged();
		mLastPos = top;
	}

	// ドラッグ終了処理。
	private void stopDrag() {
		if( mDragBitmap == null ) return;
		
		// Auto-scrolling must stop before the final drop, or pending messages would keep scrolling
		// the list after release.
		ScrollHandler.sendEmptyMessage(MSG_SCROLL_STOP);
		
		// Set by startDrag and updated by each reorder, so it is the dragged item's current index.
		int startingPosition = (Integer) mDragImageView.getTag();        // ドラッグ開始アイテムの位置

		dropItem(startingPosition, false);

		mListAdapter.setDraggingItem(-1);
		mListView.invalidateViews();
		mDragImageView.setImageBitmap(null);
		mDragImageView.setVisibility(View.INVISIBLE);
		// Recycled only after the image view no longer shows it.
		mDragBitmap.recycle();
		mDragBitmap = null;
	}
	
	/*
	 * ドラッグ処理 ここまで
	 */

	private class ViewHolder implements BitmapPool.IBitmapPoolHolder
	{
		/** 代表アイコン */
		ImageView ivProgramImage;
		
		/** プログラム名 */
		TextView tvProgramName;
		
		/** コーナー名 */
		TextView tvCornerName;
		
		/**　右矢印アイコン */
		ImageView ivArrow;
		
		/** ドラッグ用ボタン */
		ImageButton ibDrag;
		
		/** 削除ボタン */
		ImageButton ibDelete;
		/**
		 * Pending thumbnail load for this row; getView cancels it when the row is rebound.
		 */
		LoadRequest request;
		Bitmap last_bitmap;
		
		@Override public Bitmap getBitmap(){
			return last_bitmap;
		}

		/**
		 * Posts to the UI thread because it is called from loader callbacks as well as from
		 * getView; null shows the placeholder drawable and forgets the last bitmap.
		 */
		@Override public void setBitmap(final Bitmap bitmap){
			env.act.runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					if( bitmap == null ){
						ivProgramImage.setImageResource(R.drawable.od_na_1280);
						last_bitmap = null;
					}else{
						ivProgramImage.setImageBitmap( bitmap );
						last_bitmap = bitmap;
					}
				}
			});
		}
	}

	private class ProgramListAdapter extends BaseAdapter
	{
		LayoutInflater inflater = env.act.getLayoutInflater();

		/** ドラッグ中のポジション　-1の場合はドラッグ中のポジションは存在しない */
		int mDragPosition = -1 ;

		@Override
		public int getCount()
		{
			// Before the first load finishes the list is shown empty.
			return mDataList == null ? 0 : mDataList.size();
		}

		@Override
		public Object getItem(int position )
		{
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position )
		{
			// Every row reports id 0; onItemClick works from the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent )
		{
			ViewHolder holder;
			if( view != null )
			{
				// A recycled row reuses the holder stored in its tag, so its views are not looked
				// up again.
				holder = (ViewHolder) view.getTag() ;
			}
			else
			{
				holder = new ViewHolder();
				view = inflater.inflate( R.layout.lv_ondemand_bookmark_item, parent, false );
				view.setTag(holder);
				holder.ivProgramImage = (ImageView) view.findViewById(R.id.ivProgramImage);
				holder.tvProgramName = (TextView) view.findViewById(R.id.tvProgramName);
				holder.tvCornerName = (TextView) view.findViewById(R.id.tvCornerName);
				holder.ivArrow = (ImageView) view.findViewById(R.id.ivRightArrow);
				holder.ibDelete = (ImageButton) view.findViewById(R.id.ibDeleteImage);
				holder.ibDrag = (ImageButton) view.findViewById(R.id.ibDrag);
			}

			// Guards against binding a position beyond the current list.
			if( position >= mDataList.size() ) return view ;

			OndemandBookmark data = mDataList.get(position);
			String cornerName = data.getCornerName();
			// A corner name that is null or the text "null" counts as missing, and the program
			// name then goes in the corner-name field alone.
			if( cornerName == null || cornerName.equals("null") )
			{
				holder.tvProgramName.setVisibility(View.GONE);
				holder.tvCornerName.setText( data.getProgramName() );
			}
			else
			{
				holder.tvProgramName.setVisibility(View.VISIBLE);
				holder.tvProgramName.setText( data.getProgramName() );
				holder.tvCornerName.setText( cornerName );
			}
			
			// 番組編集モード
			if( mIsEditMode )
			{
				holder.ivArrow.setVisibility(View.GONE);
				holder.ibDrag.setVisibility(View.VISIBLE);
				// The tag is refreshed on every bind because the handle view may now belong to a
				// different position; the listener returns false, so the touch is not consumed
				// here.
				holder.ibDrag.setTag(new DragData(view,position));
				holder.ibDrag.setOnTouchListener(new View.OnTouchListener(){
					@Override public boolean onTouch(View v,MotionEvent event){
						if( event.getAction() == MotionEvent.ACTION_DOWN ){
							DragData dd = (DragData) v.getTag();
							View v2 = dd.v;
							int pos = dd.pos;
							startDrag( v2, pos, event );
						}else if( event.getAction() == MotionEvent.ACTION_UP ){
							stopDrag();
						}
						return false ;
					}
				});
				holder.ibDelete.setVisibility(View.VISIBLE);

				ViewGroup.MarginLayoutParams margin =(ViewGroup.MarginLayoutParams)holder.ivProgramImage.getLayoutParams();

				// In edit mode the thumbnail's left margin is 5dp instead of 10dp.
				margin.setMargins(convertDp2Px(5,env.context)
						, margin.topMargin, margin.rightMargin, margin.bottomMargin);
				holder.ivProgramImage.setLayoutParams(margin);
			}
			else
			{
				holder.ivArrow.setVisibility(View.VISIBLE);
				holder.ibDrag.setVisibility(View.GONE);
				holder.ibDelete.setVisibility(View.GONE);
				
				ViewGroup.MarginLayoutParams margin =(ViewGroup.MarginLayoutParams)holder.ivProgramImage.getLayoutParams();
				margin.setMargins(convertDp2Px(10,env.context)
						, margin.topMargin, margin.rightMargin, margin.bottomMargin);
				holder.ivProgramImage.setLayoutParams(margin);				
			}
			
			if( holder.ibDelete.getVisibility() == View.VISIBLE )
			{
				// Deletion only removes the entry from the in-memory list; the database changes
				// when editing finishes through changeEditMpde(false), and cancelEditMpde reloads
				// it instead.
				holder.ibDelete.setTag(data);
				holder.ibDelete.setOnClickListener(new View.OnClickListener(){
					@Override public void onClick(View v){
						OndemandBookmark data = (OndemandBookmark) v.getTag();
						mDataList.remove(data);
						mListAdapter.notifyDataSetChanged();
					}
				});
			}

			String thumbnail_url = data.getThumbnailUrl();
			// A pending request left by this recycled row is cancelled so an older URL's image
			// cannot land here.
			if( holder.request != null ){
				holder.request.cancel();
				holder.request = null;
			}
			// Same null or "null" rule as the corner name: no URL means the placeholder.
			if( thumbnail_url== null || thumbnail_url.equals("null") ){
				holder.setBitmap(null);
			}else {
				// A pool hit is shown at once without any request.
				Bitmap bitmap = mBitmapPool.findBitmapFromPool( thumbnail_url );
				if(bitmap != null){
					holder.setBitmap( bitmap );
				}else{
					// The placeholder shows first.
					holder.setBitmap(null);
					final ViewHolder holder2 = holder ;
					holder.request = env.getUIBackend().program_image_loader.addRequest(thumbnail_url,new LoadCallback(){
						@Override public void onError(int statusCode){
							// The request reference is cleared first so a later rebind does not
							// cancel a finished load.
							holder2.request = null;
							if(isPageDestroyed() ) return;
							holder2.setBitmap(null);
						}

						@Override public void onDataLoaded(final LoadResult result){
							holder2.request = null;
							if(isPageDestroyed() ) return;

							// The pool is trimmed before a newly decoded bitmap is added.
							mBitmapPool.dietPool();
							Bitmap new_bitmap = ProgramImageLoader.decode(result);

							if( new_bitmap != null ){
								holder2.setBitmap( new_bitmap );
								// Saved under its URL so later binds of the same thumbnail hit the
								// pool.
								mBitmapPool.saveBitmapPool(new_bitmap, thumbnail_url);
							}else{
								log.d("image decode failed. %s",result.error);
							}
						}
					});
				}
			}
			
			// Only the row at the drag position is hidden; every other bind sets visibility back
			// to VISIBLE, which a recycled view needs after being hidden.
			if( mDragPosition == -1 || mDragPosition != position ){
				view.setVisibility(View.VISIBLE);
			}else{
				view.setVisibility(View.INVISIBLE);
			}
			return view;
		}

		// ドロップ対象アイテムの表示を抑止するための処理。
		public void setDraggingItem(int position) {
			// Set to -1 when no drag is in progress.
			mDragPosition = position;
		}

	}

	@Override
	public void onClick(View v)
	{
		switch( v.getId() )
		{
		case R.id.btn_ondemand_new: getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_NEW,true);break;
		case R.id.btn_ondemand_date: getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_DATE,true);break;
		case R.id.btn_ondemand_genre: getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_GENRE,true);break;
		case R.id.btn_ondemand_50on: getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_50ON,true);break;
		case R.id.btn_ondemand_bookmark: getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_BOOKMARK,true);break;
		}
	}
	
	public interface  Callback
	{
		void onSuccess();
		void onFailure();
	}
	
	/**
	 * On success, pooled thumbnails are dropped before the list is rebuilt, so every row loads its
	 * image again.
	 */
	private Callback mGetjsonDetailCallback = new Callback(){
		@Override
		public void onSuccess()
		{
			// Runs on the UI thread after the loader replaced the list there. buildLayout posts to
			// the UI thread, and mIsLoading is cleared there.
			clearBitmapPool();
			buildLayout();
			
		}
		
		@Override
		public void onFailure()
		{
			mIsLoading = false;
		}
		
	};

	public PageOndemandBookmarkList(RadiruFragmentEnv env,View page_root){
		super(env,page_root);
	}
	
	@Override protected void onPageCreate(int page_index, View root)
	throws Throwable {
		mThumbnailWidth = env.dp2px_int(96f);
		mThumbnailHeight = env.dp2px_int(48f);
		
		// A button missing from the layout is skipped.
		for( final int id : BUTTON_LIST )
		{
			View btn = root.findViewById(id);
			if( btn != null )
			{
				btn.setOnClickListener(this);
			}
		}
		
		mListView = (ListView) root.findViewById(R.id.list);
		mListAdapter = new ProgramListAdapter();

		// オーバースクロールとフェーディングエッジを無効にする
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mListView.setVerticalFadingEdgeEnabled(false);
		
		mListView.setClipChildren(false);
		
		mListView.setOnItemClickListener(this);
		
		mDragImageView = (ImageView) root.findViewById(R.id.list_drag_item);
		mDragImageWrapper = (LinearLayout) root.findViewById(R.id.list_drag_wrapper);
		
		mTvInfo = (TextView) root.findViewById(R.id.tvInfo);
		
		mBitmapPool = new BitmapPool();
		mBitmapPool.setViewForDiet(mListView);
		
		mListView.setAdapter(mListAdapter);
		// Once a drag has started, this listener moves the image with the finger and reorders
		// rows; within 200px of the top or bottom edge it starts auto-scrolling, e.g. list height
		// 1000 and y 850 leaves 150 < 200, so the list scrolls down. It returns true while
		// dragging so the list does not also scroll from the finger.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				mTouchY = ev.getY();
				// ACTION_UP ends the drag first, which clears mDragBitmap, so the block below is
				// skipped for that event.
				if(ev.getAction() == MotionEvent.ACTION_UP) stopDrag();
				if (mDragBitmap != null) {
					mDragImageWrapper.setPadding(0, (int)(mTouchY - mDragY), 0, 0);
					if(mTouchY < 200){
						if( !ScrollHandler.hasMessages(MSG_SCROLL_UP) ) ScrollHandler.sendEmptyMessageDelayed(MSG_SCROLL_UP , 100);
					}else if(mListView.getHeight() - mTouchY < 200){
						if( !ScrollHandler.hasMessages(MSG_SCROLL_DOWN) ) ScrollHandler.sendEmptyMessageDelayed(MSG_SCROLL_DOWN , 100);
					}else{
						ScrollHandler.sendEmptyMessage(MSG_SCROLL_STOP);
					}
					dropItem((Integer) mDragImageView.getTag(), true);
					return true;
				}
				return false;
			}
		});

		// The page starts in browse mode and loads the bookmarks immediately.
		mIsEditMode = false;
		mIsLoading = false;
		reload();
	}

	@Override
	protected void onPageDestroy(int page_index, View root)
	throws Throwable {
		clearBitmapPool();
	}
	
	@Override
	public void clearBitmapPool()
	{
		mBitmapPool.clearBitmapPool();
	}

	@Override
	public void notifyDataSetChanged()
	{
			// Posted to the UI thread so callers on any thread can refresh the list.
			env.act.runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					mListAdapter.notifyDataSetChanged();
				}
			});
	}
	
	/** 
	 * 表示位置を保存し、DBからブックマーク一覧を再読込する
	 */
	@Override
	public void reload()
	{
		// A reload requested while one is running is dropped; the flag is cleared by
		// showBookmarkList on the UI thread or by onFailure.
		if( mIsLoading ) return;
		mIsLoading = true;

		// The position is saved only when a row is visible; otherwise the previous values are
		// kept.
		if( mListView != null && mListView.getChildAt(0) != null )
		{
			mBeforeReloadPosition = mListView.getFirstVisiblePosition();
			mBeforeReloadYOffset = mListView.getChildAt(0).getTop();
			if( mDataList != null ) mBeforeReloadDataNum = mDataList.size() ;
			else mBeforeReloadDataNum = 0 ;
		}
		
		onSizeChanged();
		clearViews();
		
		getBookmarklist( mGetjsonDetailCallback );
	}

	/**
	 * 編集を開始/完了する時に呼び出される
	 * 編集完了時はdatabaseに変更結果を適用
	 */
	@Override
	public void changeEditMpde(boolean is_start)
	{
		// Calling with the current mode does nothing.
		if(mIsEditMode == is_start) return ;
		
		// 編集を開始するところでは何もしない
		if( !is_start )
		{
			// Finishing an edit writes the list order and deletions to the database before the
			// mode flag changes.
			updateBookmark();
		}
		mIsEditMode = is_start ;
		// Rows are rebound so the handles and delete buttons appear or disappear.
		this.mListView.invalidateViews();
	}
	
	/** 編集をキャンセルする時に呼び出される */
	@Override
	public void cancelEditMpde()
	{
		// Cancelling discards in-memory edits by reading the database again.
		mIsEditMode = false;
		reload();
	}
	
	/** 
	 * ブックマークの変更時に呼ばれる
	 * リスト表示を更新する。
	 */
	@Override
	public void changeBookmark()
	{
		reload();
	}
	
	private void clearViews()
	{
	}
	
	private void getBookmarklist(final Callback callback)
	{
		// The query runs on a new thread so the UI thread does not block on SQLite.
		new Thread( new Runnable(){
			public void run()
			{
				OndemandBookmarkDBHelper helper = new OndemandBookmarkDBHelper(env.act);
				SQLiteDatabase db = helper.getWritableDatabase();
				OndemandBookmarkDao dao = new OndemandBookmarkDao(db);
				
				// The list is replaced on the UI thread, where the list view reads it, before the
				// callback runs.
				final List<OndemandBookmark> list = dao.findAll();
				db.close();
				env.act.runOnUiThread(new Runnable(){
					@Override
					public void run()
					{
						mDataList = list;
						callback.onSuccess();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Runs on the calling thread and replaces every stored bookmark with the current in-memory
	 * list, in its order.
	 */
	private void updateBookmark()
	{
		// DBにブックマークを登録
		OndemandBookmarkDBHelper helper = new OndemandBookmarkDBHelper(env.act);
		SQLiteDatabase db = helper.getWritableDatabase();
		OndemandBookmarkDao dao = new OndemandBookmarkDao(db);
		
		dao.replaceAll((ArrayList<OndemandBookmark>) mDataList);
		db.close();
	}
	
	private void buildLayout()
	{
		showBookmarkList();
	}

	private void showFallbackImage(ImageView ivProgramImage, int episodeIndex )
	{
		ivProgramImage.setImageResource(ActRoot.getProgramFallbackImageId(-1, episodeIndex));
	}

	private void showInfo( final String message )
	{
		env.act.runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				mTvInfo.setText(message);
				mTvInfo.setVisibility( View.VISIBLE );
				mListView.setVisibility( View.GONE );
			}
		});
	}

	private void showBookmarkList()
	{
		env.act.runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				mTvInfo.setVisibility( View.GONE );
				mListView.setVisibility( View.VISIBLE );
				// The adapter is set again before the saved position is applied.
				mListView.setAdapter( mListAdapter );
				mListAdapter.notifyDataSetChanged();
				mListView.requestFocus();
				
				// 読み込み後の画面位置の調整
				if( mListView != null && mDataList != null && mDataList.size() == mBeforeReloadDataNum ){
					mListView.setSelectionFromTop( mBeforeReloadPosition, mBeforeReloadYOffset );
				}
				
				// Once cleared, further reloads are accepted.
				mIsLoading = false;
			}
		});
	}
	/**
	 * In edit mode, taps are ignored; otherwise a row with a detail URL opens its detail page.
	 */
	@Override public void onItemClick(AdapterView<?> parent,View view,int position, long id)
	{
		if( mDataList == null || position < 0 || position >= mDataList.size() )
		{
			return;
		}
		
		if( mIsEditMode ) return;
		
		OndemandBookmark data = mDataList.get(position);
		String detailJsonUrl = data.getDetailJsonUrl();
		
		if( detailJsonUrl != null && ! detailJsonUrl.equals("null") ) getFragment().moveNextPage( detailJsonUrl );
	}
	
	// dp → pixel 変換
	private static int convertDp2Px(int dp, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) ((dp * density));
	}

	/**
	 * Subtracted in startDrag's mDragY; at 0 the drag image starts exactly over its row.
	 */
	private final int DRAG_OFFSET = 0 ;
	}
