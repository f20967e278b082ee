/*
 * Lets the user pick the stream buffer time from fixed buttons and keeps the choice in the
 * "buffer_time" preference. The starting value comes from that preference through the fragment
 * arguments, or from saved instance state after recreation. A tap stores the new value, reloads
 * the stream and redraws every button. Each button's draw callback paints a check bitmap on the
 * one whose tag equals current_value.
 */
package jp.evnedor.netradio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.galdenia.util.UIUtil;
import jp.evnedor.netradio.view.DrawExtraButton;
import jp.or.evnedor.tracker.Tracker;

public class FragmentBufferTime extends RadiruFragmentBase implements View.OnClickListener,DrawExtraButton.Callback {

	@Override public String getScreenName(){
		return "バッファー時間設定画面";
	}
	public static FragmentBufferTime create(RadiruFragmentEnv env) {
		Bundle args = new Bundle();
		// Defaults to 60 when the preference has never been written.
		args.putInt(STATE_CURRENT_VALUE,UIUtil.pref(env.context).getInt("buffer_time", 60));
		FragmentBufferTime f = new FragmentBufferTime();
		f.setArguments(args);
		return f;
	}
	
	@Override public void onResume() {
		Tracker.trackState(getClass(),null,null);
		super.onResume();
		env.act.showFooterClose(new Runnable(){@Override public void run(){
			env.act.onBackPressed();
		}});
	}
	
	@Override public void onClick(View v) {
		if(v instanceof DrawExtraButton){
			// The tag is the boxed value set from buffer_time_list in onViewCreated, so this cast
			// holds for every registered button.
			current_value = ((Integer)v.getTag()).intValue();
			log.d("onClick: selected=%s", current_value );

			// ユーザの選択内容を保存
			UIUtil.pref(env.context).edit().putInt("buffer_time",current_value).commit();
						
			env.act.stream_reload();

			// All buttons are redrawn so that the previously checked one loses its mark and the
			// new one gains it.
			for( DrawExtraButton btn : btn_list ){
				btn.invalidate();
			}
		}
	}

	@Override public void onDrawExtra(View v, Canvas canvas){
		int value = ((Integer)v.getTag()).intValue();
		log.d("onDrawExtra: tag=%s current=%s", value,current_value);
		if(
			value == current_value
		&&	checked_bitmap != null
		&& !checked_bitmap.isRecycled()
		){
			final int w = v.getWidth();
			final int h = v.getHeight();
			// The check sits against the right padding and is centred vertically: with width 300,
			// check width 40 and right padding 20, xx is 240; with height 60 and check height 30,
			// yy is 15.
			final int xx = w - checked_bitmap.getWidth() - v.getPaddingRight();
			final int yy = (h-checked_bitmap.getHeight())/2;
			canvas.drawBitmap(checked_bitmap, xx, yy, paint);
		}
	}

	
	Bitmap checked_bitmap;
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only fills current_value while it is still unset, so a value already held by this
		// instance is kept; saved state takes priority over the arguments.
		if( current_value <= 0 ){
			if( savedInstanceState != null ){
				current_value = savedInstanceState.getInt(STATE_CURRENT_VALUE);
			}else{
				current_value = getArguments().getInt(STATE_CURRENT_VALUE);
			}
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_CURRENT_VALUE,current_value);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(App1.pl_int(R.layout.frag_buffer_time,R.layout.y_frag_buffer_time),container,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		btn_list.clear();
		// The array holds view id and value pairs, so the loop steps by 2 and reads the value at
		// i+1.
		for( int i=0,ie=buffer_time_list.length; i<ie; i+=2  ){
			DrawExtraButton btn = (DrawExtraButton)view.findViewById(buffer_time_list[i]);
			btn.setTag(buffer_time_list[i+1]);
			btn.setOnClickListener(this);
			btn.setCallback( this );
			btn_list.add(btn);
		}
		checked_bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.blue_check_buffer_time);
	}
	
	@Override public void onDestroy() {
		super.onDestroy();
		for( DrawExtraButton btn : btn_list ){
			btn.setOnClickListener(null);
			btn.setCallback(null);
		}
		btn_list.clear();
		// Recycled here after the callbacks are removed; onDrawExtra also checks isRecycled before
		// drawing.
		if( checked_bitmap != null ){
			checked_bitmap.recycle();
			checked_bitmap = null;
		}
	}
	
	static final String STATE_CURRENT_VALUE = "current_value";
	static final int buffer_time_list[] = new int[]{
		R.id.btn30,30
	,	R.id.btn60,60
	,	R.id.btn180,180
	};
	
	int current_value=0;
	final Paint paint = new Paint();
	final ArrayList<DrawExtraButton> btn_list = new ArrayList<DrawExtraButton>();
}
