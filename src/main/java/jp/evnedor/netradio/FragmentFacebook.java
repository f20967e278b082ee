/*
 * Lets the user write a message and post it to Facebook together with share parameters (caption,
 * link, description). The parameters arrive as JSON text in the fragment arguments via create, are
 * shown read-only, and get the typed message added when posting. check_account drives the
 * controls: it disables them, then either shows the login caption or fetches the user's name
 * asynchronously, and set_screen_name re-enables them. facebook_share checks length, session and
 * publish permission in order before starting the share; the outcome returns through
 * onFacebookPostComplete, and session changes through facebook_ui_update.
 */
package jp.evnedor.netradio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import jp.galdenia.social.FacebookActivityHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFacebook extends RadiruFragmentBase implements View.OnClickListener ,TextWatcher{

	@Override public String getScreenName(){
		return "投稿画面";
	}
	static final String ARG_FACEBOOK_PARAMS = "facebook_params";
	/**
	 * The parameters are stored as a string; getArgFacebookParams parses a fresh object on each
	 * call, so the message added when posting never reaches the stored arguments.
	 */
	static public RadiruFragmentBase create(JSONObject facebook_params){
		Bundle b = new Bundle();
		b.putString(ARG_FACEBOOK_PARAMS,facebook_params.toString());
		FragmentFacebook fragment = new FragmentFacebook();
		fragment.setArguments(b);
		return fragment;
	}
	/**
	 * Character limit shared by the remaining-count display and the length check in
	 * facebook_share.
	 */
	static final int facebook_text_max = 420;
	
	EditText etText;
	TextView tvCharRemain;
	Button btnSend;
	TextView btnUserName;
	
	/**
	 * Returns null when the stored text does not parse as JSON.
	 */
	JSONObject getArgFacebookParams(){
		JSONObject result = null;
		try{
			String sv = getArguments().getString(ARG_FACEBOOK_PARAMS);
		    result = new JSONObject(sv);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		return result ;
	}
	public FragmentFacebook(){}
	/**
	 * The keyboard is hidden before the screen goes away on pause or back.
	 */
	@Override public void onPause(){
		hideKeyboard(etText);
		super.onPause();
	}
	@Override public boolean handleBackPressed(){
		hideKeyboard(etText);
		return super.handleBackPressed();
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.btnBack:
			this.env.act.onBackPressed();
			break;
		case R.id.btnSend:
			hideKeyboard(etText);
			facebook_share(etText.getText().toString().trim() );
			break;
		case R.id.btnUserName:
			hideKeyboard(etText);
			// Without a fetched user name the button opens login; with one it offers to switch
			// accounts.
			if( !hasUserName ){
				openAuthPage();
			}else{
				askAnotherAccount();
			}
			break;
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void afterTextChanged(Editable s) {
		// The remaining count is recomputed from the full length after every edit.
		update_char_count(s.length());
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	public void onFacebookPostComplete( FacebookActivityHelper.PostResult pr ){
		// A non-null post id means success, so the screen is popped; otherwise the error message
		// is shown in a dialog and the text is kept.
		if( pr.id != null ){
			env.showToast(true,"投稿が完了しました");
			env.act.page_pop();
		} else {
			this.env.act.openDialog(
				new AlertDialog.Builder( env.act )
				.setMessage( pr.error_message )
				.setPositiveButton("閉じる",null)
				.create()
			);
		}
	}
	/**
	 * Called when the session state changes; the account check redraws the controls for the new
	 * state.
	 */
	public void facebook_ui_update(SessionState state){
		log.d("facebook_ui_update state=%s",state);
		check_account();
	}

	///////////////////////////////////////////
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate( App1.pl_int(R.layout.frag_share_facebook,R.layout.y_frag_share_facebook) ,container,false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		this.trackPageName( env.getAAPageNamePrefix() +"social_post" );
		super.onViewCreated(view,savedInstanceState);
		
		View btnBack = view.findViewById(R.id.btnBack);
		etText = (EditText)view.findViewById(R.id.etText);
		tvCharRemain = (TextView)view.findViewById(R.id.tvCharRemain);
		btnSend = (Button)view.findViewById(R.id.btnSend);
		btnUserName =(TextView)view.findViewById(R.id.btnUserName);
		
		btnBack.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		etText.addTextChangedListener(this);
		btnUserName.setOnClickListener(this);
		V4Styler.setLeftTextButtonPadding(env,btnBack);
		V4Styler.setRightTextButtonPadding(env,btnSend);
		V4Styler.setScreenSidePadding(env,view.findViewById(R.id.llEditor));
		V4Styler.setScreenSidePadding(env,view.findViewById(R.id.llInfo));
		
		JSONObject params =  getArgFacebookParams();
		((TextView) view.findViewById(R.id.tvCaption)).setText(params.optString("caption"));
		((TextView) view.findViewById(R.id.tvLink)).setText(params.optString("link"));
		((TextView) view.findViewById(R.id.tvDescription)).setText(params.optString("description"));

		check_account();
		// ロード直後の画面
		if( savedInstanceState == null && ! isViewDestroyed ){
			etText.setText("");
			if( !FacebookActivityHelper.isSessionOpen() ){
				guideLoginRequired();
			}
		}
	}
	
	void update_char_count(int n){
		int remain = facebook_text_max  - n;
		tvCharRemain.setText( Integer.toString(remain ));
		// Opaque light text while within the limit, opaque red once over it (e.g. 425 characters
		// shows -5 in red).
		tvCharRemain.setTextColor(remain>=0 ? 0xfff4efe8 :0xffFF0000 );
	}
	boolean hasUserName = false;
	
	/**
	 * Send and account buttons stay disabled until set_screen_name runs: at once when no session
	 * is open, or when the asynchronous "me" request completes, with a null user treated as not
	 * logged in.
	 */
	void check_account(){
		btnSend.setEnabled(false);
		btnUserName.setEnabled(false);
		btnUserName.setText(R.string.checking);
		if( ! FacebookActivityHelper.isSessionOpen() ){
			log.d("check_account: session is not open.");
			set_screen_name(false,env.getString(R.string.facebook_login));
		}else{
			log.d("check_account: check user name..");
			Request.newMeRequest(
				Session.getActiveSession()
				,new Request.GraphUserCallback(){
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if( user == null){
							set_screen_name(false,env.getString(R.string.facebook_login));
						}else{
							set_screen_name(true,user.getName() );
						}
					}
				}
			).executeAsync();
		}
	}

	/**
	 * Sending and editing are allowed only with a known user name; the account button is always
	 * re-enabled so the user can log in or switch.
	 */
	void set_screen_name(boolean hasUserName,String username){
		this.hasUserName = hasUserName;
		btnSend.setEnabled(hasUserName);
		etText.setEnabled(hasUserName);
		btnUserName.setEnabled(true);
		btnUserName.setText( username);
	}
	private void guideLoginRequired(){
		env.act.openDialog(
			new AlertDialog.Builder( env.context )
				.setCancelable(true)
				.setMessage(R.string.facebook_login_required)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.login,new DialogInterface.OnClickListener(){
					@Override public void onClick(DialogInterface dialog, int which){
						openAuthPage();
					}
				})
				.create()
		);
	}
	void askAnotherAccount(){
		env.act.openDialog(
			new AlertDialog.Builder( env.act )
				.setCancelable(true)
				.setMessage(R.string.facebook_login_another)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.login,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which ){
						// The session is closed first, then the controls are reset to the
						// logged-out state before login opens.
						FragmentFacebook.this.env.act.facebook_helper.closeActiveSession();
						check_account();
						openAuthPage();
					}
				})
				.create()
		);
	}

	
	void error_dialog(String msg){
		env.act.openDialog(
			new AlertDialog.Builder( env.context )
				.setCancelable(true)
				.setNegativeButton(R.string.close, null)
				.setMessage(msg)
				.create()
		);
	}
	
	void openAuthPage(){
		env.act.facebook_helper.openActiveSession();
	}
	/**
	 * Order matters: empty or over-limit text is rejected before the session is touched. The
	 * session and permission branches only request login or publish permission and return without
	 * posting.
	 */
	void facebook_share(String text){
		// テキストの長さを確認
		if( text.length() == 0 ){
			error_dialog(env.getString(R.string.message_too_short));

		}else if( text.length() > facebook_text_max  ){
			error_dialog(env.getString(R.string.message_too_long));

		}else if( ! FacebookActivityHelper.isSessionOpen() ){
			log.d("facebook_share: session not open.");
			// セッションが開いていない
			env.act.facebook_helper.openActiveSession();

		}else if( ! FacebookActivityHelper.hasPublishPermission() ){
			log.d("facebook_share: session not have permission.");
			// 投稿権限の要求
			env.act.facebook_helper.requestPublishPermission();

		}else{
			try{
				log.d("facebook_share startShare.");
				JSONObject src = getArgFacebookParams();
				src.put("message",text.trim());
				this.env.act.facebook_helper.startShare(src);
			}catch(Throwable ex){
				ex.printStackTrace();
				error_dialog("投稿できませんでした: "+ex.toString());
			}
		}
	}


}
