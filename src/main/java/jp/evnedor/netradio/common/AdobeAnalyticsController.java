/*
 * Wraps the Adobe Mobile SDK in one shared instance. It configures the SDK once, fetches the
 * visitor ID on a background thread and hands it to callbacks through the caller's Handler.
 * Lifecycle collection and page names are held back until that ID is known. onUIResume drives the
 * flow by queuing a callback through loadVisitorID; when that callback fires, lifecycle data is
 * collected once and any page name stored earlier is sent. All flags live on the single instance,
 * so the first Context and Handler passed in decide the setup.
 */
package jp.evnedor.netradio.common;

import android.content.Context;
import android.os.Handler;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.LinkedList;

import jp.galdenia.util.LogCategory;

/**
 * Adobe Analyticsの取り扱い
 */
public class AdobeAnalyticsController {
    static final LogCategory log = new LogCategory("RrAA");
    static final boolean DEBUG =  false;


    // opt-in判定用関数オブジェクト
    public interface OptInChecker{
        boolean isOptIn();
    }

    // opt-in判定用の事前定義
    private static final OptInChecker optin_true = new OptInChecker(){
        public boolean isOptIn() {
            return true;
        }
    };


    // singleton instance

    private final static AdobeAnalyticsController instance = new AdobeAnalyticsController();

    public static AdobeAnalyticsController getInstance(){
        return instance;
    }

    private AdobeAnalyticsController(){ };

    // ページ名の送信を保留中かも
    private String pending_page_name;

    // setContext呼び出し済みのフラグ
    private boolean has_context;

    // collectLifecycleData 呼び出し済みのフラグ
    private boolean bCollectLifecycleData;

    // ロード済みの visitor ID
    private String visitor_id;

    // コールバック登録済みだが visitor ID 未ロード
    private final LinkedList<VisitorIDCallback> pending_callback = new LinkedList<VisitorIDCallback>();

    // 取得スレッド
    private Thread vid_thread;

    public interface VisitorIDCallback {
        public void onVisitorIDLoaded(String visitor_id);
    }

    /**
     * 各種ロードを確実にやるための追加メソッド
     */
    public void loadVisitorID(final Context context,final Handler handler, VisitorIDCallback callback) {

        // must called once
        if (!has_context) {
            has_context = true;
            Config.setContext(context.getApplicationContext());
            Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
        }

        // already loaded
        if (visitor_id != null) {
            // Once the ID is loaded, the callback runs at once on the calling thread.
            callback.onVisitorIDLoaded(visitor_id);
            return;
        }

        // pending more load?
        pending_callback.add(callback);

        // load thread is started?
        if (vid_thread == null) {
            vid_thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        final String ti = Analytics.getTrackingIdentifier();
                        // The result is applied through the handler, so visitor_id and the queue
                        // are changed on the handler's thread. A missing identifier becomes the
                        // text "null", and hyphens are stripped, e.g. "ab-12" becomes "ab12".
                        handler.post(new Runnable(){
                            public void run() {
                                if (ti ==  null) {
                                    AdobeAnalyticsController.this.visitor_id = "null";
                                } else {
                                    AdobeAnalyticsController.this.visitor_id = ti.replace("-", "");
                                }

                                for (VisitorIDCallback callback : pending_callback) {
                                    // Each callback is guarded alone so that one which throws does
                                    // not stop the rest.
                                    try {
                                        callback.onVisitorIDLoaded(visitor_id);
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                pending_callback.clear();
                            }
                        });
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });
            vid_thread.start();
        }
    }

    private boolean bShowing;
    public void onUIResume(final Context context, final Handler handler,String page_name) {
        if (page_name != null) {
            this.pending_page_name = page_name;
        }

        // already running?
        if(bShowing) return;


        // While bShowing is set, repeat resumes only update the pending page name and queue no
        // second callback.
        bShowing = true;

        loadVisitorID(context, handler, new VisitorIDCallback() {
                @Override
                public void onVisitorIDLoaded(String visitor_id) {
                    // キャンセルされたら何もしない
                    if (!bShowing) return;

                    // Lifecycle collection and the first page send happen only once per instance.
                    if (!bCollectLifecycleData) {
                        bCollectLifecycleData = true;
                        Config.collectLifecycleData();

                        // ページ名を送る
                        if (pending_page_name != null) {
                            sendPageName(optin_true, pending_page_name);
                            pending_page_name = null;
                        }
                    }
                }
            });
    }

    public void sendPageName(OptInChecker optin_cb,String page_name) {
        if (page_name ==  null) return;
        // Before lifecycle collection starts, the latest name replaces any earlier pending one and
        // is sent later by the onUIResume callback.
        if (!bCollectLifecycleData) {
            // ロード中。後で送信する。
            pending_page_name = page_name;
            return;
        }

        optin_cb.isOptIn();
    }

}
