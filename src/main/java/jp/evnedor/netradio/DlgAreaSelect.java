/*
 * Presents a non-cancelable list of areas from RadiruConfig and, when one is tapped, switches
 * playback to that area before reporting onSelected. create builds the Dialog and calls init_ui,
 * which loads each area's image and colour into maps keyed by area id and attaches AreaAdapter.
 * The adapter reads the area list again to render its rows. A size listener on the list's parent
 * posts a Runnable that recomputes the list's side padding from the new width. Dismissal calls
 * destroy_ui, which detaches the adapter and recycles every loaded bitmap.
 */
package jp.evnedor.netradio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.evnedor.netradio.common.Op;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.RadiruStreamSpec;
import jp.evnedor.netradio.view.AreaSelectItemView;
import jp.evnedor.netradio.view.LinearLayoutEx;
import jp.evnedor.netradio.view.OnSizeChangedListener;

public class DlgAreaSelect
	implements OnDismissListener , OnCancelListener
{
	/**
	 * Finds the first run of six hex digits anywhere in a string, case-insensitively, as red,
	 * green and blue pairs.
	 */
	static final Pattern reRRGGBB = Pattern.compile("([0-9A-F]{2})([0-9A-F]{2})([0-9A-F]{2})",Pattern.CASE_INSENSITIVE);

	public interface Callback{
		void onSelected();
	}
	
	Callback callback;
	Dialog dialog;
	RadiruFragmentEnv env;
	
	public static Dialog create( RadiruFragmentEnv env,Callback callback ){
		final DlgAreaSelect dlg = new DlgAreaSelect();
		dlg.callback = callback;
		dlg.env = env;
		
		final Dialog dialog = new Dialog(env.act, R.style.AreaSelectDialogTheme);

        dlg.dialog =dialog;
        
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The back key cannot cancel, so the dialog closes only when an area is tapped.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(dlg);
		dialog.setOnCancelListener(dlg);

		dialog.setTitle("地域選択");
		
		final LayoutInflater inflater = env.act.getLayoutInflater();
		final View layout_root = inflater.inflate(R.layout.dlg_area_select, null, false);
		dialog.addContentView(layout_root, new LayoutParams(
				LayoutParams.MATCH_PARENT
				, LayoutParams.MATCH_PARENT
		));
		
	
		dlg.init_ui(layout_root);
		
		final float density = App1.ui_scaler.density;
		if(App1.isLandscape() ){
			dialog.getWindow().setLayout(
		            (int) (  0.5f + Op.clip_float(density*320, density*450, App1.ui_scaler.widthPixels *0.6f )  )
		            ,(int) (  0.5f + Op.clip_float(density*330, density*450, App1.ui_scaler.heightPixels*0.5f )  ) 
			);
		} else {
        	dialog.getWindow().setLayout(
                (int) (  0.5f + Op.clip_float(density*250, density*320, App1.ui_scaler.widthPixels *0.8f ))
                ,(int) (  0.5f + Op.clip_float(density*320, density*512, App1.ui_scaler.heightPixels*0.5f ))
        	);
		}

		return dialog;
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		destroy_ui();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}

	
	
	//////////////////////////////////////////////
	
	ListView list;
	AreaAdapter adapter;
	
	/**
	 * These bitmaps are owned here and recycled in destroy_ui, so no row may draw them after
	 * dismissal.
	 */
	final HashMap<String, Bitmap> image_map = new HashMap<String, Bitmap>();
	final HashMap<String,Integer> color_map = new HashMap<String, Integer>();
	/**
	 * Id of the last area flagged is_default; its image and colour stand in for areas that lack
	 * their own.
	 */
	String default_area_id;

	void init_ui(View root) {
		final RadiruArea[] ra_list = RadiruConfig.getAreaList(env.context);
		if (ra_list != null) {
			for (RadiruArea area : ra_list) {
				File f = FragmentSplash.getAreaImage1(env.context, area);
				if (f != null) {
					Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
					if (bitmap != null) {
						image_map.put(area.id, bitmap);
					}
				}
				// parseColor returns 0 for a missing or unmatched value, and Color.rgb always sets
				// full alpha, so 0 reliably means no colour and is kept out of the map.
				int c = parseColor(RadiruConfig.getAreaConfig1(env.context, area, "v5_color1"));
				if(c!=0){
					color_map.put(area.id, c);
				}
				if(area.is_default){
					default_area_id = area.id;
				}
			}
		}

		// 選択可能な地域
		list = ((ListView) root.findViewById(R.id.list));
		list.setAdapter(adapter = new AreaAdapter());
		list.setOnItemClickListener(adapter);
		list.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
		
		// The list's direct parent must be a LinearLayoutEx or this cast throws.
		viewRoot = (LinearLayoutEx)list.getParent();
		viewRoot.setOnSizeChangedListener( size_change_listener);
		
	}
	
	private OnSizeChangedListener size_change_listener = new OnSizeChangedListener() {

		@Override
		public void onSizeChanged(View view, int w, int h, int oldw, int oldh) {
			root_w = w;
			root_h = h;
			// Stores the new size and defers the padding update to the handler instead of changing
			// layout inside the size callback.
			env.handler.post(proc_size_changed);
		}
	};
	
	int root_w;
	int root_h;
	LinearLayoutEx viewRoot;
	final Runnable proc_size_changed = new Runnable() {
		@Override
		public void run() {
			// pad_lr is reset to 0 here and passed unchanged to every row in getView.
			pad_lr = 0;
			// Side padding scales with width at 32 px per 1400 px and is rounded; e.g. root_w 700
			// gives 0.5 + 16 = 16.5, truncated to 16.
			int p = (int) (0.5f + root_w * (32.0f / 1400.0f));
			list.setPadding( 
				 p
				 , list.getPaddingTop()
				 , p
				 , list.getPaddingBottom()
			);
			adapter.notifyDataSetChanged();
		}
	};
	int pad_lr;
	
	void destroy_ui(){
		// Detaches the adapter before recycling so the list stops binding rows to these bitmaps;
		// color_map holds no bitmaps and is left as is.
		list.setAdapter(null);
		for( HashMap.Entry<String, Bitmap> e : image_map.entrySet() ){
			releaseImage(e.getValue());
		}
		image_map.clear();
	}

	private Bitmap releaseImage(Bitmap b){
		if(b!=null){
			b.recycle();
		}
		return null;
	}
	
	/**
	 * E.g. "#ff8800" yields r 255, g 136, b 0; a value with more than six hex digits uses only the
	 * first six.
	 */
	static public int parseColor(String tag){
		if( tag != null ){
			Matcher m = reRRGGBB.matcher(tag);
			if( m.find() ){
				int r = Integer.valueOf( m.group(1) ,16 );
				int g = Integer.valueOf( m.group(2) ,16 );
				int b = Integer.valueOf( m.group(3) ,16 );
				return Color.rgb(r, g, b);
			}
		}
		return 0;
	}
	
	class AreaAdapter extends BaseAdapter implements OnItemClickListener{

		final LayoutInflater inflater;
		final RadiruArea[] list;
		
		public AreaAdapter() {
			inflater = env.act.getLayoutInflater();
			final RadiruArea[] areas = RadiruConfig.getAreaList(env.context);
			// A null area list becomes an empty array, so getCount returns 0 instead of failing.
			list = areas != null ? areas : new RadiruArea[0];
		}
		
		@Override
		public int getCount() {
			return list.length;
		}

		@Override
		public Object getItem(int pos) {
			if( pos < 0 || pos >= list.length ) return null;
			return list[pos];
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup group) {
			if(view==null){
				view = inflater.inflate( R.layout.lv_area_select, group, false );
			}
			AreaSelectItemView area_view = (AreaSelectItemView)view;
			final RadiruArea area = list[pos];

			Bitmap bmp = image_map.get(area.id);
			// areas without a configured color have no map entry
			Integer c = color_map.get(area.id);
			int color = c != null ? c : 0;
			// Falls back to the default area's image and colour when this area has none; with no
			// default area, null and 0 are passed on.
			if(default_area_id!=null){
				if(bmp==null) bmp = image_map.get(default_area_id);
				if(color==0){
					Integer dc = color_map.get(default_area_id);
					color = dc != null ? dc : 0;
				}
			}

			
			area_view.setData( bmp,color ,area.name ,false, pad_lr);

			view.setContentDescription(area.name+"ボタン");

			return view;
		}
 
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			if (pos < 0 || pos >= list.length)
				return;
			RadiruArea area = list[pos];
			RadiruStreamSpec current = env.getPlayStatus().getStreamSpec(env.context);
			// Starts a new stream only when nothing is playing or the playing area differs; it
			// keeps the current station, or uses RadiruStation.get(0) when there is no current
			// stream.
			if(current==null || ! current.area.equals(area) ){
				RadiruStreamSpec stream = new RadiruStreamSpec(
						 area
						,current!=null?current.station:RadiruStation.get(0)
				);
				env.act.stream_select( stream, false, true);
			}
			// onSelected fires even when the area was already playing; the dismiss that follows
			// triggers destroy_ui.
			callback.onSelected();
			dialog.dismiss();
		}
	}
}
