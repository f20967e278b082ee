package jp.evnedor.netradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.mobile.MobilePrivacyStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.evnedor.netradio.view.SettingRowButton;
import jp.galdenia.util.UIUtil;
import jp.or.evnedor.tracker.Tracker;

/** Settings and information: the guide's rows and pages, the notices badge, the usage-info choice. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
	@After public void dataBack() throws IOException{ Host.data(); }

	/** Opens the guide from the footer; its setting rows, in order. */
	private static List<View> guideRows(){
		Host.tap("btnFooterGuide");
		LinearLayout content = (LinearLayout) Host.find("llContent");
		List<View> rows = new ArrayList<>();
		for(int i = 0; i < content.getChildCount(); ++i) if(content.getChildAt(i) instanceof SettingRowButton) rows.add(content.getChildAt(i));
		return rows;
	}

	private static String loadedUrl(){
		return Shadows.shadowOf((WebView) Host.find("wvDesc")).getLastLoadedUrl();
	}

	private static String fetch(String url) throws IOException{
		try(InputStream in = new URL(url).openStream()){ return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
	}

	/** The notices and web rows show the stub's pages with the app's bridge, the alarm and licence rows theirs, then the version. */
	@Test public void eachGuideRowOpensItsPage() throws Exception{
		ActRoot act = Host.toTop();
		String server = System.getProperty("netradio.server");
		String[] pages = { "information", null, "about", "radiru", "howto", "faq", "kiyaku", "privacy_policy" };
		for(int i = 0; i < pages.length; ++i){
			guideRows().get(i).performClick();
			Host.run(300, null);
			if(pages[i] == null){
				assertTrue(act.page_get() instanceof FragmentAlarmList);
			}else{
				String url = loadedUrl(), page = fetch(url);
				assertTrue(url, url.startsWith(server + "/page/" + pages[i] + ".html"));
				if(i > 0) assertEquals(Host.data("pages/" + pages[i] + ".html").replace("${base}", server), page);
				else for(String notice : Host.data("notices.txt").split("\n")) assertTrue(notice.startsWith("#") || page.contains(notice.split("\t")[1]));
			}
			Host.back();
		}
		guideRows().get(0).performClick();
		Host.run(300, null);
		WebView web = (WebView) Host.find("wvDesc");
		assertTrue(web.getSettings().getJavaScriptEnabled());
		((RadiruJSObject) Shadows.shadowOf(web).getJavascriptInterface("radiru_app")).open_browser("https://example.com/news");
		assertEquals("https://example.com/news", Shadows.shadowOf(act.getApplication()).getNextStartedActivity().getDataString());
		Host.back();

		guideRows().get(9).performClick();
		Host.run(300, null);
		String licence = new String(Files.readAllBytes(Paths.get("src/main/res/raw/legal_info.txt")), StandardCharsets.UTF_8);
		assertEquals(licence, ((TextView) Host.find("tvDesc")).getText().toString());
		Host.back();
		assertNotNull(Host.find("バージョン " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"));
	}

	/** Links on a page's own server open in it and others in the browser; a page with a fixed title sends every link out. */
	@Test public void pageLinksStayInTheViewOrGoToTheBrowser(){
		ActRoot act = Host.toTop();
		String own = System.getProperty("netradio.server") + "/page/faq.html", other = "https://example.com/";
		for(int row : new int[]{ 2, 7 }){
			guideRows().get(row).performClick();
			Host.run(300, null);
			WebView web = (WebView) Host.find("wvDesc");
			WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
			assertEquals(row == 7, client.shouldOverrideUrlLoading(web, own));
			assertTrue(client.shouldOverrideUrlLoading(web, other));
			List<String> opened = new ArrayList<>();
			for(Intent i; (i = Shadows.shadowOf(act.getApplication()).getNextStartedActivity()) != null; ) opened.add(i.getDataString());
			assertEquals(row == 7 ? Arrays.asList(other, own) : Arrays.asList(other), opened); // newest first
			Host.back();
		}
	}

	/** The badge shows while the stub's notices are newer than the last reading; opening them clears it. */
	@Test public void badgeShowsNewNoticesUntilOpened() throws IOException{
		ActRoot act = Host.toTop();
		assertTrue(Host.run(15000, () -> act.information_badge_shown.get()));
		guideRows().get(0).performClick();
		Host.run(300, null);
		assertFalse(act.information_badge_shown.get());
		Host.back();

		// a notice comes a minute later; an hour on (the check's cool time is over) the app is back in front
		Host.data("notices.txt", Host.data("notices.txt") + "+1\tお知らせを追加しました\t新しいお知らせです。\n");
		UIUtil.pref(act).edit().putLong("info_badge_check_cool_time", 0L).commit();
		Host.controller.pause().resume();
		assertTrue(Host.run(15000, () -> act.information_badge_shown.get()));
	}

	/** Opting out is stored and handed to the tracker, the playing service and the info pages; opting in undoes it. */
	@Test public void optOutAndBackIn(){
		ActRoot act = Host.toTop();
		Host.tap("btnFooterPlayer");
		Host.tap("ibPlay");
		for(boolean optIn : new boolean[]{ false, true }){
			guideRows().get(8).performClick();
			Host.run(300, null);
			Host.tap(optIn ? "check_yes" : "check_no");
			assertTrue(((CheckBox) Host.find(optIn ? "check_yes" : "check_no")).isChecked());
			assertFalse(((CheckBox) Host.find(optIn ? "check_no" : "check_yes")).isChecked());
			assertEquals(optIn, UIUtil.pref(act).getBoolean("aa_opt_in_enable", !optIn));
			assertEquals(optIn ? MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Tracker.getPrivacyStatus());
			assertEquals(optIn, PlayHost.last.getBooleanExtra("aa_optin_state", !optIn));
			Host.tap("btn_close");
			guideRows().get(0).performClick();
			Host.run(300, null);
			assertEquals(!optIn, loadedUrl().contains("oout=0001"));
			Host.back();
		}
	}
}
