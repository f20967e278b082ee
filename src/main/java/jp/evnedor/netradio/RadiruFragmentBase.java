/*
 * Base fragment that forwards each lifecycle, menu, animation and configuration callback to
 * env.lifecycle_proxy, so behaviour is composed in the proxy rather than in subclass overrides.
 * The env is created with the fragment, receives the host activity on attach and loses it on
 * detach, so work that runs later must recheck env.act. Resume and pause are also announced to the
 * env listeners. The bundle given to onCreate, minus its view state, is replayed into the next
 * onSaveInstanceState.
 */
package jp.evnedor.netradio;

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
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import jp.galdenia.util.LogCategory;

public abstract class RadiruFragmentBase extends Fragment {

    private static final boolean debug = true;
    final static LogCategory log = new LogCategory("RRFrag");
    final static boolean DEBUG_LIFECYCLE = false;


    ///////////////////////////////////////////////////
    // fragment間のメッセージ交換

    public final RadiruFragmentEnv env = new RadiruFragmentEnv( this);

    ///////////////////////////////////////////////////
    // メンバ変数
    private String pageName = null;

    /////////////////////////////////////////////////
    // fragment と activity の依存関係が疎になるようにするための機能

    public RadiruFragmentEnv getEnv(){
        return env;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Posts to the UI backend handler so the dialog opens from the main thread's queue. env.act is
     * checked inside run because the fragment may detach before the post runs, and again in each
     * callback because the dialog can outlive the activity.
     */
    public void exit_dialog() {
        // メインスレッドから呼び出す
        App1.ui_backend.env.handler.post(new Runnable() {
            @Override
            public void run() {
                if (env.act == null) return;
                env.act.openDialog(DlgExitApp.create(env.act,new DlgExitApp.Callback() {
                    @Override public void onExit() {
                        if (env.act != null) env.act.finish_app("exit dialog");
                    }
                    @Override public void onHide() {
                        if (env.act != null) env.act.moveTaskToBack(true);
                    }
                    @Override public void onDismiss() {}
                }));
            }
        });
    }

    public void hideKeyboard(EditText et) {
        // Uses env.context, which is filled when the activity is set, so this works only while the
        // fragment is attached.
        InputMethodManager imm = (InputMethodManager) env.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * hasView is true between onViewCreated and onDestroyView; isViewDestroyed, once set, is never
     * cleared by this class.
     */
    boolean hasView = false;
    boolean isViewDestroyed = false;



    //////////////////////////////////////////
    // state save/resotre


    String getStateInfo(Bundle bundle) {
        // Returns null when there is no bundle, and otherwise a fixed label rather than the
        // bundle's contents.
        if(bundle==null) return null;
        return "(Bundle)";
    }

    /**
     * Copy of the restored state without the view-hierarchy entry; the first onSaveInstanceState
     * after creation consumes it.
     */
    Bundle state_clone;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity act =getActivity() ;
        if(act!=null) {
            // The cast requires every host activity to be an ActRoot; any other activity throws
            // ClassCastException here.
            env.setActivity((ActRoot) act);
            env.lifecycle_proxy.onAttach(act);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The proxy sees the detach while env.act is still set; the activity is cleared only
        // afterwards.
        env.lifecycle_proxy.onDetach();
        env.setActivity(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null) {
            // A clone is taken so that removing the view-state key leaves the bundle passed in by
            // the framework unchanged.
            state_clone = (Bundle) savedInstanceState.clone();
            state_clone.remove("android:view_state");
        }
        env.lifecycle_proxy.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        env.lifecycle_proxy.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = env.lifecycle_proxy.onCreateView(inflater, container, savedInstanceState);
        // The proxy may supply the view; a null means falling back to the default.
        if(rv==null) rv = super.onCreateView(inflater, container, savedInstanceState);
        return rv;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        hasView = true;
        super.onViewCreated(view , savedInstanceState);
        env.lifecycle_proxy.onViewCreated( view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Unlike the other callbacks, this one runs the proxy before super, while the view still
        // exists.
        hasView = false;
        env.lifecycle_proxy.onDestroyView();
        super.onDestroyView();
        isViewDestroyed = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        env.lifecycle_proxy.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        env.lifecycle_proxy.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        env.lifecycle_proxy.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        env.lifecycle_proxy.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners hear EVENT_FRAGMENT_RESUME before the proxy's onResume; on pause the order is
        // reversed, with the proxy first and then EVENT_FRAGMENT_PAUSE.
        env.fireEventListener(RadiruFragmentEnv.EVENT_FRAGMENT_RESUME);
        env.lifecycle_proxy.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        env.lifecycle_proxy.onPause();
        env.fireEventListener( RadiruFragmentEnv.EVENT_FRAGMENT_PAUSE );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        env.lifecycle_proxy.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        env.lifecycle_proxy.onDestroyOptionsMenu();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        env.lifecycle_proxy.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The proxy gets the item first; super is consulted only if the proxy returns false.
        return env.lifecycle_proxy.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        env.lifecycle_proxy.onOptionsMenuClosed(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(state_clone!=null) {
            // Keys from the restored bundle are copied in first, so the proxy, called last, can
            // overwrite them. Clearing state_clone makes this a one-time replay.
            outState.putAll(state_clone);
            state_clone = null;
        }
        outState.putInt("___dummy",1); // バンドルを空にしない
        env.lifecycle_proxy.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        env.lifecycle_proxy.onActivityResult(requestCode,resultCode,data );
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        env.lifecycle_proxy.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return env.lifecycle_proxy.onContextItemSelected(item) ||  super.onContextItemSelected(item);
    }

    //////////////////////////////////////////

    // 固定アニメーションを使う場合はセットされる
    int nextAnim = -1;
    /**
     * Sets a one-shot animation resource; -1 means none is pending.
     */
    public void setNextAnimation(int next_anim){
        nextAnim = next_anim;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A pending value replaces the framework's nextAnim and is reset to -1, so it applies to
        // one transition only. After setNextAnimation(R), the next call loads R even if the
        // framework passed 0; the call after that uses the framework's value again.
        if(this.nextAnim != -1){
            nextAnim = this.nextAnim;
            this.nextAnim = -1;
        }
        Animation ani = null;
        // A zero nextAnim means no resource was given, so the proxy decides first and then super.
        if (nextAnim!=0) {
            ani = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }else{
            ani = env.lifecycle_proxy.onCreateAnimation(transit, enter, nextAnim);
            if (ani == null) ani = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return ani;
    }

    //////////////////////////////////////////
    // 他

    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View v,
        ContextMenu.ContextMenuInfo menuInfo
    ) {
        super.onCreateContextMenu(menu, v, menuInfo);
        env.lifecycle_proxy.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        env.lifecycle_proxy.onHiddenChanged(hidden);
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        env.lifecycle_proxy.onInflate(context, attrs, savedInstanceState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        env.lifecycle_proxy.onLowMemory();
    }

    // 戻るボタンの処理
    public boolean handleBackPressed(){
        // Returns false by default; subclasses override this to take part in back handling.
        return false;
    }

    public abstract String getScreenName();

    protected void trackPageName(String page_name){
        this.pageName = page_name;
    }

}
