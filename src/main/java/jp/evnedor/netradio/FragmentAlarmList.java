/*
 * Shows the saved alarms as a swipeable list, with each alarm's next time and a countdown. While
 * the fragment is resumed, a ContentObserver on the alarm content URI reruns startLoading.
 * startLoading loads every alarm off the main thread, wraps each one in an AlarmDataEx with ready
 * display strings, and hands the result to the adapter. Tapping a row opens the alarm form, and
 * swiping shows a delete button that asks for confirmation first. After a successful load,
 * proc_remain recomputes the countdowns once a minute until the fragment is paused. onViewCreated
 * must run before onResume, because it creates the observer, adapter and icons that onResume and
 * loading use.
 */
package jp.evnedor.netradio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;

import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.view.AlarmListThumbnailView;
import jp.or.evnedor.tracker.Tracker;

public class FragmentAlarmList extends RadiruFragmentBase
implements SwipeMenuCreator,SwipeMenuListView.OnMenuItemClickListener, AdapterView.OnItemClickListener, AlarmListThumbnailView.Callback {

	/**
	 * Millisecond lengths for the countdown buckets; duration_day is 24 × 3,600,000 = 86,400,000.
	 */
	static final long duration_day =  24*3600000L;
	static final long duration_hour =  3600000L;
	static final long duration_minute =  60000L;
	static final long duration_second =  1000L;

	/**
	 * Created in onViewCreated, registered in onResume and unregistered in onPause, so alarm
	 * changes trigger reloads only while the fragment is resumed.
	 */
	ContentObserver content_observer;
	AlarmListAdapter adapter;
	/**
	 * Kept so that a newer load or onDestroy can cancel the running one; a cancelled AsyncTask
	 * does not call onPostExecute, so an older result never replaces a newer list.
	 */
	AsyncTask<Void,Void,ArrayList<AlarmDataEx>> last_task;
	SwipeMenuListView listview;
	TextView tvError;
	/**
	 * Decoded in onViewCreated from the r1, r2 and fm drawables at indexes 0, 1 and 2; recycled
	 * and set to null in onDestroy.
	 */
	final Bitmap[] thumbnail_icon = new Bitmap[3];
	
	/////////////////////////////////////////////////////////
	public static FragmentAlarmList create() {
		return new FragmentAlarmList();
	}

	/////////////////////////////////////////////////////////
	// lifecycle

	@Override
	public void onResume(){
		Tracker.trackState(getClass(),null,null);
		super.onResume();
		RadiruFragmentEnv env = this.env;
		// The Runnable captures the env read at this resume.
		env.act.showFooterClose(new Runnable(){
			@Override public void run() {
				env.act.onBackPressed();
			}
		});
		
		// Passing true also reports changes to URIs below the alarm content URI, such as single
		// alarm items.
		env.cr.registerContentObserver(
			AlarmData.meta.content_uri
			, true
			, content_observer
		);
		
		startLoading();
	
	}

	@Override
	public void onPause(){
		super.onPause();
		env.cr.unregisterContentObserver( content_observer );
	}
	
	//****************************************
	// リストのクリック

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final AlarmDataEx item = (AlarmDataEx)adapter.getItem(position);
		// getItem returns null for a position outside the list, so such clicks do nothing.
		if( item == null ) return;
		openAlarmForm(item.data);
	}

	//****************************************
	// スワイプ時のメニュー
	
	@Override
	public void create(SwipeMenu menu){
		SwipeMenuItem item = new SwipeMenuItem();
		// 幅
		item.setWidth( env.dp2px_int( (float)66.75 ) ); 
		// 背景
		item.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.v502_btn_bg_alarm_list_delete));
		
		// 削除ボタンにタイトル文字列を設定
		item.setTitle( env.getString(R.string.delete) );
		item.setTitleSize(env.dp2px_int((float)14.25));
		item.setTitleColor(Color.WHITE);
		menu.addMenuItem(item);
	}

	// スワイプのクリック
	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		final AlarmDataEx item = (AlarmDataEx)adapter.getItem(position);
		if( item != null ){
			openDeleteDialog( item.data );
		}
		return false;
	}

	//****************************************
	// サムネイル用のアイコン

	@Override
	public Bitmap getAlarmListThumbnailIcon(int kind){
		// kind indexes the array directly, so it must be 0 to 2; after onDestroy every entry is
		// null.
		return thumbnail_icon[kind];
	}
	
	/////////////////////////////////////////////////////////
	// Override Of Fragment

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(App1.pl_int(R.layout.frag_alarm_list,R.layout.y_frag_alarm_list),container,false);
	}

	@Override
	public void onViewCreated(View view ,Bundle savedInstanceState){
		super.onViewCreated(view ,savedInstanceState);

		content_observer = new ContentObserver(env.handler) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				log.d("ContentObserver#onChange");
				startLoading();
			}
		};
		
		// リストを配置
		this.listview = view.findViewById(R.id.list);
		this.tvError = view.findViewById(R.id.tvError);

		// listviewにアダプタとスワイプメニューを設定
		this.adapter = new AlarmListAdapter();
		this.listview.setAdapter( this.adapter );
		this.listview.setMenuCreator( this );
		this.listview.setOnMenuItemClickListener( this );
		this.listview.setOnItemClickListener(this);
		
		this.thumbnail_icon[0] = BitmapFactory.decodeResource(getResources(),App1.pl_int(R.drawable.grey_alarm_r1,R.drawable.y_grey_alarm_r1));
		this.thumbnail_icon[1] = BitmapFactory.decodeResource(getResources(),App1.pl_int(R.drawable.grey_alarm_r2,R.drawable.y_grey_alarm_r2));
		this.thumbnail_icon[2] = BitmapFactory.decodeResource(getResources(),App1.pl_int(R.drawable.grey_alarm_fm,R.drawable.y_grey_alarm_fm));
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if( last_task != null ) last_task.cancel(true);
		for( int i =0,ie=thumbnail_icon.length;i<ie;++i){
			if( thumbnail_icon[i] == null ) continue;
			thumbnail_icon[i].recycle();
			thumbnail_icon[i] = null;
		}
	}
	
	/////////////////////////////////////////////////////////

	// ロードを開始
	public void startLoading(){
		// Returns when the view is gone, because listview and tvError are used below and by the
		// result handler.
		if(! hasView ) return;
		// 前のタスクが実行中かもしれないので止める
		if( last_task != null ) last_task.cancel(true);
		// 非同期でロードを開始
		showError(env.getString(R.string.loading));
		last_task = new AsyncTask<Void,Void,ArrayList<AlarmDataEx>>() {
			@Override
			protected ArrayList<AlarmDataEx> doInBackground(Void... params) {
				ArrayList<AlarmData> list = AlarmData.loadAll(env.cr);
				if( list == null ) return null;
				final ArrayList<AlarmDataEx> result = new ArrayList<AlarmDataEx>(list.size());
				long now = System.currentTimeMillis();
				for(AlarmData data : list) {
					try {
						AlarmDataEx item = new AlarmDataEx();
						// The item is added before its fields are set, so if computing the times
						// throws, it stays in the list with only the fields filled so far; the
						// exception is only printed.
						result.add(item);
						item.data = data;
						item.updateNextAlarm(now);
						item.updateTimeRemain(now);
					} catch(Throwable ex) {
						ex.printStackTrace();
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(final ArrayList<AlarmDataEx> result) {
				super.onPostExecute(result);
				if( ! hasView ) return; // 画面が終了していたらリスト更新の必要はない
				// null means loadAll returned null and shows a read error; an empty list shows the
				// empty message; in both cases the list stays hidden.
				if(result == null ){
					showError(env.getString(R.string.alarm_read_error));
				}else
				if( result.size() == 0 ){
					showError(env.getString(R.string.alarm_empty));
				}else{
					listview.setVisibility(View.VISIBLE);
					tvError.setVisibility(View.GONE);
					adapter.setList(result);
					// Starts the minute-by-minute countdown refresh; this first run recomputes the
					// values right away and schedules the next run.
					proc_remain.run();
				}
			}
		};
		last_task.execute();
	}

	//**********************************************

	void openAlarmForm(AlarmData data ){
		env.act.page_push(FragmentAlarmForm.create(AlarmData.meta.getItemURI(data.id).toString()));
	}

	void openDeleteDialog(final AlarmData data){
		env.act.openDialog(new AlertDialog.Builder(env.act)
				.setCancelable(true)
				.setMessage(env.getString(R.string.alarm_delete_warning,data.title))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// The list is not changed here; it reloads only when the observer sees the
						// alarm content change and calls startLoading.
						data.delete(env.context,true);
					}
				})
				.create()
		);
	}

	// リストに何かエラー系のメッセージを出すときに使う
	void showError(String msg){
		listview.setVisibility(View.GONE);
		tvError.setVisibility(View.VISIBLE);
		tvError.setText(msg);
	}

	//**********************************************

	static String formatNextAlarm(long nextAlarm ) {
		// Start and end are the same instant, so only the date and start-time parts of the
		// formatted range are used, joined by a space.
		final RadiruProgram.TimeRangeStrings range = RadiruProgram.formatTimeRange(nextAlarm, nextAlarm, RadiruProgram.FORMAT_WITH_WEEKDAY);
		return range.date + " " + range.timeStart;
	}


	//**********************************************

	// リスト項目用データ
	static class AlarmDataEx {
		AlarmData data;
		long next_alarm;
		String next_alarm_str;
		String remain;
		/**
		 * Reused by updateTimeRemain and cleared at the start of each call.
		 */
		final StringBuilder sb = new StringBuilder();
		void updateNextAlarm(long now_ms){
			this.next_alarm =  data.getAlarmTime(now_ms,false,true);
			// When getAlarmTime returns Long.MAX_VALUE, the time shows as "?" and updateTimeRemain
			// leaves the countdown empty.
			if( next_alarm == Long.MAX_VALUE ){
				next_alarm_str = "?";
			}else{
				next_alarm_str = formatNextAlarm(next_alarm);

			}
					
		}
		void updateTimeRemain( long now_ms ){
			if( this.next_alarm == Long.MAX_VALUE ){
				this.remain = "";
				return;
			}
			// Example: an alarm 90 minutes away gives ms = 5,400,000, which is at least an hour
			// but under a day, so the text is "(1時間後)". Division truncates, so 119 minutes also
			// shows 1 hour. Anything under 10 minutes shows "まもなく開始", and an alarm at or before
			// now shows nothing.
			long ms = next_alarm - now_ms;
			if( ms <= 0L ) {
				this.remain ="";
				return;
			}
			sb.replace( 0, sb.length(), "");
			sb.append('(');
			if( ms < 10*duration_minute ){
				sb.append("まもなく開始");
			}else
			if( ms < duration_hour ){
				sb.append(String.format("%s分後", ms/duration_minute));
			}else
			if( ms < duration_day ){
				sb.append(String.format("%s時間後", ms/duration_hour));
			}else{
				sb.append(String.format("%s日後", ms/duration_day));
			}
			sb.append(')');
			this.remain = sb.toString();
		}
	}

	//**********************************************
	
	static class ViewHolder {
		final AlarmListThumbnailView ivThumbnail;
		final TextView tvTitle;
		final TextView tvTime;
		final TextView tvTimeRemain;
		final TextView tvAutoPlay;

		public ViewHolder(View root){
			// Tagging the root lets getView get this holder back when the row view is recycled.
			root.setTag(this);
			this.ivThumbnail = root.findViewById(R.id.ivThumbnail);
			this.tvTitle = root.findViewById(R.id.tvTitle);
			this.tvTime =  root.findViewById(R.id.tvTime);
			this.tvTimeRemain =  root.findViewById(R.id.tvTimeRemain);
			this.tvAutoPlay =  root.findViewById(R.id.tvAutoPlay);
		}

		private void bindData(RadiruFragmentEnv env, AlarmDataEx item_ex, View root){
			// Positions outside the list bind null and produce a blank row with no auto-play mark.
			if(item_ex == null ){
				ivThumbnail.setStream(0,null,null);
				tvTitle.setText("");
				tvTime.setText("");
				tvTimeRemain.setText("");
				tvAutoPlay.setVisibility(View.GONE);
				root.setContentDescription("");
				return;

			}

			AlarmData data = item_ex.data;
			final RadiruStation station = RadiruStation.findFromAlarmID( data.station_id);
			RadiruArea area = RadiruConfig.findAreaCached( env.context, data.area_id);
			
			// env.fragment must be this FragmentAlarmList, which supplies the thumbnail icons
			// through getAlarmListThumbnailIcon.
			ivThumbnail.setStream(station.index, area.name, (FragmentAlarmList)env.fragment );
			tvTitle.setText( data.title );
			tvTime.setText( item_ex.next_alarm_str );
			tvTimeRemain.setText( item_ex.remain );
			tvAutoPlay.setVisibility( data.autoplay==1 ? View.VISIBLE : View.GONE);
			
			// Spoken description: for R2 stations the area name is left out; for other stations it
			// follows the station reading in parentheses.
			root.setContentDescription(
				(station.isR2() ? station.name_read : station.name_read+"("+area.name+")")
				+"、"+data.title
				+"、"+item_ex.next_alarm_str
				+"、"+item_ex.remain
				+( data.autoplay==1 ? "、自動再生あり" : "")
			);
		}
	}

	//**********************************************
	
	class AlarmListAdapter extends BaseAdapter {
		final ArrayList<AlarmDataEx> list = new ArrayList<>();
		
		/**
		 * Copies the entries into the adapter's own list, so later changes to the passed list do
		 * not reach the adapter.
		 */
		public void setList(ArrayList<AlarmDataEx> list){
			this.list.clear();
			this.list.addAll(list);
			notifyDataSetChanged();
		}

		@Override public int getCount() { return list.size(); }
		/**
		 * Every row reports id 0; clicks and swipes use the position instead.
		 */
		@Override public long getItemId(int position) { return 0; }
		
		@Override public Object getItem(final int position) {
			return (position >=0 && position<list.size() ? list.get(position):null);
		} 
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final AlarmDataEx item  = (position >=0 && position<list.size() ? list.get(position):null);
			if(view==null){
				view = env.act.getLayoutInflater().inflate(R.layout.lv_alarm_list, parent, false);
				new ViewHolder(view).bindData(env,item,view);
			}else{
				((ViewHolder)view.getTag()).bindData(env,item,view);
			}
			return view;
		}

		/**
		 * Recomputes the next time and the countdown for every row from the same "now", then
		 * redraws.
		 */
		public void updateRemain(){
			long now = System.currentTimeMillis();
			for( AlarmDataEx item_ex : list ){
				item_ex.updateNextAlarm(now);
				item_ex.updateTimeRemain(now);
			}
			notifyDataSetChanged();
		}
		
	}

	//**********************************************
	// 残り時間用タイマー

	final Runnable proc_remain = new Runnable() {
		@Override
		public void run() {
			// Ends the cycle once the fragment is no longer resumed; a later successful load
			// starts it again.
			if( ! isResumed() ) return;
			if(adapter!=null){
				adapter.updateRemain();
				// Reposts itself every 60,000 ms on env.handler.
				env.handler.postDelayed(proc_remain,duration_minute);
			}
		}
	};


	/////////////////////////////////////////////////////////////////////////////
	// トラッキング
	
	@Override
	public String getScreenName() {
		return "予約一覧画面";
	}
}
