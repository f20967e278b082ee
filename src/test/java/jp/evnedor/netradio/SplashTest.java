package jp.evnedor.netradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.IOException;

import jp.evnedor.netradio.common.RadiruConfig;
import stub.StubServer;

/** Start-up against the stub server: splash, agreement, its errors, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	@After public void dataBack() throws IOException{ Host.data(); }

	private static boolean shows(String text){
		for(String s : Host.texts()) if(s.contains(text)) return true;
		return false;
	}

	/** Progress, the agreement, the top screen; the next start skips the accepted agreement. */
	@Test public void firstStartAsksForTheAgreementTheNextDoesNot(){
		ActRoot act = Host.start(new Intent(Intent.ACTION_MAIN));
		assertTrue(Host.run(5000, () -> ((TextView) Host.find("tvProgress")).getText().length() > 0));
		assertTrue(Host.run(30000, () -> Host.find("btn_yes") != null));
		Host.tap("btn_yes");
		assertTrue(Host.run(5000, () -> act.page_get() instanceof FragmentTop));

		Host.controller.pause().stop().destroy();
		ActRoot again = Host.start(new Intent(Intent.ACTION_MAIN));
		assertTrue(Host.run(30000, () -> {
			assertNull(Host.find("btn_yes"));
			return again.page_get() instanceof FragmentTop;
		}));
	}

	/** A stopped service shows its message; retry after it is back goes on to the agreement. */
	@Test public void serviceStatusErrorAndRetry() throws IOException{
		Host.data("service.xml", Host.data("service.xml").replace("<ServiceStatus>0<", "<ServiceStatus>1<"));
		ActRoot act = Host.start(new Intent(Intent.ACTION_MAIN));
		assertTrue(Host.run(30000, () -> shows("ただいまサービスを停止しています")));
		Host.data();
		Host.tap(act.getString(R.string.retry));
		assertTrue(Host.run(30000, () -> Host.find("btn_yes") != null));
	}

	/** Outside the area: the area message, no retry, and a button that opens the config's page. */
	@Test public void areaCheck403OffersTheBrowserButton() throws IOException{
		Host.data("areacheck.txt", "403\n");
		ActRoot act = Host.start(new Intent(Intent.ACTION_MAIN));
		assertTrue(Host.run(30000, () -> shows(act.getString(R.string.error_area_check))));
		assertFalse(shows(act.getString(R.string.retry)));
		Host.tap("android:button1");
		Intent view = Shadows.shadowOf(act.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().startsWith("http://127.0.0.1"));
	}

	/** A maintenance range that holds now stops the start with its text and only an exit. */
	@Test public void maintenanceRangeStopsTheStart() throws IOException{
		Host.data("livecheck.xml", Host.data("livecheck.xml").replace("${iso:+1440}", "${iso:-10}"));
		ActRoot act = Host.start(new Intent(Intent.ACTION_MAIN));
		assertTrue(Host.run(30000, () -> shows("システムメンテナンスのため")));
		assertNull(Host.find("android:button1"));
		Host.tap(act.getString(R.string.exit));
		assertTrue(act.isFinishing());
	}

	/** A minimum version above the app's ends the service for it, with the update button. */
	@Test public void versionBelowTheMinimumIsRefused() throws IOException{
		Host.data("version.xml", Host.data("version.xml").replace("app_version_min=\"500\"", "app_version_min=\"600\""));
		Host.start(new Intent(Intent.ACTION_MAIN));
		assertTrue(Host.run(30000, () -> shows("このバージョンのアプリはご利用いただけません")));
		assertNotNull(Host.find("android:button1"));
	}

	/** "about sending usage info" opens its page and returns to the agreement; back there exits. */
	@Test public void usageInfoFromTheAgreementAndBack(){
		ActRoot act = Host.start(new Intent(Intent.ACTION_MAIN));
		assertTrue(Host.run(30000, () -> Host.find("btn_yes") != null));
		Host.tap("btn_about_send_usage_info");
		assertTrue(act.page_get() instanceof FragmentAboutSendUsageInfo);
		Host.tap("btn_close");
		assertTrue(Host.run(5000, () -> Host.find("btn_yes") != null));
		Host.back();
		assertTrue(act.isFinishing());
	}

	/** Back on the top screen asks; cancel stays, background moves the task back, exit ends. */
	@Test public void exitDialogOnTheTopScreen(){
		ActRoot act = Host.toTop();
		Host.back();
		Host.tap(act.getString(R.string.cancel));
		assertFalse(act.isFinishing());
		assertTrue(act.page_get() instanceof FragmentTop);
		Host.back();
		Host.tap(act.getString(R.string.background));
		assertTrue(Shadows.shadowOf(act).isTaskMovedToBack());
		Host.back();
		Host.tap(act.getString(R.string.exit));
		assertTrue(act.isFinishing());
	}

	/** The MD5 text has two hex digits for every byte, a leading zero included. */
	@Test public void md5KeepsLeadingZeros(){
		// as in every test, the server comes first: the app's URLs are fixed when its classes load
		StubServer.start();
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", RadiruConfig.md5(""));
	}
}
