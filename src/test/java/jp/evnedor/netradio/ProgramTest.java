package jp.evnedor.netradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import jp.evnedor.netradio.common.RadiruStreamSpec;
import jp.evnedor.netradio.helper.SimulBanner;
import jp.evnedor.netradio.loader.ProgramListLoader;

/** Programme list and programme detail against the stub's schedule. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
	static final long DAY = 24 * 3600000L;

	@After public void dataBack() throws IOException{ Host.data(); }

	/** Opens the list from the footer and waits for the day's rows. */
	private static FragmentProgramList openList(ActRoot act){
		Host.tap("btnFooterProgram");
		FragmentProgramList page = (FragmentProgramList) act.page_get();
		assertTrue(Host.run(10000, () -> page.adapter.getCount() > 0 && Host.find("list") != null));
		return page;
	}

	/** Reloads after a tap, then gives the broadcast date and service of the rows shown. */
	private static String shown(FragmentProgramList page, String tap){
		if(tap != null) Host.tap(tap);
		assertTrue(Host.run(10000, () -> page.adapter.getCount() > 0 && Host.find("list") != null));
		RadiruProgram first = (RadiruProgram) page.adapter.getItem(0);
		return ProgramListLoader.formatDateParam(first.time_start) + " " + first.channel;
	}

	private static String day(long t){ return ProgramListLoader.formatDateParam(t); }

	/** Taps the first shown row and gives its programme. */
	private static RadiruProgram tapFirstRow(){
		ListView list = (ListView) Host.find("list");
		RadiruProgram item = (RadiruProgram) list.getItemAtPosition(list.getFirstVisiblePosition());
		Host.tapRow("list", list.getFirstVisiblePosition());
		return item;
	}

	private static String text(String id){ return String.valueOf(((TextView) Host.find(id)).getText()); }

	/** List of today with the programme on air marked, date paging, stations, a row opens its detail. */
	@Test public void listPagesDatesAndStationsAndOpensAProgramme(){
		ActRoot act = Host.toTop();
		FragmentProgramList page = openList(act);
		long now = System.currentTimeMillis();
		String today = day(now);
		assertEquals(today + " netr1", shown(page, null));
		assertFalse(Host.find("btnDatePrev").isEnabled());
		// the row on air now is marked
		ListView list = (ListView) Host.find("list");
		RadiruProgram onAir = null;
		for(int i = 0; i < list.getChildCount(); ++i)
			if(String.valueOf(list.getChildAt(i).getContentDescription()).startsWith("放送中"))
				onAir = (RadiruProgram) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
		assertTrue(onAir.time_start <= now && now < onAir.time_end + 60000);

		assertEquals(day(now + DAY) + " netr1", shown(page, "btnDateNext"));
		assertEquals(day(now + 2 * DAY) + " netr1", shown(page, "btnDateNext"));
		assertEquals(day(now + DAY) + " netr1", shown(page, "btnDatePrev"));
		assertEquals(today + " netr1", shown(page, "btnDateToday"));
		assertEquals(today + " netfm", shown(page, "btnFM"));
		assertEquals(today + " netr2", shown(page, "btnR2"));

		RadiruProgram item = tapFirstRow();
		FragmentProgramDetail detail = (FragmentProgramDetail) act.page_get();
		assertEquals(item.eventid, detail.program.eventid);
		assertEquals(1, detail.stream.station.index);
	}

	/** The detail is fetched from the stub; alarm, share, close and play do what they say. */
	@Test public void detailShowsTheStubsDataAndItsButtonsWork() throws IOException{
		ActRoot act = Host.toTop();
		FragmentProgramList page = openList(act);
		shown(page, "btnFM");
		ListView list = (ListView) Host.find("list");
		RadiruProgram item = (RadiruProgram) list.getItemAtPosition(list.getFirstVisiblePosition());
		// the detail is asked for anew: a text changed at the server after the list shows up
		Host.data("schedule.txt", Host.data("schedule.txt").replace(item.content, "詳細の本文"));
		tapFirstRow();
		assertTrue(Host.run(10000, () -> text("tvDesc").startsWith("詳細の本文")));
		assertEquals(item.title, text("tvProgramTitle"));
		assertTrue(text("tvProgramTime").contains("（" + (item.time_end - item.time_start) / 60000 + "分）"));

		Host.tap("btnAlarm");
		Bundle form = act.page_get().getArguments();
		assertTrue(act.page_get() instanceof FragmentAlarmForm);
		assertEquals(page.area.id, form.getString("area_id"));
		assertEquals(2, form.getInt("station_index"));
		assertEquals(item.time_start, form.getLong("time"));
		assertEquals(item.title, form.getString("title"));
		assertTrue(Host.run(5000, () -> {
			Host.back();
			return act.page_get() instanceof FragmentProgramDetail;
		}));

		Host.tap("btnShare");
		assertNotNull(act.getSupportFragmentManager().findFragmentByTag("share"));
		Host.back();

		Host.tap("btnFooterClose");
		assertTrue(act.page_get() instanceof FragmentProgramList);

		tapFirstRow();
		Host.tap("btnListen");
		assertTrue(act.page_get() instanceof FragmentPlayer);
		assertTrue(Host.run(5000, () -> {
			RadiruStreamSpec playing = App1.ui_backend.getPlayStatus().getStreamSpec(act);
			return playing.station.index == 2 && playing.area.equals(page.area);
		}));
	}

	/** A programme that the stub no longer knows gives the detail's load error, with no alarm or share. */
	@Test public void unknownProgrammeShowsTheLoadError() throws IOException{
		ActRoot act = Host.toTop();
		FragmentProgramList page = openList(act);
		shown(page, "btnFM");
		ListView list = (ListView) Host.find("list");
		RadiruProgram item = (RadiruProgram) list.getItemAtPosition(list.getFirstVisiblePosition());
		Host.data("schedule.txt", Host.data("schedule.txt").replaceAll("(?m)^.*\t" + item.programid + "\t.*$", ""));
		tapFirstRow();
		assertTrue(Host.run(10000, () -> text("tvError").equals("読み込みエラー")));
		assertFalse(Host.find("btnAlarm").isEnabled());
		assertFalse(Host.find("btnShare").isEnabled());
	}

	/** Alt text of the detail's simulcast banner once its image shows, or "". */
	private static String banner(FragmentProgramDetail detail){
		return detail.ivBannerImage.getDrawable() == null ? "" : String.valueOf(detail.ivBannerImage.getContentDescription());
	}

	/** The simulcast banner beside the programme on air is fetched again while its detail shows; a fetch that ends after a pause changes nothing, a resume fetches again. */
	@Test public void detailRefreshesItsBannerOnlyWhileShown() throws IOException{
		Host.data("simul_banner.txt", "reload_interval\t200\n");
		ActRoot act = Host.toTop();
		Host.tap("btnFooterPlayer");
		Host.tap("番組詳細 ›");
		FragmentProgramDetail detail = (FragmentProgramDetail) act.page_get();
		String site = detail.program.link.substring(detail.program.link.indexOf("id=") + 3);
		String row = "reload_interval\t200\n" + site + "\t${base}/img/640x120/simul_" + site + ".png\t${base}/page/program.html?id=" + site + "\t";
		for(String alt : new String[]{ "一", "二" }){
			Host.data("simul_banner.txt", row + alt + "\n");
			assertTrue(Host.run(10000, () -> banner(detail).startsWith(alt)));
		}
		Host.controller.pause();
		Host.data("simul_banner.txt", row + "三\n");
		((Runnable) ReflectionHelpers.getField(detail, "getSimulBannerRunnable")).run();
		assertTrue(Host.run(5000, () -> "三".equals(SimulBanner.getSimulBanner(act, detail.program.id).getAlt())));
		Host.run(1000, null);
		assertTrue(banner(detail).startsWith("二"));
		Host.controller.resume();
		assertTrue(Host.run(5000, () -> banner(detail).startsWith("三")));
	}
}
