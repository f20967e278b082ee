/*
 * Fetches the area banner list from XML URLs on a background worker and hands the parsed list to
 * the handler thread. It reloads 15 minutes after a successful parse and 5 minutes after a
 * failure. update() starts the worker only when the loader is not disposed, the UI is active, no
 * uncancelled loader exists and the callback supplies URLs; deactivating the UI cancels it.
 * banner_next_load is shared by update() and the worker, so a forced update can pull the next load
 * forward. getData() reads the last loaded list, filtered by device type and capped at two
 * entries.
 */
package jp.evnedor.netradio.helper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.WorkerBase;
import jp.evnedor.netradio.common.AreaBanner;
import jp.evnedor.netradio.common.HelperEnv;
import jp.evnedor.netradio.common.RadiruConfig;

import org.w3c.dom.Element;

public class AreaExtraLoader {
    static final LogCategory log = new LogCategory("AreaExtraLoader");
    static final boolean DEBUG = false;

    /**
     * Cap on entries copied out by getData(), checked after each add.
     */
    final static int BANNER_COUNT_MAX = 2;
    /**
     * 900000 ms, 15 minutes between loads after a successful parse.
     */
    final static long RELOAD_INTERVAL = 15 * 60000;
    /**
     * 300000 ms, 5 minutes before retrying after a fetch or parse failure.
     */
    final static long RELOAD_INTERVAL_ERROR = 5 * 60000;

    public interface Callback {
        String[] getXmlUrl();
        void onLoadComplete();
    }

    final HelperEnv env;
    AreaExtraLoader.Callback callback;
    String[] url_xml;
    DataLoader loader;
    boolean isUIActivated;

    ArrayList<AreaBanner> banner_list;
    /**
     * Epoch milliseconds at which the worker may load next; 0 means load at once. Both
     * update(true) and the worker write it, so the worker moves it forward with compareAndSet.
     */
    AtomicLong banner_next_load = new AtomicLong(0);

    public AreaExtraLoader(HelperEnv env, AreaExtraLoader.Callback callback) {
        this.env = env;
        this.callback = callback;
    }

    /**
     * Nulling callback makes every later update() return early and stops onDataLoaded from
     * notifying.
     */
    public void dispose() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        callback = null;
    }


    public void onUIDeactivated() {
        isUIActivated = false;
        update(false);
    }

    public void onUIActivated() {
        isUIActivated = true;
        update(false);
    }

    public void update(boolean bForce) {
        if (bForce) {
            banner_next_load.set(0);
        }

        if (callback == null) {
            log.d("update: disposed. ");
            return;
        }

        if (!isUIActivated) {
            log.d("update: not activated.");
            // The loader is cancelled but left in the field; the isCancelled() check below then
            // lets a later activation start a fresh one.
            if (loader != null) loader.cancel();
            return;
        }

        // loaderが既に動作中なら何もしない
        if (loader != null && !loader.isCancelled()) {
            log.d("update: loader already running.");
            // banner_next_load is now 0; notifyEx is called so a worker sitting in waitEx can
            // recheck it rather than waiting out the interval.
            if (bForce) loader.notifyEx();
            return;
        }

        // URLを取得
        String[] url_list = callback.getXmlUrl();
        if (url_list == null) {
            log.d("update: missing xml url");
            return;
        }
        // Stored before the worker starts because DataLoader reads url_xml from this outer field.
        this.url_xml = url_list;

        // start worker thread
        log.d("update: start loader");
        loader = new DataLoader();
        loader.start();
    }

    public boolean getData(ArrayList<AreaBanner> banner_list_out,AreaBanner.DeviceType devtype) {
        // Cleared first, so a false result leaves the output empty. True means a list has been
        // loaded, even if filtering leaves nothing, and other device types pass both filters.
        // Example: for a Tablet with stored banners SmartPhone, Tablet, Tablet, Tablet, the output
        // holds the first two Tablet entries.
        banner_list_out.clear();
        if (banner_list != null) {
            for(AreaBanner banner : banner_list) {
                // フィルター
                if(devtype==AreaBanner.DeviceType.Tablet && banner.type == AreaBanner.DeviceType.SmartPhone) continue;
                if(devtype==AreaBanner.DeviceType.SmartPhone && banner.type == AreaBanner.DeviceType.Tablet) continue;

                // 最大数をチェック
                banner_list_out.add(banner);
                if(banner_list_out.size() >= BANNER_COUNT_MAX) break;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs on the handler thread. A null list keeps the previous one, and after dispose the list
     * is still stored but nobody is notified.
     */
    void onDataLoaded(ArrayList<AreaBanner> list) {
        if (list != null) {
            banner_list = list;
            if (callback != null) {
                callback.onLoadComplete();
            }
        }
    }

    class DataLoader extends WorkerBase {
        AtomicBoolean bCancelled = new AtomicBoolean(false);
        /**
         * The same cancel flag object is handed to the client.
         */
        HTTPClient client = new HTTPClient(60000, 10, "today", bCancelled);

        @Override
        public void cancel() {
            bCancelled.set(true);
            client.cancel();
            notifyEx();
        }

        public boolean isCancelled() {
            return bCancelled.get();
        }

        @Override
        public void run() {
            long bnl;
            while (!bCancelled.get()) {
                // bnl is kept for the compareAndSet calls. If update(true) reset the value to 0
                // during this load, the swap fails and the loop loads again at once instead of
                // waiting.
                bnl = banner_next_load.get();
                long remain = bnl - System.currentTimeMillis();
                if(remain > 0) {
                    // The wait can end early through notifyEx, so the loop recomputes remain
                    // instead of loading straight away.
                    waitEx(remain);
                    continue;
                }
                client.no_cache = false; // キャッシュを使う
                final Element xml_contents = client.getXML(RadiruConfig.getCacheDir(env.context), url_xml);
                if (xml_contents == null) {
                    log.d("load error: %s", client.last_error);
                } else {
                    final ArrayList<AreaBanner> list = AreaBanner.parseList(xml_contents, log);
                    if (list != null) {
                        env.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Drops the result of a loader cancelled between the post and this
                                // run, so it never replaces banner_list.
                                if (bCancelled.get()) return;
                                onDataLoaded(list);
                            }
                        });
                        // After success, continue skips the 5-minute retry below and the loop then
                        // waits RELOAD_INTERVAL.
                        banner_next_load.compareAndSet(bnl, System.currentTimeMillis() + RELOAD_INTERVAL);
                        continue;
                    }
                    log.d("parse error.");
                }
                // 成功しなかった場合も5分後に再開する
                banner_next_load.compareAndSet(bnl, System.currentTimeMillis() + RELOAD_INTERVAL_ERROR);
            }
        }
    }
}
