/*
 * Lists the programs of the current on-demand category with a thumbnail and name per row, and
 * opens a program's link in the browser when its row is tapped. onPageCreate sizes thumbnails,
 * wires the back button and list, then calls reload, which reads the current category from the
 * backend and refreshes the adapter. ProgramListAdapter.getView sizes each thumbnail and calls
 * bindView, which takes the image from bitmap_pool or requests it from program_image_loader and
 * pools the decoded result. dietPool trims the pool while rows are bound, and clearBitmapPool
 * recycles all of it on reload and on page destruction.
 */
package jp.evnedor.netradio;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

// 過去番組のプログラム番組リスト表示

public class PageOndemandProgramList
extends PagerAdapterOndemand.PageViewHolder
implements AdapterView.OnItemClickListener,View.OnClickListener{
	static final boolean DEBUG_BITMAP_LOADING = false;
	static final LogCategory log = new LogCategory("RrKakoProgList" );

	/**
	 * White placeholder set on an ImageView before its Bitmap reference is dropped, so no row
	 * keeps drawing a Bitmap the pool may recycle.
	 */
	final Drawable empty_drawable; 
	
//////////////////////////////////////////////////////////
	TextView tvTitle;
	ListView list;
	ProgramListAdapter list_adapter;

	JSONObject category;
	/**
	 * Never null after reload: a missing category or "program_list" becomes an empty object or
	 * array.
	 */
	JSONArray program_list;
	
	////////////////////////////////////////////////////////////
	int thum_width,thum_height;

	public PageOndemandProgramList(RadiruFragmentEnv env,View root){
		super(env,root);

		this.empty_drawable = new ColorDrawable(Color.WHITE);
	}
	
	
	@Override
	public void notifyDataSetChanged() {
		list_adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPageDestroy(int page_idx, View root) throws Throwable{
		clearBitmapPool();
	}
	
	@Override
	protected void onPageCreate(int page_idx, View root) throws Throwable {
		
		// Width comes from env.percent2px_width with 21 in landscape or 37 in portrait; height is
		// width × 0.5625, rounded, so 370 px wide gives 208 px high.
		thum_width    =     App1.isLandscape()
			? 	env.percent2px_width( 21f )  // ランドスケープ
			: 	env.percent2px_width( 37f ); // ポートレート
		thum_height = (int)(0.5f + thum_width * 0.5625f );

		View btnBack = root.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		V4Styler.setLeftImageButtonWidth(env, btnBack);

		tvTitle = (TextView)root.findViewById(R.id.tvTitle);
		V4Styler.setCenterTitlePadding(env, tvTitle);
		
		list = (ListView)root.findViewById(R.id.list);
		// selectorは透明にする
		list.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		list_adapter = new ProgramListAdapter();
		list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		list.setVerticalFadingEdgeEnabled(false);
		list.setClipChildren(false);
		list.setOnItemClickListener(this);

		// The portrait footer, as tall as getOndemandFadingPadding, is added before setAdapter;
		// its position equals program_list.length(), which onItemClick's range check ignores.
		if( ! App1.isLandscape() ){
			// 縦画面ではフッターを追加
			
			View v = new View(env.act);
			int footer_height = ((FragmentPlayer)env.fragment).getOndemandFadingPadding() ;
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(0,footer_height );
			v.setLayoutParams( lp );
			list.addFooterView(v);
		}
		
		
		list.setAdapter(list_adapter);
		reload();
	}
	/**
	 * Called last by onPageCreate, so tvTitle and list_adapter already exist when it runs.
	 */
	public void reload() {
		category = env.getUIBackend().getCurrentOndemandCategory();
		if( category == null ){
			category = new JSONObject();
		}
		program_list = category.optJSONArray("program_list");
		if( program_list == null ){
			program_list = new JSONArray();
		}
		// Each run of CR and LF characters in the name is deleted, not replaced by a space.
		tvTitle.setText( category.optString("name").replaceAll("[\\r\\n]+",""));

		// Recycles the previous category's pooled thumbnails before the adapter rebinds rows.
		clearBitmapPool();
		
		list_adapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			env.act.onBackPressed();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// The footer and any position past the list end are ignored, as are programs without a
		// link.
		if(        program_list != null
			&&   position >= 0 
			&&   position < program_list.length()
		){
			// 番組のリンクをブラウザで開く
			JSONObject program = program_list.optJSONObject(position);
			if(program != null ){
				String link = program.optString("link");
				if( ! TextUtils.isEmpty(link)){
					env.act.open_browser(link);
				}
			}
		}
	}
	
	void bindView(
		final int thum_width,
		View view,
		final ViewHolder holder, 
		int position
	){
		{
			// プールから解放される前にImageViewから参照を外す
			holder.ivImage.setImageDrawable( empty_drawable );
			holder.last_bitmap = null;
			
			// Cancels and forgets the load still pending for whatever position this recycled view
			// showed before.
			if( holder.request != null ){
				holder.request.cancel();
				holder.request = null;
			}
		}
		
		if(         position >= 0 
			&&      position < program_list.length()
		){
			JSONObject program = program_list.optJSONObject(position);
			if( program == null ){
				view.setVisibility( View.INVISIBLE );
			}else{
				view.setVisibility( View.VISIBLE );

				// 番組名
				holder.tvTitle.setText( program.optString("name", "") );

				// 番号は表示しない
				holder.tvCount.setVisibility(View.GONE);
				
				// 番組画像
				final String sozai_code = program.optString("sozai_code");
				// Programs without a sozai_code get the fallback image and no load.
				if( TextUtils.isEmpty( sozai_code) ){
					showFallbackImage(holder.ivImage,thum_width);
				}else{
					// Pool keys are the bare sozai_code, while the loader request uses "p"
					// followed by the code.
					Bitmap b = findBitmapFromPool( sozai_code );
					if( b != null ){
						holder.last_bitmap = b;
						holder.ivImage.setImageBitmap( b );
					}else{
						
						holder.request = env.getUIBackend().program_image_loader.addRequest(thum_width, thum_height,"p"+sozai_code,new LoadCallback() {
							@Override
							public void onError(int subject_id) {
								holder.request = null;
								// Results arriving after the page is destroyed are dropped, since
								// onPageDestroy has already emptied the pool.
								if(isPageDestroyed()) return;
								showFallbackImage(holder.ivImage,thum_width);
							}
							
							@Override
							public void onDataLoaded(LoadResult result) {
								holder.request = null;
								if(isPageDestroyed()) return;
								// Trims before decoding so unreferenced Bitmaps are recycled
								// before another is allocated; saveBitmapPool trims again after
								// adding.
								dietPool();
								Bitmap b =ProgramImageLoader.decode(result);
								if(b!=null){
									holder.last_bitmap = b;
									holder.ivImage.setImageBitmap(b);
									saveBitmapPool(b,sozai_code);
								}else{
									log.d("image decode failed. %s",result.error);
								}
							}
						});
						
					}
				}
			}
		}else{
			// 範囲外は表示しない
			view.setVisibility( View.INVISIBLE );
		}
	}
	
	private void showFallbackImage(ImageView ivImage,int thum_width) {
		ivImage.setImageResource( ActRoot.getProgramFallbackImageId(-1,thum_width));
	}

	class ProgramListAdapter extends BaseAdapter{
		LayoutInflater inflater = env.act.getLayoutInflater();
		
		@Override
		public int getCount() {
			// Counts programs only; the portrait footer is added by ListView on top of this.
			return program_list == null ? 0 : program_list.length();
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
				view = inflater.inflate(App1.pl_int( R.layout.lv_ondemand_program_list,R.layout.y_lv_ondemand_program_list),parent,false);
				view.setTag(holder);

				holder.ivImage = (ImageView)view.findViewById(R.id.ivImage);
				holder.tvTitle = (TextView)view.findViewById(R.id.tvTitle);
				holder.tvCount = (TextView)view.findViewById(R.id.tvCount);
			}
			{
				// Every getView resets the thumbnail size, so each recycled row uses the current
				// thum_width and thum_height.
				ViewGroup.LayoutParams lp = holder.ivImage.getLayoutParams();
				lp.width = thum_width;
				lp.height = thum_height;
			}
			bindView(thum_width,view,holder,position);
			return view;
		}
	}

	/**
	 * Per-row state kept in the view's tag; request is the pending image load, and last_bitmap
	 * lets the pool see which Bitmaps are on screen.
	 */
	static class  ViewHolder{
		ImageView ivImage;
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
	 * Views are detached first because drawing a recycled Bitmap throws; afterwards every
	 * thumbnail must be loaded again.
	 */
	@Override
	public void clearBitmapPool() {
		// 表示中の全ImageView から参照をはがす
		ViewGroupTraverser.traverse( list, new ViewGroupTraverser.Callback() {
			@Override
			public void onView(View v) {
				Object tag = v.getTag();
				if(tag instanceof ViewHolder){
					ViewHolder holder = (ViewHolder)tag;
					if( holder.last_bitmap != null ){
						holder.ivImage.setImageDrawable( empty_drawable );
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
		// Allows one and a half times the visible rows plus four: 6 children give 6 + 3 + 4 = 13,
		// so a 14th Bitmap triggers a trim down toward 6.
		int limit = list.getChildCount();
		limit += (limit>>1) + 4;
		if( n > limit ){
			for(DecodedBitmapPool item : bitmap_pool){
				item.ref_count = 0; // ref count init
			}
			ViewGroupTraverser.traverse( list, new ViewGroupTraverser.Callback() {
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
				// limit; entries still shown by a visible row are skipped, so the pool can stay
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
