package jp.evnedor.netradio.view;

import android.view.View;

/**
 * Same arguments as View.onSizeChanged, plus the view whose size changed.
 */
public interface OnSizeChangedListener {

	void onSizeChanged(View v, int w, int h, int oldw, int oldh);
}
