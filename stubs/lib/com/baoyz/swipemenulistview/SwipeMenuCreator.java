// Stand-in for com.baoyz swipemenulistview, which no registry here serves: only the members this app calls.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
