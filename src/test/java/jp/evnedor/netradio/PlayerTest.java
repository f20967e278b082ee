package jp.evnedor.netradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.helper.SimulBanner;
import jp.evnedor.netradio.view.StationSelectorBase;
import jp.evnedor.netradio.view.StationSelectorLayout;
import jp.evnedor.netradio.view.StationSelectorLayoutLandscape;

/** Live playback from the player screen: the service, its status and notification, volume, off-timer. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	@After public void dataBack() throws IOException{ Host.data(); }

	private static ActRoot player(){
		ActRoot act = Host.toTop();
		Host.tap("btnFooterPlayer");
		return act;
	}

	/** The service plays and tells the screen so: the button offers stop, the buffer is full. */
	private static boolean playing(){
		return App1.ui_backend.getPlayStatus().buffer_current == 5 && "再生停止".contentEquals(Host.find("ibPlay").getContentDescription());
	}

	/** Text of the "playing" notification, or null. */
	private static String notice(){
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = Shadows.shadowOf(nm).getNotification(1);
		return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
	}

	private static String title(){
		return ((TextView) Host.find("tvProgramTitle")).getText().toString();
	}

	/** Play R1, playing state and notification, stop; then R2 and FM play. */
	@Test public void playStopAndTheOtherStations(){
		player();
		Host.tap("ibPlay");
		assertTrue(Host.run(20000, PlayerTest::playing));
		assertEquals(RadiruStation.get(0).name + "(札幌) を再生中", notice());
		Host.tap("ibPlay");
		assertTrue(Host.run(10000, () -> PlayHost.service == null));
		assertEquals("再生開始", Host.find("ibPlay").getContentDescription());
		assertNull(notice());
		for(int i = 1; i <= 2; ++i){
			Host.tap(i == 1 ? "btnR2" : "btnFM");
			Host.tap("ibPlay");
			assertTrue(Host.run(20000, PlayerTest::playing));
			assertTrue(notice(), notice().startsWith(RadiruStation.get(i).name));
			Host.tap("ibPlay");
			assertTrue(Host.run(10000, () -> PlayHost.service == null));
		}
	}

	/** Another station while playing plays it with its programme; the site link opens the browser. */
	@Test public void switchStationWhilePlayingAndOpenTheSite(){
		ActRoot act = player();
		Host.tap("ibPlay");
		assertTrue(Host.run(20000, PlayerTest::playing));
		String r1 = title();
		Host.tap("btnR2");
		assertTrue(Host.run(20000, () -> playing() && String.valueOf(notice()).startsWith(RadiruStation.get(1).name)));
		assertNotEquals(r1, title());
		Host.tap("btnSite");
		Intent view = Shadows.shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString(), view.getDataString().matches("http://127.0.0.1:\\d+/page/program.html\\?id=s2\\d+"));
	}

	/** The seek bar sets the music stream's volume; mute silences it and restores it. */
	@Test public void volumeAndMute(){
		ActRoot act = player();
		AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = (SeekBar) Host.find("seekbar");
		for(int action : new int[]{ MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }){
			long t = SystemClock.uptimeMillis();
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, bar.getWidth() * 0.6f, bar.getHeight() / 2f, 0));
		}
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue(volume > 0);
		assertEquals(Math.round(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * bar.getProgress() / (float) bar.getMax()), volume);
		Host.tap("ibMute");
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		Host.tap("ibMute");
		assertEquals(volume, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** An off-timer chosen while playing stops the play when it runs out; play starts again. */
	@Test public void offTimerChosenWhilePlayingStopsItAndPlayStartsAgain(){
		player();
		Host.tap("ibPlay");
		assertTrue(Host.run(20000, PlayerTest::playing));
		Host.tap("btnTimer");
		assertTrue(Host.run(20000, PlayerTest::playing));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
		assertTrue(Host.run(1000, PlayerTest::playing));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(Host.run(10000, () -> PlayHost.service == null));
		assertEquals("再生開始", Host.find("ibPlay").getContentDescription());
		assertNull(notice());
		Host.tap("ibPlay");
		assertTrue(Host.run(20000, PlayerTest::playing));
	}

	/** The device's signals stop the play and end the service: headset unplugged, audio focus lost. */
	@Test public void headsetUnplugAndLostFocusStopThePlay(){
		ActRoot act = player();
		for(int signal = 0; signal < 2; ++signal){
			Host.tap("ibPlay");
			assertTrue(Host.run(20000, PlayerTest::playing));
			if(signal == 0){
				act.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
				act.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
			}else{
				AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
				Shadows.shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
			}
			assertTrue(Host.run(10000, () -> PlayHost.service == null));
			assertEquals("再生開始", Host.find("ibPlay").getContentDescription());
		}
	}

	/** A stream that the player cannot read is tried again after a pause, and play ends when it keeps failing. */
	@Test public void failingStreamIsRetriedAtIntervalsThenStopped() throws IOException{
		Host.data("config.xml", Host.data("config.xml").replace("/live/sapporo/r1/index.m3u8", "/page/radiru.html"));
		player();
		Host.tap("ibPlay");
		assertTrue(Host.run(10000, () -> Host.toasts("配信データを再取得しています") > 0));
		Host.run(1000, null);
		assertEquals(1, Host.toasts("配信データを再取得しています"));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
		assertTrue(Host.run(10000, () -> PlayHost.service == null));
		assertEquals("再生開始", Host.find("ibPlay").getContentDescription());
	}

	/** The player fetches the simulcast banners again while it shows; a fetch that ends after a pause starts no more, a resume does. */
	@Test public void bannerFeedIsFetchedOnlyWhileThePlayerShows() throws IOException{
		Host.data("simul_banner.txt", "reload_interval\t200\n");
		ActRoot act = player();
		Host.data("simul_banner.txt", "reload_interval\t201\n");
		assertTrue(Host.run(5000, () -> SimulBanner.getInterval(act) == 201));
		Host.controller.pause();
		Host.data("simul_banner.txt", "reload_interval\t202\n");
		((Runnable) ReflectionHelpers.getField(act.page_get(), "getSimulBannerRunnable")).run();
		assertTrue(Host.run(5000, () -> SimulBanner.getInterval(act) == 202));
		Host.data("simul_banner.txt", "reload_interval\t203\n");
		Host.run(1500, null);
		assertEquals(202, SimulBanner.getInterval(act));
		Host.controller.resume();
		assertTrue(Host.run(5000, () -> SimulBanner.getInterval(act) == 203));
	}

	/** Both station selectors keep their four buttons over a detach and attach, and draw before a station is chosen. */
	@Test public void stationSelectorsSurviveAReattachAndDrawUnselected(){
		ActRoot act = player();
		ViewGroup root = act.findViewById(android.R.id.content);
		StationSelectorBase.Callback callback = new StationSelectorBase.Callback(){
			@Override public void onSelectionChanged(StationSelectorBase view, int selected, boolean programChanged){}
			@Override public int getFadingWidth(){ return 0; }
			@Override public boolean allowAnimation(){ return true; }
		};
		for(StationSelectorBase v : new StationSelectorBase[]{ new StationSelectorLayout(act), new StationSelectorLayoutLandscape(act) }){
			v.setCallback(callback);
			root.addView(v, 600, 900);
			int children = v.getChildCount();
			root.removeView(v);
			root.addView(v, 600, 900);
			assertEquals(children, v.getChildCount());
			v.draw(new Canvas(Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888)));
			root.removeView(v);
		}
	}
}
