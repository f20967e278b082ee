/*
 * Shows the on-demand categories as a grid of cells, each with a name, a program count and a
 * background image, and sends a tap either to a browser link or to the category's program list.
 * onPageCreate reads category_list from the backend data and attaches GridAdapter, whose getView
 * sizes each cell from the column width and hands it to bindView. bindView fills the texts, then
 * takes the image from bitmap_pool or requests it from program_image_loader, whose callback
 * decodes it and adds it to the pool. dietPool trims the pool in least-recently-used order, and
 * clearBitmapPool recycles all of it when the page is destroyed.
 */
package jp.evnedor.netradio;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedList;

import jp.galdenia.util.LogCategory;
import jp.galdenia.view.ViewGroupTraverser;
import jp.evnedor.netradio.loader.LoadCallback;
import jp.evnedor.netradio.loader.LoadRequest;
import jp.evnedor.netradio.loader.LoadResult;
import jp.evnedor.netradio.loader.ProgramImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageOndemandCategoryList extends PagerAdapterOndemand.PageViewHolder
implements AdapterView.OnItemClickListener
{
	static final boolean DEBUG_BITMAP_LOADER = false;
	static final LogCategory log = new LogCategory("RrCatGrid");
	
	/**
	 * White placeholder put on an ImageView before its Bitmap reference is dropped, so no cell
	 * keeps drawing a Bitmap the pool may recycle.
	 */
	final Drawable empty_drawable; 

////////////////////////////////////////////////////////////////////////


	public PageOndemandCategoryList(RadiruFragmentEnv env,View root){
		super(env,root);
		empty_drawable =new ColorDrawable(Color.WHITE);
	}
	
	
	@Override
	public void notifyDataSetChanged() {
		grid_adapter.notifyDataSetChanged();
	}

	//////////////////////////////////////////////////////////
	float max_title_size;
	/**
	 * Scratch Paint and Rect shared by every bindView call to measure title lines at
	 * max_title_size.
	 */
	Paint paint = new Paint();
	Rect rect = new Rect();
	
	GridView grid;
	GridAdapter grid_adapter;
	/**
	 * Never null after onPageCreate: missing backend data or a missing "category_list" key yields
	 * an empty array.
	 */
	JSONArray category_list;
	

	@Override
	protected void onPageDestroy(int page_idx, View root) throws Throwable{
		clearBitmapPool();
	}

	@Override
	protected void onPageCreate(int page_idx, View root) throws Throwable {
		// Largest title text size; paint measures at this size and bindView only ever scales down
		// from it.
		max_title_size = env.dp2px(18f);
		paint.setTextSize(max_title_size);
		{
			JSONObject data = env.getUIBackend().getOndemandData();
			if( data == null ){
				category_list = new JSONArray();
			}else{
				JSONArray _category_list = data.optJSONArray("category_list");
				if( _category_list == null ){
					category_list = new JSONArray();
				}else{
					category_list = _category_list;
				}
			}
		}
		
		grid = (GridView)root.findViewById(R.id.grid);
		grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		grid_adapter = new GridAdapter();
		grid.setAdapter(grid_adapter);
		grid.setOverScrollMode(View.OVER_SCROLL_NEVER);
		grid.setVerticalFadingEdgeEnabled(false);
		grid.setClipChildren(false);
		grid.setOnItemClickListener(this);
	
	}

	/**
	 * Uses the public getter from Jelly Bean on, otherwise reads GridView's private mColumnWidth
	 * field through reflection; a missing or inaccessible field is rethrown as RuntimeException.
	 */
	public int getColumnWidth(GridView grid) {
		int column_width;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			column_width = grid.getColumnWidth();
		} else {
			try {
				Field field = GridView.class.getDeclaredField("mColumnWidth");
				field.setAccessible(true);
				column_width = (Integer) field.get(grid);
				field.setAccessible(false);
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		return column_width;
	}
	
	//////////////////////////////////
	// event handling
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// Positions past the end of category_list are the blank padding cells GridAdapter adds in
		// portrait, so taps on them do nothing.
		if(         category_list != null
			&&      position >= 0 
			&&      position < category_list.length()
		){
			JSONObject category = category_list.optJSONObject(position);
			if(category !=null){
				String link = category.optString("link");
				// A non-empty "link" takes precedence over "program_list"; a category with neither
				// ignores the tap.
				if( ! TextUtils.isEmpty(link) ){
					env.act.open_browser(link);
				}else{
					JSONArray program_list = category.optJSONArray("program_list");
					if( program_list != null ){
						getFragmentPlayer().openOndemandProgramList(category);
					}
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////

	void bindView(int cw, final int ch, View view, final ViewHolder holder, int position ){
		{
			// プールから解放される前にImageViewから参照を外す
			holder.ivBackground.setImageDrawable( empty_drawable );
			holder.last_bitmap = null;
			
			// Cancels and forgets the load still pending for whatever position this recycled view
			// showed before.
			if( holder.request != null ){
				holder.request.cancel();
				holder.request = null;
			}
		}
		final int n = category_list.length();
		// Positions from n upward exist only because of the padding in getCount; they keep their
		// grid space but are hidden.
		if( position >= n ){
			// 末尾の方に用意した余剰部分の表示やめる
			view.setVisibility( View.INVISIBLE );
		}else{
			JSONObject category = category_list.optJSONObject(position);
			if( category == null ){
				view.setVisibility( View.INVISIBLE );
			}else{
				view.setVisibility( View.VISIBLE );

				{
					// カテゴリ名のTextView
   				String title = category.optString("name","");
   				int max_w = 0;
   				int max_h = 0;
					// The widest line's right edge gives max_w and the line heights add up to
					// max_h, both at max_title_size.
					for( String line : title.split("\n")){
						paint.getTextBounds(line,0,line.length(),rect );
						if( rect.right > max_w ) max_w = rect.right;
						max_h += rect.height();
					}
					float limit_w = cw - holder.tvTitle.getPaddingLeft() - holder.tvTitle.getPaddingRight()  - env.dp2px_int(App1.pl_float(25.5f,20.5f)); // 右端にカテゴリ内の番組数のTextViewがある
					float limit_h = ch - holder.tvTitle.getPaddingTop() - holder.tvTitle.getPaddingBottom();
					float title_size = max_title_size;
					// Scales so the text fills at most 95% of the space: max_w 200 against limit_w
					// 150 gives 142.5/200, about 0.71 of max_title_size. The height check then
					// tests the already reduced size, so the smaller of the two factors wins.
					if( max_w * ( title_size / max_title_size ) > limit_w*0.95f ){
						title_size = (limit_w*0.95f)/max_w * max_title_size;
					}
					if( max_h * ( title_size / max_title_size ) > limit_h*0.95f ){
						title_size = (limit_h*0.95f)/max_h * max_title_size;
					}
					holder.tvTitle.setTextSize( TypedValue.COMPLEX_UNIT_PX,title_size );
					holder.tvTitle.setText(title);
				}
				
				{
					String link = category.optString("link");
					// The count shows only for categories without a link that have a program_list,
					// matching what onItemClick opens.
					if( ! TextUtils.isEmpty(link) ){
						holder.tvCount.setVisibility( View.INVISIBLE );
					}else{
						JSONArray program_list = category.optJSONArray("program_list");
						if( program_list == null ){
							holder.tvCount.setVisibility( View.INVISIBLE );
						}else{
							holder.tvCount.setVisibility(View.VISIBLE);
							holder.tvCount.setText( Integer.toString(program_list.length()));
						}
					}
				}
	
				// 番組画像
				final int w_16_9 = (int)(0.5f + ch * 1.7778f); 
				
				final String image_key = category.optString("image_key");
				// The image is 16:9 at cell height, rounded: ch 215 gives 382.2 + 0.5, so 382 px
				// wide. Cells under 16 px high or without an image_key get the fallback image
				// instead of a load.
				if( ch < 16 || TextUtils.isEmpty(image_key) ){
					showFallbackImage(holder, w_16_9);
				}else{
					// A pool hit reuses the decoded Bitmap, and findBitmapFromPool moves it to the
					// most recently used end.
					Bitmap b = findBitmapFromPool( image_key );
					if( b != null ){
						holder.last_bitmap = b;
						holder.ivBackground.setImageBitmap( b );
					}else{
						holder.request = env.getUIBackend().program_image_loader.addRequest(w_16_9, ch, image_key,new LoadCallback(){
							@Override
							public void onError(int subject_id) {
								// Results arriving after the page is destroyed are dropped, since
								// onPageDestroy has already emptied the pool.
								if(isPageDestroyed()) return;
								holder.request = null;
								showFallbackImage(holder, w_16_9);
							}
							
							@Override
							public void onDataLoaded(LoadResult result) {
								if(isPageDestroyed()) return;
								holder.request = null;
								// Trims before decoding so unreferenced Bitmaps are recycled
								// before another is allocated; saveBitmapPool trims again after
								// adding.
								dietPool();
								Bitmap b =ProgramImageLoader.decode(result);
								if(b!=null){
									holder.last_bitmap = b;
									holder.ivBackground.setImageBitmap(b);
									saveBitmapPool(b,image_key);
								}else{
									log.d("image decode failed. %s",result.error);
									showFallbackImage(holder, w_16_9);
								}
							}
						});
					}
				}
			}
		}	
	}
	
	/**
	 * Clearing last_bitmap means dietPool no longer counts this cell as using a pooled Bitmap.
	 */
	private void showFallbackImage(ViewHolder holder,final int w_16_9) {
		holder.last_bitmap = null;
		holder.ivBackground.setImageResource( ActRoot.getProgramFallbackImageId(-1,w_16_9));
	}

	class GridAdapter extends	BaseAdapter{
		LayoutInflater inflater = env.act.getLayoutInflater();

		@Override
		public int getCount() {
			// Portrait rounds up to whole rows of two and adds one empty row: 5 categories give
			// ((6>>1)+1)<<1 = 8 cells, three hidden by bindView.
			int n = category_list.length();
			if( ! App1.isLandscape() ){
				// 縦画面では2列に切り上げて末尾に空の行を1行追加する
				n = ((n+1)>>1)+1;
				n<<=1;
			}
			return n;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			if( view != null ){
				holder = (ViewHolder) view.getTag();
			}else{
				holder = new ViewHolder();
				view = inflater.inflate(App1.pl_int( R.layout.lv_ondemand_category_grid,R.layout.y_lv_ondemand_category_grid),parent,false);
				view.setTag(holder);
				
				holder.ivBackground = (ImageView)view.findViewById(R.id.ivBackground);
				holder.tvTitle = (TextView)view.findViewById(R.id.tvTitle);
				holder.tvCount = (TextView)view.findViewById(R.id.tvCount);
			}
			// Cell height is the column width divided by 1.395959, rounded: a 300 px column gives
			// 215 px, and bindView fits the title and image to both.
			int cw = getColumnWidth(grid);
			int ch = (int)(0.5f + ( cw / 1.395959f )  );
			view.getLayoutParams().height = ch;
			bindView(cw,ch,view,holder,position);
			return view;
		}
	}

	/**
	 * Per-cell state kept in the view's tag; request is the pending image load, and last_bitmap
	 * lets the pool see which Bitmaps are on screen.
	 */
	static class  ViewHolder{
		ImageView ivBackground;
		TextView tvTitle;
		TextView tvCount;
		LoadRequest request;
		
		Bitmap last_bitmap; // ImageViewに設定中のデコード済みBitmap
	}

	////////////////////////////////////////////////////////////

	static class DecodedBitmapPool{
		Bitmap bitmap;
		String key;
		
		// diet作業用
		int ref_count;
	}
	
	
	/**
	 * Ordered from least to most recently used: saveBitmapPool appends and findBitmapFromPool
	 * moves each hit to the tail, so dietPool frees from the head.
	 */
	LinkedList<DecodedBitmapPool> bitmap_pool = new LinkedList<DecodedBitmapPool>();
	
	void saveBitmapPool(Bitmap bitmap,String key){
		DecodedBitmapPool item = new DecodedBitmapPool();
		item.bitmap = bitmap;
		item.key = key;
		bitmap_pool.addLast(item);
		dietPool();
	}

	/**
	 * Linear search by key; returns null on a miss.
	 */
	Bitmap findBitmapFromPool(String key){
		for(Iterator<DecodedBitmapPool> it = bitmap_pool.iterator();it.hasNext();){
			DecodedBitmapPool item = it.next();
			if( key.equals( item.key ) ){
				it.remove();
				bitmap_pool.addLast(item);
				return item.bitmap;
			}
		}
		return null;
	}
	
	
	/**
	 * Views are detached first because drawing a recycled Bitmap throws; afterwards every image
	 * must be loaded again.
	 */
	@Override
	public void clearBitmapPool() {
		// 表示中の全ImageView から参照をはがす
		ViewGroupTraverser.traverse( grid, new ViewGroupTraverser.Callback() {
			@Override
			public void onView(View v) {
				Object tag = v.getTag();
				if(tag instanceof ViewHolder){
					ViewHolder holder = (ViewHolder)tag;
					if( holder.last_bitmap != null ){
						holder.ivBackground.setImageDrawable( empty_drawable );
						holder.last_bitmap = null;
					}
				}
			}
		});
		// 全Bitmap を解放する
		for(DecodedBitmapPool item : bitmap_pool){
			item.bitmap.recycle();
		}
		bitmap_pool.clear();
	}
	
	void dietPool(){
		int n = bitmap_pool.size();
		// Allows one and a half times the on-screen children plus four: 8 children give a limit of
		// 16, so a 17th Bitmap triggers a trim.
		int limit = grid.getChildCount();
		limit += (limit>>1) + 4;
		if( n > limit ){
			// ref_count becomes the number of visible holders showing each pooled Bitmap; entries
			// with a count above zero are not recycled here.
			for(DecodedBitmapPool item : bitmap_pool){
				item.ref_count = 0; // ref count init
			}
			ViewGroupTraverser.traverse( grid, new ViewGroupTraverser.Callback() {
				@Override
				public void onView(View v) {
					Object tag = v.getTag();
					if(tag instanceof ViewHolder){
						ViewHolder holder = (ViewHolder)tag;
						Bitmap last_bitmap = holder.last_bitmap;
						if( last_bitmap != null ){
							for( DecodedBitmapPool item : bitmap_pool ){
								if( item.bitmap == last_bitmap ){
									item.ref_count ++; // ref count up
									break;
								}
							}
						}
					}
				}
			});
			// 参照カウントが0のものだけ回収する
			for( Iterator<DecodedBitmapPool> it = bitmap_pool.iterator() ; it.hasNext() ; ){
				// Frees unreferenced entries from the oldest end until the count reaches half the
				// limit, 8 for a limit of 16; if more than that are on screen, the pool stays
				// above it.
				if( n <= (limit>>1) ) break; // 半分になればOK
				DecodedBitmapPool item = it.next();
				if( item.ref_count > 0 ) continue;
				item.bitmap.recycle();
				it.remove();
				--n;
			}
			log.d("dietBitmapPool complete. remain=%d",n);
		}
	}

	
	
	
}
