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
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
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
	 * media browser service is created for the activity to bind, and the music stream has the level
	 * that the system gives it out of the box.
	 */
	public static ActRoot start(Intent intent){
		StubServer.start();
		// frames come at the display's pace, as on a device, and not at once whenever one is asked for
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		Application app = RuntimeEnvironment.getApplication();
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, AudioSystem.DEFAULT_STREAM_VOLUME[AudioManager.STREAM_MUSIC], 0);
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
	 * Shown as a user sees it: not on a page that a pager keeps beside the one on screen.
	 */
	public static View find(String name){
		List<View> roots = windows();
		for(int i = roots.size() - 1; i >= 0; --i){
			View root = roots.get(i);
			String pkg = name.startsWith("android:") ? "android" : root.getContext().getPackageName();
			int id = root.getResources().getIdentifier(name.substring(name.indexOf(':') + 1), "id", pkg);
			if(id != 0) for(View v : shown(root, View.class)) if(v.getId() == id) return v;
			for(TextView v : shown(root, TextView.class)) if(name.contentEquals(v.getText())) return v;
		}
		return null;
	}

	/**
	 * The views of the class that the window of root (null: every window) shows, in drawing order:
	 * not those that their parent moved wholly out of its bounds, which it clips (a closed swipe menu,
	 * a pager's page beside the one on screen).
	 */
	public static <T extends View> List<T> shown(View root, Class<T> c){
		List<T> list = new ArrayList<>();
		for(View r : root == null ? windows() : List.of(root)) collect(r, c, list);
		return list;
	}

	private static <T extends View> void collect(View v, Class<T> c, List<T> list){
		if(!v.isShown() || outside(v)) return;
		if(c.isInstance(v)) list.add(c.cast(v));
		if(v instanceof ViewGroup){
			ViewGroup g = (ViewGroup) v;
			// the host draws no frames: the group scrolls (a pager to its page) as the next frame would
			g.computeScroll();
			for(int i = 0; i < g.getChildCount(); ++i) collect(g.getChildAt(i), c, list);
		}
	}

	private static boolean outside(View v){
		// a view of no size (a web view here, which draws no page) is not judged
		if(!(v.getParent() instanceof ViewGroup) || !((ViewGroup) v.getParent()).getClipChildren() || v.getWidth() * v.getHeight() == 0) return false;
		ViewGroup p = (ViewGroup) v.getParent();
		float x = v.getLeft() + v.getTranslationX() - p.getScrollX(), y = v.getTop() + v.getTranslationY() - p.getScrollY();
		return x >= p.getWidth() || y >= p.getHeight() || x + v.getWidth() <= 0 || y + v.getHeight() <= 0;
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

	/** How many of the app's toasts so far showed the text. */
	public static long toasts(String text){
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
			.filter(t -> t.getView() != null && text.contentEquals(((TextView) t.getView().findViewById(R.id.text)).getText())).count();
	}

	/** Texts of the shown TextViews in every window, in drawing order. */
	public static List<String> texts(){
		List<String> list = new ArrayList<>();
		for(TextView v : shown(null, TextView.class)) if(v.length() > 0) list.add(v.getText().toString());
		return list;
	}

	/**
	 * Draws every window, the newest on top, into one PNG file, each where the device places it on
	 * the screen (by its gravity and offsets: a dialog in the middle), dimming what is behind a
	 * window that asks for it.
	 */
	public static void screenshot(Activity act, File file) throws Exception{
		View decor = act.getWindow().getDecorView();
		Rect screen = new Rect(0, 0, Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()));
		Bitmap bmp = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		for(View root : windows()){
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
			if((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			Rect at = new Rect();
			Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), screen, lp.x, lp.y, at, root.getLayoutDirection());
			canvas.save();
			canvas.translate(at.left, at.top);
			root.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file)){ bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}

	// ---- Rows drawn without a TextView (the guide's setting rows) are found by what a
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

	// ---- Alarms: enqueued JobIntentService work, AlarmManager alarms, notification taps, swipes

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
		stroke(v, v.getWidth() / 2f, dx, 0);
	}

	/**
	 * A finger put on the view x pixels from its left, half way down, moved by dx, dy in eight steps
	 * while the screen goes on (50 ms each), then lifted; with no move, a tap by touch.
	 */
	private static void stroke(View v, float x, float dx, float dy){
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		float x0 = xy[0] + x, y0 = xy[1] + v.getHeight() / 2f;
		View root = v.getRootView();
		long t = SystemClock.uptimeMillis();
		int steps = dx == 0 && dy == 0 ? 0 : 8;
		touch(root, t, MotionEvent.ACTION_DOWN, x0, y0);
		for(int i = 1; i <= steps; ++i){
			touch(root, t, MotionEvent.ACTION_MOVE, x0 + dx * i / steps, y0 + dy * i / steps);
			run(50, null);
		}
		touch(root, t, MotionEvent.ACTION_UP, x0 + dx, y0 + dy);
		run(300, null);
	}

	/** Drags the thumb of the shown seek bar with the given id name by touch to a fraction of its track (0 left, 1 right). */
	public static void slide(String name, float fraction){
		SeekBar bar = (SeekBar) find(name);
		float left = bar.getPaddingLeft(), track = bar.getWidth() - left - bar.getPaddingRight();
		float from = left + track * bar.getProgress() / bar.getMax();
		stroke(bar, from, left + track * fraction - from, 0);
	}

	/** Drags row pos of the shown list by its handle (ibDrag; else by its middle) rows rows down (up if negative), by touch. */
	public static void dragRow(String listName, int pos, int rows){
		AdapterView<?> list = (AdapterView<?>) find(listName);
		View row = list.getChildAt(pos - list.getFirstVisiblePosition()), handle = row.findViewById(R.id.ibDrag);
		if(handle == null || !handle.isShown()) handle = row;
		int divider = list instanceof ListView ? ((ListView) list).getDividerHeight() : 0;
		stroke(handle, handle.getWidth() / 2f, 0, rows * (row.getHeight() + divider));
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

	/** Types the text into the shown field with the given id name, as a user taps it, selects what it holds and types over it. */
	public static void type(String name, String text){
		EditText field = (EditText) find(name);
		field.requestFocus();
		field.selectAll();
		field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		run(300, null);
	}

	/** Sets the date in the shown date dialog, as a user turns its wheels to it, and presses its OK button. */
	public static void date(LocalDate date){
		List<DatePicker> pickers = shown(null, DatePicker.class);
		pickers.get(pickers.size() - 1).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		tap("android:button1");
	}

	/**
	 * The user goes to another app and comes back, as the device tells the activity: paused, stopped,
	 * its state saved, then restarted and resumed, its task in front again. A link tapped there
	 * (link not null) reaches the running activity (singleTask) as a new intent before it restarts.
	 */
	public static void away(Intent link){
		controller.pause().stop().saveInstanceState(new Bundle());
		run(300, null);
		if(link != null) controller.newIntent(link);
		ReflectionHelpers.setField(Shadows.shadowOf(controller.get()), "isTaskMovedToBack", false);
		controller.restart().resume();
		run(300, null);
	}

	private static void touch(View root, long down, int action, float x, float y){
		MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		root.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
