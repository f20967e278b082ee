/*
 * Base pager adapter that keeps parallel lists of title, layout id and holder class per page and
 * builds each page's holder by reflection when the pager asks for it. Holder classes need a public
 * constructor taking (RadiruFragmentEnv, View), since getConstructor finds only public ones.
 * instantiateItem inflates the layout, stores the holder at its position, then calls onPageCreate;
 * destroyItem empties the slot, marks the holder destroyed, then calls onPageDestroy. Failures in
 * either step are shown as a toast rather than thrown.
 */
package jp.evnedor.netradio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galdenia.util.LogCategory;

public abstract class PagerAdapterBase extends PagerAdapter {
	public static final LogCategory log = new LogCategory( "PageAdapter" );

	public static abstract class PageViewHolder {
		public final RadiruFragmentEnv env;
		/**
		 * Set by destroyItem before onPageDestroy runs, so async callbacks that check
		 * isPageDestroyed stop from then on.
		 */
		public final AtomicBoolean is_destroyed = new AtomicBoolean(false);
		public PageViewHolder(RadiruFragmentEnv env,View root){
			this.env = env;
		}
		public boolean isPageDestroyed(){
			// Also counts as destroyed while the activity is finishing, even if destroyItem has
			// not run yet.
			return is_destroyed.get() || env.isActivityFinishing();
		}
		
		abstract protected void onPageCreate( int position,View view ) throws Throwable;
		abstract protected void onPageDestroy( int position,View view ) throws Throwable;
	}

	public final RadiruFragmentEnv env;
	public final LayoutInflater inflater;
	
	public PagerAdapterBase( RadiruFragmentEnv env ){
		this.env = env;
		this.inflater = env.act.getLayoutInflater();
	}
	
	private final ArrayList<CharSequence> title_list = new ArrayList<CharSequence>();
	private final ArrayList<Integer> layout_id_list = new ArrayList<Integer>();
	private final ArrayList<Class<? extends PageViewHolder> > holder_class_list = new ArrayList<Class<? extends PageViewHolder> >();
	protected final ArrayList<PageViewHolder> holder_list = new ArrayList<PageViewHolder>();
	private final HashMap<Class<? extends PageViewHolder> ,Integer> 
		class_to_idx_map = new HashMap<Class<? extends PageViewHolder>,Integer>();
	
	/**
	 * Returns null while the page's slot is empty, since isInstance(null) is false.
	 */
	protected <VH extends PageViewHolder> VH getViewHolder(Class<VH> cls){
		PageViewHolder h = holder_list.get( class_to_idx_map.get(cls) );
		if(cls.isInstance(h)){
			return cls.cast(h);
		}else{
			return null;
		}
	}
	
	/**
	 * Appends at the next index, which is the number of holder classes registered so far.
	 */
	public int addPage( CharSequence title,int layout_id,Class<? extends PageViewHolder> holder_class ){
		return addPage( title,layout_id,holder_class,holder_class_list.size() );
	}
	
	public int addPage( CharSequence title,int layout_id,Class<? extends PageViewHolder> holder_class,int idx ){
		title_list.add(title);
		layout_id_list.add(layout_id);
		holder_class_list.add(holder_class);
		while( holder_list.size() <= idx ) holder_list.add(null);
		// One index per class; adding the same class twice keeps only the later index.
		class_to_idx_map.put(holder_class, idx);
		
		return idx;
	}
	
	public void removePage( CharSequence title,int layout_id,Class<? extends PageViewHolder> holder_class,int idx ){
		title_list.remove(title);
		layout_id_list.remove(Integer.valueOf(layout_id));
		holder_class_list.remove(holder_class);
		class_to_idx_map.remove(holder_class);
	}

	@Override
	public int getCount(){
		return title_list.size();
	}
	@Override
	public CharSequence getPageTitle( int position ){
		return title_list.get(position);
	}

	@Override
	public Object instantiateItem( ViewGroup container,int position ){
		final View page = inflater.inflate( layout_id_list.get(position),container,false );
		// Index 0 puts the new page below views already in the container.
		container.addView(page,0);
		try{
			PageViewHolder holder = holder_class_list.get(position)
				.getConstructor(RadiruFragmentEnv.class, View.class)
				.newInstance(env,page);
			// Stored before onPageCreate so getViewHolder can find the holder while it is still
			// being created.
			holder_list.set(position,holder);
			log.d("%s onPageCreate",holder.getClass().getSimpleName());
			holder.onPageCreate(position,page);
		}catch( Throwable ex ){
			ex.printStackTrace();
			env.showToast( true, "ページの初期化に失敗" );
		}
		return page;
	}

	@Override
	public void destroyItem( ViewGroup container,int position,Object object ){
		View view = (View) object;
		container.removeView(view);
		try{
			PageViewHolder holder = holder_list.get(position);
			// The slot is emptied before onPageDestroy, so getViewHolder returns null even if the
			// destroy step throws.
			holder_list.set(position,null);
			if( holder != null ){
				log.d("%s onPageDestroy",holder.getClass().getSimpleName());
				holder.is_destroyed.set( true );
				holder.onPageDestroy(position,view);
			}
		}catch( Throwable ex ){
			ex.printStackTrace();
			env.showToast( true, "ページの後始末に失敗" );
		}
	}

	@Override
	public boolean isViewFromObject( View view,Object object ){
		return view == object;
	}
	
}
