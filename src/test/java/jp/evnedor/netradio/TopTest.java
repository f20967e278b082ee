package jp.evnedor.netradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.IOException;

import jp.evnedor.netradio.common.PlayStatus;

/** The top screen, the footer, area selection, deep links and the recommendation popup. */
@RunWith(RobolectricTestRunner.class)
public class TopTest {
	@After public void dataBack() throws IOException{ Host.data(); }

	private static PlayStatus status(){ return App1.ui_backend.getPlayStatus(); }

	private static String nextBrowserUrl(ActRoot act){
		Intent i = Shadows.shadowOf(act.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	/** Each footer button opens its screen; the player button reopens on-demand when that was last. */
	@Test public void footerButtonsOpenTheirScreens(){
		ActRoot act = Host.toTop();
		Host.tap("btnFooterProgram");
		assertTrue(act.page_get() instanceof FragmentProgramList);
		Host.tap("btnFooterPlayer");
		assertTrue(act.page_get() instanceof FragmentPlayer);
		Host.tap("btnFooterArea");
		assertTrue(act.page_get() instanceof FragmentAreaSelect);
		Host.tap("btnFooterGuide");
		assertTrue(act.page_get() instanceof FragmentGuide);
		Host.tap("btnFooterTop");
		assertTrue(act.page_get() instanceof FragmentTop);
		Host.tap("btnOndemand");
		Host.tap("btnFooterTop");
		Host.tap("btnFooterPlayer");
		assertTrue(act.page_get() instanceof FragmentOndemand);
	}

	/** A station tile opens the player and plays that station; the on-demand tile and the area button open theirs. */
	@Test public void stationTilesOpenThePlayerAndPlay(){
		ActRoot act = Host.toTop();
		Host.tap("btnFM");
		assertTrue(act.page_get() instanceof FragmentPlayer);
		assertTrue(status().is_playing);
		assertEquals(2, status().last_spec.station_index);
		Host.tap("btnFooterTop");
		Host.tap("btnOndemand");
		assertTrue(act.page_get() instanceof FragmentOndemand);
		Host.tap("btnFooterTop");
		Host.tap("btnHeaderArea");
		assertTrue(act.page_get() instanceof FragmentAreaSelect);
	}

	/** The banner arrows move to another banner, a tap opens its link; the PR box opens its link. */
	@Test public void bannerAndPrBoxOpenTheirLinks(){
		ActRoot act = Host.toTop();
		assertTrue(Host.run(10000, () -> Host.find("btnBanner").getContentDescription() != null));
		CharSequence first = Host.find("btnBanner").getContentDescription();
		Host.tap("btnBannerRight");
		assertNotEquals(first, Host.find("btnBanner").getContentDescription());
		Host.tap("btnBannerLeft");
		assertEquals(first, Host.find("btnBanner").getContentDescription());
		Host.tap("btnBanner");
		assertTrue(nextBrowserUrl(act).endsWith("/page/about.html"));
		Host.tap("ivWebMagazine");
		assertTrue(nextBrowserUrl(act).endsWith("/page/radiru.html"));
	}

	/** The first-run dialog sets the area once; the area page opens the player playing the area chosen. */
	@Test public void areaDialogAndAreaPage(){
		ActRoot act = Host.start(new Intent(Intent.ACTION_MAIN));
		assertTrue(Host.run(30000, () -> Host.find("btn_yes") != null));
		Host.tap("btn_yes");
		assertTrue(Host.run(5000, () -> Host.find("list") != null));
		Host.tapRow("list", 2);
		assertEquals("osaka", status().last_spec.area_id);
		assertFalse(status().is_playing);
		Host.tap("btnFooterArea");
		assertTrue(act.page_get() instanceof FragmentAreaSelect);
		Host.tapRow("list", 0);
		assertTrue(act.page_get() instanceof FragmentPlayer);
		assertTrue(status().is_playing);
		assertEquals("sapporo", status().last_spec.area_id);

		Host.controller.pause().stop().destroy();
		ActRoot again = Host.start(new Intent(Intent.ACTION_MAIN));
		assertTrue(Host.run(30000, () -> again.page_get() instanceof FragmentTop));
		assertNull(Host.find("list"));
	}

	/** A link with the custom prefix, given at the start, opens the player on its station and area. */
	@Test public void deepLinkOpensThePlayer(){
		ActRoot act = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("netradio://play?ch=fm&area=osaka")));
		assertTrue(Host.run(30000, () -> Host.find("btn_yes") != null));
		Host.tap("btn_yes");
		assertTrue(Host.run(5000, () -> act.page_get() instanceof FragmentPlayer));
		assertTrue(status().is_playing);
		assertEquals(2, status().last_spec.station_index);
		assertEquals("osaka", status().last_spec.area_id);
	}

	/** The popup shows on the top screen; its "more info" opens the area page it links. */
	@Test public void recommendationPopupMoreInfo(){
		ActRoot act = Host.toTop();
		assertTrue(Host.run(15000, () -> Host.find("btnLink") != null));
		Host.tap("btnLink");
		assertTrue(act.page_get() instanceof FragmentAreaSelect);
	}

	/** "Don't show again" keeps the popup away after the next start too. */
	@Test public void recommendationPopupNotShownAgain(){
		Host.toTop();
		assertTrue(Host.run(15000, () -> Host.find("btnNotShowAgain") != null));
		Host.tap("btnNotShowAgain");
		Host.controller.pause().stop().destroy();
		ActRoot again = Host.start(new Intent(Intent.ACTION_MAIN));
		assertTrue(Host.run(30000, () -> again.page_get() instanceof FragmentTop));
		assertFalse(Host.run(10000, () -> Host.find("btnNotShowAgain") != null));
	}

	/** The popup on the player: an item for R1 while playing pops up once R1 plays there; "more info" opens its link. */
	@Test public void recommendationPopupOnPlayStart() throws Exception{
		Host.data("osusume.xml", "<osusume><item id=\"popup_r1\" channel=\"r1\" area=\"all\" playing=\"true\""
			+ " date_start=\"${ymd:-1}\" date_end=\"${ymd:+1}\" wday=\"日月火水木金土\" time_start=\"${hhmm:-60}\""
			+ " time_end=\"${hhmm:+120}\" wait=\"2\" expire=\"3600\" title=\"R1\" text1=\"a\" text2=\"b\""
			+ " link=\"${base}/page/about.html\" illust_at=\"\" header_at=\"\" browser=\"external\"/></osusume>");
		ActRoot act = Host.toTop();
		Host.tap("btnFooterPlayer");
		assertFalse(Host.run(4000, () -> Host.find("btnLink") != null));
		Host.tap("ibPlay");
		assertTrue(Host.run(20000, () -> Host.find("btnLink") != null));
		Host.tap("btnLink");
		assertTrue(nextBrowserUrl(act).endsWith("/page/about.html"));
	}
}
