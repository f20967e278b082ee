package jp.evnedor.netradio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.media.MediaBrowserServiceCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.evnedor.netradio.playservice.ondemand.RadiruOndemandService;
import stub.StubServer;

/**
 * The host's part that a device would do, shared by the tests and the launcher: it starts ActRoot,
 * lets the main looper run in step with the clock, finds and taps views in every window, and
 * reads or draws what the screen shows.
 */
public final class Host {
	private Host(){}

	public static RadiruOndemandService ondemandService;
	public static ActivityController<ActRoot> controller;

	/**
	 * Starts the stub server (the app's URLs point at it from then on), then builds ActRoot from the
	 * manifest (App1 is created first) and runs it to resumed. As a device would, the on-demand
	 * media browser service is created for the activity to bind.
	 */
	public static ActRoot start(Intent intent){
		StubServer.start();
		// frames come at the display's pace, as on a device, and not at once whenever one is asked for
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setClass(app, RadiruOndemandService.class);
		ondemandService = Robolectric.buildService(RadiruOndemandService.class, bind).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, RadiruOndemandService.class), ondemandService.onBind(bind));
		controller = Robolectric.buildActivity(ActRoot.class, intent).setup();
		return controller.get();
	}

	/** Runs the main looper, advancing its clock with real time, until done or the time is up. */
	public static boolean run(long ms, BooleanSupplier done){
		long end = System.currentTimeMillis() + ms;
		while(true){
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			PlayHost.deliver();
			if(done != null && done.getAsBoolean()) return true;
			if(System.currentTimeMillis() >= end) return false;
			try{ Thread.sleep(20); }catch(InterruptedException ex){ return false; }
		}
	}

	/** Root views of every window, the activity's first and the newest dialog last. */
	public static List<View> windows(){
		List<View> list = new ArrayList<>();
		for(View v : WindowManagerGlobal.getInstance().getWindowViews()) if(v.isShown()) list.add(v);
		return list;
	}

	/**
	 * The shown view with the given id name ("btn_yes", or "android:button1" for the framework's
	 * ids) or, failing that, the shown TextView with that text, in the newest window first; or null.
	 */
	public static View find(String name){
		List<View> roots = windows();
		for(int i = roots.size() - 1; i >= 0; --i){
			View root = roots.get(i);
			String pkg = name.startsWith("android:") ? "android" : root.getContext().getPackageName();
			int id = root.getResources().getIdentifier(name.substring(name.indexOf(':') + 1), "id", pkg);
			View v = id == 0 ? null : root.findViewById(id);
			if(v == null) v = withText(root, name);
			if(v != null && v.isShown()) return v;
		}
		return null;
	}

	private static View withText(View v, String text){
		if(!v.isShown()) return null;
		if(v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
		if(v instanceof ViewGroup){
			ViewGroup g = (ViewGroup) v;
			for(int i = 0; i < g.getChildCount(); ++i){
				View found = withText(g.getChildAt(i), text);
				if(found != null) return found;
			}
		}
		return null;
	}

	/** Taps the view that {@link #find} gives (a list row through its list), then lets the looper run. */
	public static void tap(String name){
		View v = find(name);
		if(v == null) throw new IllegalStateException("nothing shown as " + name);
		View row = v;
		while(row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
		if(row.getParent() instanceof AdapterView && !v.isClickable()){
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		}else{
			v.performClick();
		}
		run(300, null);
	}

	/** Taps row pos of the shown list with the given id name. */
	public static void tapRow(String listName, int pos){
		AdapterView<?> list = (AdapterView<?>) find(listName);
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		run(300, null);
	}

	/** The back key, as the device delivers it to the newest window (a dialog, or the activity). */
	public static void back(){
		List<View> roots = windows();
		View top = roots.get(roots.size() - 1);
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run(300, null);
	}

	/** Starts the app, accepts the agreement, chooses the first area: the top screen is shown. */
	public static ActRoot toTop(){
		ActRoot act = start(new Intent(Intent.ACTION_MAIN));
		if(!run(30000, () -> find("btn_yes") != null)) throw new IllegalStateException("no agreement dialog");
		tap("btn_yes");
		if(!run(5000, () -> act.page_get() instanceof FragmentTop && find("list") != null)) throw new IllegalStateException("no top screen");
		tapRow("list", 0);
		return act;
	}

	/**
	 * Points the stub server at a copy of stubs/data in which the named file has the given text;
	 * with no arguments, back at stubs/data.
	 */
	public static void data(String... fileAndText) throws IOException{
		File dir = new File("stubs/data");
		if(fileAndText.length > 0){
			File copy = Files.createTempDirectory("stubdata").toFile();
			copyTree(dir, copy);
			for(int i = 0; i + 1 < fileAndText.length; i += 2)
				Files.write(new File(copy, fileAndText[i]).toPath(), fileAndText[i + 1].getBytes(StandardCharsets.UTF_8));
			dir = copy;
		}
		StubServer.dataDir = dir;
	}

	/** Text of a file of stubs/data. */
	public static String data(String file) throws IOException{
		return new String(Files.readAllBytes(new File("stubs/data", file).toPath()), StandardCharsets.UTF_8);
	}

	private static void copyTree(File from, File to) throws IOException{
		to.mkdirs();
		for(File f : from.listFiles()){
			if(f.isDirectory()) copyTree(f, new File(to, f.getName()));
			else Files.copy(f.toPath(), new File(to, f.getName()).toPath());
		}
	}

	/** Texts of the shown TextViews in every window, in drawing order. */
	public static List<String> texts(){
		List<String> list = new ArrayList<>();
		for(View root : windows()) collect(root, list);
		return list;
	}

	private static void collect(View v, List<String> list){
		if(!v.isShown()) return;
		if(v instanceof TextView){
			CharSequence s = ((TextView) v).getText();
			if(s != null && s.length() > 0) list.add(s.toString());
		}
		if(v instanceof ViewGroup){
			ViewGroup g = (ViewGroup) v;
			for(int i = 0; i < g.getChildCount(); ++i) collect(g.getChildAt(i), list);
		}
	}

	/** Draws every window, the newest on top, into one PNG file. */
	public static void screenshot(Activity act, File file) throws Exception{
		View decor = act.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		for(View root : windows()){
			int[] xy = new int[2];
			root.getLocationOnScreen(xy);
			canvas.save();
			canvas.translate(xy[0], xy[1]);
			root.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file)){ bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}

	// ---- issue 9: rows drawn without a TextView (the guide's setting rows) are found by what a
	// screen reader says for them

	/** The shown clickable view whose content description starts with the text, newest window first; or null. */
	public static View described(String text){
		List<View> roots = windows();
		for(int i = roots.size() - 1; i >= 0; --i){
			ArrayList<View> found = new ArrayList<>();
			roots.get(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			for(View v : found) if(v.isShown() && v.isClickable() && String.valueOf(v.getContentDescription()).startsWith(text)) return v;
		}
		return null;
	}

	// ---- Alarms (issue 8): enqueued JobIntentService work, AlarmManager alarms, notification taps, swipes

	private static Thread jobWorker;
	private static Application jobApp;

	/**
	 * Runs the work enqueued for JobIntentService (AlarmService) as the device's job scheduler
	 * does: the service is created and handles the work on a worker thread, one work after the
	 * other, while the caller lets the main looper run. Robolectric's JobScheduler keeps the job but
	 * not its work item, so the work is an intent for the job's service, as AlarmData.startService
	 * enqueues it. JobIntentService keeps the scheduler of its first enqueue in a static map, which
	 * outlives the app of an earlier test in this JVM: the jobs are read from that scheduler.
	 * Returns the worker of the last work started, or null.
	 */
	public static Thread runJobs(){
		Application app = RuntimeEnvironment.getApplication();
		Object enqueuer = ((Map<?, ?>) field(JobIntentService.class, "sClassWorkEnqueuer", null)).get(new ComponentName(app, AlarmService.class));
		JobScheduler js = enqueuer == null ? app.getSystemService(JobScheduler.class) : (JobScheduler) field(enqueuer.getClass(), "mJobScheduler", enqueuer);
		Thread started = null;
		for(JobInfo job : js.getAllPendingJobs()){
			if(!job.getService().getClassName().equals(AlarmService.class.getName())) continue;
			js.cancel(job.getId());
			AlarmService service = Robolectric.buildService(AlarmService.class).create().get();
			Intent work = new Intent().setComponent(job.getService());
			Thread before = jobApp == app ? jobWorker : null;
			jobApp = app;
			started = jobWorker = new Thread(() -> {
				try{ if(before != null) before.join(); }catch(InterruptedException ex){ return; }
				service.onHandleWork(work);
			});
			jobWorker.start();
		}
		return started;
	}

	private static Object field(Class<?> c, String name, Object of){
		try{
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(of);
		}catch(ReflectiveOperationException ex){
			throw new IllegalStateException(ex);
		}
	}

	/** Runs the enqueued work and the main looper until the work is done or the time is up. */
	public static boolean runJobs(long ms){
		Thread t = runJobs();
		return run(ms, () -> t == null || !t.isAlive());
	}

	/** The next alarm set with AlarmManager, or null. */
	public static ShadowAlarmManager.ScheduledAlarm nextAlarm(){
		return Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
	}

	/**
	 * Delivers the next AlarmManager alarm at its time as the device does: the looper runs until the
	 * clock the app reads (System.currentTimeMillis) passes its time, up to ms, then its
	 * PendingIntent is sent (the broadcast reaches its receiver) and the work that enqueues is run.
	 * False if there is no alarm or it is not due in time.
	 */
	public static boolean fireAlarm(long ms){
		ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
		if(alarm == null || !run(ms, () -> System.currentTimeMillis() >= alarm.triggerAtTime)) return false;
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).fireAlarm(alarm);
		run(100, null);
		runJobs();
		return true;
	}

	/**
	 * Taps a notification: its content intent is sent, and the activity it starts, if it is the
	 * running ActRoot (singleTask), gets it as a new intent between a pause and a resume.
	 */
	public static void tapNotification(Notification n) throws PendingIntent.CanceledException{
		n.contentIntent.send();
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if(started != null && ActRoot.class.getName().equals(started.getComponent().getClassName())) controller.pause().newIntent(started).resume();
		run(300, null);
	}

	/** A finger put on the centre of the view, moved dx pixels sideways in steps, then lifted (dx 0: a tap by touch). */
	public static void drag(View v, int dx){
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		View root = v.getRootView();
		long t = SystemClock.uptimeMillis();
		int steps = dx == 0 ? 0 : 8;
		touch(root, t, 0, MotionEvent.ACTION_DOWN, x, y);
		for(int i = 1; i <= steps; ++i) touch(root, t, 16 * i, MotionEvent.ACTION_MOVE, x + dx * i / (float) steps, y);
		touch(root, t, 16 * steps + 16, MotionEvent.ACTION_UP, x + dx, y);
		run(300, null);
	}

	/** Swipes row pos of the shown list with the given id name leftwards, by half the list's width. */
	public static void swipeRow(String listName, int pos){
		AdapterView<?> list = (AdapterView<?>) find(listName);
		drag(list.getChildAt(pos - list.getFirstVisiblePosition()), -list.getWidth() / 2);
	}

	/** Picks the item with the given text in the shown spinner, as a user scrolls its drop-down to it and taps it. */
	public static void choose(String spinnerName, String item){
		Spinner sp = (Spinner) find(spinnerName);
		for(int i = 0; i < sp.getCount(); ++i) if(item.equals(String.valueOf(sp.getItemAtPosition(i)))) sp.setSelection(i);
		run(300, null);
	}

	private static void touch(View root, long down, long after, int action, float x, float y){
		MotionEvent ev = MotionEvent.obtain(down, down + after, action, x, y, 0);
		root.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
