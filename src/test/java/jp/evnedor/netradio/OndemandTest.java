package jp.evnedor.netradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/** On-demand listening: the tabs and their pages, playback with the mini and the full player, bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class OndemandTest {
	private ActRoot act;

	/** The data back, and the service's player released as the process would end it: its threads outlive a test. */
	@After public void dataBack() throws IOException{
		Host.data();
		Host.ondemandService.onDestroy();
	}

	/**
	 * The pager page on screen, or null while the pager scrolls. The pager scrolls as frames are
	 * drawn, which the host does not do: computeScroll stands in for a frame.
	 */
	private View current(){
		ViewPager pager = ((FragmentOndemand) act.page_get()).ondemand_pager;
		pager.computeScroll();
		for(int i = 0; i < pager.getChildCount(); ++i){
			if(pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
		}
		return null;
	}

	/** Texts of the pager page on screen, one a line. */
	private String page(){
		return current() == null ? "" : texts(current());
	}

	private static String texts(View v){
		StringBuilder sb = new StringBuilder();
		for(TextView t : Host.shown(v, TextView.class)) sb.append(t.getText()).append('\n');
		return sb.toString();
	}

	/** Waits until the page on screen shows the text. */
	private void shows(String text){
		if(!Host.run(10000, () -> page().contains(text))) throw new AssertionError(text + " not in:\n" + page());
	}

	/** Taps the first row of the page's list that shows the text ("" for the first row). */
	private void row(String text){
		shows(text);
		ListView list = current().findViewById(R.id.list);
		for(int i = 0; i < list.getChildCount(); ++i){
			if(!texts(list.getChildAt(i)).contains(text)) continue;
			int pos = list.getFirstVisiblePosition() + i;
			list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
			Host.run(300, null);
			return;
		}
		throw new AssertionError("no row " + text);
	}

	private void openOndemand(){
		act = Host.toTop();
		Host.tap("btnOndemand");
		// the screen reopens the last tab, which an earlier test in this process may have left
		Host.tap("btn_ondemand_new");
		shows("語学講座 英語");
	}

	/** Each tab lists the stub's data; genre, programme, corner, detail; back and reload. */
	@Test public void tabsListTheCatalogueAndAGenreLeadsToTheDetail() throws IOException{
		openOndemand();
		String news = page();
		assertTrue(news.contains("朝のニュース解説") && news.contains("クラシック編") && news.contains("ジャズ編"));
		assertFalse(news.contains("ラジオ文芸館") || news.contains("カルチャートーク"));
		Host.tap("btn_ondemand_date");
		shows("年");
		row("");
		shows("語学講座 英語");
		Host.tap("btn_ondemand_50on");
		shows("カルチャートーク");

		Host.tap("btn_ondemand_genre");
		shows("音楽");
		row("音楽");
		shows("週末音楽会");
		row("週末音楽会");
		shows("毎週");
		row("クラシック編");
		shows("交響曲の夕べ");
		Host.tap("btnBack");
		shows("ジャズ編");
		Host.back();
		shows("週末音楽会");
		Host.data("ondemand.txt", Host.data("ondemand.txt") + "P\tod303\tod303\tfm\t音楽\tさ\t夜の音楽室\t-\t静かな曲を。\nE\tod303\t-1\t+100\t60\t-\t第1回\n");
		Host.tap("btnReload");
		shows("夜の音楽室");
	}

	/** A banner file with no on-demand banners: the tabs load as before, and no banner thread dies. */
	@Test public void tabsWithoutOndemandBanners() throws IOException{
		List<Throwable> died = new Vector<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> died.add(ex));
		try{
			Host.data("banner.json", Host.data("banner.json").replace("\"ondemand\"", "\"none\""));
			openOndemand();
			Host.tap("btn_ondemand_50on");
			shows("カルチャートーク");
			Host.tap("btn_ondemand_genre");
			shows("音楽");
			Host.run(2000, null);
			assertEquals("[]", died.toString());
		}finally{
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	/** Play, pause and resume, the full player's seek bar and -10/+10 s, its detail, back to live. */
	@Test public void playPauseSeekAndBackToLive(){
		openOndemand();
		row("朝のニュース解説");
		shows("今週のニュース解説");
		shows("出演者：山田花子");
		Host.tap("ibFilePlay");
		assertTrue(Host.run(10000, () -> act.isPlayingOndemand() && act.getOndemandDuration() > 50000));
		assertEquals("今週のニュース解説", ((TextView) Host.find("tvContentsTitle")).getText().toString());
		assertTrue(Host.run(5000, () -> act.getOndemandProgress() > 1000));
		Host.tap("ibPlay");
		assertTrue(Host.run(5000, () -> !act.isPlayingOndemand()));
		int paused = act.getOndemandProgress();
		Host.run(1000, null);
		assertEquals(paused, act.getOndemandProgress());
		Host.tap("ibPlay");
		assertTrue(Host.run(5000, () -> act.isPlayingOndemand() && act.getOndemandProgress() > paused));

		// another detail is on screen when the full player opens
		Host.tap("btnBack");
		row("語学講座 英語");
		shows("あいさつの表現");
		assertFalse(page().contains("出演者："));
		Host.tap("btnExpandPlayer");
		assertTrue(act.page_get() instanceof FragmentOndemandPlayer);
		Host.tap("ibPlay");
		assertTrue(Host.run(5000, () -> !act.isPlayingOndemand()));
		SeekBar bar = (SeekBar) Host.find("timeSeekbar");
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
		for(int action : new int[]{ MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }){
			bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0));
		}
		Host.run(500, null);
		int half = bar.getMax() / 2 * 1000;
		assertEquals(half, act.getOndemandProgress(), 1000);
		int at = act.getOndemandProgress();
		Host.tap("ibNext");
		assertEquals(at + 10000, act.getOndemandProgress());
		Host.tap("ibPrev");
		Host.tap("ibPrev");
		assertEquals(at - 10000, act.getOndemandProgress());

		Host.tap("btnBack");
		assertTrue(act.page_get() instanceof FragmentOndemand);
		shows("今週のニュース解説");
		assertFalse(page().contains("あいさつの表現"));
		Host.tap("ibPlay");
		assertTrue(Host.run(5000, () -> act.isPlayingOndemand()));
		Host.tap("btnR1");
		assertTrue(act.page_get() instanceof FragmentPlayer);
		assertTrue(App1.ui_backend.getPlayStatus().is_playing);
		assertTrue(Host.run(5000, () -> !act.isPlayingOndemand()));
	}

	/** An episode that closes while its detail is on screen is refused with the code's message. */
	@Test public void anEpisodePastItsCloseTimeIsRefused() throws Exception{
		long hour = 3600000, now = System.currentTimeMillis();
		if(now % hour > hour - 60000) Thread.sleep(hour - now % hour);
		long close = System.currentTimeMillis() + 5000;
		String hours = String.format(Locale.US, "%.7f", (close % hour) / (double) hour);
		Host.data("ondemand.txt", Host.data("ondemand.txt").replace("\t-26\t+142\t", "\t-26\t" + hours + "\t"));
		openOndemand();
		row("朝のニュース解説");
		shows("今週のニュース解説");
		Thread.sleep(Math.max(0, close + 500 - System.currentTimeMillis()));
		Host.tap("ibFilePlay");
		Host.run(500, null);
		assertTrue(ShadowToast.showedCustomToast("この音声の配信は終了しました", R.id.text));
		assertFalse(act.isPlayingOndemand());
		assertNull(Host.find("llPlayer"));
	}

	/** An episode whose stream fails is tried again after a pause; when it keeps failing, play pauses and the retries end. */
	@Test public void failingEpisodeIsRetriedThenPaused() throws IOException{
		openOndemand();
		row("朝のニュース解説");
		shows("今週のニュース解説");
		// closed at the server after its detail came
		Host.data("ondemand.txt", Host.data("ondemand.txt").replace("\t-26\t+142\t", "\t-26\t-1\t"));
		Host.tap("ibFilePlay");
		String retry = "配信データを再取得しています";
		assertTrue(Host.run(20000, () -> Host.toasts(retry) > 0));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		assertTrue(Host.run(20000, () -> !act.isPlayingOndemand()));
		long retries = Host.toasts(retry);
		Host.run(5000, null);
		assertEquals(retries, Host.toasts(retry));
		assertFalse(act.isPlayingOndemand());
	}

	/** Drags the row at from by its handle onto the row at to, as a finger would. */
	private void drag(int from, int to){
		ListView list = current().findViewById(R.id.list);
		int[] xy = new int[2];
		list.getChildAt(from).findViewById(R.id.ibDrag).getLocationInWindow(xy);
		float x = xy[0] + 10, y = xy[1] + 10;
		float step = (list.getChildAt(to).getTop() - list.getChildAt(from).getTop()) / 4f;
		View root = act.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for(int i = 1; i <= 4; ++i){
			root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * i, 0));
			Host.run(100, null);
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + step * 4, 0));
		Host.run(300, null);
	}

	/** Bookmark two programmes, see them, reorder, delete one, un-bookmark on the detail page. */
	@Test public void bookmarksAreListedReorderedAndDeleted(){
		openOndemand();
		for(String name : new String[]{ "朝のニュース解説", "語学講座 英語" }){
			row(name);
			shows("配信終了");
			Host.tap("ibBookmark");
			Host.tap("btnBack");
		}
		Host.tap("btn_ondemand_bookmark");
		shows("語学講座 英語\n朝のニュース解説");

		Host.tap("btnEdit");
		drag(1, 0);
		shows("朝のニュース解説\n語学講座 英語");
		Host.tap("btnEdit");
		Host.tap("btn_ondemand_bookmark");
		shows("朝のニュース解説\n語学講座 英語");

		Host.tap("btnEdit");
		Host.tap("ibDeleteImage");
		assertFalse(page().contains("朝のニュース解説"));
		Host.tap("btnCancel");
		shows("朝のニュース解説");
		Host.tap("btnEdit");
		Host.tap("ibDeleteImage");
		Host.tap("btnEdit");
		Host.tap("btn_ondemand_bookmark");
		shows("語学講座 英語");
		assertFalse(page().contains("朝のニュース解説"));

		row("語学講座 英語");
		shows("配信終了");
		Host.tap("ibBookmark");
		Host.tap("btnBack");
		assertTrue(Host.run(5000, () -> !page().contains("語学講座 英語")));
	}
}
