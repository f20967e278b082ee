/*
 * Provides empty default handlers for fragment lifecycle and menu callbacks, so a subclass
 * overrides only the ones it needs and is registered with FragmentLifeCycleProxy. Handlers that
 * return a value return false or null, which the proxy treats as not handled and moves on to the
 * next listener.
 */
package jp.galdenia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class FragmentLifeCycleListener{
	public void onActivityCreated(Bundle savedInstanceState){ /* 何もしない */ }
	public void onActivityResult(int requestCode, int resultCode, Intent data){ /* 何もしない */ }
	public void onAttach(Activity activity){ /* 何もしない */ }
	public void onConfigurationChanged(Configuration newConfig) { /* 何もしない */ }
	/**
	 * Returning true here stops the proxy from offering the item to later listeners.
	 */
	public boolean onContextItemSelected(MenuItem item){ return false; }
	public void onCreate(Bundle savedInstanceState) { /* 何もしない */ }
	/**
	 * A non-null result ends the proxy's search; null lets the next listener supply the animation.
	 */
	public Animation onCreateAnimation(int transit, boolean enter,int nextAnim) { return null; }
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){ /* 何もしない */ }
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { /* 何もしない */ }
	/**
	 * A non-null view ends the proxy's search, so only the first listener to return a view
	 * supplies it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) { return null; }
	public void onDestroy(){ /* 何もしない */ }
	public void onDestroyOptionsMenu(){ /* 何もしない */ }
	public void onDestroyView() { /* 何もしない */ }
	public void onDetach() { /* 何もしない */ }
	public void onHiddenChanged(boolean hidden) { /* 何もしない */ }
	public void onInflate(Context context,AttributeSet attrs,Bundle savedInstanceState) { /* 何もしない */ }
	public void onLowMemory(){ /* 何もしない */ }
	public boolean onOptionsItemSelected(MenuItem item) { return false; }
	public void onOptionsMenuClosed(Menu menu){ /* 何もしない */ }
	public void onPause() { /* 何もしない */ }
	public void onPrepareOptionsMenu(Menu menu){ /* 何もしない */ }
	public void onResume() { /* 何もしない */ }
	public void onSaveInstanceState(Bundle outState){ /* 何もしない */ }
	public void onStart() { /* 何もしない */ }
	public void onStop() { /* 何もしない */ }
	public void onViewCreated(View view,Bundle savedInstanceState){ /* 何もしない */ }
	public void onViewStateRestored(Bundle savedInstanceState){ /* 何もしない */  }
}
