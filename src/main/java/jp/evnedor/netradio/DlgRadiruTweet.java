/*
 * Shows one loaded timeline entry as a full-screen dialog drawn over a captured image of the
 * activity. create builds the Dialog and inflates the layout, and init binds the views and
 * content. A size-change listener then posts a Runnable that sizes the buttons, profile image and
 * text from the measured root height; root_w and root_h are written by the listener and read by
 * that Runnable. Dismissal by either button or the back key clears the profile image and reports
 * to the Callback, and the Twitter button also opens a browser.
 */
package jp.evnedor.netradio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import jp.evnedor.netradio.common.Op;
import jp.evnedor.netradio.helper.RadiruTweetLoader;
import jp.evnedor.netradio.view.CompoundCenteredTextView;
import jp.evnedor.netradio.view.LinearLayoutEx;
import jp.evnedor.netradio.view.OnSizeChangedListener;

public class DlgRadiruTweet implements View.OnClickListener
, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener
{

	/**
	 * Receives one notification per dismissal, by any route, after the profile image has been
	 * detached from its view.
	 */
	public interface Callback
	{
		void onDismiss();
	};

	ActRoot act;
	Dialog dialog;
	ImageView ivProfile;
	TextView tvStatus;
	CompoundCenteredTextView btnClose;
	CompoundCenteredTextView btnTwitter;
	int root_w;
	int root_h;
	View llContent;
	/**
	 * Footer height in pixels; it sets the close button height and is subtracted from the root
	 * height when sizing the body.
	 */
	int footer_h;
	Callback callback;
	
	/**
	 * The back key cancels, which onCancel turns into a dismiss, while touches outside the dialog
	 * are ignored. The window is set to MATCH_PARENT in both directions, so the root size reported
	 * later spans the whole area the dialog gets.
	 */
	public static Dialog create(RadiruTweetLoader.DataItem item,Bitmap prof_image,int footer_h,ActRoot act,Callback _callback)
	{
		final DlgRadiruTweet self = new DlgRadiruTweet();
		self.callback = _callback;
		self.footer_h  = footer_h;
		self.act = act;
		self.dialog = new Dialog(act,R.style.RadiruTweetDialogTheme);
		final Dialog dialog = self.dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(self);
		dialog.setOnCancelListener(self);
		
		final LayoutInflater inflater = act.getLayoutInflater();
		final View v = inflater.inflate(R.layout.dlg_radiru_tweet,null,false);
		dialog.addContentView(v,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		
		self.init(v,item,prof_image);
		dialog.getWindow().setLayout(
			ViewGroup.LayoutParams.MATCH_PARENT
			, ViewGroup.LayoutParams.MATCH_PARENT
		);
		
		return dialog;
	}
	
	void init(View v,RadiruTweetLoader.DataItem item,Bitmap prof_image){
		final LinearLayoutEx viewRoot = (LinearLayoutEx)v;
		viewRoot.setOnSizeChangedListener(size_listener);
		
		// The screen is captured before the draw callback is fetched, so the root paints the
		// activity's current look behind the dialog; setWillNotDraw(false) is needed because a
		// layout group otherwise skips its own drawing.
		this.act.captureScreen();
		viewRoot.setDrawCallback(this.act.getCaptureDrawer());
		viewRoot.setWillNotDraw(false);
		llContent = v.findViewById(R.id.llContent);
		ivProfile = (ImageView)v.findViewById(R.id.ivProfile);
		tvStatus = (TextView)v.findViewById(R.id.tvStatus);
		btnTwitter = (CompoundCenteredTextView)v.findViewById(R.id.btnTwitter);
		btnClose = (CompoundCenteredTextView)v.findViewById(R.id.btnClose);

		btnTwitter.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		
		if(prof_image != null){
			// Wrapped so that if the loader recycles this bitmap while the dialog is open, drawing
			// skips it rather than using a recycled bitmap.
			ivProfile.setImageDrawable(new RecycledCheckBitmapDrawable(prof_image));
		}
		// A null or empty description leaves the layout's default text in place.
		if(! TextUtils.isEmpty(item.desc)){
			tvStatus.setText(item.desc);
		}
	}

	final OnSizeChangedListener size_listener = new OnSizeChangedListener(){
		@Override
		public void onSizeChanged(View v, int w_new, int h_new, int w_old,
				int h_old)
		{
			root_w = w_new;
			root_h = h_new;
			// Applied later on the app handler rather than inside the size callback, so the layout
			// param changes below run outside the pass that reported the new size.
			App1.getHandler().post(proc_size_changed);
		}
	};
	final Runnable proc_size_changed  = new Runnable(){
		@Override public void run()
		{
			
			// UIパーツの調整
			Context context = btnClose.getContext();
			Resources res = context.getResources();
			float density = res.getDisplayMetrics().density;
			
			// 閉じるボタン
			{
				final String text = "閉じる";
				Drawable d = ContextCompat.getDrawable(context,R.drawable.v5_common_close);
				ColorStateList tcl = ResourcesCompat.getColorStateList(res, R.color.v5_button_footer_close, context.getTheme());
				// Text size is in pixels, 15 × density, e.g. 30 px at density 2; spacing rounds
				// 8dp to the nearest pixel, 16 px at density 2.
				btnClose.setText(text, tcl, 15 * density);
				btnClose.setImageLeft(d );
				btnClose.setSpacing((int)(0.5f+ 8f * density));
				btnClose.setContentDescription(text + "ボタン");

		        // フッタ領域のボタン縦幅をフッタ領域の高さに合わせる
		        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnClose.getLayoutParams();
		        // Matching footer_h keeps the button and the body calculation below in agreement.
		        lp.height = footer_h;
		        btnClose.setLayoutParams(lp);
			}
			// ツイッターボタン
			{
				final String text = "らじる（@example_radio）のツイッター";
				Drawable d = ContextCompat.getDrawable(context,R.drawable.v5_twitter_white);
				ColorStateList tcl = ResourcesCompat.getColorStateList(res, R.color.v5_button_footer_close, context.getTheme());
				btnTwitter.setText(text, tcl, 15 * density);
				btnTwitter.setImageLeft(d );
				btnTwitter.setSpacing((int)(0.5f+ 8f * density));
				btnTwitter.setContentDescription("らじるのツイッター(外部サイトを表示します)ボタン");
			}
			
			// 本文
			final int body_h = root_h - footer_h  - (int)(0.5f + density * 40f );
			final int prof_image_h = (int)(0.5f +  body_h * 0.36036036f  );
			final float font_h = body_h * 0.033333335f;
			{
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ivProfile.getLayoutParams();
				lp.topMargin = (int)(0.5f +  body_h * 0.066666670f  );
				lp.width = prof_image_h;
				lp.height = prof_image_h;
				lp.bottomMargin = (int)(0.5f + font_h);
				ivProfile.setLayoutParams(lp);
				tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX,font_h);
			}
			
			{
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tvStatus.getLayoutParams();
				// Width comes from Op.clip_float with 320 to 450dp bounds and 60% of screen width
				// in landscape, or 240 to 360dp and 80% in portrait; e.g. a 1080 px portrait width
				// gives 864 px before the bounds apply.
				if( App1.isLandscape()){
					lp.width = (int)(0.5f + Op.clip_float(320f*density, 450f * density, App1.ui_scaler.widthPixels * 0.60f));
				}else{
					lp.width = (int)(0.5f + Op.clip_float(240f*density, 360f * density, App1.ui_scaler.widthPixels * 0.80f));
				}
				lp.bottomMargin = (int)(0.5f + font_h);
				tvStatus.setLayoutParams(lp);
			}
		}
	};
	
	@Override
	public void onDismiss(DialogInterface dialog){
		// A transparent drawable replaces the bitmap wrapper so the view no longer holds the
		// loader's bitmap once the dialog is gone.
		ivProfile.setImageDrawable(new ColorDrawable(0));
		callback.onDismiss();
	}
	
	@Override
	public void onCancel(DialogInterface dialog){
		// Dismissing here routes the back key through onDismiss, so the callback also runs on
		// cancel.
		dialog.dismiss();
	}
	
	@Override
	public void onClick(View v)
	{
		// Every click closes the dialog first; only the Twitter button then opens the browser.
		dialog.dismiss();
		
		switch(v.getId()){
		case R.id.btnTwitter:
			{
				act.open_browser("https://twitter.com/example_radio?lang=ja");
			}
			break;
		}
	}

	public static float dp2px(float dp){
		// Scales by the UI scaler's density without rounding, e.g. 8dp at density 2.0 gives 16.0
		// px.
		return App1.ui_scaler.density * dp;
	}

	/////////////////////////////////////////////////////////////
	// リサイクル済みのBitmapは描画しないDrawable

	class RecycledCheckBitmapDrawable extends Drawable{
		final Paint paint = new Paint();
		Bitmap bitmap;
		final Rect rect_src = new Rect();
		
		/**
		 * b must be non-null because its size is read here; rect_src covers the whole bitmap and
		 * is scaled into the bounds when drawn, with filtering for smoother scaling.
		 */
		RecycledCheckBitmapDrawable(Bitmap b)
		{
			bitmap = b;
			paint.setFilterBitmap(true);
			rect_src.set(0,0,b.getWidth(),b.getHeight());
		}

		@Override
		public int getOpacity(){
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha){
			paint.setAlpha(alpha);
		}

		/**
		 * Color filters are ignored; only alpha reaches the paint.
		 */
		@Override
		public void setColorFilter(ColorFilter cf){
		}

		@Override
		public void draw(Canvas canvas){
			// A null or recycled bitmap draws nothing, leaving the area transparent.
			if(bitmap != null && ! bitmap.isRecycled() ){
				final Rect rect_dst = getBounds();
				canvas.drawBitmap(bitmap, rect_src, rect_dst, paint);
			};
		}
	};
	
	
}
