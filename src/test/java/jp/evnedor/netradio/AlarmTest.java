package jp.evnedor.netradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.RadiruNotification;

/** Alarms: the list, the form and its checks, scheduling and firing. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	@After public void dataBack() throws IOException{ Host.data(); }

	private static boolean shows(String text){
		for(String s : Host.texts()) if(s.contains(text)) return true;
		return false;
	}

	/** A one-shot alarm on R1 Tokyo whose notification falls ms from now (the noise takes the seconds). */
	private static AlarmData alarm(String title, long ms, String sound, int autoplay){
		AlarmData a = new AlarmData();
		long at = System.currentTimeMillis() + ms, base = (at + 20000) / 60000 * 60000;
		Calendar c = Calendar.getInstance(App1.timezone);
		c.setTimeInMillis(base);
		a.year = c.get(Calendar.YEAR);
		a.month = c.get(Calendar.MONTH) + 1;
		a.day = c.get(Calendar.DAY_OF_MONTH);
		a.hour = c.get(Calendar.HOUR_OF_DAY);
		a.minute = c.get(Calendar.MINUTE);
		a.noise = (int) (at - base);
		a.station_id = "r1";
		a.area_id = "tokyo";
		a.title = title;
		a.sound = sound;
		a.autoplay = autoplay;
		return a;
	}

	/** The list shows the saved alarms; a row opens its form to edit; a swiped row's delete item deletes it. */
	@Test public void listEditAndSwipeDelete(){
		ActRoot act = Host.toTop();
		alarm("予約A", 86400000L, "チャイム", 1).save(act, false);
		alarm("予約B", 2 * 86400000L, "チャイム", 0).save(act, false);
		Host.tap("btnFooterGuide");
		Host.described("予約一覧").performClick();
		assertTrue(Host.run(5000, () -> shows("予約A") && shows("予約B")));

		Host.tapRow("list", 0);
		assertTrue(act.page_get() instanceof FragmentAlarmForm);
		((EditText) Host.find("etTitle")).setText("予約C");
		Host.tap("btnSave");
		assertTrue(Host.run(5000, () -> shows("予約C") && !shows("予約A")));

		Host.swipeRow("list", 0);
		Host.drag(Host.find(act.getString(R.string.delete)), 0);
		assertTrue(shows("「予約C」を削除しますか？"));
		Host.tap(act.getString(R.string.delete));
		assertTrue(Host.run(5000, () -> !shows("予約C") && shows("予約B")));
	}

	/** The player's alarm button opens a new form; save lists it and sets the wake-up. */
	@Test public void newAlarmFromThePlayerIsSavedListedAndScheduled(){
		ActRoot act = Host.toTop();
		Host.tap("btnFooterPlayer");
		Host.tap("btnAlarm");
		Host.tap(act.getString(R.string.close));
		String title = String.valueOf(((EditText) Host.find("etTitle")).getText());
		Host.tap("btnSave");
		assertTrue(act.page_get() instanceof FragmentAlarmList);
		assertTrue(Host.run(5000, () -> shows(title)));
		assertTrue(Host.runJobs(5000));
		assertNotNull(Host.nextAlarm());
	}

	/** No weekday and a one-shot in the past are refused with their messages; at the maximum a new form is refused. */
	@Test public void formRefusesNoWeekdayAPastOneShotAndOneTooMany() throws IOException{
		Host.data("config.xml", Host.data("config.xml").replace("\"alarm_count_max\"><value text=\"20\"", "\"alarm_count_max\"><value text=\"1\""));
		ActRoot act = Host.toTop();
		Host.tap("btnFooterPlayer");
		Host.tap("btnAlarm");
		Host.tap(act.getString(R.string.close));
		int day = 0;
		while(!((CheckBox) Host.find("cbWeek" + day)).isChecked()) ++day;
		Host.tap("cbWeek" + day);
		Host.tap("btnSave");
		assertTrue(shows(act.getString(R.string.alarm_weekday_not_select)));
		Host.tap(act.getString(R.string.close));
		Host.tap("rbRepeatOff");
		Host.tap("btnSave");
		assertTrue(shows(act.getString(R.string.alarm_date_too_old)));
		Host.tap(act.getString(R.string.close));
		Host.tap("rbRepeatOn");
		Host.tap("cbWeek" + day);
		Host.tap("btnSave");
		assertTrue(act.page_get() instanceof FragmentAlarmList);

		Host.back();
		Host.tap("btnAlarm");
		assertTrue(shows(act.getString(R.string.alarm_count_warning, 1)));
		Host.tap(act.getString(R.string.close));
		assertTrue(act.page_get() instanceof FragmentPlayer);
	}

	/**
	 * At its time the alarm notifies (with it one of no sound but vibration), its auto-play
	 * plays its station and area, and its notification opens the player.
	 */
	@Test public void alarmAtItsTimeNotifiesPlaysAndOpensThePlayer() throws Exception{
		ActRoot act = Host.toTop();
		alarm("朝の番組", 5000, "チャイム", 1).save(act, true);
		alarm("バイブだけ", 5001, "なし/vibe", 0).save(act, true);
		assertTrue(Host.runJobs(5000));
		NotificationManager nm = act.getSystemService(NotificationManager.class);
		assertEquals(0, shadowOf(nm).size());

		assertTrue(Host.fireAlarm(10000));
		List<Notification> alarms = new ArrayList<>();
		assertTrue(Host.run(5000, () -> {
			alarms.clear();
			for(Notification n : shadowOf(nm).getAllNotifications()) if(shadowOf(n).getContentText().toString().endsWith("の時間です")) alarms.add(n);
			return alarms.size() == 2;
		}));
		assertTrue(Host.run(20000, () -> App1.ui_backend.getPlayStatus().buffer_current == 5));
		PlayStatus status = App1.ui_backend.getPlayStatus();
		assertTrue(status.is_playing);
		assertEquals(0, status.last_spec.station_index);
		assertEquals("tokyo", status.last_spec.area_id);

		Host.tapNotification(alarms.get(0));
		assertTrue(act.page_get() instanceof FragmentPlayer);
	}

	/** Alarms of no sound but vibration share one notification channel instead of adding one each. */
	@Test public void vibrationOnlyAlarmsShareAChannel(){
		ActRoot act = Host.toTop();
		long[] vibrate = { 0, 200, 200, 200 };
		RadiruNotification.builder(act, act.getString(R.string.app_name), "バイブだけ", null, vibrate);
		RadiruNotification.builder(act, act.getString(R.string.app_name), "バイブだけ", null, vibrate);
		int vibrating = 0;
		for(NotificationChannel c : act.getSystemService(NotificationManager.class).getNotificationChannels()) if(c.getVibrationPattern() != null) ++vibrating;
		assertEquals(1, vibrating);
	}
}
