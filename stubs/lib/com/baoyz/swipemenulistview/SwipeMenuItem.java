// Stand-in for com.baoyz swipemenulistview, which no registry here serves: only the members this app calls.
package com.baoyz.swipemenulistview;

import android.graphics.drawable.Drawable;

/** One button of a SwipeMenu. Width and title size are in pixels. */
public class SwipeMenuItem {
	int width;
	Drawable background;
	String title;
	int titleSize;
	int titleColor;

	public void setWidth(int width) { this.width = width; }
	public void setBackground(Drawable background) { this.background = background; }
	public void setTitle(String title) { this.title = title; }
	public void setTitleSize(int titleSize) { this.titleSize = titleSize; }
	public void setTitleColor(int titleColor) { this.titleColor = titleColor; }
}
