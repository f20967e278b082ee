// Stand-in for com.baoyz swipemenulistview, which no registry here serves: only the members this app calls.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** The buttons shown behind one row. */
public class SwipeMenu {
	final List<SwipeMenuItem> items = new ArrayList<>();

	SwipeMenu() {
	}

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
