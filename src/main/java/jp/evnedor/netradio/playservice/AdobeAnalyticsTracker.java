/*
 * Sends playback tracking beacons as GET URLs built from the PlaySpec's aa_url prefix: a start
 * event, one event per report interval while playing, and a stop event. Event building and the
 * interval timer run on the given Handler's thread, so url_prefix, interval_minutes and
 * next_report are only touched there. postQueue() hands each URL with its creation time to a
 * worker thread. The worker drops items older than 30 minutes, holds them while the network is
 * down and otherwise sends them. onExit() removes the timer before calling joinLoop on the worker.
 */
package jp.evnedor.netradio.playservice;

import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.WorkerBase;
import jp.evnedor.netradio.common.PlaySpec;

public class AdobeAnalyticsTracker {
    static final boolean DEBUG = false;
    static final LogCategory log = new LogCategory("RrAATracker");
    /**
     * 1800000 ms, 30 minutes; queued beacons older than this when the worker reaches them are
     * dropped.
     */
    final static long queue_item_expire = 1800000L;

    final Service service;
    final Handler handler;
    final ConnectivityManager cm;
    QueueWorker worker;

    public AdobeAnalyticsTracker(Service service, Handler handler) {
        this.service = service;
        this.handler = handler;

        // Used by the worker to check connectivity before each send.
        cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);

        worker = new QueueWorker();
        worker.start();

    }

    public void onExit() {
        handler.removeCallbacks(proc_interval);
        worker.joinLoop(log,"worker exit");
    }

///////////////////////////////////////////////////////////
// コンテンツ再生イベント

    String url_prefix;
    int interval_minutes;
    long next_report;

    public void onPlayStart(PlaySpec play_spec) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Prefix and interval are kept for the periodic beacons from proc_interval and the
                // stop beacon from onPlayStop.
                url_prefix = play_spec.aa_url;
                interval_minutes = play_spec.aa_interval;

                final long now = System.currentTimeMillis();
                // %% in the format yields a literal %, so events=event1%2Cevent2 is the
                // URL-encoded list event1,event2; ts is in seconds.
                postQueue(now
                    , String.format("%s&ts=%s&events=event1%%2Cevent2&v2=%s&v3=%s&c1=radio_playing"
                        , url_prefix
                        , now / 1000
                        , getEncodedClippedTimeHM(now, interval_minutes)
                        , getEncodedTimeHM(now)
                    )
                );

                // The first periodic report falls one interval after start; proc_interval.run()
                // then schedules it.
                next_report = now + interval_minutes * 60000L;
                proc_interval.run();
            }
        });
    }


    public void onPlayStop(PlaySpec play_spec) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final long now = System.currentTimeMillis();
                postQueue(now
                    , String.format("%s&ts=%s&events=event3&v4=%s"
                        , url_prefix
                        , now / 1000
                        , getEncodedTimeHM(now)
                    )
                );
                // With next_report at Long.MAX_VALUE the loop in proc_interval never posts, so the
                // timer only re-arms itself each hour until the next start.
                next_report = Long.MAX_VALUE;
                url_prefix = null;
                proc_interval.run();
            }
        });
    }

    /**
     * Minutes since the epoch give the minute, and hours plus 9, modulo 24, give the hour in
     * UTC+9. The result is HH%3AMM with the colon URL-encoded. Example: now = 0 gives 09%3A00.
     */
    static String getEncodedTimeHM(long now) {
        long minutes = now / 60000L;
        int mi = (int)(minutes % 60);
        int hd = (int)((9 + (minutes / 60)) % 24);
        return String.format("%02d%%3A%02d", hd, mi);
    }
    static Object getEncodedClippedTimeHM(long now,int interval) {
        long minutes = now / 60000L;
        int mi = (int)(minutes % 60);
        int hd = (int)((9 + (minutes / 60)) % 24);
        // Rounds the minute down to a multiple of the interval. Example: with interval 15, 10:37
        // gives mi = (37 / 15) * 15 = 30 and 10%3A30.
        mi = (mi / interval) * interval;
        return String.format("%02d%%3A%02d", hd, mi);
    }


///////////////////////////////////////////////////////////
// 一定間隔での送信

    final Runnable proc_interval = new Runnable() {
        @Override
        public void run() {
            // Removing pending runs first keeps a single scheduled timer even when onPlayStart or
            // onPlayStop call run() directly.
            handler.removeCallbacks(proc_interval);

            long now = System.currentTimeMillis();
            // Catches up on missed intervals with one beacon each, all stamped with the same now.
            // Example: interval 5, next_report 10:00 and a run at 10:12 post three beacons and
            // leave next_report at 10:15.
            while(now >= next_report) {
                postQueue(now, String.format("%s&ts=%s&events=event2%%2Cevent4%%3D%s&v2=%s"
                        , url_prefix
                        , now / 1000
                        , interval_minutes
                        , getEncodedClippedTimeHM(now, interval_minutes)
                    )
                );
                next_report +=  interval_minutes * 60000L;
            }

            long w = next_report - now;
            // The delay is capped at one hour, so the runnable runs at least hourly.
            if(w > 3600000L) w = 3600000L;

            handler.postDelayed(proc_interval,w);
        }
    };

///////////////////////////////////////////////////////////
// キューの管理

    final LinkedBlockingQueue<Item> queue = new LinkedBlockingQueue<>();

    /**
     * notifyEx after add lets a worker waiting in waitEx() pick up the new item.
     */
    void postQueue(long t, String u) {
        Item item = new Item();
        item.time = t;
        item.url = u;
        queue.add(item);
        worker.notifyEx();
    }

    static class Item {
        /**
         * Creation time of the beacon, compared against queue_item_expire by the worker.
         */
        long time;
        String url;
    }

///////////////////////////////////////////////////////////
// キューを使ったワーカースレッド

    class QueueWorker extends WorkerBase {

        final AtomicBoolean bCancelled = new AtomicBoolean(false);
        final HTTPClient client = new HTTPClient(30000,1,"aa_tracker",bCancelled);

        @Override
        public void cancel() {
            bCancelled.set(true);
            client.cancel();
            notifyEx();
        }

        @Override
        public void run() {
            for(;;) {
                if (bCancelled.get()) return;

                // poll does not block; an empty queue leads to waitEx() until postQueue or cancel
                // notifies.
                Item item = queue.poll();
                if (item == null) {
                    waitEx();
                    continue;
                }

                long now = System.currentTimeMillis();
                if (now - item.time > queue_item_expire) {
                    log.d("item expired.");
                    continue;
                }

                // Past this check the item is sent once with getHTTP and its result is not
                // examined, so a failed send is not retried.
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni == null || !ni.isConnected()) {
                    log.d("network is not connected.");
                    // The item is re-added at the tail, so items posted meanwhile can go first;
                    // connectivity is checked again after 5 seconds.
                    queue.add(item);
                    waitEx(5000);
                    continue;
                }

                // 通信する
                client.getHTTP(item.url);
            }
        }
    }
}
