/*
 * Builds a dialog that shows agreement text under a title and optional preamble read from
 * RadiruConfig, turns http and https addresses in that text into links, and reports the user's
 * choice through Callback. create makes a fresh DlgAgreement and registers it as the listener for
 * button clicks, dismissal and cancellation, so every event the dialog raises reaches the Callback
 * passed in. Both buttons dismiss the dialog before calling their own callback method.
 */
package jp.evnedor.netradio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import java.util.regex.Pattern;

import jp.galdenia.util.TextUtil;
import jp.evnedor.netradio.common.Op;
import jp.evnedor.netradio.common.RadiruConfig;

@SuppressLint("InflateParams")
public class DlgAgreement implements OnClickListener ,OnDismissListener , OnCancelListener{

	public interface Callback{
		void onYes();
		void onCancel();
		void onDismiss();
        void onAboutSendUsageInfo();
	}
	
	/**
	 * Set once in create; onDismiss and onCancel call it without a null check, so create needs a
	 * non-null callback.
	 */
	Callback callback;
	Dialog dialog;

	public static Dialog create( String agreement , Activity activity, Callback callback ){
		final DlgAgreement dlg = new DlgAgreement();
		dlg.callback =callback;
		
		final Dialog dialog = new Dialog(activity, R.style.AgreeDialogTheme );

        dlg.dialog = dialog;

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setCancelable(true);
		// The back key cancels, but touches outside the window are ignored, so the dialog closes
		// only through a button or back.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(dlg);
		dialog.setOnCancelListener(dlg);

		
		final LayoutInflater inflater = activity.getLayoutInflater();
		final View layout_root = inflater.inflate(R.layout.dlg_agreement, null);
		dialog.addContentView(layout_root, new LayoutParams(
				LayoutParams.MATCH_PARENT
				, LayoutParams.MATCH_PARENT
		));

		String title = TextUtil.unescape_lf(RadiruConfig.getConfig1( activity, "agreement_title" ));
		
		((TextView)layout_root.findViewById(R.id.tvTitle)).setText(title);
		
		// Preamble visibility changes only when the config value is non-empty; otherwise the view
		// keeps the visibility the layout gives it.
		if( ! TextUtils.isEmpty(RadiruConfig.getConfig1(activity, "agreement_preamble" )) ){
			String preamble = TextUtil.unescape_lf(RadiruConfig.getConfig1( activity, "agreement_preamble" ));
			((TextView)layout_root.findViewById(R.id.tvPreamble)).setText(preamble);
			layout_root.findViewById(R.id.tvPreamble).setVisibility( View.VISIBLE);
		}

		final TextView tvAgreement = (TextView)layout_root.findViewById(R.id.tvAgreement); 
		tvAgreement.setText( agreement );

		final Pattern pattern = Pattern.compile("(http://|https://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+]+", Pattern.CASE_INSENSITIVE);
		Linkify.addLinks( (TextView)layout_root.findViewById(R.id.tvAgreement), pattern, "");

        layout_root.findViewById(R.id.btn_yes).setOnClickListener(dlg);
        layout_root.findViewById(R.id.btn_about_send_usage_info).setOnClickListener(dlg);

		final float density = App1.ui_scaler.density;
		// Landscape sizes pass 60% of the width and 80% of the height to Op.clip_float with 320 or
		// 330 dp and 450 dp bounds; adding 0.5 before the int cast rounds to the nearest pixel.
		if(App1.isLandscape() ){
			dialog.getWindow().setLayout(
		            (int) (  0.5f + Op.clip_float(density*320, density*450, App1.ui_scaler.widthPixels *0.6f )  )
		            ,(int) (  0.5f + Op.clip_float(density*330, density*450, App1.ui_scaler.heightPixels*0.8f )  ) 
			);
		} else {
        	// Portrait uses 90% of the screen in each direction with plain truncation, e.g. a 1080
        	// px width gives 972 px.
        	dialog.getWindow().setLayout(
        			(int) (0.9f * App1.ui_scaler.widthPixels )
        			,(int) (0.9f * App1.ui_scaler.heightPixels )
        	);
		}
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		callback.onDismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		callback.onCancel();
	}


	@Override
	public void onClick(View v) {
        switch(v.getId()){
		case R.id.btn_about_send_usage_info:
			dialog.dismiss();
			if( callback != null ){
                callback.onAboutSendUsageInfo();
            }
			break;
            case R.id.btn_yes:{
                dialog.dismiss();
                if( callback != null ){
                    callback.onYes();
                }
            }
            break;
        }
	}

}
