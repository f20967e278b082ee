/*
 * Shows a description dialog with Close, Cancel and Not-show-again buttons, using theme and layout
 * resources chosen by App1.pl_int. create builds the Dialog and a DlgAlarmDesc that listens for
 * its clicks, dismissal and cancellation. Every close path ends in dismiss, which reports
 * callback.onDismiss, and only Not-show-again also calls callback.onNotShowAgain.
 */
package jp.evnedor.netradio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.content.ContextCompat;

import jp.galdenia.util.UIUtil;
import jp.evnedor.netradio.common.Op;

@SuppressLint("InflateParams")
public class DlgAlarmDesc implements OnClickListener ,OnDismissListener , OnCancelListener{

	public interface Callback{
		void onDismiss();
		void onNotShowAgain();
	}
	
	Callback callback;
	Dialog dialog;
	
	
	public static Dialog create( Activity activity, Callback callback ){
		final DlgAlarmDesc dlg = new DlgAlarmDesc();
		dlg.callback = callback;
		
		final Dialog dialog = new Dialog(activity, App1.pl_int( R.style.DefaultDialogTheme,R.style.y_DefaultDialogTheme ));
		dlg.dialog = dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		// Touching outside cancels; onCancel then dismisses, so this ends the same way as the
		// Close button.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(dlg);
		dialog.setOnCancelListener(dlg);
		
		final LayoutInflater inflater = activity.getLayoutInflater();
		final View view_root = inflater.inflate(
				 App1.pl_int( R.layout.dlg_alarm_description ,R.layout.y_dlg_alarm_description )
				 ,null);
		dialog.addContentView(view_root, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT
				,ViewGroup.LayoutParams.MATCH_PARENT
		));
		
		view_root.findViewById(R.id.btnClose).setOnClickListener(dlg);
		view_root.findViewById(R.id.btnCancel).setOnClickListener(dlg);
		view_root.findViewById(R.id.btnNotShowAgain).setOnClickListener(dlg);
		
		// Above API level 10, Not-show-again gets the bottom-left footer drawable and Close gets
		// the bottom-right one; at level 10 or below the two drawables are swapped.
		if(Build.VERSION.SDK_INT>10 ){
			UIUtil.setBackground(
				view_root.findViewById(R.id.btnNotShowAgain),
				ContextCompat.getDrawable(activity, R.drawable.v502_btn_bg_dlg_footer_bl));
			UIUtil.setBackground(
				view_root.findViewById(R.id.btnClose)
				,ContextCompat.getDrawable(activity, R.drawable.v502_btn_bg_dlg_footer_br));
		}else{
			UIUtil.setBackground(
				view_root.findViewById(R.id.btnNotShowAgain),
				ContextCompat.getDrawable(activity, R.drawable.v502_btn_bg_dlg_footer_br));
			UIUtil.setBackground(
				view_root.findViewById(R.id.btnClose),
				ContextCompat.getDrawable(activity, R.drawable.v502_btn_bg_dlg_footer_bl));
		}
		
		final float density = App1.ui_scaler.density;
		if(App1.isLandscape() ){
			dialog.getWindow().setLayout(
		            (int) (  0.5f + Op.clip_float(density*320, density*450, App1.ui_scaler.widthPixels *0.6f )  )
		            ,(int) (  0.5f + Op.clip_float(density*330, density*450, App1.ui_scaler.heightPixels*0.8f )  ) 
			);
		} else {
        	// Portrait width passes 80% of the screen width with 250 and 320 dp bounds; e.g. at
        	// density 2 on a 1080 px screen, 864 px goes in with bounds 500 and 640.
        	dialog.getWindow().setLayout(
                (int) (  0.5f + Op.clip_float(density*250, density*320, App1.ui_scaler.widthPixels *0.8f ))
                ,(int) (  0.5f + Op.clip_float(density*320, density*512, App1.ui_scaler.heightPixels*0.6f ))
        	);
		}
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Called without a null check, so a non-null Callback is required.
		callback.onDismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}


	@Override
	public void onClick(View v) {
        switch(v.getId()){
		case R.id.btnCancel:
        // Cancel and Close behave the same: they only dismiss, so onDismiss is their only
        // notification.
        case R.id.btnClose:
			dialog.dismiss();
			break;
		case R.id.btnNotShowAgain:
			dialog.dismiss();
			callback.onNotShowAgain();
			break;
		}
	}
	
}
