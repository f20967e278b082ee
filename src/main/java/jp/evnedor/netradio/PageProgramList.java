/*
 * Shows one page of a program list. When the page is created, it asks the shared program list
 * loader for the programs of the parent fragment's area, station and page date, and the loader
 * callback hands the result to show_data. show_data either shows a loading or error message, or
 * fills ProgramListAdapter, finds the program airing at the current pseudo time and scrolls to it
 * or to the position the parent saved. save stores the first visible row for each page, and
 * tapping a row opens that program's detail page.
 */
package jp.evnedor.netradio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import jp.galdenia.util.LogCategory;
import jp.evnedor.netradio.loader.LoadCallback;
import jp.evnedor.netradio.loader.LoadRequest;
import jp.evnedor.netradio.loader.LoadResult;
import jp.evnedor.netradio.loader.ProgramListLoader;
import jp.evnedor.netradio.view.ProgramListTimeView;

public class PageProgramList
extends PagerAdapterProgramList.PageViewHolder
implements AdapterView.OnItemClickListener
{
	static final LogCategory log = new LogCategory("RrProgramListPage");
	static final boolean DEBUG_SCROLL_POSITION = false;

	TextView tvError;
	ListView list;
	ProgramListAdapter adapter;
	int page_idx;

	LoadRequest last_request;
	boolean bScrollApplied = false;
	
	
	/**
	 * Results that arrive after the page is destroyed are dropped, so a late load never touches
	 * its views; an error shows the load-error text.
	 */
	final LoadCallback loader_callback = new LoadCallback() {
		@Override
		public void onError(int errorEventType)
		{
			if( !isPageDestroyed() ){
				show_data(null,false);
			}
		}
		@Override
		public void onDataLoaded(LoadResult src)
		{
			if( !isPageDestroyed() ){
				ArrayList<RadiruProgram> list = ProgramListLoader.castResult(src);
				show_data(list,false);
			}
		}
	};

	public PageProgramList(
		RadiruFragmentEnv env
		,View root
	){
		super(env,root);

		this.tvError = (TextView)root.findViewById(R.id.tvError);
		this.list = (ListView)root.findViewById(R.id.list);
		V4Styler.setScreenSidePadding(env,list);
		
		list.setAdapter( adapter = new ProgramListAdapter() );
		list.setOnItemClickListener(this);
		list.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	@Override
	protected void onPageCreate(int page_idx, View page_root)
	throws Throwable
	{
		this.page_idx = page_idx;
		// Resetting the flag lets the saved or current-program scroll apply once for this newly
		// created page.
		this.bScrollApplied = false;
		startLoading();
	}

	@Override
	protected void onPageDestroy(int page_idx, View page_root)
	throws Throwable
	{
		// Saving runs first, before cancelLoading hides the list behind the message text.
		save();
		cancelLoading();
	}

	@Override
	public void reloadData(){
		// Clearing the flag makes the reloaded list scroll again, as on its first display.
		bScrollApplied = false;
		cancelLoading();
		startLoading();
	}

	/**
	 * Cancels any request still in flight so its callback cannot land later, then leaves the error
	 * text showing until a new load finishes.
	 */
	private void cancelLoading(){
		if( last_request != null ){
			last_request.cancel();
			last_request = null;
		}
		show_data(null,false);
	}

	void startLoading(){
		show_data(null,true);

		FragmentProgramList parent = getFragmentProgramList();
		// The request is kept so cancelLoading can cancel it when the page is destroyed or
		// reloaded.
		this.last_request = env.getUIBackend().program_list_loader.addRequest(
			parent.getArea()
			,parent.getCurrentStation()
			,parent.getPageDateSpec(page_idx)
			,loader_callback
		);
	}

	
	/**
	 * A null list shows the message text (the loading text when bLoading, otherwise the load-error
	 * text) and hides the list; a non-null list, even an empty one, shows the list instead.
	 */
	void show_data(ArrayList<RadiruProgram> src_list,boolean bLoading){
		if( src_list == null ){
			// エラー表示
			tvError.setText( bLoading ? R.string.loading : R.string.error_load_program );
			tvError.setVisibility( View.VISIBLE );
			list.setVisibility( View.GONE );
		}else{
			tvError.setVisibility( View.GONE );
			list.setVisibility( View.VISIBLE );

			adapter.setList(src_list);

			if( src_list.size() == 0 ){
				
			}else{
				// 現在再生中の番組を見つけ、そこまでスクロールさせる
				current_program_index = -1;
				// Each program's start is taken as the previous program's end, except the first,
				// which uses its own time_start. Example: ends of 10:00 and 11:00 with now at
				// 10:30 give index 1, since 10:30 lies in [10:00, 11:00); a time before the first
				// start, or at or after the last end, leaves -1.
				long time_s;
				long time_e = -1;
				long now = env.getPlayStatus().getPseudoTime();
				for(int i=0;i< src_list.size();++i){
					RadiruProgram p = src_list.get(i);
					time_s = time_e;
					time_e = p.time_end;
					if( i == 0 ) time_s = p.time_start;
					if( time_s <= now && now < time_e ){
						current_program_index = i;
						break;
					}
				}
			
				// Scrolling happens only once per load cycle, so later data updates keep the
				// user's position.
				if( ! bScrollApplied ){
					bScrollApplied = true;
					// 予め保存されているスクロール位置
					FragmentProgramList parent = getFragmentProgramList();
					int page_scroll = parent.getPageScroll(page_idx);
					// A saved position of zero or more wins; otherwise the list opens three rows
					// above the airing program so earlier ones stay visible, e.g. index 5 selects
					// row 2 and index 1 clamps to row 0.
					if( page_scroll >= 0 ){
						list.setSelection(page_scroll);
					}else if( current_program_index >= 0 ){
						int index = current_program_index < 3 ? 0 : current_program_index - 3;
						list.setSelection(index);
					}
				}
			}
		}
	}

	@Override
	public void save() {
		FragmentProgramList parent = getFragmentProgramList();
		// Nothing is stored while the adapter is empty, so a page that never loaded keeps its
		// previously saved position.
		if( adapter.getCount() > 0 ){
			// 現在のスクロール位置を取得
			int page_scroll = list.getFirstVisiblePosition();
			// スクロール位置を保存
			parent.savePageScroll(this.page_idx, page_scroll);
		}
	}

	
	/**
	 * Row index of the program airing now, or -1; set by show_data and read by getView to enlarge
	 * and mark that row.
	 */
	int current_program_index = -1;
	
	/**
	 * Backs the ListView with its own copy of the programs; setList replaces the contents and
	 * notifies the view.
	 */
	class ProgramListAdapter extends BaseAdapter {
		final ArrayList<RadiruProgram> list = new ArrayList<RadiruProgram>();
		final LayoutInflater inflater = env.act.getLayoutInflater();
		
		/**
		 * The first row gets a large top padding and the last row a bottom padding; a single row
		 * gets both.
		 */
		final int pad_top_first = env.dp2px_int(108.25f);
		final int pad_top_normal = env.dp2px_int(5f);
		final int pad_bottom_normal = env.dp2px_int(0f);
		final int pad_bottom_last = env.dp2px_int(20f);
		
		public ProgramListAdapter(){
		}
		public void setList(ArrayList<RadiruProgram> src_list){
			list.clear();
			list.addAll(src_list);
			notifyDataSetChanged();
		}
		
		////////////////////////////////////
		// ListAdapter

		@Override
		public int getCount(){
			return list.size();
		}

		@Override
		public Object getItem(int position){
			return (position < 0 || position >= list.size() ? null : list.get(position));
		}

		@Override
		public long getItemId(int position){
			return 0;
		}


		////////////////////////////////////
		// BaseAdapter

		@Override
		public View getView(int position, View view, ViewGroup parent){
			ViewHolder holder;
			// Recycled rows carry their ViewHolder as the tag, so findViewById only runs when a
			// row is first inflated.
			if(view != null){
				holder = (ViewHolder)view.getTag();
			}else{
				view = inflater.inflate(
					 App1.pl_int(R.layout.lv_live_program,R.layout.y_lv_live_program)
					,null
				);
				holder = new ViewHolder();
				view.setTag(holder);
				holder.tvTitle = (TextView)view.findViewById(R.id.tvTitle);
				holder.time_view = (ProgramListTimeView)view.findViewById(R.id.time_view);
				holder.tvRebroad = view.findViewById(R.id.tvRebroad);
			}
			
			RadiruProgram item = (position < 0 || position >= list.size() ? null : list.get(position));

			view.setPadding(
				view.getPaddingLeft()
				,  position <= 0 ? pad_top_first : pad_top_normal
				,view.getPaddingRight()
				,  position >= getCount()-1 ? pad_bottom_last : pad_bottom_normal
			);


			// The airing program's row is taller, with a minimum of 76.5dp against 57dp.
			holder.tvTitle.setMinimumHeight( env.dp2px_int(current_program_index == position ? 76.5f : 57f) );
				
			if( item == null ){
				holder.tvTitle.setText("");
				holder.tvRebroad.setVisibility(View.INVISIBLE);
				holder.time_view.set( false, "", "" );
			}else{
				// Hours are taken in App1.timezone and shown on a 12-hour clock, with a separate
				// label for hours 12 and up: 13:05 shows "1:05" with that label, and 0:30 shows
				// "0:30" with the other one.
				Calendar c = Calendar.getInstance(App1.timezone);
				c.setTimeInMillis( item.time_start );
				int h = c.get(Calendar.HOUR_OF_DAY);

				holder.tvTitle.setText( item.title );
				
				
				holder.tvRebroad.setVisibility( item.isRebroad() ? View.VISIBLE : View.INVISIBLE );
				
				holder.time_view.set(
					current_program_index == position
					,String.format("%d:%02d", (h%12), c.get(Calendar.MINUTE))
					,h >= 12 ? "午後" : "午前"
				);
			}

			return view;
		}
	}

	/**
	 * Row views, found once at inflation and reused through the row's tag.
	 */
	static class ViewHolder{
		TextView tvTitle;
		ProgramListTimeView time_view;
		View tvRebroad;
	}

	////////////////////////////////////////////////////////////////

	
	@Override
	public void onItemClick(AdapterView<?> viewGroup, View view, int position, long id){
		// getItem returns null for positions outside the list, so such taps are ignored; otherwise
		// the detail page opens with this page's stream spec.
		RadiruProgram item = (RadiruProgram) adapter.getItem(position);
		if( item == null ) return;
		env.act.page_push(
			FragmentProgramDetail.create(env.context,true,item, getFragmentProgramList().getPageStreamSpec(page_idx) )
		);
	}
}
