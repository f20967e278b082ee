package jp.galdenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds SideMenu2's page. While a menu is open the shrunken page takes no touch.
 */
public class SideMenu2ContentHolder extends FrameLayout {

	public SideMenu2ContentHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	boolean bDisableTouch;

	public void setContent(View content) {
		removeAllViews();
		addView(content);
	}

	public void setDisableTouch(boolean b) {
		bDisableTouch = b;
	}

	// While disabled the children get no touch, and the holder does not take it either, so it
	// reaches SideMenu2.
	@Override public boolean onInterceptTouchEvent(MotionEvent ev) {
		return bDisableTouch || super.onInterceptTouchEvent(ev);
	}
}
