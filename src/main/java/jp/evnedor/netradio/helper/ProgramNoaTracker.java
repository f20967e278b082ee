/*
 * Tells listeners which program is airing on each stream. Two handler timers drive it.
 * loader_timer starts a LoadWorker that fetches NOA JSON for each configured area and posts the
 * parsed streams back to the handler. show_timer works out each stream's current program from the
 * last loaded list and passes the result to every callback. Both act only while isModuleActive
 * holds, and next_load and next_show hold the absolute times they are next due.
 */
package jp.evnedor.netradio.helper;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.UIUtil;
import jp.galdenia.util.WorkerBase;
import jp.evnedor.netradio.RadiruProgram;
import jp.evnedor.netradio.RadiruProgram.StreamInfo;
import jp.evnedor.netradio.UIBackend;
import jp.evnedor.netradio.common.HelperEnv;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;

// NOA情報を定期的に読み込み、現在放送中の番組をコールバックに通知する

public class ProgramNoaTracker{
	static final boolean DEBUG = false;
	static final LogCategory log = new LogCategory("RrPrgNoaTrkr");
	/**
	 * The longest single handler delay. Longer waits are split into two-minute hops that each
	 * re-check, so a state change is noticed within that time.
	 */
	static final long HANDLER_WAIT_MAX = 2 * 60000;

	public interface Callback {
		void showProgramNoa(CurrentProgramInfo.List list,int data_state);
    }
	final ArrayList<Callback> callback_list = new ArrayList<>();

	UIBackend ui_backend;
	final HelperEnv env;

	public ProgramNoaTracker(HelperEnv env,UIBackend ui_backend){
		this.env = env;
		this.ui_backend = ui_backend;
	}
	public void dispose(){
		env.handler.removeCallbacks(loader_timer);
		env.handler.removeCallbacks(show_timer);
		setActivityResumed(false);
		callback_list.clear();

		ui_backend = null;
	}

	boolean isActivityResumed = false;
	public void setActivityResumed(boolean resumed){
		isActivityResumed = resumed;
		// Resuming forces a display update at once. When paused, isModuleActive is false, so
		// updateBoth does nothing and any pending timer stops at its next check.
		updateBoth(resumed);
	}

	public void addCallback(Callback callback){
		if(callback==null) return;
		callback_list.add(callback);
		// A new listener needs data right away, so this forces a display update.
		updateBoth(true);
	}

	public void removeCallback(Callback callback){
		if(callback==null) return;
		callback_list.remove(callback);
		updateBoth(false);
	}

	public static final int NO_DATA = 0;
	public static final int LOAD_ERROR = 1;
	public static final int LOAD_OK = 2;

	public void reload(){
		// cancel old worker
		if(worker != null) worker.joinLoop(log,"program_noa_tracker");

		// reload immidiatity
		next_load = 0;
		updateBoth(true);
	}

	boolean isModuleActive(){
		return ui_backend != null && isActivityResumed && ! callback_list.isEmpty() && ui_backend.app_state.isInitialized();
	}

	private void updateBoth(boolean show_update){
		if(isModuleActive()){
			// ロードを開始して表示更新が不要なら
			// 表示タイマーは更新しない
			if(checkLoaderTimer() && ! show_update){
				return;
			}
			if(show_update) next_show = 0;
			checkShowTimer();
		}
	}

	boolean checkLoaderTimer(){
		// Each check removes its own pending post first, so at most one loader_timer is queued.
		env.handler.removeCallbacks(loader_timer);
		if(! isModuleActive()){
			return false;
		}

		// Until a first load has finished, the stored schedule is ignored and each check starts a load
		// unless one is running.
		if(data_state == NO_DATA) next_load = 0;

		long now = System.currentTimeMillis();
		long wait = next_load - now;
		if(wait > 0){
			log.d("checkLoaderTimer: waiting %s",RadiruProgram.formatTimeDuration(wait));
			env.handler.postDelayed(loader_timer,wait >= HANDLER_WAIT_MAX ? HANDLER_WAIT_MAX : wait);
			return false;
		}

		// A worker that has delivered its result has set bCancelled, so a new one may start; while
		// one is still running, none is started. The five-minute schedule is a fallback that
		// load_complete or load_failed overwrites.
		if(worker == null || worker.bCancelled.get()){
			worker = new LoadWorker();
			worker.start();
			next_load = now + 5 * 60000;
			env.handler.postDelayed(loader_timer,5 * 60000);
		}
		return true;
	}
	long next_load = 0;
	private final Runnable loader_timer = new Runnable(){
		@Override public void run(){
			checkLoaderTimer();
		}
	};

	void checkShowTimer(){
		env.handler.removeCallbacks(show_timer);
		if(! isModuleActive()) return;

		long now = System.currentTimeMillis();
		long wait = next_show - now;
		if(wait <= 0){
			showNoa();
			// The wait is recomputed from the next_show that showNoa has just set. A next_show of
			// Long.MAX_VALUE is clamped to the two-minute hop.
			wait = next_show - System.currentTimeMillis();
		}
		log.d("checkShowTimer: waiting %s",RadiruProgram.formatTimeDuration(wait));
		env.handler.postDelayed(show_timer,wait >= HANDLER_WAIT_MAX ? HANDLER_WAIT_MAX : wait);
	}
	long next_show = 0;
	private final Runnable show_timer = new Runnable(){
		@Override public void run(){
			checkShowTimer();
		}
	};

	final Random random = new Random();

	void showNoa(){
		long ps_time = ui_backend.getPlayStatus().getPseudoTime();
		int buffer = UIUtil.pref(env.context).getInt("buffer_time",60);
		// buffer_time is in seconds, default 60. Shifting every program time by it keeps the
		// displayed program in step with the delayed audio; with 60, a program is shown until a
		// minute after its end.
		long BUFFER = buffer * 1000L;// 視聴中サービスと同じ遅延を反映する

		ArrayList<StreamInfo> stream_list = loaded_stream_list;
		CurrentProgramInfo.List current_list = new CurrentProgramInfo.List();
		long next_show_time = Long.MAX_VALUE;
		if(stream_list != null){
			for(StreamInfo si : stream_list){
				ArrayList<RadiruProgram> program_list = si.program_list;
				CurrentProgramInfo cpi = new CurrentProgramInfo();
				cpi.stream = si.stream;
				current_list.add(cpi);
				for(int i=0;i<program_list.size();++i){
					RadiruProgram pi = program_list.get(i);
					// Programs are walked in order. One not yet started means nothing is airing,
					// and the next update is due at its buffered start. One whose buffered end is
					// still ahead is current. Past the last program, nothing is airing.
					// next_show_time keeps the earliest such time over all streams.
					if(ps_time < pi.time_start + BUFFER){
						cpi.program = null;
						if(next_show_time > pi.time_start + BUFFER){
							next_show_time = pi.time_start + BUFFER;
						}
						break;
					}else if(ps_time < pi.time_end + BUFFER){
						cpi.program = pi;
						if(next_show_time > pi.time_end + BUFFER){
							next_show_time = pi.time_end + BUFFER;
						}
						break;
					}else if(i == program_list.size() -1){
						cpi.program = null;
						if(next_show_time > pi.time_end + BUFFER){
							next_show_time = pi.time_end + BUFFER;
						}
						break;
					}
				}
			}
		}
		if(next_show_time == Long.MAX_VALUE){
			next_show = Long.MAX_VALUE;
		}else{
			// The wait is measured on the pseudo-time clock but applied to wall-clock time, with a
			// floor of one minute; for example, a change 20 s away is shown after 60 s.
			long wait = next_show_time - ps_time;
			ui_backend.getPlayStatus();
			if(wait <= 60000) wait = 60000;
			next_show = System.currentTimeMillis() + wait;
		}
		for(Callback callback : callback_list){
			callback.showProgramNoa(current_list,data_state);
		}
	}

	public int data_state = NO_DATA;

	ArrayList<StreamInfo> loaded_stream_list = null;

	void load_failed(){
		// A failure schedules a retry in two minutes. data_state becomes LOAD_ERROR only if
		// nothing was ever loaded; otherwise the old data keeps showing without a forced display
		// update.
		next_load = System.currentTimeMillis() + 2 * 60000;
		if(loaded_stream_list == null){
			data_state = LOAD_ERROR;
			updateBoth(true);
		}else{
			updateBoth(false);
		}
	}

	void load_complete(ArrayList<StreamInfo> stream_list){
		if(ui_backend == null){
			log.d("load_complete: skip by disposed.");
			return;
		}

		data_state = LOAD_OK;
		loaded_stream_list = stream_list;

		// 次の番組が終了する時刻を調べる
		long next_program_end = Long.MAX_VALUE; // 現在放送中の番組の次の番組の終了時刻
		long current_program_end = Long.MAX_VALUE; // 現在放送中の番組の終了時刻
		// The earliest end of each stream's first program gives current_program_end. The earliest
		// end of its second program (or of its first, if it has only one) gives next_program_end.
		for(StreamInfo si : stream_list){
			ArrayList<RadiruProgram> program_list = si.program_list;
			if(program_list.size() >= 1){
				RadiruProgram pi = program_list.get(0);
				if(pi.time_end < current_program_end){
					current_program_end = pi.time_end;
				}
				if(program_list.size() >= 2){
					pi = program_list.get(1);
					if(pi.time_end < next_program_end){
						next_program_end = pi.time_end;
					}
				}else{
					pi = program_list.get(0);
					if(pi.time_end < next_program_end){
						next_program_end = pi.time_end;
					}
				}
			}
		}

		long ps_time = ui_backend.getPlayStatus().getPseudoTime();
		if(next_program_end == Long.MAX_VALUE || current_program_end == Long.MAX_VALUE){
			// When either end is unknown, the next load is 210 s from now.
			next_load = 210000L;
		}else if(next_program_end < current_program_end){
			// When the next end comes before the current end, which can happen across different
			// streams, the load is 210 s after that next end.
			next_load = next_program_end - ps_time + 210000L;
		}else{
			// 待機時間にランダムな幅を持たせる
			long waittime = next_program_end - 30 * 1000 - (current_program_end + 210000L);
			if(waittime < 5) waittime = 5;
			next_load = random.nextInt((int) waittime) + 210000L + (current_program_end - ps_time);
		}
		// Up to here next_load is relative to pseudo time, with a floor of 210 s; adding the wall
		// clock makes it absolute.
		if(next_load < 210000L) next_load = 210000L;
		next_load += System.currentTimeMillis();

		updateBoth(true);
	}

	LoadWorker worker;

	class LoadWorker extends WorkerBase {
		/**
		 * bCancelled doubles as a done flag: both cancel() and a delivered result set it. The
		 * posted runnables check it, so a cancelled worker never reports and any worker reports at
		 * most once.
		 */
		AtomicBoolean bCancelled = new AtomicBoolean(false);
		HTTPClient client = new HTTPClient(30000,10,"program_noa_tracker",bCancelled);
		
		@Override public void cancel(){
			bCancelled.set(true);
			client.cancel();
			notifyEx();
		}
		
		@Override public void run(){
			try{
				ArrayList<String> json_list = new ArrayList<>();
				RadiruArea[] area_list = RadiruConfig.getAreaList(env.context);
				if(area_list != null){
					// One request is made per area. A failed area is logged and skipped, so
					// partial data still counts as success; failure is reported only when no JSON
					// arrived or an exception was thrown.
					for(RadiruArea area : area_list){
						String[] urls = RadiruConfig.getURLList(
							env.context,RadiruConfig.KEY_URL_AREA_NOA
							,"${level}","4"
							,"${area}",area.noa_id
						);
						String json = client.getString(urls);
						if(json == null){
							log.e("json load failed.");
						}else{
							json_list.add(json);
						}
					}
				}
				if(! json_list.isEmpty()){
					// Parsing runs on the worker thread, and only the finished list is handed to
					// the handler thread.
					final ArrayList<StreamInfo> stream_list = RadiruProgram.parseNOAJson(env.context,json_list);

					env.handler.post(new Runnable(){
						@Override public void run(){
							if(bCancelled.get()) return;
							bCancelled.set(true);
							load_complete(stream_list);
						}
					});

					return;
				}
			}catch(Throwable ex){
				ex.printStackTrace();
			}

			env.handler.post(new Runnable(){
				@Override public void run(){
					if(bCancelled.get()) return;
					bCancelled.set(true);
					load_failed();
				}
			});
		}
	}

}
