/*
 * Shows the bundled license text in a shared info layout. onResume logs the screen and puts a
 * footer close button that acts like the back key. onCreateView inflates the layout. onViewCreated
 * hides the web view, shows the scroll area, sets the title and fills it with the raw text
 * resource read as UTF-8, with carriage returns removed.
 */
package jp.evnedor.netradio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.galdenia.util.TextUtil;
import jp.or.evnedor.tracker.Tracker;

public class FragmentOSSLicence extends RadiruFragmentBase {
	
	@Override public void onResume() {
		Tracker.trackState(this.getClass(),null,null);
		super.onResume();
		env.act.showFooterClose(new Runnable(){
			@Override public void run(){
				env.act.onBackPressed();
			}
		});
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.frag_service_info,container, false);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		TextView tvDesc = (TextView)view.findViewById(R.id.tvDesc);
		// The layout also holds a web view; this screen uses only the plain-text scroll area.
		view.findViewById(R.id.wvDesc).setVisibility(View.GONE);
		view.findViewById(R.id.scroll).setVisibility(View.VISIBLE);
		((TextView)view.findViewById(R.id.tvTitle)).setText("ライセンス情報");
		
		// Any failure reading or decoding the resource is only printed, so tvDesc keeps its
		// previous text and the side padding below is still applied.
		try{
			tvDesc.setText(TextUtil.decodeUTF8(TextUtil.loadStream(true,getResources().openRawResource(R.raw.legal_info))).replace("\r",""));
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		V4Styler.setScreenSidePadding(env,tvDesc);
	}
	@Override
	public String getScreenName() {
		return "オープンソースソフトウェアライセンス情報画面";
	}
}
