/*
 * Screen where the user opts in or out of sending usage data, shown as two checkboxes that act as
 * a single choice. Each resume hides the footer and reloads the saved choice from the preference
 * aa_opt_in_enable. Clicking either box saves the choice, sets the Tracker privacy status and
 * passes the state to the activity through stream_set_optin_state. It then forces the two boxes
 * back into an exclusive state. The close button goes back the same way as the back key.
 */
package jp.evnedor.netradio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.adobe.mobile.MobilePrivacyStatus;

import jp.galdenia.util.UIUtil;
import jp.or.evnedor.tracker.Tracker;

// 利用者情報の送信に関する画面
public class FragmentAboutSendUsageInfo extends RadiruFragmentBase implements View.OnClickListener {
	
	private CheckBox cboxOptIn;
	private CheckBox cboxOptOut;

	
	/////////////////////////////////////////////////////////
	public static FragmentAboutSendUsageInfo create() {
		final Bundle args = new Bundle();
		final FragmentAboutSendUsageInfo f = new FragmentAboutSendUsageInfo();
		f.setArguments(args);
		return f;
	}

	/////////////////////////////////////////////////////////
	// lifecycle

	@Override
	public void onResume(){
		Tracker.trackState(getClass(),null,null);
		env.act.hideFooter();
		// Runs before super.onResume; the checkboxes are already bound because onViewCreated
		// always runs before onResume.
		initCheckBox();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch(id){
		case R.id.btn_close:
			env.act.onBackPressed();
			break;
			
		case R.id.check_yes:
			// A click on a box that is already checked first toggles it off, and clickCheck then
			// checks it again, so the pair behaves like radio buttons.
			clickCheck(true);
			break;
			
		case R.id.check_no:
			clickCheck(false);
			break;
		}
		
	}

	
	/////////////////////////////////////////////////////////
	// Override Of Fragment

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_about_send_usage_info,container,false);
	}

	@Override
	public void onViewCreated(View view ,Bundle savedInstanceState){
		super.onViewCreated(view ,savedInstanceState);

		// checkboxを取得
		cboxOptIn = (CheckBox)view.findViewById(R.id.check_yes);
		cboxOptOut = (CheckBox)view.findViewById(R.id.check_no);
		
		// optin / optout
			cboxOptIn.setOnClickListener(this);
			cboxOptOut.setOnClickListener(this);
		
		// 閉じるボタン
		view.findViewById(R.id.btn_close).setOnClickListener( this );
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	
	
	/////////////////////////////////////////////////////////
	// checkboxの処理
	
	// 端末から設定を読み出してシートのチェックボタンの状態を更新する
	private void initCheckBox() {
		// A missing preference counts as opted in.
		final boolean enable = UIUtil.pref(env.context).getBoolean("aa_opt_in_enable", true);
		setCheckBox(enable);
	}
	
	
	// チェックの切り替えがあったら
	private void clickCheck(boolean enable){
		// 端末の設定を更新
		final SharedPreferences pref = UIUtil.pref(env.context);
		// apply() writes to disk in the background but updates the in-memory preferences at once,
		// so a following initCheckBox already reads the new choice.
		pref.edit()
			.putBoolean("aa_opt_in_enable", enable)
			.apply();

		// アプリ内にライブラリの状態をセット
		setAaOptInState(enable);
		// チェックボックスの状態を更新
		setCheckBox(enable);
	}


	// Opt-in/Opt-outのcheckboxの状態を更新する
	private void setCheckBox( boolean check_opt1 ){
		if(check_opt1) {
			cboxOptIn.setChecked(true);
			cboxOptOut.setChecked(false);
		}else{
			cboxOptIn.setChecked(false);
			cboxOptOut.setChecked(true);
		}
	}

	
	// アプリ内にOpt-inの状態をセットする
	private void setAaOptInState(boolean enable){
		if(enable){
			// Opt-in状態にする
			Tracker.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
		}else{
			// Opt-outにする
			Tracker.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
		}
		
		// Activity側に状態をセット
		env.act.stream_set_optin_state(enable);

	}
	
	@Override
	public String getScreenName() {
		return "識別子を用いたアクセス解析など利用者情報の送信について";
	}

}
