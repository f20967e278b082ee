/*
 * Builds a share-target picker dialog that sits at the bottom of the screen and passes its outcome
 * to a Callback. create inflates the layout and gives the two social buttons the same width. It
 * wires all four buttons and both dialog listeners to one DlgShareTarget instance, which holds the
 * dialog and the callback. Any button click dismisses the dialog, and every button except cancel
 * also reports its view id through onButton. A back-key or outside-touch cancel goes through
 * onCancel to dismiss, and each dismissal ends in callback.onDismiss.
 */
package jp.evnedor.netradio;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import jp.galdenia.util.LogCategory;
import jp.evnedor.netradio.view.SocialTargetButton;

public class DlgShareTarget implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener  {
	static final LogCategory log = new LogCategory("DlgShareTarget");
	
	/////////////////////////////////////////////////
	public interface Callback {
		/**
		 * Receives the id of the clicked view (btnTwitter, btnFacebook or btnMail); onClick never
		 * sends btnCancel here.
		 */
		void onButton(int button_id);
		void onDismiss();
	}

	/////////////////////////////////////////////////
	
	
	Dialog dialog;
	Callback callback;

	public static Dialog create(final Activity activity,Callback callback){
		final DlgShareTarget inst = new DlgShareTarget();
		inst.callback = callback;

		// シェア先選択ダイアログを開く
		final Dialog dialog = new Dialog(activity,R.style.ShareTargetDialogTheme);
		inst.dialog = dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(inst);
		dialog.setOnCancelListener(inst);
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
		// w starts at 0, so after this loop it holds the largest measured text width of the
		// targets.
		for (final SocialTargetButton btn : targets) {
			final float w2 = btn.getTextWidth();
			if (w2 > w) w = w2;
		}
		// Example: text widths of 100 and 120 give w = 120, so both buttons get a fake width of
		// 42.75 + 120 = 162.75 and line up.
		for (final SocialTargetButton btn : targets) {
			btn.setFakeTextWidth(padding_ex + w);
			btn.setOnClickListener(inst);
		}
		view.findViewById(R.id.btnMail).setOnClickListener(inst);
		view.findViewById(R.id.btnCancel).setOnClickListener(inst);

		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

		return dialog;
	}

	// ダイアログが閉じられたとき
	@Override  
	public void onDismiss(final DialogInterface dialog) {
		callback.onDismiss();
	}
	@Override
	public void onCancel(final DialogInterface dialog) {
		// キャンセルされたらダイアログを閉じる
		dialog.dismiss();
	}

	// ボタンが触られたとき
	@Override
	public void onClick(final View v) {
		// ダイアログ消す
		dialog.dismiss();
		if( v.getId() != R.id.btnCancel ){
			callback.onButton(v.getId());
		}
	}

}
