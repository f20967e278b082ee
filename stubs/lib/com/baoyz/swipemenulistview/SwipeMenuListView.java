// Stand-in for com.baoyz swipemenulistview, which no registry here serves: only the members this app calls.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose rows slide left on a horizontal swipe to show their menu buttons at the right
 * edge. Each adapter row is wrapped in a Row that holds it and its buttons; a tap on a button calls
 * the listener, and false from it closes the menu.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	static final int UNDECIDED = 0, SWIPE = 1, OTHER = 2, SWALLOW = 3;

	SwipeMenuCreator menuCreator;
	OnMenuItemClickListener menuItemClickListener;
	final int touchSlop;
	Row openRow; // the row whose menu is shown
	Row touchRow; // the row under the current gesture
	float downX, downY;
	int startOffset;
	int gesture;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		menuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		openRow = null;
		super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float dx = ev.getX() - downX, dy = ev.getY() - downY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			touchRow = rowAt((int) downX, (int) downY);
			gesture = UNDECIDED;
			// A touch anywhere but on the shown buttons only closes the menu.
			if (openRow != null && (openRow != touchRow || downX < openRow.getRight() + openRow.offset)) {
				openRow.setOffset(0, true);
				openRow = null;
				gesture = SWALLOW;
				return true;
			}
			startOffset = touchRow == null ? 0 : touchRow.offset;
			break;
		case MotionEvent.ACTION_MOVE:
			if (gesture == UNDECIDED && touchRow != null && touchRow.menuWidth > 0
					&& Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
				gesture = SWIPE;
				getParent().requestDisallowInterceptTouchEvent(true);
				// The list forgets the press, so neither an item click nor a scroll follows.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			} else if (gesture == UNDECIDED && Math.abs(dy) > touchSlop) {
				gesture = OTHER;
			}
			if (gesture == SWIPE) touchRow.setOffset(startOffset + (int) dx, false);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (gesture == SWIPE) {
				// Settles open when more than half of the menu shows.
				boolean open = touchRow.offset < -touchRow.menuWidth / 2;
				touchRow.setOffset(open ? -touchRow.menuWidth : 0, true);
				openRow = open ? touchRow : null;
			}
			break;
		}
		if (gesture == SWIPE || gesture == SWALLOW) return true;
		return super.dispatchTouchEvent(ev);
	}

	Row rowAt(int x, int y) {
		int position = pointToPosition(x, y);
		View v = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		return v instanceof Row ? (Row) v : null;
	}

	/** One adapter row, with its menu buttons placed just past its right edge. */
	class Row extends FrameLayout {
		final View content;
		final LinearLayout buttons;
		final SwipeMenu menu = new SwipeMenu();
		int menuWidth;
		int offset;
		int position;

		Row(View content) {
			super(SwipeMenuListView.this.getContext());
			this.content = content;
			if (menuCreator != null) menuCreator.create(menu);
			buttons = new LinearLayout(getContext());
			for (int i = 0; i < menu.items.size(); ++i) {
				SwipeMenuItem item = menu.items.get(i);
				TextView tv = new TextView(getContext());
				tv.setGravity(Gravity.CENTER);
				tv.setBackground(item.background);
				tv.setText(item.title);
				if (item.titleSize > 0) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.titleSize);
				tv.setTextColor(item.titleColor);
				// A focusable child would stop the list's item clicks.
				tv.setFocusable(false);
				final int index = i;
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (menuItemClickListener != null && menuItemClickListener.onMenuItemClick(position, menu, index)) return;
						setOffset(0, true);
						if (openRow == Row.this) openRow = null;
					}
				});
				buttons.addView(tv, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
				menuWidth += item.width;
			}
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height));
			addView(buttons, new FrameLayout.LayoutParams(menuWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
			setOffset(0, false);
		}

		/** x is how far the row is moved left, from -menuWidth (open) to 0 (closed). */
		void setOffset(int x, boolean animate) {
			offset = Math.max(-menuWidth, Math.min(0, x));
			content.animate().cancel();
			buttons.animate().cancel();
			if (animate) {
				content.animate().translationX(offset).setDuration(150);
				buttons.animate().translationX(offset + menuWidth).setDuration(150);
			} else {
				content.setTranslationX(offset);
				buttons.setTranslationX(offset + menuWidth);
			}
		}
	}

	/** Passes everything to the caller's adapter and wraps each of its views in a Row. */
	class RowAdapter implements ListAdapter {
		final ListAdapter adapter;

		RowAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = convertView instanceof Row ? (Row) convertView : null;
			View content = adapter.getView(position, row == null ? null : row.content, parent);
			if (row != null && (row.content != content || row.position != position)) {
				// Reused for another item, so its menu is shut.
				row.setOffset(0, false);
				if (openRow == row) openRow = null;
				if (row.content != content) row = null;
			}
			if (row == null) row = new Row(content);
			row.position = position;
			return row;
		}

		@Override public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
		@Override public boolean isEnabled(int position) { return adapter.isEnabled(position); }
		@Override public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
		@Override public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
		@Override public int getCount() { return adapter.getCount(); }
		@Override public Object getItem(int position) { return adapter.getItem(position); }
		@Override public long getItemId(int position) { return adapter.getItemId(position); }
		@Override public boolean hasStableIds() { return adapter.hasStableIds(); }
		@Override public int getItemViewType(int position) { return adapter.getItemViewType(position); }
		@Override public int getViewTypeCount() { return adapter.getViewTypeCount(); }
		@Override public boolean isEmpty() { return adapter.isEmpty(); }
	}
}
