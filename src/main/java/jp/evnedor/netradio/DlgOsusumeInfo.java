/*
 * Shows a notice dialog built from an OsusumeInfo and an optional illustration bitmap, with Close,
 * Cancel, Not-show-again and Link buttons. create styles two text views, hides Not-show-again for
 * notices without an id, and sizes the window by orientation. Every button click dismisses the
 * dialog first and then reports onNotShowAgain or onMoreInfo where they apply. Dismissal clears
 * the illustration and reports onDismiss before dropping the callback.
 */
package jp.evnedor.netradio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.galdenia.util.UIUtil;
import jp.galdenia.view.TinyTextView;
import jp.evnedor.netradio.common.Op;
import jp.evnedor.netradio.common.OsusumeInfo;

@SuppressLint("InflateParams")
public class DlgOsusumeInfo implements OnClickListener ,OnDismissListener , OnCancelListener{

	public interface Callback{
		void onMoreInfo();
		void onNotShowAgain();
		void onDismiss();
	}
	
	Callback callback;
	Dialog dialog;
	ImageView ivIllust;
	
	public static Dialog create( OsusumeInfo info, Bitmap illust ,Activity activity, Callback callback ){
		final DlgOsusumeInfo dlg = new DlgOsusumeInfo();
		dlg.callback = callback;
		
		final Dialog dialog = new Dialog(activity, App1.pl_int(R.style.DefaultDialogTheme, R.style.y_DefaultDialogTheme));
		dlg.dialog =dialog;

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(dlg);
		dialog.setOnCancelListener(dlg);

		final LayoutInflater inflater = activity.getLayoutInflater();
		final View layout_root = inflater.inflate(
				 App1.pl_int( R.layout.dlg_osusume_info ,R.layout.y_dlg_osusume_info )
				 ,null);
		dialog.addContentView(layout_root, new LayoutParams(
				LayoutParams.MATCH_PARENT
				, LayoutParams.MATCH_PARENT
		));
		ImageView iv = dlg.ivIllust = (ImageView)layout_root.findViewById(R.id.ivIllust);

		// A null bitmap leaves whatever image the layout sets; the caller keeps ownership of the
		// bitmap, which onDismiss detaches.
		if( illust != null ) iv.setImageBitmap(illust);
		
		((TextView)layout_root.findViewById(R.id.tvTitle)).setText(info.title != null ? info.title : "お知らせ");
		
		
		TinyTextView tv;
		tv = (TinyTextView)layout_root.findViewById(R.id.ttvOsusumeText1);
		// Turns literal backslash-n sequences in the notice text into real line breaks; text1 and
		// text2 must be non-null.
		tv.setText( info.text1.replace("\\n","\n"));
		tv.setTextColor(0xff414141);
		// dp2px scales by display density, e.g. 14 at density 3 gives 42.
		tv.setTextSize( dp2px(14) );
		tv.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.NORMAL));
		tv.setGravity(Gravity.TOP);

		tv = (TinyTextView)layout_root.findViewById(R.id.ttvOsusumeText2);
		tv.setText(info.text2.replace("\\n","\n"));
		tv.setTextColor(0xff5d6e8a);
		tv.setTextSize( dp2px(12));
		tv.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.NORMAL));
		tv.setGravity(Gravity.TOP);
		
		// A notice with a null or empty id gets no visible Not-show-again button; INVISIBLE keeps
		// its space so the footer does not reflow.
		if( info.id==null || info.id.length() == 0 ){
			layout_root.findViewById(R.id.btnNotShowAgain).setVisibility(View.INVISIBLE);
		}
		
		layout_root.findViewById(R.id.btnClose).setOnClickListener(dlg);
		layout_root.findViewById(R.id.btnCancel).setOnClickListener(dlg);
		layout_root.findViewById(R.id.btnNotShowAgain).setOnClickListener(dlg);
		layout_root.findViewById(R.id.btnLink).setOnClickListener(dlg);

		
		// Above API 10 the bottom-left and bottom-right footer drawables go to Not-show-again and
		// Close respectively; otherwise they are swapped.
		if(Build.VERSION.SDK_INT>10 ){
			UIUtil.setBackground(
				layout_root.findViewById(R.id.btnNotShowAgain),
				ContextCompat.getDrawable(activity, R.drawable.v502_btn_bg_dlg_footer_bl));
			UIUtil.setBackground(
				layout_root.findViewById(R.id.btnClose)
				,ContextCompat.getDrawable(activity, R.drawable.v502_btn_bg_dlg_footer_br));
		}else{
			UIUtil.setBackground(
				layout_root.findViewById(R.id.btnNotShowAgain),
				ContextCompat.getDrawable(activity, R.drawable.v502_btn_bg_dlg_footer_br));
			UIUtil.setBackground(
				layout_root.findViewById(R.id.btnClose),
				ContextCompat.getDrawable(activity, R.drawable.v502_btn_bg_dlg_footer_bl));
		}

		
		final float density = App1.ui_scaler.density;
		if(App1.isLandscape() ){
			// Landscape width is a fixed 320 dp rounded to pixels; only the height, 80% of the
			// screen height, goes through clip_float with 330 and 450 dp bounds.
			dialog.getWindow().setLayout(
				 (int) (  0.5f + (320f * density) )
	            ,(int) (  0.5f + Op.clip_float(density*330, density*450, App1.ui_scaler.heightPixels * 0.8f ) ) 
			);
		}else{
			dialog.getWindow().setLayout(
				(int) (  0.5f + Op.clip_float(density*310, density*320, App1.ui_scaler.widthPixels *0.8f ))
	           ,(int) (0.5f + Op.clip_float(density*368, density*440, App1.ui_scaler.heightPixels * 0.5f ))
			);
		}
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Replacing the image with a transparent drawable drops the ImageView's reference to the
		// caller's bitmap.
		ivIllust.setImageDrawable( new ColorDrawable(0));
		callback.onDismiss();
		// Cleared after the last report, so the callback is not held once the dialog is gone.
		callback= null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}


	@Override
	public void onClick(View view) {
		// Every button dismisses here, so Close and Cancel need no case of their own.
		dialog.dismiss();
		switch(view.getId()){
		case R.id.btnNotShowAgain:
			callback.onNotShowAgain();
			break;
		case R.id.btnLink:
			callback.onMoreInfo();
			break;
		}
	}
	
	static public float dp2px(float dp){
		return App1.ui_scaler.density * dp;
	}
}
