/*
 * Visits descendants in pre-order: each child is passed to the callback before its own children,
 * through recursion.
 */
package jp.galdenia.view;

import android.view.View;
import android.view.ViewGroup;

public class ViewGroupTraverser {
	public interface Callback{
		void onView(View v);
	}

	// root の子孫のビューを深さ優先で全て訪問する。root自身は含まない
	public static void traverse(View root,Callback cb){
		if( !(root instanceof ViewGroup) ) return;
		ViewGroup vg = (ViewGroup)root;
		for(int i=0,ie=vg.getChildCount();i<ie;++i){
			View child = vg.getChildAt(i);
			cb.onView(child);
			traverse(child,cb);
		}
	}
}
