/*
 * Asks whether to exit, move to the background or cancel, using a three-item AlertDialog whose
 * selection and close events go to one DlgExitApp instance and on to Callback.
 */
package jp.evnedor.netradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;

public class DlgExitApp implements OnClickListener ,OnDismissListener , OnCancelListener{

	public interface Callback{
		void onExit();
		void onHide();
		void onDismiss();
	}
	
	Callback callback;
	Dialog dialog;
	
	public static Dialog create( Activity activity, Callback callback ){
		// 終了、あとで、キャンセル
		String[] item = {
				 activity.getString(R.string.exit)
				,activity.getString(R.string.background)
				,activity.getString(R.string.cancel)
		};
		
		final DlgExitApp dlg = new DlgExitApp();
		dlg.callback = callback;
		
	    final Dialog dialog = new AlertDialog.Builder(activity)
	    	.setTitle(activity.getString(R.string.exit_confirm))
	    	.setItems(item, dlg)
	    	.create();
	    
	    dlg.dialog = dialog;
	    dialog.setOnDismissListener(dlg);
		dialog.setOnCancelListener(dlg);

	    return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if( callback != null ){
			callback.onDismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}


	@Override
	public void onClick(DialogInterface dialog, int which ) {
		dialog.dismiss();
		// The indexes follow the order of the item array built in create: 0 reports onExit, 1
		// reports onHide, and 2, cancel, only dismisses.
		if( which==0 ) callback.onExit();
		if( which==1 ) callback.onHide();
	}
	
}
