package jp.evnedor.netradio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

/**
 * Starts the program as a device would (README: "Start"), not a test. System properties:
 * url = a link that opens the app (as a browser hands it on) instead of its launcher icon;
 * taps = comma-separated view-id names (or shown texts, spoken descriptions of rows drawn without
 * text, "list#2" for row 2 of list, "back" for the back key, "spMinute=5分" to pick an item of a
 * spinner, "etTitle=朝" to type into a field, "date=2026-12-24" to set the shown date dialog and
 * press OK, "swipe:list#2" to swipe row 2 of list leftwards, "drag:seekbar=0.6" to drag a seek
 * bar to that fraction, "drag:list#0=+2" to drag row 0 of list by its handle two rows down,
 * "url:LINK" to tap a link in another app while the app runs, "resume" to leave for another app
 * and come back, "alarm" to wait up to 3 minutes for the next alarm and deliver it,
 * "notification#0" to tap notification 0 as printed) tapped in order; wait = ms the looper runs
 * at the start and after each tap (default 8000), while enqueued work (AlarmService) runs. A
 * screenshot goes to target/screen-N.png after each step, and the texts on screen are printed,
 * then the page that each web view loaded last, the intents that the app started for other apps
 * (browser, share, mail), a new toast, the notifications, and whether the app went to the back or
 * is finishing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test public void launch() throws Exception{
		long wait = Long.getLong("wait", 8000);
		String url = System.getProperty("url");
		ActRoot act = Host.start(url == null ? new Intent(Intent.ACTION_MAIN) : link(url));
		Host.run(wait, null);
		show(act, 0, "start");
		String[] taps = System.getProperty("taps", "").split(",");
		int n = 0;
		for(String tap : taps){
			if(tap.trim().isEmpty()) continue;
			String t = tap.trim();
			String arg = t.startsWith("drag:") ? t.substring(5) : t;
			String name = arg.substring(0, arg.contains("=") ? arg.indexOf('=') : arg.length()), value = arg.substring(arg.indexOf('=') + 1);
			if(t.equals("back")) Host.back();
			else if(t.equals("resume")) Host.away(null);
			else if(t.startsWith("url:")) Host.away(link(t.substring(4)));
			else if(t.startsWith("drag:") && name.contains("#")) Host.dragRow(name.substring(0, name.indexOf('#')), Integer.parseInt(name.substring(name.indexOf('#') + 1)), Integer.parseInt(value));
			else if(t.startsWith("drag:")) Host.slide(name, Float.parseFloat(value));
			else if(t.startsWith("date=")) Host.date(LocalDate.parse(value));
			else if(t.contains("=") && Host.find(name) instanceof EditText) Host.type(name, value);
			else if(t.contains("=")) Host.choose(name, value);
			else if(t.startsWith("swipe:")) Host.swipeRow(t.substring(6, t.indexOf('#')), Integer.parseInt(t.substring(t.indexOf('#') + 1)));
			else if(t.equals("alarm")) System.out.println(Host.fireAlarm(180000) ? "alarm delivered" : "no alarm due");
			else if(t.startsWith("notification#")) Host.tapNotification(notifications(act).get(Integer.parseInt(t.substring(13))));
			else if(t.matches(".+#\\d+")) Host.tapRow(t.substring(0, t.indexOf('#')), Integer.parseInt(t.substring(t.indexOf('#') + 1)));
			else if(Host.find(t) == null && Host.described(t) != null) Host.described(t).performClick();
			else Host.tap(t);
			Host.runJobs();
			Host.run(wait, null);
			show(act, ++n, tap.trim());
		}
	}

	/** A link as a browser hands it on to the app that opens it. */
	private static Intent link(String url){
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
	}

	/** Prints an intent that the app started for another app (a device would hand it on), with its extras. */
	private static void print(Intent i, String indent){
		System.out.println(indent + "intent " + i.getAction() + " data=" + Uri.decode(i.getDataString()) + " type=" + i.getType() + " to=" + i.getComponent());
		Bundle extras = i.getExtras();
		if(extras != null) for(String k : extras.keySet()){
			Object v = extras.get(k);
			if(v instanceof Intent) print((Intent) v, indent + "  ");
			else System.out.println(indent + "  " + k + ": " + v);
		}
	}

	private static Toast lastToast;
	private static boolean back, finishing;

	private static void show(ActRoot act, int n, String step) throws Exception{
		File png = new File("target/screen-" + n + ".png");
		Host.screenshot(act, png);
		System.out.println("== " + step + " (" + png + ")");
		for(String s : Host.texts()) System.out.println("  " + s.replace("\n", " / "));
		for(WebView w : Host.shown(null, WebView.class)) System.out.println("  page " + Shadows.shadowOf(w).getLastLoadedUrl());
		for(Intent i; (i = Shadows.shadowOf(act.getApplication()).getNextStartedActivity()) != null; ) print(i, "  ");
		Toast toast = ShadowToast.getLatestToast();
		if(toast != null && toast != lastToast && toast.getView() != null)
			System.out.println("  toast " + ((TextView) toast.getView().findViewById(R.id.text)).getText());
		lastToast = toast;
		List<Notification> list = notifications(act);
		for(int i = 0; i < list.size(); ++i) System.out.println("  notification#" + i + " " + Shadows.shadowOf(list.get(i)).getContentTitle() + ": " + Shadows.shadowOf(list.get(i)).getContentText());
		if(back != Shadows.shadowOf(act).isTaskMovedToBack()) System.out.println((back = !back) ? "  task moved to the back (the home screen shows; the app runs on)" : "  task in front again");
		if(!finishing && (finishing = act.isFinishing())) System.out.println("  activity finishing (the app closes)");
	}

	private static List<Notification> notifications(ActRoot act){
		return Shadows.shadowOf(act.getSystemService(NotificationManager.class)).getAllNotifications();
	}
}
