/*
 * Holds the per-fragment context shared by a fragment and its helpers: the owning
 * RadiruFragmentBase, the current ActRoot, the app-wide UIScaler and the lifecycle proxy the
 * fragment forwards its callbacks to. It also keeps a list of Callback listeners that receive
 * fragment events and play-status changes. Pixel conversions are based on the scaler. The activity
 * reference is null before attach and after detach, so users of act must check it.
 */
package jp.evnedor.netradio;

import android.os.Build;
import android.view.View;

import java.util.LinkedList;

import jp.galdenia.util.FragmentLifeCycleProxy;
import jp.galdenia.util.LogCategory;
import jp.evnedor.netradio.common.HelperEnv;
import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruStation;

public class RadiruFragmentEnv extends HelperEnv {
    static final LogCategory log = new LogCategory("RadiruFragmentHelper");
    public final RadiruFragmentBase fragment;
    public ActRoot act;
    public final UIScaler ui_scaler;
    final FragmentLifeCycleProxy lifecycle_proxy = new FragmentLifeCycleProxy();
    private final LinkedList<Callback> listener_list = new LinkedList<>();


    public RadiruFragmentEnv(RadiruFragmentBase _fragment) {
        fragment = _fragment;
        // The scaler is captured once at construction, so App1.ui_scaler must already be set when
        // a fragment is created.
        ui_scaler = App1.ui_scaler;
    }

    public RadiruFragmentBase getFragment() {
        return fragment;
    }

    public boolean isResumed(){
        return fragment.isResumed();
    }


    public void setActivity(ActRoot _act) {
        act = _act;
        setContext(_act);
    }
    public UIBackend getUIBackend(){
        return App1.ui_backend;
    }
    public PlayStatus getPlayStatus(){
        // Returns null, rather than failing, when the UI backend does not exist yet.
        return (App1.ui_backend != null ? App1.ui_backend.play_status_receiver.status : null);
    }
    public AppState getAppState(){
        return (App1.ui_backend!=null?App1.ui_backend.app_state:null);
    }

    public boolean isActivityFinishing(){
        // A missing activity counts as finishing; isDestroyed is consulted only on API 17 and
        // later, where it exists.
        if(act==null) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return (act.isFinishing() || act.isDestroyed());
        } else {
            return act.isFinishing();
        }
    }

    public RadiruArea getArea(){ return (getPlayStatus()!=null?getPlayStatus().getArea(act):null); }
    public RadiruStation getStation(){ return (getPlayStatus()!=null?getPlayStatus().getStation():null); }

    //////////////////////////////////////////////
    // listener

    // フラグメントリスナー
    public interface Callback {
        void onEvent( int event_type );
        void onPlayStatusChanged(PlayStatus status,boolean is_change_program);
    }

    public static final int EVENT_FRAGMENT_RESUME = 1;
    public static final int EVENT_FRAGMENT_PAUSE = 2;
    public static final int EVENT_AREA_EXTRA_LOAD_COMPLETE = 10;

    public void addEventListener(Callback listener){
        if(listener==null) return;
        // Null and duplicate registrations are ignored, so a listener is called at most once per
        // event.
        if(!listener_list.contains(listener)){
            listener_list.add(listener);
        }
    }

    public void removeEventListener(Callback listener){
        if(listener==null) return;
        listener_list.remove(listener);
    }

    public void fireEventListener(int event_type){
        // Listeners run in registration order. A listener that adds or removes a listener during
        // onEvent would make this for-each loop throw ConcurrentModificationException.
        for(Callback listener : listener_list){
            listener.onEvent(event_type);
        }
    }
    public void firePlayStatusChanged(PlayStatus ps,boolean is_change_program){
        for(Callback listener : listener_list){
            listener.onPlayStatusChanged(ps,is_change_program);
        }
    }
    public void fireAreaExtraLoadComplete(){
        fireEventListener(EVENT_AREA_EXTRA_LOAD_COMPLETE);
    }

     //////////////////////////////////////////
     public boolean isTabletMode(){
        return ui_scaler.isTabletMode;
     }
    //////////////////////////////////////

    public String getAAPageNamePrefix() {
        return isTabletMode() ? "tab/" : "smph/";
    }

    //////////////////////////////////////
    // Utils

    public float getDensity(){
        return ui_scaler.density;
    }
    public float dp2px(float dp){
        return ui_scaler.density * dp;
    }
    public int dp2px_int(float dp){
        // Adding 0.5 before the int cast rounds to the nearest value for positive inputs. Density
        // 2.625 and 10 dp give 26.25 + 0.5 = 26.75, so the result is 26.
        return (int) (ui_scaler.density * dp + 0.5f);
    }
    public int percent2px_width(float percent){
        // Uses the same rounding on screen width: 1080 px at 33 percent gives 356.4 + 0.5, so the
        // result is 356.
        return (int) (ui_scaler.widthPixels * percent/ 100 + 0.5f);
    }
    public int percent2px_height(float percent){
        return (int) (ui_scaler.heightPixels * percent / 100 + 0.5f);
    }

    public int[] save_padding(View v) {
        // The order is left, top, right, bottom, the order restore_padding reads back.
        return new int[]{v.getPaddingLeft(),v.getPaddingTop(),v.getPaddingRight(),v.getPaddingBottom()};

    }
    public void restore_padding(View v,int[] padding) {
        v.setPadding(padding[0],padding[1],padding[2],padding[3]);
    }
}
