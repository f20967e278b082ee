/*
 * Processes alarms as queued background work: it loads every alarm, computes the next times, fires
 * the due ones and registers one AlarmManager wakeup for the soonest remaining time. Due alarms
 * are dismissed, and repeating ones are put back in the queue at their next time. Notifications
 * and autoplay are posted to the HelperEnv handler, and the worker then sleeps for
 * screen_lock_time so the work does not finish while they run. The wakeup goes to AlarmReceiver,
 * which queues this work again, so the cycle repeats.
 */
package jp.evnedor.netradio;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.format.DateUtils;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.adobe.mobile.MobilePrivacyStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import jp.galdenia.util.LogCategory;
import jp.galdenia.util.UIUtil;
import jp.evnedor.netradio.AlarmData.AlarmNext;
import jp.evnedor.netradio.common.HelperEnv;
import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.PlayStatusReceiver;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruNotification;
import jp.evnedor.netradio.common.RadiruStreamSpec;
import jp.or.evnedor.tracker.Tracker;

public class AlarmService extends JobIntentService {

	static final LogCategory log = new LogCategory("RRAlarmService");

	/**
	 * Eight seconds: the timeout of the screen wake lock and also how long the worker sleeps after
	 * posting UI work.
	 */
	static final long screen_lock_time = 1000 * 8;

	HelperEnv env;
	NotificationManager notificationManager;
	AlarmManager alarmManager;

	public void onCreate() {
		super.onCreate();
		// onHandleWork relies on env and both managers, so they are set up here before any work
		// runs.
		init();
	}

	void init() {
		env = new HelperEnv(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); // ステータスバーの通知
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	}

    @Override
    protected void onHandleWork(final Intent intent) {
        log.d("onHandleIntent");

        // should_sleep is a field so that onHandleWork can check, after run returns, whether any
        // work was posted to the handler.
        class Code{
            boolean should_sleep = false;
            void run() {
                try {
                    ContentResolver cr = getContentResolver();
                    Thread.sleep(1000); // 処理の前に1秒待つ

                    // loading
                    long now = System.currentTimeMillis();
                    AlarmNext alarm_cur = null;
                    final ArrayList<AlarmNext> notification_queue = new ArrayList<>();
                    ArrayList<AlarmNext> queue = new ArrayList<>();
                    for (AlarmData data : AlarmData.loadAll(cr)) {
                        // doNotify is false, so times that are already past come back unchanged
                        // and can be fired or discarded below.
                        queue.add(new AlarmNext(data, data.getAlarmTime(now, true, false)));
                    }

                    // きたるアラーム時刻と通知時刻の選定
                    HashSet<Long> already_queued = new HashSet<>();
                    // Each pass re-sorts, because dismissed repeating alarms are added back. The
                    // loop ends at the first head that is not yet due, or when the queue is empty.
                    while (queue.size() > 0) {
                        Collections.sort(queue);
                        AlarmNext d = queue.get(0);
                        // The one-second margin fires an alarm due in, for example, 500 ms right
                        // away instead of scheduling a wakeup that close.
                        if (d.next < now + 1000) {
                            queue.remove(0);
                            // 本来のアラーム時刻を過ぎていた。あるいは近すぎる設定だった。
                            if (d.next < now - AlarmData.old_limit) {
                                // 通知すべき時刻から24時間以上経過している。古すぎる通知は無視する。
                                // 繰り返しのある場合は、次回を設定する。
                                log.d("ignore old data %s %s", DateUtils.formatDateTime(AlarmService.this, d.next, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME), d.data.title);
                                // Example: a daily 07:00 alarm whose occurrence is two days old.
                                // Dismissing sets last to one day ago, so the next computed time
                                // is the next occurrence after that; if it lies within the past
                                // day, it is fired on a later pass.
                                if (!d.data.dismiss(AlarmService.this, now - AlarmData.old_limit)) {
                                    // 未来のアラームがある 再登録する
                                    long next = d.data.getAlarmTime(now, true, false);
                                    log.d("repeat(1): next=%s", RadiruProgram.formatTime24(next));
                                    queue.add(new AlarmNext(d.data, next));
                                }
                            } else if (!already_queued.contains(d.data.id)) {
                                already_queued.add(d.data.id);
                                // 繰り返しがあるアラームの場合は、即座に次回をキューに追加
                                if (!d.data.dismiss(AlarmService.this, now)) {
                                    // 未来のアラームがある 再登録する
                                    long next = d.data.getAlarmTime(now, true, false);
                                    log.d("repeat(2): next=%s", RadiruProgram.formatTime24(next));
                                    queue.add(new AlarmNext(d.data, next));
                                }
                                // 直ちに通知する
                                notification_queue.add(d);
                                // 自動再生
                                if (d.data.autoplay == 1) {
                                    // When several autoplay alarms are due together, the last one
                                    // handled is played.
                                    alarm_cur = d;
                                }
                            } else {
                                // 同じアラームだった
                                log.d("already alarmed: id=%s", d.data.id);
                            }
                        } else {
                            break; // 次のアラーム時刻
                        }
                    }

                    // 次にとるべきアクション
                    if (queue.size() > 0) {
                        long time_next = queue.get(0).next;

                        long next_limit = now + AlarmData.old_limit; // 24時間以内に収める
                        // The one-day cap makes the service wake at least once a day to recompute,
                        // even when the next time is far off or Long.MAX_VALUE.
                        if(time_next > next_limit) time_next = next_limit;

                        // 次に発動するアラームをAndroid本体に登録する
                        Intent intent = new Intent(AlarmService.this, AlarmReceiver.class);
                        // The intent and request code are the same every time, so this resolves to
                        // the same PendingIntent, and cancel removes the earlier wakeup, leaving
                        // only one pending.
                        PendingIntent pending = PendingIntent.getBroadcast(AlarmService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.cancel(pending);
                        // API 23 and later can fire during Doze; API 19 to 22 need setExact for
                        // exact timing; before that, set is already exact.
                        if (Build.VERSION.SDK_INT >= 23) {
                            alarmManager.setExactAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP
                                , time_next
                                , pending
                            );
                        }else if (Build.VERSION.SDK_INT >= 19) {
                            alarmManager.setExact(
                                AlarmManager.RTC_WAKEUP
                                , time_next
                                , pending
                            );
                        } else {
                            alarmManager.set(
                                AlarmManager.RTC_WAKEUP
                                , time_next
                                , pending
                            );
                        }
                        log.d("次のアラームは %s (%s後)", RadiruProgram.formatTime24(time_next), RadiruProgram.formatTimeDuration(time_next - now));
                    }

                    // 通知イベントのポスト
                    if (notification_queue.size() > 0) {
                        log.d("通知を行います");
                        should_sleep = true;
                        // The runnable runs on the handler's thread after run has returned; the
                        // later sleep keeps the work alive meanwhile.
                        env.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                send_notification(notification_queue);
                            }
                        });
                    }

                    // 自動再生
                    if (alarm_cur != null && alarm_cur.next >= now - 5 * 60 * 1000) {
                        log.d("自動再生を開始します");
						final AlarmNext temp = alarm_cur; // 匿名クラスに渡すため
                        should_sleep = true;
                        env.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                autoplay(temp);
                            }
                        });
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }

        Code c = new Code();
        c.run();
        if(c.should_sleep){
            try{
                Thread.sleep( screen_lock_time );
            }catch(Throwable ex){
                ex.printStackTrace();
            }
        }

	}

	/**
	 * Opens ActRoot in a new task; when a stream is given, its encoded URI becomes the intent
	 * data.
	 */
	Intent makeNotificationIntent(RadiruStreamSpec rss) {
		Intent intent = new Intent(this, ActRoot.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (rss != null) {
			Uri uri = rss.encodeUri(this,true,false);
			log.d("makeNotificationIntent uri=%s",uri.toString());
			intent.setData(uri);
        }

		return intent;
	}

	/**
	 * 通知イベントを処理します。
	 * <p>
	 * 
	 * @param list_notification
	 *            通知すべきアラーム
	 */
	void send_notification(ArrayList<AlarmNext> list_notification) {
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// The screen-bright wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and the
		// timed acquire releases it after screen_lock_time.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "radiru_alarm");
		wakeLock.acquire(screen_lock_time); // 画面を点灯させる

        // This area is used for R2 alarms, or when the alarm's stored area can't be found.
        PlayStatus play_status = PlayStatusReceiver.getOneshot(env);
		RadiruArea area = play_status.getArea(env.context);
		for (AlarmNext an : list_notification) {
			AlarmData data = an.data;

			RadiruStreamSpec rss = data.getStream(this,area);
			String channel_name =  rss.getName();

			// Every alarm uses request code 0; PendingIntent matching includes the intent data, so
			// alarms with different stream URIs get separate intents.
			PendingIntent contentIntent = PendingIntent.getActivity(
				this
				, 0
				, makeNotificationIntent(rss)
				, 0
			);
			String tickerText = this.getString(R.string.alarm_ticker, data.hour, data.minute, channel_name, data.title);
			String contentText = this.getString(R.string.alarm_event, channel_name, data.title);

			Uri sound = null;
			long[] vibrate = null;
			if (data.sound != null) {
				// Example: "chime/vib" looks up "chime" as a sound, and its second part turns on
				// vibration; a resid of 0 leaves sound null.
				String[] a = data.sound.split("/");
				if (a.length >= 1) {
					int sound_id = SoundName.find(a[0]).resid;
					if (sound_id != 0) {
						sound = Uri.parse("android.resource://" + getPackageName() + "/" + sound_id);
						log.d("setSound %s", sound);
					}
					if (a.length >= 2) {
						// No initial delay, then four pairs of 200 ms on and 200 ms off.
						vibrate = new long[] { 0, 200, 200, 200, 200, 200, 200, 200, 200 };
						log.d("setVibrate ");
					}
				}
			}

			NotificationCompat.Builder notification = RadiruNotification.builder(this, this.getString(R.string.app_name), contentText, sound, vibrate);
			// On API 21 and later, the ticker text is shown as a toast instead of with setTicker.
			if (Build.VERSION.SDK_INT >= 21) {
				env.showToast(true, tickerText);
			} else {
				notification.setTicker(tickerText);
			}
			// next had prior subtracted, so adding it back shows the alarm time itself. Example: a
			// 07:00 alarm with prior 10 is notified at 06:50 plus noise, but shows 07:00 plus
			// noise.
			notification.setWhen(an.next + data.prior * 60000);
			notification.setContentIntent(contentIntent);
			notification.setAutoCancel(true);
			notification.setDefaults(0);
			// On O and later, these setters are skipped; sound and vibrate reach
			// RadiruNotification.builder instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				notification.setSound(sound);
				notification.setVibrate(vibrate);
			}
			// The tag is contentText and the id is 10 + data.id, so a new notification with the
			// same text replaces the alarm's earlier one.
			notificationManager.notify(contentText, (int) (10 + data.id), notification.build());
		}
	}

	/**
	 * 自動再生からのストリーム再生を開始します。
	 * 
	 * @param an
	 *            再生すべきストリーム
	 */
	void autoplay(AlarmNext an) {
        PlayStatus ps = PlayStatusReceiver.getOneshot(env);
		RadiruStreamSpec rss = an.data.getStream(this, ps.getArea( env.context ));
		// Saves the station index plus one and the time of play; commit writes synchronously.
		UIUtil.pref(this).edit().putInt("last_alarm_played_selector_index", rss.station.index + 1).putLong("last_alarm_played", System.currentTimeMillis()).commit();
        // The tracker is configured and its privacy state is set from the preference, which
        // defaults to opted in, before it starts and records the radio_play state.
        Tracker.loadConfig(getApplicationContext(), "TrackerConfig.json", "screen-map.json",
                "ADBMobileConfig_nhkonlineprd.json");
        setAaOptInState(UIUtil.pref(this).getBoolean("aa_opt_in_enable", true));
        Tracker.setDebugLogging(false);
        Tracker.start();
        Tracker.trackState("radio_play", null, null);
		PlayStatusReceiver.playFromAlarm(env, rss,System.currentTimeMillis(),false,false);
	}

	/**
	 * AA計測オプトイン状態を設定します
	 */
	private void setAaOptInState( boolean is_id ) {
		if ( is_id ) {
			Tracker.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
		} else {
			Tracker.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
		}
	}
}
