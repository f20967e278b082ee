/*
 * Shows the list of broadcast areas and lets the user switch the playing area by tapping one. When
 * the view is created, each area's image and configured colour are loaded into maps keyed by area
 * id, and the default-flagged area is remembered. The adapter then reads those maps, using the
 * default area's entries for any area without its own. The area of the current stream spec is
 * marked as selected and refreshed on resume and on every play-status event. Root size changes
 * reset the list's side padding on the handler, and onDestroy recycles the cached bitmaps.
 */
package jp.evnedor.netradio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.RadiruStreamSpec;
import jp.evnedor.netradio.view.AreaSelectItemView;
import jp.evnedor.netradio.view.LinearLayoutEx;
import jp.evnedor.netradio.view.OnSizeChangedListener;
import jp.or.evnedor.tracker.Tracker;

public class FragmentAreaSelect extends RadiruFragmentBase implements View.OnClickListener {
	
	/**
	 * Finds the first run of six hex digits anywhere in the value, so "#1a2B3c" yields red
	 * 0x1a=26, green 0x2b=43 and blue 0x3c=60.
	 */
	static final Pattern reRRGGBB  = Pattern.compile("([0-9A-F]{2})([0-9A-F]{2})([0-9A-F]{2})",Pattern.CASE_INSENSITIVE );
	
	public static FragmentAreaSelect create() {
		Bundle args = new Bundle();
		FragmentAreaSelect f = new FragmentAreaSelect();
		f.setArguments(args);
		return f;
	}
	
    @Override
    public String getScreenName(){ 
        return "地域選択画面";
    }
    
	@Override public void onResume() {
		Tracker.trackState(getClass(),null,null);
		super.onResume();
		env.act.showFooterMenu(R.id.btnFooterArea);
		showArea();
	}
	
	@Override public void onClick(View v) {
		switch(v.getId()) {
		}
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_area_select,container,false);
	}

	/**
	 * Needs env to be ready, because the caches are built here before the adapter exists and
	 * getView reads them.
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		{
			// If several areas are flagged default, the last one in the list wins default_area_id.
			RadiruArea a_list[] = RadiruConfig.getAreaList(env.context);
			if( a_list != null ){
				for( RadiruArea a : a_list ){
					File f = FragmentSplash.getAreaImage1(env.context,a);
					if( f != null ){
						Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
						if( bmp != null ){
							image_map.put(a.id,bmp);
						}
					}
					// A zero result means no usable colour, so that area gets no entry and falls
					// back to the default area's colour in getView.
					int color = parseColor( RadiruConfig.getAreaConfig1(env.context,a,"v5_color1"));
					if( color != 0 ){
						color_map.put(a.id,color);
					}
					if( a.is_default ) default_area_id = a.id;
				}
			}
		}
		
		list = (ListView) view.findViewById(R.id.list);
		// The adapter also handles item clicks, so taps and row binding share its area array.
		list.setAdapter(adapter = new AreaAdapter());
		list.setOnItemClickListener(adapter);
		list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// The size listener sits on the list's parent, which must be a LinearLayoutEx or this cast
		// throws.
		viewRoot = (LinearLayoutEx)list.getParent();
		viewRoot.setOnSizeChangedListener( size_change_listener );
		env.addEventListener(play_listener);
		showArea();
	}
	
	@Override public void onDestroy() {
		super.onDestroy();
		env.removeEventListener(play_listener);
		// viewRoot is set only in onViewCreated, so this skips teardown if the view was never
		// built; the adapter is detached before its bitmaps are recycled.
		if( viewRoot != null ){
			list.setAdapter(null);
			for( Map.Entry<String,Bitmap> e : image_map.entrySet() ){
				releaseImage(e.getValue());
			}
			image_map.clear();
			viewRoot = null;
		}
	}
	
	/**
	 * Always returns null, so a caller can recycle and clear a reference in one assignment.
	 */
	private Bitmap releaseImage(Bitmap i){
		if( i != null ) i.recycle();
		return null;
	}
	
	/**
	 * Color.rgb sets alpha to 0xFF, so any match gives a nonzero int and 0 can only mean a null or
	 * non-matching value.
	 */
	public static int parseColor(String value){
		if( value != null ){
			Matcher m = reRRGGBB.matcher(value);
			if( m.find() ){
				int r = Integer.valueOf(m.group(1),16).intValue();
				int g = Integer.valueOf(m.group(2),16).intValue();
				int b = Integer.valueOf(m.group(3),16).intValue();
				return Color.rgb(r,g,b);
			}
		}
		return 0;
	}

	private void showArea(){
		// current_area must be set before any getView call. It is null when the stored area is not
		// in the list and no area is flagged default.
		current_area = env.getPlayStatus().getStreamSpec(getContext()).area;
		adapter.notifyDataSetChanged();
	}

	LinearLayoutEx viewRoot;
	AreaAdapter adapter;
	ListView list;
	RadiruArea current_area;
	int root_w,root_h;
	int pad_lr;
	String default_area_id;
	
	final RadiruFragmentEnv.Callback play_listener = new RadiruFragmentEnv.Callback(){
		@Override
		public void onPlayStatusChanged(PlayStatus mode,boolean isServiceStatus){
			showArea();
		}
		@Override
		public void onEvent(int id){
		}
	};
	
	final HashMap<String,Bitmap> image_map = new HashMap<String, Bitmap>();
	final HashMap<String,Integer> color_map = new HashMap<String, Integer>();
	
	
	/**
	 * Stores the new size and posts the padding work to the handler instead of changing padding
	 * inside the size callback.
	 */
	private OnSizeChangedListener size_change_listener = new OnSizeChangedListener(){
		@Override
		public void onSizeChanged(View v,int w,int h,int wOld,int hOld){
			root_w = w;
			root_h = h;
			env.handler.post(proc_size_changed);
		}
	};

	
	final Runnable proc_size_changed = new Runnable(){
		@Override public void run(){
			pad_lr = 0;
			// 左右の余白は幅の16/700
			int resize_lr = (int)((float)root_w * (16 / 700f) + 0.5f);
			list.setPadding(resize_lr,list.getPaddingTop(),resize_lr,list.getPaddingBottom());
			adapter.notifyDataSetChanged();
		}
	};
	
	class AreaAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		
		final LayoutInflater inflater = env.act.getLayoutInflater();
		
		/**
		 * Read once when the adapter is built, so later changes to the area config are not seen
		 * until the fragment is recreated.
		 */
		RadiruArea list[] = RadiruConfig.getAreaList(getContext());
		
		@Override public int getCount() {
			return list.length;
		}

		@Override public Object getItem(int position) {
			return (position>=0 && position<list.length) ? list[position] : null;
		}

		@Override public long getItemId(int position) {
			return 0;
		}

		/**
		 * Builds a new spec from the tapped area and the current station, or station 0 when there
		 * is no current spec, and opens the player with it.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			if(position < 0 || position >= list.length) return;
			
			RadiruArea a = list[position];
			RadiruStreamSpec spec = env.getPlayStatus().getStreamSpec(env.context);
			RadiruStation stSt = (spec!=null?spec.station:RadiruStation.get(0));
			RadiruStreamSpec spec_changed = new RadiruStreamSpec(a,stSt);
			
			// 次のプレイヤー画面が開く時に最初に表示される局は同じ局
			env.act.setLastShowStation(stSt.index+1);
			
			env.act.openPlayer(spec_changed,true,true,true);
		}

		@Override public View getView(int position,  View view, ViewGroup parent) {
			if(view == null) {
				view = inflater.inflate(R.layout.lv_area_select, parent, false);
			}
			AreaSelectItemView viewItem = (AreaSelectItemView) view;
			String desc;
			RadiruArea a = list[position];
			// Matched by id rather than by reference, because current_area comes from the play
			// status, not from this array.
			boolean is_current = (current_area != null && a.id.equals(current_area.id));
			Bitmap bmp = image_map.get(a.id);
			Integer c = color_map.get(a.id);
			int color = (c != null ? c.intValue() : 0);
			if( default_area_id != null ){
				// 未設定の項目はデフォルト地域の項目を引き継ぐ。
				if( bmp == null ){
					bmp = image_map.get(default_area_id);
				}
				if( color == 0 ){
					Integer c_default = color_map.get(default_area_id);
					if( c_default != null ) color = c_default.intValue();
				}
			}
			viewItem.setData( bmp,color,a.name,is_current,pad_lr);
			// The prefix marks the selected row for screen readers, followed by the area name and
			// a button suffix.
			desc = (is_current ? "選択中の" : "") + a.name + "ボタン";
			view.setContentDescription(desc);
			return view;
		}
	}
}
