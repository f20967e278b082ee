/*
 * Lets the on-demand pager address its page holders either one page at a time or all at once.
 * Per-position calls (reload, bitmap-pool clearing, size change) look up holder_list by index.
 * Broadcast calls (data-set change, edit mode, bookmark, list invalidation) walk the whole list
 * and forward only to holders of the nested PageViewHolder type. The nested holder reaches its
 * owning FragmentOndemand through the shared env.
 */
package jp.evnedor.netradio;

import android.view.View;

/**
 * このクラスは FragmentOndemand.java と別のファイルにすること
 */
public class PagerAdapterOndemand extends PagerAdapterBase {
    /**
     * Base for on-demand page holders. Each page must supply reload, notifyDataSetChanged,
     * clearBitmapPool and onSizeChanged, while the bookmark, edit-mode and invalidate hooks
     * default to doing nothing, so a page overrides only the hooks it uses.
     */
    abstract public static class PageViewHolder extends PagerAdapterBase.PageViewHolder {
        public PageViewHolder(RadiruFragmentEnv env, View v) {
            super(env, v);
        }

        /**
         * Casts the env's fragment, so a holder must only be built with an env whose fragment is a
         * FragmentOndemand.
         */
        protected FragmentOndemand getFragment() {
            return (FragmentOndemand) env.getFragment();
        }
        public void changeBookmark(){
            // does nothing here
        }
        abstract public void onSizeChanged();
        public void changeEditMpde(boolean boo){
            // does nothing here
        }

        public void cancelEditMpde() {
            // does nothing here
        }
        public void invalidateListView(){}

        abstract public void reload();
        abstract public void notifyDataSetChanged();
        abstract public void clearBitmapPool();
    }

    public PagerAdapterOndemand(RadiruFragmentEnv _env) {
        super(_env);
    }

    public void updatePage(int position){
        // An index at or past the end is ignored; with three holders, position 3 does nothing. The
        // entry is cast without a type check, unlike in the broadcast methods.
        if(holder_list.size()>position){
            PageViewHolder holder = (PageViewHolder) holder_list.get(position);
            if(holder!=null){
                holder.reload();
            }
        }
    }
    public void clearBitmapPool(int position){
        if(holder_list.size()>position){
            PageViewHolder holder = (PageViewHolder) holder_list.get(position);
            if(holder!=null){
                holder.clearBitmapPool();
            }
        }

    }
    public void notifyDataSetChangedForAllPage(){
        for( PagerAdapterBase.PageViewHolder holder : holder_list){
            if(holder instanceof PageViewHolder){
                ((PageViewHolder)holder).notifyDataSetChanged();
            }
        }
    }
    public void onSizeChanged(int position){
        if(holder_list.size()>position){
            PageViewHolder holder = (PageViewHolder) holder_list.get(position);
            if(holder!=null){
                holder.onSizeChanged();
            }
        }
    }
    public void changeEditMpde(boolean boo){
        for(PagerAdapterBase.PageViewHolder holder : holder_list){
            if(holder instanceof PageViewHolder){
                ((PageViewHolder)holder).changeEditMpde(boo);
            }
        }
    }
    public void cancelEditMpde() {
        for(PagerAdapterBase.PageViewHolder holder : holder_list){
            if(holder instanceof PageViewHolder){
                ((PageViewHolder)holder).cancelEditMpde();
            }
        }
    }
    public void changeBookmark(){
        for(PagerAdapterBase.PageViewHolder holder : holder_list){
            if(holder instanceof PageViewHolder){
                ((PageViewHolder)holder).changeBookmark();
            }
        }
    }
    public void invalidateListView(){
        for(PagerAdapterBase.PageViewHolder holder : holder_list){
            if(holder instanceof PageViewHolder){
                ((PageViewHolder)holder).invalidateListView();
            }
        }
    }

}
