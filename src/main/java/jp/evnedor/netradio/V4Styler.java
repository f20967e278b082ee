/*
 * Helpers that size the header buttons, the title padding and the screen-side paddings and margins
 * of views. Each size is a fixed dp value in landscape and a percentage of screen width in
 * portrait, with the conversion done by RadiruFragmentEnv and the orientation read from
 * App1.isLandscape().
 */
package jp.evnedor.netradio;

import android.view.View;
import android.view.ViewGroup;

import jp.galdenia.util.LogCategory;

public class V4Styler {

	static final LogCategory log = new LogCategory("VStyler");

	private static void setSidePadding(View v,int px){
		// Replaces only the left and right padding; top and bottom keep their current values.
		v.setPadding( px , v.getPaddingTop() , px , v.getPaddingBottom() );
	}

	private static int getHeaderImageButtonWidth( RadiruFragmentEnv env ){
		// Landscape uses a fixed 46.5dp; portrait uses 13.8 percent of the width as converted by
		// env.
		return ( App1.isLandscape()
			?	// 横画面
			env.dp2px_int(46.5f)
			:	// ポートレートの場合
			env.percent2px_width(13.8f)
		);
	}
	// ヘッダの左側ボタンの幅をセットする
	public static void setLeftImageButtonWidth(
		RadiruFragmentEnv env
		,View button
	){
		// Mutates the view's existing layout params in place, so the view must already have
		// params, and the change shows at the next layout pass.
		button.getLayoutParams().width = getHeaderImageButtonWidth(env);
	}
	// ヘッダの右側ボタンの幅をセットする
	public static void setRightImageButtonWidth(
		RadiruFragmentEnv env
		,View button
	){
		button.getLayoutParams().width = getHeaderImageButtonWidth(env);
	}
	// ヘッダの中央タイトルの左右の幅をセットする
	public static void setCenterTitlePadding(
		RadiruFragmentEnv env
		,View view
	){
		// The title is padded on both sides by exactly one header button width.
		int px = getHeaderImageButtonWidth(env);
		setSidePadding(view,px);
	}

	private static int getTextButtonSidePadding( RadiruFragmentEnv env ){
		return ( App1.isLandscape()
			?	// 横画面
			env.dp2px_int( 20f )
			:	// ポートレートの場合
			env.percent2px_width( 3.1f )
		);
	}
	// ヘッダの左テキストボタンの左右のパディングをセットする
	public static void setLeftTextButtonPadding(
		RadiruFragmentEnv env
		,View view
	){
		int px = getTextButtonSidePadding(env);
		setSidePadding(view,px);
	}
	// ヘッダの右テキストボタンの左右のパディングをセットする
	public static void setRightTextButtonPadding(
		RadiruFragmentEnv env
		,View view
	){
		int px = getTextButtonSidePadding(env);
		setSidePadding(view,px);
	}

	// 画面の左右の幅を取得する
	public static int getScreenSidePadding( RadiruFragmentEnv env ){
		return ( App1.isLandscape()
			?	// 横画面
			env.dp2px_int( 17.75f )
			:	// ポートレートの場合
			env.percent2px_width( 4.65f )
		);
	}
	
	// ビューの左マージンに画面の左右の幅をセットする
	public static void setScreenSideLeftMargin(
		RadiruFragmentEnv env
		,View view
	){
		// The cast requires MarginLayoutParams; a view whose parent gives another params type
		// throws ClassCastException here.
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		p.leftMargin = getScreenSidePadding(env);
	}
	
	// 画面の左右の幅をセットする
	public static void setScreenSidePadding(
		RadiruFragmentEnv env
		,View view
	){
		int px = getScreenSidePadding(env);
		setSidePadding(view,px);
	}

	// スプラッシュ画面の文字列の左右の幅をセットする
	public static void setSplashTextPadding(
		RadiruFragmentEnv env,
		View view
	){
		// Uses 10 percent of the width in both orientations, unlike the other helpers here.
		int px = env.percent2px_width(10f);
		setSidePadding(view,px);
	}
	
}
