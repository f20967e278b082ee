package androidx.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The on-demand pager. With setDisableMoveRight(true) a drag can only move toward the previous
 * page: the next page is reached by a tap that opens it, never by swiping.
 */
public class OndemandViewPager extends ViewPager {

	boolean disable_move_right;
	float down_x;

	public OndemandViewPager(Context context) {
		super(context);
	}

	public OndemandViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisableMoveRight(boolean disable){
		disable_move_right = disable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		MotionEvent e = clampRight(ev);
		boolean result = super.onInterceptTouchEvent(e);
		if( e != ev ) e.recycle();
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		MotionEvent e = clampRight(ev);
		boolean result = super.onTouchEvent(e);
		if( e != ev ) e.recycle();
		return result;
	}

	/**
	 * Returns a copy whose x never goes left of the down position, so the pager sees no drag
	 * toward the next page. The event itself is left as it is for the children.
	 */
	private MotionEvent clampRight(MotionEvent ev){
		if( ! disable_move_right ) return ev;
		if( ev.getActionMasked() == MotionEvent.ACTION_DOWN ) down_x = ev.getX();
		if( ev.getX() >= down_x ) return ev;
		MotionEvent e = MotionEvent.obtain(ev);
		e.setLocation( down_x, ev.getY() );
		return e;
	}
}
