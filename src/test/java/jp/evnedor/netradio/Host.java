package jp.evnedor.netradio;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

	/**
	 * Starts the stub server (the app's URLs point at it from then on), then builds ActRoot from the
	 * manifest (App1 is created first) and runs it to resumed. As a device would, the on-demand
	 * media browser service is created for the activity to bind.
	 */
	public static ActRoot start(Intent intent){
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setClass(app, RadiruOndemandService.class);
		ondemandService = Robolectric.buildService(RadiruOndemandService.class, bind).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, RadiruOndemandService.class), ondemandService.onBind(bind));
		return Robolectric.buildActivity(ActRoot.class, intent).setup().get();
	}

	/** Runs the main looper, advancing its clock with real time, until done or the time is up. */
	public static boolean run(long ms, BooleanSupplier done){
		long end = System.currentTimeMillis() + ms;
		while(true){
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

	/** The shown view with the given id name in any window, the newest window first, or null. */
	public static View find(String idName){
		List<View> roots = windows();
		for(int i = roots.size() - 1; i >= 0; --i){
			View root = roots.get(i);
			int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
			View v = id == 0 ? null : root.findViewById(id);
			if(v != null && v.isShown()) return v;
		}
		return null;
	}

	public static boolean tap(String idName){
		View v = find(idName);
		if(v == null) throw new IllegalStateException("no view shown with id " + idName);
		boolean r = v.performClick();
		run(300, null);
		return r;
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
}
