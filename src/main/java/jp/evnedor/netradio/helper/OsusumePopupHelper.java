/*
 * Decides when to show the recommendation popup. A self-reposting one-second handler loop asks the
 * shared loader to refresh its data and match it against the play status, counts down each matched
 * item's wait, and shows the first item whose wait has run out. Showing runs an AsyncTask that
 * fetches the item's illustration in the background, then opens the dialog only if the screen is
 * still eligible. osusume_busy keeps at most one popup in flight. onResume starts the loop and
 * onPause stops it; dispose nulls env and callback, so nothing may be called after it.
 */
package jp.evnedor.netradio.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import jp.galdenia.util.CancelChecker;
import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.evnedor.netradio.DlgOsusumeInfo;
import jp.evnedor.netradio.FragmentPlayer;
import jp.evnedor.netradio.FragmentTop;
import jp.evnedor.netradio.RadiruFragmentBase;
import jp.evnedor.netradio.RadiruFragmentEnv;
import jp.evnedor.netradio.common.OsusumeInfo;
import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.or.evnedor.tracker.Tracker;

// おすすめダイアログの表示状態管理
public class OsusumePopupHelper implements RadiruFragmentEnv.Callback{
	static final boolean debug = false;
	static final LogCategory log = new LogCategory("OsusumePopup");
	
	private String previous_log;
	/**
	 * Logs only when the formatted text differs from the last one, so a message that repeats on
	 * every tick appears once until a different one is logged.
	 */
	void log_fold_repeat(String fmt,Object...args){
		String msg = String.format(fmt,args);
		if(! msg.equals(previous_log)){
			previous_log = msg;
			log.d(msg);
		}
	}

	public interface Callback {
		/**
		 * おすすめダイアログの「もっと知る」ボタンのタップで呼ばれる
		 * @param link ダイアログに表示されたURLを渡す
         */
		void openMoreInfo(String link);

		/**
		 * おすすめ情報をマッチングする前にサイドメニューの画面消灯状態を調べるときに呼ばれる
		 * @return サイドメニューがGoneでなければtrue
         */
		boolean isSideMenuOpened();
    }

	Callback callback;
	RadiruFragmentEnv env;
	public OsusumePopupHelper(RadiruFragmentEnv env,Callback callback){
		this.env = env;
		this.callback = callback;
		env.addEventListener(this);
	}
	public void dispose(){
		// Removing the pending tick first matters because proc_interval re-posts itself; any tick
		// that still runs afterwards returns at its env null check.
		env.handler.removeCallbacks(proc_interval);
		env.removeEventListener(this);
		callback = null;
		env = null;
	}
	
	@Override public void onEvent(int event){
	}

	// ステータスが変化した時はマッチング結果を破棄する
	@Override public void onPlayStatusChanged(PlayStatus play_status,boolean play_setup_busy){
		// A play status change makes the cached matches stale, so they are dropped and the next
		// tick matches again.
		env.getUIBackend().osusume_loader.clearMatchingCache();
	}
	
	public void onResume(){
		// 状態をすべて更新
		env.getUIBackend().osusume_loader.clearMatchingCache();
		// 定期動作の開始
		proc_interval.run();
	}

	public void onPause(){
		env.handler.removeCallbacks(proc_interval);
	}
	
	// おすすめのロードを行う時刻
	final Runnable proc_interval = new Runnable(){
		@Override public void run(){
			if(env==null) return;
			// Removing before posting leaves exactly one pending tick. Posting before the checks
			// below means the loop continues even when they return early.
			env.handler.removeCallbacks(proc_interval);
			env.handler.postDelayed(proc_interval,1000);
			
			long now = System.currentTimeMillis();
			
			// タブレットモードなら url_osusume_tablet を使う
			String[] urls = env.isTabletMode()
				? RadiruConfig.getConfigL(env.context,"url_osusume_tablet")
				: RadiruConfig.getConfigL(env.context,"url_osusume");
			
			env.getUIBackend().osusume_loader.checkUpdate(now,urls);
			osusume_check();
		}
	};

	final ArrayList<OsusumeInfo> match_list = new ArrayList<>();

	// おすすめの表示を行う
	boolean osusume_busy = false;

	/**
	 * Returns the current fragment only when a popup may appear: the module is not disposed, the
	 * activity is resumed, the side menu is closed, no popup is loading and no other dialog is
	 * open. Otherwise it returns null.
	 */
	RadiruFragmentBase checkModuleActive(){
		if(env == null || callback == null) return null;
		if(! env.isResumed()) return null;
		if(callback.isSideMenuOpened()) return null;
		if(osusume_busy) return null;
		if(env.act.isDialogShown()) return null;

		return env.fragment;
	}

	private void osusume_check(){
		RadiruFragmentBase fragment = checkModuleActive();
		if(fragment == null) return;
		// When getMatchList returns false, no item's counter changes on this tick.
		if(! env.getUIBackend().osusume_loader.getMatchList(match_list,env.getPlayStatus())) return;

		long now = System.currentTimeMillis();

		// 時間経過による値を更新
		for(OsusumeInfo info : match_list){
			// A counter drops by one per eligible tick, and only once the item's expiry time has
			// passed. For example, v_wait 3 reaches 0 on the third such tick and is then shown.
			if(now >= info.v_expire) --info.v_wait;
		}

		// 表示するアイテムを選択
		int wait_min = Integer.MAX_VALUE;
		// The first item in list order with a counter at or below zero wins, and only one popup
		// opens per tick.
		for(OsusumeInfo info : match_list){
			if(info.v_wait <= 0){
				osusume_popup(info);
				return;
			}
			if(info.v_wait < wait_min) wait_min = info.v_wait;
		}
	}

	private void osusume_popup(final OsusumeInfo info){
		if(osusume_busy) return;
		// Set before the task starts so that ticks during the download skip the check. Every
		// completion and cancel path clears it.
		osusume_busy = true;
		log.d("osusume_popup open.");
		
		// 画像ダウンロードを試みる
		(new AsyncTask<Void,Void,OsusumeWithIllust>(){
			final HTTPClient client = new HTTPClient(
				60000
				,10,
				"osusume_image",
				new CancelChecker(){
					@Override public boolean get(){
						return isCancelled();
					}
				}
			);
			@Override protected OsusumeWithIllust doInBackground(Void... params){
				log.d("osusume_popup: start loading... ");
				OsusumeWithIllust result = new OsusumeWithIllust();
				result.info = info;
				// When illust_at is null or empty, no request is made; the result carries no image
				// and the dialog still opens.
				if(info.illust_at != null && info.illust_at.length() > 0){
					result.illust = client.getHTTP(info.illust_at);
				}
				log.d("osusume_popup: load end ");
				return result;
			}
			@Override protected void onPostExecute(OsusumeWithIllust result){
				osusume_busy = false;
				log.d("onPostExecute result=%s",result);
				// This runs on the main thread. env is null if dispose ran during the download,
				// and then no dialog opens.
				if(env == null){
					log.d("onPostExecute: missing env.");
				}else if(result == null){
					log.d("onPostExecute: missing result.");
				}else{
					showOsusumeDialog(result);
				}
			}
			@Override protected void onCancelled(OsusumeWithIllust result){
				log.d("onCancelled 1");
				osusume_busy = false;
			}
			@Override protected void onCancelled(){
				log.d("onCancelled 2");
				osusume_busy = false;
			}
		}).execute();
		
	}

	static class OsusumeWithIllust{
		OsusumeInfo info;
		byte[] illust;
	}

	void showOsusumeDialog(OsusumeWithIllust result){
		// Eligibility is checked again because the screen may have changed during the download;
		// osusume_busy is already false here, so it does not block. A null fragment fails both
		// instanceof tests.
		RadiruFragmentBase fragment = checkModuleActive();
		if(! (fragment instanceof FragmentPlayer)
			&& ! (fragment instanceof FragmentTop)
		){
			log.d("showOsusumeDialog: fragment not match");
			return;
		}

		final OsusumeInfo info = result.info;
		final Bitmap illust = decodeBitmap(result.illust);

		// 待機時間をリセット
		info.v_wait = info.wait;
		Tracker.trackState("osusume", null, null);
		env.act.openDialog(
			DlgOsusumeInfo.create(info,illust,env.act,new DlgOsusumeInfo.Callback(){
				@Override public void onDismiss(){
					// 消した時刻から有効期間をカウント
					info.v_expire = System.currentTimeMillis() + info.expire * 1000L;
					if(illust != null) illust.recycle();
				}
				@Override public void onMoreInfo(){
					if(env == null) return;
					callback.openMoreInfo(info.link);
				}
				@Override public void onNotShowAgain(){
					// If dispose has already nulled env, the resulting NullPointerException is
					// swallowed and the choice is not saved.
					try{
						OsusumeInfo.saveDontShow(env.context,info.id);
						env.getUIBackend().osusume_loader.clearMatchingCache();
					}catch(NullPointerException ignored){
					}
				}
			})
		);
		Tracker.stop();
	}
	
	private Bitmap decodeBitmap(byte[] image_data){
		if(image_data == null) return null;
		try{
			BitmapFactory.Options option = new BitmapFactory.Options();
			// Any decode failure, including Errors, since Throwable is caught, yields null, and
			// the dialog then shows without an image.
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(image_data),null,option);
			if(bitmap != null) log.d("illust w=%s,h=%s",bitmap.getWidth(),bitmap.getHeight());
			return bitmap;
		}catch(Throwable ex){
			ex.printStackTrace();
			return null;
		}
	}
}
