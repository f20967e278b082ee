/*
 * Shows a toast built from the app's radiru_toast layout, passing message and is_long to
 * UIUtil.showIconToast and returning its result.
 */
package jp.evnedor.netradio.common;

import android.content.Context;
import android.widget.Toast;

import jp.galdenia.util.UIUtil;
import jp.evnedor.netradio.R;

public class RadiruIconToast {

	// アプリ用レイアウトのアイコン付きトーストを表示する
	public static Toast show(Context context, boolean is_long, String message) {
		return UIUtil.showIconToast(context, message, is_long, R.layout.radiru_toast);
	}
}
