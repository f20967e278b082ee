/*
 * Builds the same bottom-anchored share-target picker as a DialogFragment, with the same layout,
 * width equalizing and button wiring as the plain dialog builder. newInstance stores the owner
 * fragment's id in the arguments only when the owner implements Callback. onAttach turns that id
 * back into a fragment and uses it as the callback; setCallback can set a callback directly
 * instead. A button click dismisses the fragment and reports every id except btnCancel, and each
 * dismissal reports onDismiss. Both callback calls are skipped while callback is null.
 */
package jp.evnedor.netradio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import jp.galdenia.util.LogCategory;
import jp.evnedor.netradio.view.SocialTargetButton;

public class DlgShareTargetFragment extends DialogFragment implements View.OnClickListener {

	/////////////////////////////////////////////////
	public interface Callback {
		void onButton(int button_id);
		void onDismiss();
	}

	/////////////////////////////////////////////////


	private static final String ARG_FRAGMENT_ID = "fragment_id";
	static final LogCategory log = new LogCategory("DlgShareTarget");

	Dialog dialog;
	Callback callback;

	/**
	 * If the owner is not a Callback, no arguments are set, so onAttach leaves callback null until
	 * setCallback is called.
	 */
	public static DlgShareTargetFragment newInstance(Fragment callback_owner) {
		DlgShareTargetFragment f = new DlgShareTargetFragment();

		if( callback_owner instanceof Callback ){
			Bundle args = new Bundle();
			args.putInt(ARG_FRAGMENT_ID,callback_owner.getId());
			f.setArguments(args);
		}
		return f;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();

		// シェア先選択ダイアログを開く
		final Dialog dialog = new Dialog(activity,R.style.ShareTargetDialogTheme);
		this.dialog = dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// The fragment itself is passed as listener, because DialogFragment already implements the
		// dialog's dismiss and cancel listener interfaces.
		dialog.setOnDismissListener( this );
		dialog.setOnCancelListener( this );
		dialog.setTitle("シェア先を選択");
		
		final View view = activity.getLayoutInflater().inflate( App1.pl_int(R.layout.dlg_sns_target,R.layout.y_dlg_sns_target),null);
		dialog.addContentView(view,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		SocialTargetButton[] targets = new SocialTargetButton[]{
				(SocialTargetButton)view.findViewById(R.id.btnTwitter),
				(SocialTargetButton)view.findViewById(R.id.btnFacebook),
		};

		// ボタンの左側の黒帯の幅
		final float padding_ex = 42.75f;
		
		// 一番長いボタンの幅に合わせる
		float w = 0;
		for (final SocialTargetButton btn : targets) {
			final float w2 = btn.getTextWidth();
			if (w2 > w) w = w2;
		}
		for (final SocialTargetButton btn : targets) {
			btn.setFakeTextWidth(padding_ex + w);
			btn.setOnClickListener(this);
		}
		view.findViewById(R.id.btnMail).setOnClickListener(this);
		view.findViewById(R.id.btnCancel).setOnClickListener(this);

		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

		return dialog;
	}

	/**
	 * A callback set here lives only in the field, so an instance the framework recreates gets a
	 * callback back only through the arguments lookup in onAttach.
	 */
	public void setCallback(Callback callback){
		this.callback = callback;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Bundle args = getArguments();
		if( args != null ) {
			// コールバック先をセットアップ
			Fragment f = getActivity().getSupportFragmentManager().findFragmentById(args.getInt(ARG_FRAGMENT_ID));
			if (f instanceof Callback) {
				callback = (Callback) f;
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(callback!=null) callback.onDismiss();
	}

	// ボタンが触られたとき
	@Override
	public void onClick(final View v) {
		// ダイアログ消す
		this.dismiss();
		// dismiss() above removes the fragment and its dialog, which also leads to onDismiss;
		// btnCancel only closes, while the other buttons report their view id.
		if( v.getId() != R.id.btnCancel ){
			if(callback!=null) callback.onButton(v.getId());
		}
	}

}
