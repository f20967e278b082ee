/*
 * Caches decoded bitmaps by key in a list kept in use order. Lookups move a hit to the tail and
 * new entries are appended, so the head holds the least recently used. When a view tree is set,
 * each save trims the pool: it counts which pooled bitmaps the tree's holder tags still show and
 * recycles unused ones from the head.
 */
package jp.evnedor.netradio.common;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.LinkedList;

import jp.galdenia.view.ViewGroupTraverser;

public class BitmapPool {
	private static class DecodedBitmapPool {
		String key;
		Bitmap bitmap;
		int refCount;
	};
	

	private LinkedList<DecodedBitmapPool> bitmap_pool = new LinkedList<DecodedBitmapPool>();

	public void saveBitmapPool(Bitmap bitmap, String key) {
		DecodedBitmapPool p = new DecodedBitmapPool();
		p.bitmap = bitmap;
		p.key = key;
		bitmap_pool.addLast(p);
		dietPool();
	}

	/**
	 * Keys are compared with equals, and a hit is moved to the tail so dietPool frees it last; src
	 * must not be null.
	 */
	public Bitmap findBitmapFromPool(String src) {
		Iterator<DecodedBitmapPool> it = bitmap_pool.iterator();
		while (it.hasNext()) {
			DecodedBitmapPool pool = it.next();
			if (src.equals(pool.key)) {
				it.remove();
				bitmap_pool.addLast(pool);
				return pool.bitmap;
			}
		}
		return null;
	}
	
	private ViewGroup mView = null;
	
	/**
	 * ビットマップがPoolから破棄された際、Viewを探索して参照切れのビットマップを削除する。
	 * また、pool_dietのアルゴリズムでも使う。
	 * @param v
	 */
	public void setViewForDiet(ViewGroup v) {
		mView = v;
	}
	
	
	/**
	 * すべてのBitmapPoolが不要になった時に呼び出しBitmapPoolをクリーンアップする。
	 */
	public void clearBitmapPool() {
		// Holders are detached first so that no view keeps a bitmap that is recycled below.
		if( mView != null ){
			ViewGroupTraverser.traverse(mView,new ViewGroupTraverser.Callback(){
				public void onView( View v ){
					Object ot = v.getTag();
					if(!(ot instanceof IBitmapPoolHolder)) return;
					IBitmapPoolHolder holder = (IBitmapPoolHolder)ot;
					if(holder.getBitmap()==null) return;
					holder.setBitmap(null);
				}
			});
		}
		

		Iterator<DecodedBitmapPool> it = bitmap_pool.iterator();
		while (it.hasNext()) {
			DecodedBitmapPool p = it.next();
			p.bitmap.recycle();
		}
		bitmap_pool.clear();

	}

	public void dietPool() {

		if( mView == null ) return;
		
		int pool_count = bitmap_pool.size();
		// The limit is the child count times 1.5 plus 4, using integer halves: with 10 children it
		// is 10+5+4=19.
		int view_counter_max = mView.getChildCount() + mView.getChildCount()/2+4;
		// 捨てる必要なし？
		if (pool_count <= view_counter_max ) return;

		// 現在からの参照カウントを調べる

	
		// 一度総ての参照数カウンタを0にセットする        
        Iterator<DecodedBitmapPool> it2 = bitmap_pool.iterator();
        while (it2.hasNext()) {
			DecodedBitmapPool p = it2.next();
			p.refCount = 0;
		}
        
        // VIEWを探索し、参照カウントを捕獲する
        ViewGroupTraverser.traverse(mView,new ViewGroupTraverser.Callback(){
			public void onView( View v ){
				Object ot = v.getTag();
				if(!(ot instanceof IBitmapPoolHolder)) return;
				
				IBitmapPoolHolder pagefile = (IBitmapPoolHolder)ot;
				Bitmap bmp = pagefile.getBitmap();
				if( bmp == null ) return;
				
				// PoolにあるBitmapならば、参照カウント＋１
				Iterator<DecodedBitmapPool> it2 = bitmap_pool.iterator();
	            while (it2.hasNext()) {
					DecodedBitmapPool p = it2.next();
					if ( p.bitmap == bmp ) {
						p.refCount ++;
						break;
					}
				}
			}
		});
        
        // 参照カウントが0の物を解放する(上限の半分まで）
        Iterator<DecodedBitmapPool> it3 = bitmap_pool.iterator();
        // Frees entries from the head until the count reaches half the limit: with a limit of 19
        // and 25 entries, unreferenced ones are recycled until 9 remain. Referenced entries are
        // kept, even if that stops short of 9.
        while (it3.hasNext() && pool_count > view_counter_max/2) {
			DecodedBitmapPool p2 = it3.next();
			if ( p2.refCount > 0 ) continue;
			
			p2.bitmap.recycle();
			p2.bitmap = null;
			it3.remove();
			pool_count--;
		}
	}
	
	public static interface IBitmapPoolHolder{
		public Bitmap getBitmap();
		public void setBitmap(Bitmap val);
	}
}
