/*
 * Shows a scrollable program schedule for one station and one day, with station tabs, day
 * navigation, a reload button and a listen button. Changing the station, the day or the reception
 * area, or pressing reload, goes through reload(), which clamps the date, repaints the bars and
 * replaces any pending list request; the result then arrives in show_data(), which fills the
 * adapter and scrolls once. Each row's image is loaded on demand into a small LRU pool of decoded
 * bitmaps. The pool is trimmed while rows scroll and fully recycled in onDestroy. While resumed,
 * the playback area is polled every second, and a change triggers a reload.
 */
package jp.evnedor.netradio;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;

import jp.galdenia.util.UIUtil;
import jp.galdenia.view.ViewGroupTraverser;
import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.RadiruStreamSpec;
import jp.evnedor.netradio.drawable.StateAlphaDrawable;
import jp.evnedor.netradio.loader.LoadCallback;
import jp.evnedor.netradio.loader.LoadRequest;
import jp.evnedor.netradio.loader.LoadResult;
import jp.evnedor.netradio.loader.ProgramImageLoader;
import jp.evnedor.netradio.loader.ProgramListLoader;
import jp.evnedor.netradio.view.CompoundCenteredTextView;
import jp.evnedor.netradio.view.LinearLayoutEx;
import jp.evnedor.netradio.view.OnSizeChangedListener;
import jp.evnedor.netradio.view.ProgramListDateTextView;
import jp.evnedor.netradio.view.ProgramListListenButton;
import jp.evnedor.netradio.view.ProgramListStationButton;
import jp.evnedor.netradio.view.ProgramListTimeView;
import jp.or.evnedor.tracker.Tracker;

public class FragmentProgramList extends RadiruFragmentBase implements
	View.OnClickListener
{
	final static boolean DEBUG_SCROLL_POSITION = false;
	final static boolean DEBUG_BITMAP_LOADING = false;

	static final String ARG_STATION_INDEX = "station_index";
	static final String ARG_DATE = "date";
	
	static final String STATE_STATION_INDEX = "station_index";
	static final String STATE_DATE = "date";
	static final String STATE_PAGE_SCROLL = "page_scroll";

	/**
	 * The station index and start time go into the arguments bundle, and onCreate reads them back
	 * on a fresh start. A saved instance state takes precedence over them.
	 */
	public static FragmentProgramList create(int station_index,long now){
		Bundle args = new Bundle();
		args.putInt(ARG_STATION_INDEX, station_index);
		args.putLong(ARG_DATE, now);
		FragmentProgramList f = new FragmentProgramList();
		f.setArguments(args);
		return f;
	}

	@Override public String getScreenName(){
		return "番組表画面";
	}

	/**
	 * Ids of every clickable control. onViewCreated attaches this fragment as the click listener
	 * to each id, onDestroy detaches them, and onClick switches on the same ids.
	 */
	static final int[] button_list = new int[]{
		R.id.btnR1
		,R.id.btnR2
		,R.id.btnFM
		,R.id.btnDatePrev
		,R.id.btnDateToday
		,R.id.btnDateNext
		,R.id.btnReload
		,R.id.btnListen	
	};
	View llStationBar;
	ImageView ivStationCorner1;
	ImageView ivStationCorner2;
	ImageView ivStationCorner3;
	ImageView ivStationCorner4;
	
	View llDateBar;
	ProgramListDateTextView tvDate;
	CompoundCenteredTextView btnDatePrev;
	CompoundCenteredTextView btnDateToday;
	CompoundCenteredTextView btnDateNext;
	View btnReload;

	ListView list;
	TextView tvError;
	View llListenBar;
	ProgramListListenButton btnListen;

	LinearLayoutEx viewRoot;
	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		
		// The area is captured here so that proc_checkAreaChange can later detect a change by
		// comparing against it.
		area = env.getPlayStatus().getStreamSpec(getContext()).area;
		
		// A restored instance keeps its saved scroll row. A fresh one has no scroll row, so the
		// first loaded list scrolls near the program on air.
		if( savedInstanceState != null ){
			current_station = RadiruStation.get( savedInstanceState.getInt(STATE_STATION_INDEX) );
			date = savedInstanceState.getLong(STATE_DATE);
			page_scroll = savedInstanceState.getInt(STATE_PAGE_SCROLL);
		}else{
			this.current_station = RadiruStation.get( args.getInt(ARG_STATION_INDEX) );
			this.date = args.getLong(ARG_DATE);
			long now = env.getPlayStatus().getPseudoTime();
			// A start time earlier than the current playback time is moved forward to that time,
			// so a fresh list never opens on a past day.
			if( this.date < now ) this.date = now;
			resetPageScroll();
		}
	}
		
	@Override public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// The current first visible row is captured before saving, so a recreated fragment reopens
		// at the same place.
		this.saveScrollPosition();
		outState.putInt(STATE_STATION_INDEX, current_station.index );
		outState.putLong(STATE_DATE,date);
		outState.putInt(STATE_PAGE_SCROLL,page_scroll);
	}

	@Override public View onCreateView(
		LayoutInflater inflater
		,ViewGroup container
		,Bundle savedInstanceState
	){
		return inflater.inflate(
			R.layout.frag_program_list
			,container
			,false
		);
	}
	@Override public void onViewCreated(View view,Bundle savedInstanceState){
		super.onViewCreated(view,savedInstanceState);
			
		this.llStationBar = view.findViewById(R.id.llStationBar);
		this.ivStationCorner1 = (ImageView)view.findViewById(R.id.ivStationCorner1);
		this.ivStationCorner2 = (ImageView)view.findViewById(R.id.ivStationCorner2);
		this.ivStationCorner3 = (ImageView)view.findViewById(R.id.ivStationCorner3);
		this.ivStationCorner4 = (ImageView)view.findViewById(R.id.ivStationCorner4);
		this.btnStation[0] = (ProgramListStationButton)(view.findViewById(R.id.btnR1));
		this.btnStation[1] = (ProgramListStationButton)(view.findViewById(R.id.btnR2));
		this.btnStation[2] = (ProgramListStationButton)(view.findViewById(R.id.btnFM));

		this.llDateBar = view.findViewById(R.id.llDateBar);
		this.tvDate = (ProgramListDateTextView)(view.findViewById(R.id.tvDate));
		this.btnDatePrev = (CompoundCenteredTextView)view.findViewById(R.id.btnDatePrev);
		this.btnDateToday = (CompoundCenteredTextView)view.findViewById(R.id.btnDateToday);
		this.btnDateNext = (CompoundCenteredTextView)view.findViewById(R.id.btnDateNext);
		this.btnReload = view.findViewById(R.id.btnReload);
		this.list = (ListView)(view.findViewById(R.id.list));
		this.tvError = (TextView)(view.findViewById(R.id.tvError));
		this.llListenBar = view.findViewById(R.id.llListenBar);
		this.btnListen = (ProgramListListenButton)(view.findViewById(R.id.btnListen));
		
		// The root is taken as the station bar's parent, which the layout must make a
		// LinearLayoutEx. Its size callback drives the padding and height adjustments in
		// proc_size_changed.
		viewRoot = (LinearLayoutEx)llStationBar.getParent();
		viewRoot.setOnSizeChangedListener(this.size_change_listener);
		
		for(int id_btn : button_list){
			View button = view.findViewById(id_btn);
			if( button != null ) button.setOnClickListener(this);
		}
		adapter = new ProgramListAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);
		list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		setDateButton(this.btnDatePrev,"前の日",R.drawable.v5_prog_arr_l,0);
		setDateButton(this.btnDateNext,"次の日",0,R.drawable.v5_prog_arr_r);
		setDateButton(this.btnDateToday,"今日",0,0);
		
		// Resetting this forces showStation to repaint the colours onto the freshly inflated
		// views, even when the station is unchanged.
		last_station_color = -1;
		env.addEventListener(play_listener);
		this.reload();

	}
	/**
	 * Buttons without icons get 16dp side padding, and buttons with an icon get 8dp. The 4dp gap
	 * between icon and text is only set when an icon is present.
	 */
	void setDateButton(CompoundCenteredTextView view,String label,int image_left,int image_right){
		int pad = env.dp2px_int((image_left==0&&image_right==0)?16f:8f);
		view.setPadding(pad,0,pad,0);
		view.setText(label,ContextCompat.getColorStateList(getContext(),R.color.v5_button_footer_close),env.dp2px(13f));
		view.setContentDescription(label + "ボタン");
		int spacing = env.dp2px_int(4f);
		if( image_left != 0 ){
			view.setSpacing(spacing);
			view.setImageLeft(new StateAlphaDrawable(getResources(),image_left));
		}
		if( image_right != 0 ){
			view.setSpacing(spacing);
			view.setImageRight(new StateAlphaDrawable(getResources(),image_right));
		}	
	}
			
	@Override public void onDestroy(){
		super.onDestroy();
		// Any pending list request is cancelled. The empty message is shown only while viewRoot is
		// still set.
		this.cancelLoading("");
		env.removeEventListener( play_listener );
		
		// viewRoot is non-null only after onViewCreated ran, and it is cleared at the end of this
		// block, so the teardown of views and bitmaps runs at most once.
		if( viewRoot != null ){
			clearBitmapPool();
			
			for(int id_btn : button_list){
				View btn = viewRoot.findViewById(id_btn);
				if( btn != null ) btn.setOnClickListener(null);
			}
			for( ProgramListStationButton b : btnStation){
				b.reset();
			}
			btnListen.reset();
			viewRoot = null;
		}
	}

	/**
	 * Playback changes can change whether the listen button refers to the current stream, move the
	 * pseudo time that the date bounds depend on, or change the area. All three are refreshed
	 * here.
	 */
	final RadiruFragmentEnv.Callback play_listener = new RadiruFragmentEnv.Callback(){
		@Override public void onPlayStatusChanged(PlayStatus status,boolean play_changed){
			showListenButton();
			showDate();
			proc_checkAreaChange.run();
		}
		@Override public void onEvent(int event)	{
		}
	};

	@Override public void onResume(){
		Tracker.trackState(this.getClass(),null,null);
		super.onResume();
		env.act.showFooterMenu(R.id.btnFooterProgram);		
		showListenButton();
		showDate();
		proc_checkAreaChange.run();
	}
	/**
	 * Polls the playback area once per second while the fragment is resumed. Removing pending
	 * posts first keeps a single chain alive, even though both onResume and play_listener call
	 * run() directly. On a change, the station tabs are refreshed, the scroll row is dropped, and
	 * the list is reloaded for the new area.
	 */
	final Runnable proc_checkAreaChange = new Runnable(){
		@Override public void run(){
			env.handler.removeCallbacks(this);
			if( isResumed() ){
				env.handler.postDelayed(this, 1000L);
				RadiruArea area = env.getPlayStatus().getStreamSpec(getContext()).area;
				if( ! area.equals(FragmentProgramList.this.area) ){
					FragmentProgramList.this.area = area;
					FragmentProgramList.this.showStation();
					FragmentProgramList.this.resetPageScroll();
					FragmentProgramList.this.reload();
				}
				
			}
		}
	};
	@Override public void onPause(){
		// Stops the area polling chain, which would otherwise keep reposting itself.
		env.handler.removeCallbacks(this.proc_checkAreaChange);
		saveScrollPosition();
		super.onPause();
	}
	
	RadiruArea area;
	RadiruStation current_station;
	long date;
	/**
	 * First visible row to restore, or -1 when the list should instead scroll to the program on
	 * air.
	 */
	int page_scroll = -1;
	ProgramListAdapter adapter;
	/**
	 * Sized from the station list, but onViewCreated fills only slots 0 to 2, and showStation,
	 * showArea and onDestroy assume those three.
	 */
	final ProgramListStationButton[] btnStation = new ProgramListStationButton[RadiruStation.STATION_LIST.length];
	
	void showArea(){
		// The area name is wrapped in full-width brackets, or the brackets stay empty when there
		// is no area. This tag is given to the first and third station buttons, and the second
		// receives null.
		String area_string = String.format("［%s］",(this.area != null ? this.area.name : ""));
		btnStation[0].setData(
			R.drawable.v5_common_l_r1
			,R.drawable.v502_btn_bg_player_station_r1
			,RadiruStation.get(RadiruStation.INDEX_R1).name
			,RadiruStation.get(RadiruStation.INDEX_R1).name_read
			,area_string
		);
		btnStation[1].setData(
			R.drawable.v5_common_l_r2
			,R.drawable.v502_btn_bg_player_station_r2
			,RadiruStation.get(RadiruStation.INDEX_R2).name
			,RadiruStation.get(RadiruStation.INDEX_R2).name_read
			,null
		);
		btnStation[2].setData(
			R.drawable.v5_common_l_fm
			,R.drawable.v502_btn_bg_player_station_fm
			,RadiruStation.get(RadiruStation.INDEX_FM).name
			,RadiruStation.get(RadiruStation.INDEX_FM).name_read
			,area_string
		);
	}
	void showListenButton(){
		float text_size = env.dp2px(16f);
		PlayStatus playStatus = env.getPlayStatus();
		// The caption switches to its "current" form only when something is playing and it is this
		// same station. A paused or different station uses the other caption.
		boolean is_current = playStatus.is_playing && current_station.equals( playStatus.getStation() );
		this.btnListen.setText(
			text_size
			,current_station.getListenButtonCaption(this.area,is_current)
		);
		this.btnListen.setContentDescription(
			current_station.getListenButtonCaptionRead(this.area,is_current)
		);
	}
	
	/**
	 * Keeps the date within today to today plus six days (6*24*60*60000 ms = 518,400,000 ms).
	 * Comparison is done on the strings from ProgramListLoader.formatDateParam, so only the part
	 * that format keeps matters. A day before today becomes now, a day after the limit becomes the
	 * limit, and true reports that the date was moved.
	 */
	boolean clipDate(){
		long now = env.getPlayStatus().getPseudoTime();
		String now_string = ProgramListLoader.formatDateParam( now );
		long limit = now + 6*24*60*60000L;
		String limit_string = ProgramListLoader.formatDateParam( limit );
		String target_date_string = ProgramListLoader.formatDateParam(this.date);
		if( now_string.compareTo( target_date_string ) > 0 ){
			this.date = now;
			return true;
		}else if( target_date_string.compareTo( limit_string ) > 0 ){
			this.date = limit;
			return true;
		}
		return false;
	}
	
	void showDate(){
		long now = env.getPlayStatus().getPseudoTime();
		String now_string = ProgramListLoader.formatDateParam( now );
		long limit = now + 6*24*60*60000L;
		String limit_string = ProgramListLoader.formatDateParam( limit );
		String target_date_string = ProgramListLoader.formatDateParam(this.date);
		// Using the same bounds as clipDate, Prev is enabled only after today, Next only before
		// the last allowed day, and Today only when another day is shown.
		this.btnDatePrev.setEnabled( now_string.compareTo( target_date_string ) < 0 );
		this.btnDateNext.setEnabled( target_date_string.compareTo( limit_string ) < 0 );
		this.btnDateToday.setEnabled( ! target_date_string.equals( now_string ) );
		
		setDateTextView();
	}
	
	/**
	 * Choosing a new station or day drops the saved scroll row, so the new list scrolls near the
	 * program on air instead.
	 */
	private void selectStation(int station_index){
		this.current_station = RadiruStation.get( station_index );
		this.resetPageScroll();
		reload();
	}
	
	private void selectDate(long date){
		this.date = date;
		this.resetPageScroll();
		reload();
	}
	
	@Override public void onClick(View v){
		switch( v.getId() ){
		
		case R.id.btnR1:
			// Tapping the station already shown does nothing, which avoids a needless reload and
			// scroll reset.
			if( this.current_station == null || this.current_station.index != RadiruStation.INDEX_R1 ){
				selectStation(RadiruStation.INDEX_R1);
			}
			break;
		case R.id.btnR2:
			if( this.current_station == null || this.current_station.index != RadiruStation.INDEX_R2 ){
				selectStation(RadiruStation.INDEX_R2);
			}
			break;
		case R.id.btnFM:
			if( this.current_station == null || this.current_station.index != RadiruStation.INDEX_FM ){
				selectStation(RadiruStation.INDEX_FM);
			}
			break;

		case R.id.btnDatePrev:
			// Prev and Next shift by exactly 24*3600000 ms = 86,400,000 ms. reload then clamps the
			// result through clipDate.
			selectDate(date - 24*3600000L);
			break;
		case R.id.btnDateToday:
			selectDate(env.getPlayStatus().getPseudoTime());
			break;
		case R.id.btnDateNext:
			selectDate(date + 24*3600000L);
			break;
		
		case R.id.btnReload:
			// The loader cache is cleared first, so the following request fetches fresh data
			// instead of a cached list.
			env.getUIBackend().program_list_loader.clearCache();
			this.resetPageScroll();
			reload();
			break;
		case R.id.btnListen:
			env.act.openPlayer(new RadiruStreamSpec(this.area,this.current_station),true,false,true);
			break;

		}
	}
	
	/**
	 * The four date-bar background sets and listen_bg are indexed by station index 0 to 2, and
	 * showStation picks one entry from each.
	 */
	final static int[] date_bg_1 = new int[]{
		R.drawable.v502_btn_bg_program_list_date_r1_1
		,R.drawable.v502_btn_bg_program_list_date_r2_1
		,R.drawable.v502_btn_bg_program_list_date_fm_1
	};
	final static int[] date_bg_2 = new int[]{
		R.drawable.v502_btn_bg_program_list_date_r1_2
		,R.drawable.v502_btn_bg_program_list_date_r2_2
		,R.drawable.v502_btn_bg_program_list_date_fm_2
	};
	final static int[] date_bg_3 = new int[]{
		R.drawable.v502_btn_bg_program_list_date_r1_3
		,R.drawable.v502_btn_bg_program_list_date_r2_3
		,R.drawable.v502_btn_bg_program_list_date_fm_3
	};
	final static int[] date_bg_4 = new int[] {
		R.drawable.v502_btn_bg_program_list_date_r1_4
		,R.drawable.v502_btn_bg_program_list_date_r2_4
		,R.drawable.v502_btn_bg_program_list_date_fm_4
	};
	final static int[] listen_bg = new int[]{
		R.drawable.v502_btn_bg_program_list_listen_r1
		,R.drawable.v502_btn_bg_program_list_listen_r2
		,R.drawable.v502_btn_bg_program_list_listen_fm
	};
	
	/**
	 * Index of the station whose colours were last applied, or -1 after a new view, so showStation
	 * can skip repainting.
	 */
	int last_station_color = -1;
	void showStation(){
		int idx = this.current_station.index;
		if( last_station_color == idx ) return;
		last_station_color = idx;
		for(int i=0;i<3;++i){
			this.btnStation[i].setSelected(last_station_color == i);
		}
		// The four corner images frame the selected tab: station i uses corner i+1 for its left
		// edge and corner i+2 for its right edge. For example, index 1 sets corner 2 to its left
		// image and corner 3 to its right image, while corners 1 and 4 show the empty corner.
		this.ivStationCorner1.setImageResource( idx == 0 ? R.drawable.v5_r1_b_l :  R.drawable.v5_corner_empty );
		this.ivStationCorner2.setImageResource( idx == 0 ? R.drawable.v5_r1_b_r : idx == 1 ? R.drawable.v5_r2_b_l : R.drawable.v5_corner_empty);
		this.ivStationCorner3.setImageResource( idx == 1 ? R.drawable.v5_r2_b_r : idx == 2 ? R.drawable.v5_fm_b_l : R.drawable.v5_corner_empty );
		this.ivStationCorner4.setImageResource( idx == 2 ? R.drawable.v5_fm_b_r : R.drawable.v5_corner_empty );
		tvDate.setBackgroundResource( date_bg_1[idx] );
		btnDatePrev.setBackgroundResource( date_bg_4[idx] );
		btnDateToday.setBackgroundResource( date_bg_3[idx] );
		btnDateNext.setBackgroundResource( date_bg_2[idx] );
		btnReload.setBackgroundResource( date_bg_1[idx] );
		
		// The V5Style colour tables are read at idx + 1 because slot 0 is separate from the three
		// stations. bindView likewise uses slot 0 of the row background table for rows that are
		// not on air.
		llListenBar.setBackgroundColor( V5Style.station_color_dark[idx + 1] );
		btnListen.setBackgroundResource( listen_bg[idx] );
		btnListen.setButtonColor(
			V5Style.station_color_normal[idx + 1]
			,V5Style.station_color_light[idx+1]
		);
		
	}
	
	void setDateTextView(){
		Calendar cal = Calendar.getInstance( App1.timezone );
		cal.setTimeInMillis(this.date);
		// Times before 05:00 belong to the previous broadcast day. For example, 02:30 on the 11th
		// is shown as the 10th.
		if( cal.get( Calendar.HOUR_OF_DAY) < 5 ){
			cal.setTimeInMillis(this.date - 24*3600000L);
		}

		float size_large = env.dp2px(22f);
		float size_small = env.dp2px_int(12f);
		float spacing_large = env.dp2px(2f);
		float spacing_small = env.dp2px(2f);
		
		this.tvDate.resetText();
		this.tvDate.addText(size_large,-1,spacing_large,true,String.format("%d",cal.get( Calendar.MONTH)+1));
		this.tvDate.addText(size_small,-1,spacing_small,false,"月");

		this.tvDate.addText(size_large,-1,spacing_large,true,String.format("%d",cal.get( Calendar.DAY_OF_MONTH)));
		this.tvDate.addText(size_small,-1,spacing_small,false
			,String.format("日(%s)"
				,"日月火水木金土".charAt( cal.get( Calendar.DAY_OF_WEEK )-1 )
			)
		);
		
		this.tvDate.setContentDescription(String.format("%d月%d日%s曜日"
			,cal.get( Calendar.MONTH )+1
			,cal.get( Calendar.DAY_OF_MONTH )
			,"日月火水木金土".charAt( cal.get( Calendar.DAY_OF_WEEK )-1 )
		));
		
	}
	
	private void resetPageScroll(){
		this.page_scroll = -1;
	}
	/**
	 * The date is clamped before anything is painted, so the bars and the request use the same
	 * day. bScrollApplied is cleared so the next list result scrolls once. The old request is
	 * cancelled before a new one is issued, so a late result for the previous station or day
	 * cannot replace the new one.
	 */
	private void reload(){
		this.clipDate();
		this.showStation();
		this.showListenButton();
		this.showDate();
		this.showArea();
		bScrollApplied = false;
		cancelLoading("");
		startLoading();
	}
	
	/**
	 * Besides cancelling, this puts the message view in place of the list while a view exists.
	 * reload and onDestroy pass an empty message.
	 */
	private void cancelLoading(String error_message){
		if( this.last_request != null ){
			log.d("cancelLoading error_message=%s",error_message);
			this.last_request.cancel();
			last_request = null;
		}
		if(viewRoot != null) show_data(null,error_message);
	}
	
	void startLoading(){
		show_data(null,getResources().getString(R.string.loading));
		log.d("startLoading");
		// The request is kept so that a later cancelLoading can abort it.
		last_request = env.getUIBackend().program_list_loader.addRequest(area,current_station,date,loader_callback);
	}
	
	LoadRequest last_request;
	final LoadCallback loader_callback = new LoadCallback(){
		@Override public void onError(int error_code){
			log.d("load error: %s",error_code);
			// hasView guards against results that arrive after the view is gone.
			if( ! hasView ) return;
			FragmentProgramList.this.show_data(null,env.act.getString(R.string.error_load_program) );
		}
		@Override public void onDataLoaded(LoadResult result){
			log.d("load complete: %s");
			if( ! hasView ) return;
			ArrayList<RadiruProgram> data = ProgramListLoader.castResult(result);
			// The error text is passed too, because show_data shows it when castResult yields
			// null.
			FragmentProgramList.this.show_data( data , env.act.getString(R.string.error_load_program)  );
		}	
	};

	int root_w;
	int root_h;
	/**
	 * The size is stored and the work is posted to the handler, so the padding and height changes
	 * run after this size callback returns rather than from inside it.
	 */
	private OnSizeChangedListener size_change_listener = new OnSizeChangedListener(){
		@Override public void onSizeChanged(View v,int w,int h,int oldw,int oldh){
			FragmentProgramList.this.root_w = w;
			FragmentProgramList.this.root_h = h;
			FragmentProgramList.this.env.handler.post(proc_size_changed);
		}	
	};
	
	final Runnable proc_size_changed = new Runnable(){
		@Override public void run(){
			int footer_height = env.act.flFooterBar.getHeight();

			int h_min = env.dp2px_int(32f);
			
			// The date bar takes the footer height. The listen button does too in portrait or when
			// the footer is under 32dp; otherwise it is capped at 32dp.
			V5Style.setHeight(llDateBar,footer_height);
			V5Style.setHeight(btnListen
				,App1.isPortrait() || footer_height < h_min
					? footer_height
					: h_min
			);
			
			// 画面幅に応じた左右の余白
			int list_pad_w = (int)(16 * root_w / 700f + 0.5f);

			// Side padding scales as 16px per 700px of root width, rounded. For example, a 1400px
			// root gives 32px. The date text and the listen button use the same left padding, so
			// their text lines up with the rows.
			list.setPadding(list_pad_w,list.getPaddingTop(),list_pad_w,list.getPaddingBottom());
			tvDate.setPadding(list_pad_w,list.getPaddingTop(),list.getPaddingRight(),list.getPaddingBottom());
			btnListen.setPadding(list_pad_w,list.getPaddingTop(),list.getPaddingRight(),list.getPaddingBottom());
		
			// 更新ボタンの幅
			int w_btn_reload_min = env.dp2px_int(32f);
			// The reload button is 32dp plus 2.8% of the root width, rounded. For example, a
			// 1080px root adds (int)(30.24 + 0.5) = 30px.
			int w_btn_reload = w_btn_reload_min + (int)(root_w * 0.028f + 0.5f);
			V5Style.setWidth(btnReload,w_btn_reload);
			
			int es = env.dp2px_int(8f);
			llListenBar.setPadding(list_pad_w,es,list_pad_w,es);
			
		}
	};
	
	private void showFallbackImage(ImageView iv,int station_index,int image_width){
		iv.setImageResource( ActRoot.getProgramFallbackImageId(station_index, image_width) );
	}
	
	/**
	 * Position of the program on air in the current list, or -1. bindView uses it to highlight the
	 * row and to build the row's spoken description.
	 */
	int current_program_index = -1;
	boolean bScrollApplied = false;

	void show_data(ArrayList<RadiruProgram> data,String error_message){
		// Null data means loading, an error or a cancel: the message replaces the list, and the
		// scroll flag and on-air index are left untouched.
		if( data == null ){
			this.tvError.setText( error_message );
			this.tvError.setVisibility( View.VISIBLE );
			list.setVisibility( View.GONE );
			return;
		}
		
		this.tvError.setVisibility( View.GONE );
		list.setVisibility( View.VISIBLE );
		adapter.setList(data);
		
		// An empty list is shown as empty without any scroll. bScrollApplied stays false, so a
		// later non-empty result still scrolls.
		if( data.size() == 0 ){
				return;
		}

		// 放送中の番組の位置をさがす
		current_program_index = -1;
		long now = env.getPlayStatus().getPseudoTime();
		long buffer_time = UIUtil.pref(env.context).getInt("buffer_time",60) * 1000L;
		for(int i=0;i<data.size();++i){
			RadiruProgram item = data.get(i);
			// Each program after the first is treated as starting when the previous one ended,
			// which closes any gaps between entries. The on-air window is shifted later by the
			// buffer_time preference, in seconds with a default of 60. For example, a 10:00 to
			// 10:30 program with a 60s buffer counts as on air from 10:01 up to, but not
			// including, 10:31.
			long item_time_start = ( i == 0 ? item.time_start : data.get(i-1).time_end);
			if( 
					item_time_start + buffer_time <= now
				&&	now < item.time_end + buffer_time 
			){
				current_program_index = i;
				break;
			}
		}
		
		// Scrolling happens only for the first data after reload, so later results do not move the
		// list while the user is reading it.
		if(bScrollApplied) return;
		bScrollApplied = true;
		if( page_scroll >= 0 ){
			this.list.setSelection(page_scroll);
		}else if( current_program_index >= 0 ){
			int list_scroll = current_program_index;
			// Three earlier rows are left above the on-air program when there are at least three.
			// For example, index 5 scrolls to row 2, and index 2 scrolls to row 0.
			if(list_scroll >= 3) list_scroll -= 3;
			list.setSelection( list_scroll );
		}
		
	}

	/**
	 * Per-row state kept in the view tag. request lets a recycled row cancel its previous image
	 * load, and last_bitmap marks which pooled bitmap the row is showing, which dietPool counts
	 * and clearBitmapPool detaches.
	 */
	static class ViewHolder{
		TextView tvTitle;
		ProgramListTimeView time_view;
		TextView tvRebroad;
		ImageView ivProgramImage;
		LoadRequest request;
		Bitmap last_bitmap;
	}
	class ProgramListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		final ArrayList<RadiruProgram> list = new ArrayList<RadiruProgram>();
		final LayoutInflater inflater;
		
		final int program_image_width;
		final int program_image_height;
		
		/**
		 * The adapter copies the entries into its own list, so later changes to the caller's list
		 * do not reach it.
		 */
		public void setList(ArrayList<RadiruProgram> data){
			this.list.clear();
			list.addAll(data);
			notifyDataSetChanged();
		}

		public ProgramListAdapter(){
			this.inflater = env.act.getLayoutInflater();
			this.program_image_width  = env.dp2px_int(88.88f);
			this.program_image_height = env.dp2px_int(49.995f);
		}

		@Override
		public int getCount(){
			return list.size();
		}
		@Override public Object getItem(int idx){
			return idx < 0 || idx >= list.size() ? null : list.get(idx);
		}
		@Override public long getItemId(int idx){
			// Every row reports id 0. onItemClick looks up the program by position, not by id.
			return 0;
		}
		
		@Override public void onItemClick(AdapterView<?> adapterView,View view,int idx,long id){
			RadiruProgram item = (RadiruProgram)adapter.getItem(idx);
			if( item == null ) return;
			// The detail page receives the tapped program together with a stream spec for the
			// current area and station.
			FragmentProgramDetail frag = FragmentProgramDetail.create(env.act,false,item,new RadiruStreamSpec(FragmentProgramList.this.area,current_station));
			env.act.page_push(frag);
		}
		
		@Override public View getView(
			int idx
			,View view_pre
			,ViewGroup root
		){
			ViewHolder holder;
			View view = view_pre;
			if( view == null ){
				view = inflater.inflate(R.layout.lv_live_program,root,false);

				holder = new ViewHolder();
				view.setTag(holder);
				
				holder.tvTitle = (TextView)(view.findViewById(R.id.tvTitle));
				holder.time_view = (ProgramListTimeView)(view.findViewById(R.id.time_view));
				holder.tvRebroad = (TextView)view.findViewById(R.id.tvRebroad);
				holder.ivProgramImage = (ImageView)view.findViewById(R.id.ivProgramImage);
			}else{
				holder = (ViewHolder)(view.getTag());
			}
			
			bindView(view,holder,idx);
			return view;
		}
		
		void bindView(
			View view
			,final ViewHolder holder
			,int position
		){
			// The previous bitmap link is cleared and any pending image request is cancelled
			// before rebinding. Otherwise a slow load for the row's former program could land in
			// this recycled row, or dietPool could count a bitmap the row no longer shows.
			holder.last_bitmap = null;
			
			if( holder.request != null ){
				holder.request.cancel();
				holder.request = null;
			}
			RadiruProgram data = null;
			if( position >= 0 && position < list.size() ){
				data = list.get(position);
			}

			boolean is_current_program = (data != null && FragmentProgramList.this.current_program_index == position );
			// The on-air row gets its station's highlight background at table slot station + 1.
			// All other rows get slot 0.
			view.setBackgroundResource( V5Style.program_list_item_bg_current[ is_current_program ? FragmentProgramList.this.current_station.index + 1 : 0 ] );	

			if( data == null ){
				holder.tvTitle.setText("");
				holder.tvRebroad.setVisibility(View.INVISIBLE);
				holder.time_view.set(is_current_program,"","",FragmentProgramList.this.current_station.index);
				FragmentProgramList.this.showFallbackImage(
					holder.ivProgramImage
					,FragmentProgramList.this.current_station.index
					,program_image_width
				);
				view.setContentDescription("番組データなし" );

			}else{
				Calendar cal = Calendar.getInstance( App1.timezone );
				cal.setTimeInMillis(data.time_start);
				int hour = cal.get( Calendar.HOUR_OF_DAY );
				
				holder.tvTitle.setText(data.title);
				holder.tvRebroad.setVisibility( data.isRebroad() ? View.VISIBLE : View.INVISIBLE );

				holder.time_view.set(
					is_current_program
					,String.format("%d:%02d",hour % 12,cal.get( Calendar.MINUTE ))
					,hour >= 12 ? "午後" : "午前"
					,FragmentProgramList.this.current_station.index
				);
				
				// コンテントデスクリプション
				StringBuilder sb = new StringBuilder();
				if( FragmentProgramList.this.current_program_index  == position){
					sb.append("放送中、");
				}
				sb.append(hour  < 12 ? "午前" : "午後");
				sb.append(String.format("、%d時%02d分、",hour % 12,cal.get( Calendar.MINUTE)));
				sb.append(data.title);
				view.setContentDescription(sb);

				final String url = data.url_programimage;
				if( TextUtils.isEmpty(url) ){
					FragmentProgramList.this.showFallbackImage(holder.ivProgramImage,FragmentProgramList.this.current_station.index,program_image_width);
				}else{
					// A pool hit is shown at once. A miss shows the white placeholder until the
					// loader calls back.
					Bitmap bitmap = FragmentProgramList.this.findBitmapFromPool(url);
					if( bitmap != null ){
						holder.last_bitmap = bitmap;
						holder.ivProgramImage.setImageBitmap(bitmap);
					}else{
						holder.ivProgramImage.setImageDrawable(FragmentProgramList.this.empty_drawable);
						LoadCallback callback = new LoadCallback(){
							@Override public void onError(int error_code){
								holder.request = null;
								// Callbacks arriving while the fragment is not resumed leave the
								// row unchanged, apart from clearing its request.
								if( ! isResumed() ) return;
								FragmentProgramList.this.showFallbackImage(holder.ivProgramImage,FragmentProgramList.this.current_station.index,program_image_width);
							}
							@Override public void onDataLoaded(LoadResult result){
								holder.request = null;
								if( ! isResumed() ) return;
								// The pool is trimmed before the new bitmap is decoded and added,
								// so the number of decoded bitmaps stays bounded.
								FragmentProgramList.this.dietPool();
								Bitmap bitmap = ProgramImageLoader.decode(result);
								if( bitmap != null ){
									holder.last_bitmap = bitmap;
									holder.ivProgramImage.setImageBitmap(bitmap);
									FragmentProgramList.this.saveBitmapPool(bitmap,url);
								}else{
									log.d("image decode failed. %s",result.error);
									FragmentProgramList.this.showFallbackImage(holder.ivProgramImage,FragmentProgramList.this.current_station.index,program_image_width);
								}
							}
						};
						holder.request =  FragmentProgramList.this.env.getUIBackend().program_image_loader.addRequest(data.url_programimage,callback);
					}
				}
			}
			
		}
	}
	
	final Drawable empty_drawable = new ColorDrawable( Color.WHITE );
	
	/**
	 * Kept in least-recently-used order: new entries and lookup hits go to the tail, and dietPool
	 * removes from the head first.
	 */
	LinkedList<DecodedBitmapPool> bitmap_pool = new LinkedList<FragmentProgramList.DecodedBitmapPool>();
	
	static class DecodedBitmapPool{
		String key; // image url
		Bitmap bitmap;
		int ref_count; // dietPoolの中でだけ使う
	}
	/**
	 * The new entry becomes the most recently used, and the pool is then trimmed if it has grown
	 * past its threshold.
	 */
	void saveBitmapPool(Bitmap bitmap,String key){
		DecodedBitmapPool pool = new DecodedBitmapPool();
		pool.bitmap = bitmap;
		pool.key = key;
		this.bitmap_pool.addLast(pool);
		this.dietPool();
	}
	
	/** 指定したキーのビットマップがあれば取得し、なければnullを返す*/
	Bitmap findBitmapFromPool(String key){
		// A hit is moved to the tail, so images still being scrolled past are the last to be
		// trimmed.
		for(Iterator<DecodedBitmapPool> it = bitmap_pool.iterator();it.hasNext();){
			DecodedBitmapPool item = it.next();
			if( key.equals(item.key ) ){
				it.remove();
				bitmap_pool.addLast(item);
				return item.bitmap;
			}
		}
		return null;
	}
	
	/** プールを破棄 */
	void clearBitmapPool(){
		// 表示中のビットマップがあるなら空の背景にする
		ViewGroupTraverser.traverse(list, new ViewGroupTraverser.Callback() {

			@Override public void onView(View v){
				Object tag = v.getTag();
				if( ! (tag instanceof ViewHolder) ) return;
				ViewHolder holder = (ViewHolder)tag;
				if( holder.last_bitmap != null ){
					holder.ivProgramImage.setImageDrawable(empty_drawable);
					holder.last_bitmap = null;
				}
			}
			
		});
		
		// プール内のビットマップ全てリサイクル
		for(DecodedBitmapPool pool : bitmap_pool ){
			pool.bitmap.recycle();
		}
		bitmap_pool.clear();
	}
	
	void dietPool(){
		int size = bitmap_pool.size();
		// The pool is allowed one and a half times the visible row count plus 4. For example, 8
		// visible rows give 8 + 4 + 4 = 16 entries; a 17th entry triggers a trim down to 8.
		int diet_threshold = this.list.getChildCount() + this.list.getChildCount() / 2 + 4;
		if( size <= diet_threshold  ) return;
		
		// Each pooled bitmap is counted against the rows currently showing it, so bitmaps on
		// screen are never recycled.
		for(DecodedBitmapPool pool : bitmap_pool ) pool.ref_count = 0;
		ViewGroupTraverser.traverse(list, new ViewGroupTraverser.Callback(){
			@Override public void onView(View v){
				Object tag = v.getTag();
				if( ! (tag instanceof ViewHolder) ) return;
				ViewHolder holder = (ViewHolder)tag;
				if( holder.last_bitmap == null ) return;
				for(DecodedBitmapPool pool : bitmap_pool ){
					if( pool.bitmap == holder.last_bitmap ){
						++ pool.ref_count;
						break;
					}
				}
			}
		});
		
		for(Iterator<DecodedBitmapPool> it= bitmap_pool.iterator();it.hasNext();){
			// Trimming walks from the oldest entry and stops at half the threshold. If too many
			// entries are on screen, it can stop above that target.
			if( size <= diet_threshold / 2 ) break;
			DecodedBitmapPool item = it.next();
			if( item.ref_count > 0 ) continue;
			item.bitmap.recycle();
			it.remove();
			--size;
		}
		log.d("dietBitmapPool complete. remain=%d",size);
	}

	public void saveScrollPosition(){
		// With no rows loaded, the earlier saved position is kept rather than replaced by a value
		// from an empty list.
		if( adapter == null || adapter.getCount() <= 0 ){
			return;
		}
		page_scroll = list.getFirstVisiblePosition();
	}

}
