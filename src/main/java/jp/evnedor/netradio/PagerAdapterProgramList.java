/*
 * Gives the program-list pager two broadcasts, save and reloadData, that run over every page
 * holder; each holder reaches the owning FragmentProgramList through the shared env.
 */
package jp.evnedor.netradio;

import android.view.View;

public class PagerAdapterProgramList  extends PagerAdapterBase {
    abstract public static class PageViewHolder extends PagerAdapterBase.PageViewHolder {
        abstract public void reloadData();
        abstract public void save();
        public PageViewHolder(RadiruFragmentEnv env, View v) {
            super(env, v);
        }

        protected FragmentProgramList getFragmentProgramList() {
                    return (FragmentProgramList) env.getFragment();
        }
    }
    public PagerAdapterProgramList(RadiruFragmentEnv _env) {
        super(_env);
    }
    public void  save()
    {
        // Null entries are skipped, but every other entry is cast to this file's PageViewHolder,
        // so holder_list must hold only that type.
        for( PagerAdapterBase.PageViewHolder holder : holder_list){
            if(holder!=null){
                ((PageViewHolder)holder).save();
            }
        }
    }
    public void  reloadData()
    {
        for( PagerAdapterBase.PageViewHolder holder : holder_list){
            if(holder!=null){
                ((PageViewHolder)holder).reloadData();
            }
        }
    }
}
