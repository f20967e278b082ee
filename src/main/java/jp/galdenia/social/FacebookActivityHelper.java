/*
 * Wraps the Facebook SDK session and UI lifecycle for one Activity and posts to the feed, or posts
 * and then likes the new object. A requested post is stored as a pending action with JSON
 * parameters. startAnyAction advances it step by step: open a session, request publish permission,
 * then send the request. Each session change arrives in call(), which resumes the pending action
 * once the session is opened. The pending state survives activity recreation through
 * onSaveInstanceState and restore. Responses are turned into a PostResult and handed to
 * Callback.onPostComplete.
 */
package jp.galdenia.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.util.Iterator;
import java.util.List;

import jp.galdenia.util.LogCategory;
import jp.galdenia.util.R;

import org.json.JSONObject;

public class FacebookActivityHelper implements Session.StatusCallback,FacebookDialog.Callback {
	static final LogCategory log = new LogCategory("RrFacebook");

	/**
	 * These are JSON keys for the parameters given to startShare and startLink; bundleFrom passes
	 * every non-empty key to the request, and PARAMS_OBJ_ID is used only to carry the target id
	 * into like().
	 */
	public static final String
		PARAMS_NAME        = "name"
	,	PARAMS_CAPTION     = "caption"
	,	PARAMS_MESSAGE     = "message"
	,	PARAMS_LINK        = "link"
	,	PARAMS_PICTURE     = "picture"
	,	PARAMS_DESCRIPTION = "description"
	,	PARAMS_OBJ_ID      = "obj_id__"
	;

	/**
	 * onStatus runs on each resume and session change, showDialog receives every dialog this
	 * helper builds, and onPostComplete gets one result per finished share, or per link-plus-like
	 * chain.
	 */
	public static interface Callback {
		public void onStatus(SessionState state,Exception exception);
		public void onSignOut();
		public void showDialog(Dialog dialog);
		public void onPostComplete(PostResult result);
	}

	/**
	 * 投稿結果の情報。エラーメッセージはエラーが複数あった場合に備えて連結する
	 */
	public static class PostResult {
		/**
		 * 投稿の成否はobject IDの有無で判断する
		 */
		public String id = null;

		/**
		 * エラーがあるなら投稿者向けのエラーメッセージ
		 */
		public final StringBuilder error_message;

		public PostResult() {
			error_message = new StringBuilder();
		}
		/**
		 * Null is ignored, and later messages are joined with a newline, so "a" then "b" gives
		 * "a\nb".
		 */
		void addError(String s) {
			if(s!=null){
				if(error_message.length()>0) error_message.append('\n');
				error_message.append(s);
			}
		}
	}


	/** 実行が保留されている操作(パーミッション許可が下りたら実際に実行される) */
	public static enum PendingAction {
		NONE
	,	POST_SHARE
	,	POST_LINK
	,	POST_LIKE
	};

	/** 保留中の操作 */
	private PendingAction pending_action = PendingAction.NONE;

	/** 保留中の操作のパラメータ */
    private JSONObject pending_params = null;

	/** 投稿に必要なパーミッション */
	private static final String PERMISSION = "publish_actions";

	private static final String STATE_PENDING_ACTION = "FACEBOOK_PENDING_ACTION";
	private static final String STATE_PENDING_PARAMS = "FACEBOOK_PENDING_PARAMS";

	final Activity activity;
	final Callback callback;
	final UiLifecycleHelper uiHelper;


	/**
	 * The UiLifecycleHelper gets the saved state first, and then restore() reloads any pending
	 * action that was interrupted by recreation.
	 */
	public FacebookActivityHelper(Activity _activity,Bundle savedInstanceState,Callback _callback) {
		this.activity = _activity;
		this.callback = _callback;
		this.uiHelper = new UiLifecycleHelper(activity,this);
		this.uiHelper.onCreate(savedInstanceState);

		restore(savedInstanceState);
	}

	public void onDestroy() {
		uiHelper.onDestroy();
	}

	public void onResume() {
		uiHelper.onResume();
		// With no active session, CLOSED is reported, and the exception is always null here.
		Session session = Session.getActiveSession();
		callback.onStatus(
			(session != null ? session.getState() : SessionState.CLOSED) ,null
		);
		AppEventsLogger.activateApp(activity);
	}

	public void onPause() {
		uiHelper.onPause();
		AppEventsLogger.deactivateApp(activity);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login and permission screens report back through this, and their outcome then arrives in
		// call().
		uiHelper.onActivityResult(requestCode, resultCode, data, this);
	}

	/**
	 * セッション状態が変化した場合、または投稿エラーが発生した場合のコールバック
	 */
	@Override
	public void call(Session session,SessionState state,Exception ex) {
		log.d("Session.StatusCallback called. state=%s,ex=%s",state,ex);

		// 投稿途中に状態が変化した
		if(pending_action != PendingAction.NONE) {
			// A cancellation or a refused authorization drops the pending action after the dialog
			// is shown; other exceptions leave it pending for a later state change.
			if( ex instanceof FacebookOperationCanceledException
			||	ex instanceof FacebookAuthorizationException
			) {
				callback.showDialog(
					new AlertDialog.Builder(activity)
					.setTitle(R.string.facebook_cancelled)
					.setMessage(R.string.facebook_permission_not_granted)
					.setPositiveButton(android.R.string.ok,null)
					.create()
				);
				pending_action = PendingAction.NONE;
			}else if(state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
				// resume pending action
				startAnyAction();
			}
		}

		// 状態をコールバック
		callback.onStatus(state,ex);
	}

	@Override
	public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
		log.d("FacebookDialog.Callback onError: %s",error);
	}

	@Override
	public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
		log.d("FacebookDialog.Callback onComplete");
	}


	/**
	 * The action is stored by enum name and the parameters as JSON text, which are the forms
	 * restore() parses back.
	 */
	public void onSaveInstanceState(Bundle outState) {
        uiHelper.onSaveInstanceState(outState);
        if(pending_action != null) {
        	outState.putString(STATE_PENDING_ACTION, pending_action.name());
        }
        if(pending_params != null) {
        	outState.putString(STATE_PENDING_PARAMS, pending_params.toString());
        }
	}
	void restore(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
        	{
	            String s = savedInstanceState.getString(STATE_PENDING_ACTION);
	            if(s != null) {
	            	pending_action = PendingAction.valueOf(s);
	            }
        	}
        	try{
	            String s = savedInstanceState.getString(STATE_PENDING_PARAMS);
	            if(s != null) {
	            	pending_params = new JSONObject(s);
	            }
        	}catch(Throwable ex) {
        		ex.printStackTrace();
        		pending_action = PendingAction.NONE;
        	}
        }
	}


	/**
	 * 現在OPENED状態のactive Sessionを返す。
	 * アクティブセッションがない場合はnull
	 */
	public static Session getOpenedActiveSession() {
		Session session = Session.getActiveSession();
		if( session == null || (! session.isOpened()) ) {
			session = null;
		}
		return(session);
	}

	/** OAuthセッションが開いているかどうか */
	public static boolean isSessionOpen() {
		return getOpenedActiveSession()!=null;
	}

	/** OAuthセッションを開く。 */
	public void openActiveSession() {
		// The true argument allows the login UI to be shown, and passing this routes the resulting
		// states into call().
		Session.openActiveSession(
			activity
		,	true
		,	this
		);
	}

	/** OAuthセッションを閉じる。 */
	public void closeActiveSession() {
		Session session = Session.getActiveSession();
		if(session != null) {
			session.closeAndClearTokenInformation();
		}
		// onSignOut is reported even when there was no session to close.
		callback.onSignOut();
	}


	// アクティブセッションが投稿に必要なパーミッションを持つかどうか
	public static boolean hasPublishPermission() {
		Session session = getOpenedActiveSession();
		return session != null && session.getPermissions().contains(PERMISSION);
	}


	/** 投稿に必要なパーミッションを要求する */
	public void requestPublishPermission() {
		Session session = Session.getActiveSession();
		// Returns without action when no opened session exists.
		if( session == null || (! session.isOpened()) ) return;

		log.d("requestPublishPermission..");
		session.requestNewPublishPermissions(
			new Session.NewPermissionsRequest(activity,PERMISSION)
		);
	}

	public void startShare(JSONObject src) {
		// This replaces any action still pending.
		pending_action = PendingAction.POST_SHARE;
		pending_params = src;
		startAnyAction();
	}

	public void startLink(JSONObject src) {
		pending_action = PendingAction.POST_LINK;
		pending_params = src;
		startAnyAction();
	}

	/**
	 * This is reached only from link() with the id of the new post; a failure building the JSON is
	 * printed and nothing is posted.
	 */
	private void startLike(String obj_id) {
		try {
			JSONObject src = new JSONObject();
			src.put(PARAMS_OBJ_ID, obj_id);
			pending_action = PendingAction.POST_LIKE;
			pending_params = src;
			startAnyAction();
		}catch(Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each call performs only one step. When the session opens or the permission is granted,
	 * call() invokes this again. The action is reset to NONE before the request is sent, so later
	 * session callbacks cannot send it twice, while pending_params keeps the last value.
	 */
	private void startAnyAction() {

		// アクティブセッションがない
		if( ! isSessionOpen() ){
			openActiveSession();
		}else
		// パーミッションがない
		if( ! hasPublishPermission() ){
			requestPublishPermission();
		}else{
			final PendingAction action = pending_action;
			pending_action = PendingAction.NONE;
			switch(action) {
				case POST_SHARE : share(pending_params); break;
				case POST_LINK  : link(pending_params); break;
				case POST_LIKE  : like(pending_params); break;
			}
		}
	}

	public interface ResponseCallback {
		public void onPostExecute(List<Response> result);
	}


	/**
	 * Any error in a response is added to error_message, and the first non-empty "id" found
	 * becomes the id. An empty list yields "no response", and a success without an id yields
	 * "missing graph object id".
	 */
	private static PostResult parsePostResult(List<Response> src) {
		final PostResult item = new PostResult();
		if(src == null || src.size() == 0) {
			item.addError("no response");
		}else{
			for(Response r : src ) {
				{
		            FacebookRequestError e = r.getError();
		            if( e != null ) {
		            	item.addError(e.getErrorMessage());
		            	continue;
		            }
				}
				// Once an id is found, later responses are checked only for errors.
				if( item.id==null ) {
		            String json = r.getRawResponse();
		            if(json==null) {
		            	item.addError("missing Response JSON");
		            	continue;
		            }
		            try {
				        JSONObject json_obj = new JSONObject(json);
				        String id = json_obj.optString("id");
				        if(id != null && id.length() > 0) item.id = id;
		            }catch(Throwable ex) {
		            	ex.printStackTrace();
		            }
		        }
	        }
		}

		if( item.error_message.length()==0 && item.id==null ) {
			item.addError("missing graph object id");
		}
		return item;
	}


	private void share(JSONObject src) {
        final Request request = new Request(
        	Session.getActiveSession(), "me/feed", bundleFrom(src), HttpMethod.POST, null
        );
        requestWithProgress(
        	request
        ,	new ResponseCallback() {
				@Override
		        public void onPostExecute(List<Response> result) {
					callback.onPostComplete(parsePostResult(result));
		        }
			}
        );
	}

	private void link(JSONObject src) {
        final Request request = new Request(
        	Session.getActiveSession(), "me/feed", bundleFrom(src), HttpMethod.POST, null
        );
        // A post that returns an id is followed by a like on that id, so the caller then receives
        // the like's result instead of the post's.
        requestWithProgress(
        	request
        ,	new ResponseCallback() {
				@Override
		        public void onPostExecute(List<Response> result) {
					PostResult pr = parsePostResult(result);
					if( pr.id!=null && pr.id.length() > 0 ) {
						FacebookActivityHelper.this.startLike(pr.id);
					}else{
						callback.onPostComplete(pr);
					}
		        }
			}
        );
	}

	private void like(JSONObject src) {
		Bundle postParams = new Bundle();
		// optString gives an empty string when the key is absent, which would make the path
		// "/likes".
		String obj_id = src.optString(PARAMS_OBJ_ID);
        final Request request = new Request(
        	Session.getActiveSession()
        ,	obj_id + "/likes"
        ,	postParams
        ,	HttpMethod.POST
        ,	null
        );
        requestWithProgress(
        	request
        ,	new ResponseCallback() {
				@Override
		        public void onPostExecute(List<Response> result) {
					callback.onPostComplete(parsePostResult(result));
		        }
			}
        );
	}


	/**
	 * Request の実行中にプログレスダイアログを表示する。
	 * RequestAsyncTaskを利用しているがonCancelled周りにAPILevelによる問題があるので解決する
	 */
	void requestWithProgress(
		Request request
	,	final ResponseCallback res_callback
	) {
		// The dialog is dismissed both on completion and on cancellation, but res_callback runs
		// only on completion.
		final ProgressDialog dialog = makeProgressDialog(null);
		final RequestAsyncTask task = new RequestAsyncTask(request) {
			@Override
			protected void onCancelled() {
				super.onCancelled();
				dialog.dismiss();
			}
			@Override
			protected void onCancelled(List<Response> result) {
				// Android API Level 11 から呼ばれる
				// Android API Level 11 未満で呼ばれない
				if( Build.VERSION.SDK_INT >= 11 ) {
					super.onCancelled(result);
				}
				dialog.dismiss();
			}
			@Override
			protected void onPostExecute(List<Response> result) {
				super.onPostExecute(result);
				dialog.dismiss();

				// レスポンスのコールバック
				res_callback.onPostExecute(result);
			}
        };
        dialog.setOnCancelListener(
        	new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
    				// Cancelling the dialog, for example with the back key, cancels the task with
    				// interruption.
    				task.cancel(true);
				}
			}
        );
        // The dialog goes to the caller before execute(), so it is visible while the request runs.
        callback.showDialog(dialog);
        task.execute();
	}

	/** プログレスダイアログを作成する */
	ProgressDialog makeProgressDialog(String message) {
		if(message == null)message = "投稿中です…";
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setCancelable(true);
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		return dialog;
	}

	/** JSONObjectをBundleに変換する */
	Bundle bundleFrom(JSONObject src) {
		final Bundle b = new Bundle();
		final Iterator<String> it = src.keys();
		while(it.hasNext()) {
			final String key = it.next();
			final String sv = src.optString(key);
			if(sv != null && sv.length() > 0) {
				b.putString(key, sv);
			}
		}
		return b;
	}

}
