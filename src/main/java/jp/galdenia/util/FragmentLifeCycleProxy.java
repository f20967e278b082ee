/*
 * Forwards fragment lifecycle and menu callbacks to registered listeners in the order they were
 * added. Void callbacks reach every listener. Boolean callbacks stop at the first listener that
 * returns true, and callbacks returning an Animation or View stop at the first non-null result.
 * Listeners share the arguments they receive, such as the same Menu or Bundle.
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

import java.util.ArrayList;

/**
 *     フラグメントの各種イベントを登録されたリスナに中継する。
 *     リスナのデフォルト実装は FragmentLifeCycleListener にある
 */
public class FragmentLifeCycleProxy{
	/**
	 * Registration order is dispatch order, and adding the same listener twice makes it run twice.
	 * A listener that adds or removes listeners during dispatch makes the for-each loop throw
	 * ConcurrentModificationException.
	 */
	final ArrayList<FragmentLifeCycleListener> listener_list = new ArrayList<FragmentLifeCycleListener>();

	public void addListener(FragmentLifeCycleListener listener){
		// Null is ignored, so the dispatch loops never meet a null entry.
		if(listener !=null) listener_list.add(listener);
	}

	public void removeListener(FragmentLifeCycleListener listener){
		// Removes only the first matching entry, so a listener added twice stays registered once.
		if(listener !=null) listener_list.remove(listener);
	}


	/**
	 * Every listener is called, in registration order.
	 */
	public void onActivityCreated(Bundle savedInstanceState){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onActivityCreated(savedInstanceState);
		}
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onActivityResult(requestCode,resultCode,data);
		}
	}
	public void onAttach(Activity activity){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onAttach(activity);
		}
	}
	public void onConfigurationChanged(Configuration newConfig){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onConfigurationChanged(newConfig);
		}
	}
	/**
	 * E.g. with listeners A, B and C where B returns true, C is never asked and the result is
	 * true.
	 */
	public boolean onContextItemSelected(MenuItem item){
		for( FragmentLifeCycleListener l : listener_list ){
			if( l.onContextItemSelected(item) ) return true;
		}
		return false;
	}
	public void onCreate(Bundle savedInstanceState){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onCreate(savedInstanceState);
		}
	}
	/**
	 * Returns the first non-null animation; listeners after it are not called.
	 */
	public Animation onCreateAnimation(int transit, boolean enter,int nextAnim){
		for( FragmentLifeCycleListener l : listener_list ){
			Animation result = l.onCreateAnimation(transit,enter,nextAnim);
			if(result != null ) return result;
		}
		return null;
	}
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onCreateContextMenu(menu,v,menuInfo);
		}
	}
	/**
	 * Every listener adds to the same menu, so items appear in registration order.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onCreateOptionsMenu(menu,inflater);
		}
	}
	/**
	 * Returns the first non-null view, so at most one listener supplies the fragment's view.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		for( FragmentLifeCycleListener l : listener_list ){
			View result = l.onCreateView(inflater,container,savedInstanceState);
			if( result != null ) return result;
		}
		return null;
	}
	public void onDestroy(){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onDestroy();
		}
	}
	public void onDestroyOptionsMenu(){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onDestroyOptionsMenu();
		}
	}
	public void onDestroyView(){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onDestroyView();
		}
	}
	public void onDetach(){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onDetach();
		}
	}
	public void onHiddenChanged(boolean hidden){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onHiddenChanged(hidden);
		}
	}
	public void onInflate(Context context,AttributeSet attrs,Bundle savedInstanceState){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onInflate(context,attrs,savedInstanceState);
		}
	}
	public void onLowMemory(){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onLowMemory();
		}
	}
	/**
	 * Stops at the first listener that returns true, like the context menu handler.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		for( FragmentLifeCycleListener l : listener_list ){
			if( l.onOptionsItemSelected(item) ) return true;
		}
		return false;
	}
	public void onOptionsMenuClosed(Menu menu){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onOptionsMenuClosed(menu);
		}
	}
	public void onPause(){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onPause();
		}
	}
	public void onPrepareOptionsMenu(Menu menu){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onPrepareOptionsMenu(menu);
		}
	}
	public void onResume(){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onResume();
		}
	}
	/**
	 * All listeners write into the same Bundle; when two use the same key, the later listener's
	 * value replaces the earlier one.
	 */
	public void onSaveInstanceState(Bundle outState){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onSaveInstanceState(outState);
		}
	}
	public void onStart(){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onStart();
		}
	}
	public void onStop(){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onStop();
		}
	}
	public void onViewCreated(View view,Bundle savedInstanceState){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onViewCreated(view,savedInstanceState);
		}
	}
	public void onViewStateRestored(Bundle savedInstanceState){
		for( FragmentLifeCycleListener l : listener_list ){
			l.onViewStateRestored(savedInstanceState);
		}
	}
}
