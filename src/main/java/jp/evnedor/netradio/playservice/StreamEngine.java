/*
 * Plays a live HTTP segment stream through an AudioTrack using a chain of worker threads. The
 * Controller waits for connectivity and resolves a playlist URL, then starts four LoaderThreads
 * and a PlayListThread. The playlist thread polls once per block_duration and queues new segment
 * URLs as MusicBlocks in loader_queue. Loaders download them, and pull_loader_queue hands finished
 * blocks to DecodeThread in playlist order. DecodeThread fills pooled PCMBlocks for AudioThread,
 * which writes them to the track. Workers change loader_queue and url_map only under loader_lock,
 * and the Controller's stop flag ends the decode and audio threads.
 */
package jp.evnedor.netradio.playservice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.galdenia.stream.AACDecoder;
import jp.galdenia.util.CancelChecker;
import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.HTTPClientReceiver;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.TextUtil;
import jp.galdenia.util.WorkerBase;
import jp.evnedor.netradio.R;
import jp.evnedor.netradio.common.PlaySpec;

public class StreamEngine
{
	
	static final LogCategory log = new LogCategory( "StreamEngine" );
	
	static final boolean save_pcm = false;
	static final boolean debug = false ;
	
	
	
	Pattern reHTTPRoot = Pattern.compile( "^https?://[^/]+" );
	Pattern reHTTPBase = Pattern.compile( "^https?://([^#\\?]+)/" );
	
	
	/**
	 * 接続チェックと再接続処理
	 */
	static final long session_retry_interval_powered =   6*1000;
	/**
	 * Caps the sleep between failed session attempts in Controller.run, whatever the power state.
	 */
	public static final long session_retry_interval_battery =   6*1000;

	/**
	 * Callbacks made from the controller, audio and loader-side threads. checkConnection returns 1
	 * when the network is ready; 2 means keep waiting with no limit; any other value counts toward
	 * a 20 second limit.
	 */
	public interface Listener{
		
		boolean isPowerConnected();

		void onPlayStart(PlaySpec spec);

		void onPlayStop( PlaySpec spec,boolean notice,int stop_reason);

		void onLoop();

		void onBufferUnderrun();

		void onSessionRetry(PlaySpec spec);

		void onPlayListRetry(PlaySpec spec);

		void onProgress(PlaySpec spec,long elapsed, int count);

		void resetProgress(PlaySpec spec,long duration, int duration_seg);

		int checkConnection();

	}

	/**
	 * A segment URL paired with the wall-clock time it is assumed to play, which parse_playlist
	 * sets.
	 */
	static class URLWithTime{
		String url;
		long time;
	}

	Listener listener;
	void init(Listener listener){
		this.listener = listener;
	}

	// ログに記録する停止の原因
	AtomicInteger stop_reason = new AtomicInteger( R.string.PlayStop_Playing );
	// trueの間に停止した場合、onPlayStopには通知不要として渡される
	volatile boolean bSilent = false;

	/**
	 * True while the controller thread is still running, including while it is shutting down its
	 * workers.
	 */
	public boolean isPlaying(){
		Controller c = controller;
		return c != null && c.isAlive();
	}

	/**
	 * Blocks until the controller thread has finished and its onPlayStop has been sent. Returns
	 * false when nothing was started.
	 */
	public boolean stop( int stop_reason ){
		Controller c = controller;
		if(c==null) return false;
		
		// 停止する
		bSilent = false; // 通知する
		// The reason is kept only if none was recorded yet, because Controller.cancel(int) uses
		// compareAndSet.
		controller.cancel( stop_reason );
		controller.joinLoop( log, "Controller" );
		controller = null;
		return true;
	}

	PlaySpec last_spec;
	/**
	 * Element-wise equality; a null array on either side counts as different.
	 */
	private static boolean is_url_same(String[] a,String[] b){
		if(a==null||b==null || a.length != b.length) return false;
		for(int i=0,ie=a.length;i<ie;++i){
			if(! a[i].equals(b[i])) return false;
		}
		return true;
	}

	/**
	 * When the running stream already has the same URLs and buffer length and is not forced, only
	 * the off-timer is updated in place. The running controller rereads last_spec.offtimer_epoch
	 * each loop, so no restart is needed.
	 */
	public void start( PlaySpec spec ) {

		if(
			isPlaying() &&
				spec.buffer_duration == last_spec.buffer_duration &&
				! spec.force &&
				is_url_same(spec.stream_url, last_spec.stream_url)
		){
			if( spec.offtimer_epoch != last_spec.offtimer_epoch ){
				// オフタイマーのタイミングだけ変わっている
				last_spec.offtimer_epoch = spec.offtimer_epoch;
			}
			log.d( "offtimer_epoch=%d", spec.offtimer_epoch );

			return;
		}

		// Stops the old controller with bSilent set, so its onPlayStop carries notice=false,
		// before the shared pools are reset.
		if( controller != null ){
			bSilent = true;
			controller.cancel( R.string.PlayStop_WillRestart );
			controller.joinLoop( log, "Controller" );
			bSilent = false;
		}

		last_spec = spec;
		log.d( "offtimer_epoch=%d", last_spec.offtimer_epoch );

		controller = new Controller();

		reset_buffer();

		// Segment count rounds up, e.g. buffer_duration 60: (60000+10068)/10069 = 6.
		listener.resetProgress( last_spec, last_spec.buffer_duration * 1000, (int)( ( last_spec.buffer_duration * 1000L + block_duration - 1 ) / block_duration ) );

		controller.start();
	}

	/**
	 * Mutes instead of pausing, so downloading and decoding keep running during the transient
	 * loss.
	 */
	public void onFocusLossTransient() {
		// ボリューム下げる
		try{
			AudioThread d = audio_thread;
			if( d != null ) d.setVolume( 0f );
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}

	public void onFocusGain() {
		// ボリューム戻す
		try{
			AudioThread d = audio_thread;
			if( d != null ) d.setVolume( 1f );
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}

	// AES/CBCで復号する。失敗時はnullを返す
	byte[] decrypt( byte[] data, byte[] key ){
		// Uses a constant IV with PKCS5 padding; every exception is printed and turned into a null
		// result.
		SecretKeySpec key_spec = new SecretKeySpec( key, "AES" );
		try{
			Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
			cipher.init( Cipher.DECRYPT_MODE, key_spec, new IvParameterSpec( new byte[]{ 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1 } ) );
			return cipher.doFinal( data );
		}catch(NoSuchAlgorithmException ex){
			ex.printStackTrace();
		}catch(NoSuchPaddingException ex){
			ex.printStackTrace();
		}catch(InvalidKeyException ex){
			ex.printStackTrace();
		}catch(IllegalBlockSizeException ex){
			ex.printStackTrace();
		}catch(BadPaddingException ex){
			ex.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}


	///////////////////////////////////////////////////////////////

	AudioThread audio_thread;
	DecodeThread decode_thread;
	Controller controller;

	/**
	 * Owns one playback run: connection wait, session open, playlist phase, retries, then shutdown
	 * of all workers.
	 */
	class Controller extends WorkerBase{

		/**
		 * Read directly by DecodeThread and AudioThread and handed to session_client, so this one
		 * flag stops them all.
		 */
		AtomicBoolean bStopRequest = new AtomicBoolean( false );
		/**
		 * True only while a playlist session's loaders are running.
		 */
		AtomicBoolean bSessionOpen = new AtomicBoolean( false );

		

		public boolean isCancelled(){
			return bStopRequest.get();
		}

		/**
		 * Sets the flag, wakes waitEx sleepers and aborts any in-flight session request.
		 */
		@Override public void cancel(){
			boolean old_state = bStopRequest.get();
			bStopRequest.set( true );
			notifyEx();
			session_client.cancel();
		}

		/**
		 * First reason wins: it is stored only while stop_reason still holds PlayStop_Playing, and
		 * 0 leaves it unchanged.
		 */
		public void cancel( int reason ){
			boolean old_state = bStopRequest.get();
			if( reason != 0 ) stop_reason.compareAndSet( R.string.PlayStop_Playing, reason );
			cancel();
		}

		/**
		 * Returns 0 once stopping, otherwise the milliseconds left before offtimer_epoch. When
		 * that is zero or less it also cancels with the off-timer reason, and both callers then
		 * break out.
		 */
		long getOffTimerRemain(){
			if( bStopRequest.get() ) return 0;

			long delta = last_spec.offtimer_epoch - System.currentTimeMillis();
			if( delta <= 0 ) cancel(R.string.PlayStop_offtimer);

			return delta;
		}
		
		

		HTTPClient session_client = new HTTPClient(10000,30,"session",bStopRequest);
		
		/**
		 * Fetches url0 and looks only at the first usable non-comment line. If that line is not an
		 * .m3u/.m3u8 link, url0 itself is the media playlist. Otherwise the nested link is
		 * resolved and returned without being fetched, and lines that fail to resolve are skipped.
		 */
		String check_playlist_url( String url0, char abc ){
			byte[]  data = session_client.getHTTP(url0 );
			if( data == null ){
				log.d( "HTTP error: %s", session_client.last_error);
				// mtime is reused as a marker so session_start can tell region blocks (403) from
				// missing playlists (404).
				if( session_client.rcode == 403 || session_client.rcode == 404 ) session_client.mtime = session_client.rcode;
				return null;
			}
			for( String s : TextUtil.decodeUTF8(data).split( "\n" ) ){
				s = s.trim();
				if( s.length() == 0 || s.charAt( 0 ) == '#' ) continue;
				
				if( ! reM3U.matcher( s ).find() ){
					// 入れ子のプレイリストがなければこのURLをそのまま使う
					return url0;
				}
				
				String redirect_playlist_url = follow_url( url0, s );
				log.d( " found redirect in playlist." );
				if( redirect_playlist_url != null ) return redirect_playlist_url;
				
			}
			log.e( "no valid items in playlist." );
			return null;
		}
		
		
		
		// セッションを開始してプレイリストのURLを決める
		boolean session_start(){
			// Tries URL A, then B. A 403 on either ends playback as an area error. Playback ends
			// as a session error only when both are 404, or A is 404 and there is no B. Any other
			// failure, including an exception, returns false so run() retries.
			try{
				String a = check_playlist_url( last_spec.stream_url[ 0 ], 'A' );
				if( a != null ){
					playlist_url = a;
					return true;
				}
				
				if( session_client.mtime == 403 ){
					// 地域判定で弾かれた
					cancel(R.string.PlayStop_area_error );
					return false;
				}
				int not_found = ( session_client.mtime == 404 ) ? 1 : 0;
				
				if( last_spec.stream_url.length >= 2 ){
					String b = check_playlist_url( last_spec.stream_url[ 1 ], 'B' );
					if( b != null ){
						log.d("playlistB is selected.");
						playlist_url = b;
						return true;
					}
					if( session_client.mtime == 403 ){
						// 地域判定で弾かれた
						cancel(R.string.PlayStop_area_error );
						return false;
					}
					if( session_client.mtime == 404 ) ++not_found;
				}else{
					++not_found;
				}
				
				if( not_found == 2 ){
					cancel(R.string.PlayStop_session);
					return false;
				}
				
				log.d("fail to make playlist url");
			}catch(Throwable ex){
			}
			
			return false;
		}

		/**
		 * onPlayStart is sent before the workers start, and onPlayStop is always sent in finally,
		 * even on an exception.
		 */
		@Override public void run(){
			listener.onPlayStart( last_spec );

			// Set once per run, so the retry timeout counts from controller start, not from the
			// last good session.
			long session_start_time = 0;
			try{
				decode_thread = new DecodeThread();
				audio_thread = new AudioThread();
				audio_thread.setPriority( Thread.MAX_PRIORITY );
				decode_thread.start();
				audio_thread.start();

				session_start_time = System.currentTimeMillis();

				// Cleared after the first session, so reconnects go straight to session_start
				// without the network wait.
				boolean check_connection = true;
                    
				while( ! bStopRequest.get() ){
					listener.onLoop();

					if( getOffTimerRemain() <= 0 ) break;

					// 接続チェック
					if( check_connection ){
						long session_start_wait = System.currentTimeMillis();
						while( ! bStopRequest.get() ){
							// Status 2 waits in 333 ms steps with no limit; other non-1 values
							// cancel with PlayStop_session after 20000 ms.
							int check = listener.checkConnection();
							if( check == 1 ) break;
							
							log.d( "waiting network connection.. status=%s", check );
							
							if( check == 2 ){
								waitEx( 333 );
								continue;
							} 
							if( System.currentTimeMillis() - session_start_wait >= 20000 ){
								cancel(R.string.PlayStop_session);
								break;
							}
							waitEx( 333 );
						}
					}

					if( isCancelled() ) break;

					if( session_start() ){
						
						bSessionOpen.set( true );
						
						// ローダーを初期化する
						synchronized( loader_lock ){
							// Drops tasks and seen URLs from an earlier session before the new
							// loaders start picking work.
							loader_queue.clear();
							url_map.clear();
						}
						// New loaders each session fill the fixed array; they are daemons, so they
						// do not keep the process alive.
						for(int i=0;i<loader_count;++i){
							LoaderThread t = new LoaderThread();
							loader_list[i] = t;
							t.setDaemon(true);
							t.start();
						}

						pipeline_length.set(0);
						
						playlist_thread = new PlayListThread();
						playlist_thread.start();

						// 再生時間を待機する
						while( ! bStopRequest.get() ){
							listener.onLoop();

							long remain = getOffTimerRemain();
							if( remain <= 0 ) break;

							// The playlist thread cancels itself on 404, on an exception or on
							// fetch failure with empty queues; this ends the session and loops
							// back to session_start.
							if( playlist_thread.bCancelled.get() ){
								if( ! bStopRequest.get() ) listener.onPlayListRetry( last_spec  );
								break;
							}
							waitEx( remain > 1000 ? 1000 : remain );
						}

						// ローダーをキャンセル
						bSessionOpen.set( false );
						// Every cancel runs while holding loader_lock, so a worker already inside
						// a locked block finishes it first. Each worker sees bCancelled at its
						// next locked check.
						synchronized( loader_lock ){
							playlist_thread.cancel();
							for( LoaderThread loader : loader_list ){
								loader.cancel();
							}
						}
						
						// Skips the connectivity wait on the reconnect pass.
						check_connection = false;

						continue; // セッション再接続チェック付きループ
					}
					
					if( isCancelled() ) break;

					listener.onSessionRetry(last_spec );

					// Limits total retry time to 30 minutes on power and 10 on battery.
					long session_retry_timeout = listener.isPowerConnected()
						? session_retry_timeout_powered 
						: session_retry_timeout_battery;
					
					if( System.currentTimeMillis() - session_start_time > session_retry_timeout){
						cancel(R.string.PlayStop_session);
						break;
					}
					
					// With the current constants this is always 6000 ms, e.g. on battery about 100
					// attempts fit before the 600000 ms limit.
					long sleep_time = session_retry_timeout < session_retry_interval_battery ? session_retry_timeout : session_retry_interval_battery;
					
					waitEx( sleep_time );
				}
				
				// Controller をキャンセル
				cancel();
				// cancel() on these threads only wakes or interrupts them; they exit because
				// bStopRequest is already set.
				audio_thread.cancel();
				decode_thread.cancel();
				audio_thread.joinLoop( log, "player_thread" );
				decode_thread.joinLoop( log, "decode_thread" );

			}catch(Throwable ex){
				ex.printStackTrace();
			}finally{
				// notice is false only for a silent restart started from start().
				listener.onPlayStop( last_spec, !bSilent, stop_reason.get() );
			}

		}
	}

	static final int sample_rate = 48000; // Hz
	static final int block_download_buffer = 80 * 1024;
	/**
	 * Nominal segment length, used for poll intervals, timestamps and the jump check.
	 */
	static final int block_duration  = 10069; // ミリ秒
	static final int pcm_block_size = 1014624;
	static final int pcm_buffer_count = 4;
	/**
	 * Capacity of loader_queue and of the decode and audio queues; item_pool holds twice as many.
	 */
	static final int queue_capacity = 24;
	static final int loader_count = 4;
	static final int buffer_time_max = 180000;
	
	// MusicBlock.state
	static final int ERROR = 0;
	/**
	 * A block leaves loader_queue only from its head, in pull_loader_queue, when it is ERROR or
	 * PENDING_DECODE.
	 */
	static final int PENDING_DECODE = 3;
	static final int PENDING_LOAD = 1;
	static final int LOADING = 2;

	/**
	 * Recycled through item_pool; data is reused and grows only when a response is larger.
	 */
	static class MusicBlock {
		public volatile int state; // 0:NG 1:ダウンロード前 2:ダウンロード中 3:ダウンロード済
		public String url;         // ダウンロード対象のURL
		public long time; 
		/**
		 * Replaced by a larger array in the loader's receiver when content_length exceeds its
		 * length.
		 */
		public byte[] data = new byte[ block_download_buffer];
		public int data_used = 0;
		
		public void init(URLWithTime item ){
			this.state = PENDING_LOAD;
			this.url = item.url;
			this.time = item.time;
		}
		
	}
	/**
	 * Reused PCM buffer; data_used counts the valid shorts written by the decoder.
	 */
	static class PCMBlock{
		public long time; 
		short data[] = new short[ pcm_block_size ];
		int data_used;
	}
	
	
	/**
	 * parse_playlist adds new blocks only when this pool is empty, so it grows on demand up to 48.
	 */
	ArrayBlockingQueue<MusicBlock> item_pool = new ArrayBlockingQueue<MusicBlock>( queue_capacity * 2 );
	/**
	 * Blocks while the queue is full; an interrupt drops the item without an error.
	 */
	static void putQueue(ArrayBlockingQueue<MusicBlock> queue,MusicBlock to_put){
		try{
			queue.put(to_put);
		}catch(InterruptedException ex){
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Static, so all engines share these four blocks; reset_buffer puts them back into pcm_pool at
	 * each start.
	 */
	static PCMBlock pcm_buffer_data[] = new PCMBlock[pcm_buffer_count];
	static{
		for(int i=0;i<pcm_buffer_count;++i ){
			pcm_buffer_data[i] = new PCMBlock();
		}
	}

	/**
	 * Holds one AudioTrack at a time and rebuilds it after a write error until stopped.
	 */
	class AudioThread extends WorkerBase {
		
		public ArrayBlockingQueue<PCMBlock> queue = new ArrayBlockingQueue<PCMBlock>( queue_capacity );
		
		/**
		 * The interrupt breaks blocking calls, and notifyEx wakes waitEx.
		 */
		@Override public void cancel(){
			interrupt();
			notifyEx(); 
		}

		volatile AudioTrack stream;



		/**
		 * Fires every sample_rate/2 frames (0.5 s) and wakes the write loop early as the track
		 * drains.
		 */
		AudioTrack.OnPlaybackPositionUpdateListener position_listener = new AudioTrack.OnPlaybackPositionUpdateListener() {
			@Override public void onMarkerReached(AudioTrack track) {}
			@Override public void onPeriodicNotification(AudioTrack track) { notifyEx(); }
		};

		/**
		 * Guards stream between setVolume, called from focus callbacks, and track creation and
		 * release in run().
		 */
		final Date lock = new Date();

		private final float stream_vol_min = AudioTrack.getMinVolume();
		private final float stream_vol_width = AudioTrack.getMaxVolume() - AudioTrack.getMinVolume();
		/**
		 * Clamps to [0,1], then maps linearly onto the track's range, e.g. 0.5 gives min +
		 * width/2. Returns true without a track, and a new track is always set to 1.
		 */
		boolean setVolume(float vol){
			synchronized( lock ){
				if( stream == null) return true;
				if( vol < 0f ) vol = 0f;
				else if( vol > 1f ) vol = 1f;
				float vol2 = stream_vol_min + vol * stream_vol_width;
				return Build.VERSION.SDK_INT >= 21
					? stream.setVolume( vol2 ) == AudioTrack.SUCCESS
					: stream.setStereoVolume( vol2, vol2 ) == AudioTrack.SUCCESS;
			}
		}
		
		
		@Override public void run(){
			try{
				final int stream_type = AudioManager.STREAM_MUSIC;

				final int channel_config = AudioFormat.CHANNEL_CONFIGURATION_STEREO;

				final int audio_format_extra = AudioFormat.ENCODING_PCM_16BIT;
				final int audio_format_rcvr = AudioFormat.ENCODING_PCM_16BIT;

				// Next, one second of 16-bit stereo is 48000*4 = 192000 bytes, rounded up to a
				// multiple of the minimum, e.g. minimum 15376 gives 13*15376 = 199888.
				int min_buf0 = AudioTrack.getMinBufferSize( sample_rate, channel_config, audio_format_rcvr );

				// 1秒分のバイト数を最小バッファサイズの倍数に切り上げる
				int halfsize = ( sample_rate * 4 + min_buf0 - 1 ) / min_buf0 * min_buf0;

				// Each pass creates a track, prebuffers, plays until error or stop, and releases
				// the track.
				while( ! controller.bStopRequest.get() ){
					synchronized( lock ){
						stream = null;
						int stream_len = halfsize;
						// Starts at halfsize and then shrinks by min_buf0 while at least
						// 2*min_buf0 remains. Once even min_buf0 fails, the thread returns and
						// finally stops playback.
						for(;;){
							try{
								stream = new AudioTrack( stream_type, sample_rate, channel_config, audio_format_extra, stream_len, AudioTrack.MODE_STREAM );
								stream.setPlaybackPositionUpdateListener( position_listener );
								stream.setPositionNotificationPeriod( sample_rate / 2 );
								stream.play();
								setVolume(1);
								break; // ロック破棄はループ抜けた後
							}catch(Throwable ex){
								// バッファサイズを減らして再試行する
								if( stream != null ){
									stream.release();
									stream = null;
								}
								if( stream_len >= halfsize * 2 ){
									stream_len -= halfsize;
								}else if( stream_len >= min_buf0 * 2 ){
									stream_len -= min_buf0;
								}else{
									ex.printStackTrace();
									return;
								}
							}

						}
					}

					// プレイヤーの待機
					for(;;){
						// Waits until one PCM block is ready and the PCM plus undecoded blocks
						// reach pcm_initial_buffer, reporting an underrun every 2 s.
						if( queue.size() >= 1
							&& queue.size() + decode_thread.queue.size() >= last_spec.pcm_initial_buffer
						) break;
						if( controller.bStopRequest.get() ) break;
						listener.onBufferUnderrun();
						waitEx( 2000 );
					}

					try{
						int pos = 0;
						PCMBlock data = null;
						long data_time = 0;
stream_loop:
						for(;;){
							// キャンセル中なら抜ける
							if( controller.bStopRequest.get() ) break;

							// データがなかったら取得
							if( data != null && pos >= data.data_used ){
								// A fully played block goes back to pcm_pool for the decoder.
								try{
									pcm_pool.put(data);
								}catch(Throwable ex){
									ex.printStackTrace();
								}
								data = null;
								pos = 0;
							}
							if( data == null ){
								data = queue.poll();
								if( data == null ){
									// waitingのコールバック
									listener.onBufferUnderrun();
									waitEx( 2000 );
									continue;
								}
								
								// Counts decoded plus undecoded blocks for the progress callback.
								int buffer_count = queue.size() + decode_thread.queue.size();
								
								// Latency behind the block's assumed wall time, clamped to
								// 0..200000 ms.
								long time = System.currentTimeMillis() - data.time;
								if( time < 0 ) time = 0;
								else if( time > 200000 ) time = 200000;
								
								listener.onProgress( last_spec, time , buffer_count ); // 進捗

								// Blocks should be block_duration apart. E.g. times 100000 then
								// 113000 give delta 2931, which is logged.
								if( data_time != 0){
									long delta = data.time - data_time - (long)block_duration;
									if( delta < -2000 || delta > 2000 ){
										log.e("jumpiness detected: %dms",delta);
									}
								}
								data_time = data.time;
							}

data_loop:
							while( pos < data.data_used ){
								// キャンセル中なら抜ける
								if( controller.bStopRequest.get() ) break stream_loop;

								// At most 24000 shorts per write, which is 0.25 s of stereo audio.
								int remain = data.data_used - pos;
								if( remain > (sample_rate / 2) ) remain = sample_rate / 2;

								// A hard error leaves the loop, and finally releases the track so
								// the outer loop builds a new one.
								int write_size = stream.write( data.data, pos, remain );
								if( write_size == AudioTrack.ERROR_INVALID_OPERATION || write_size == AudioTrack.ERROR_BAD_VALUE ){
									// 書き込みエラー
									break stream_loop;
								}else if( write_size <= 0 ){
									// 書き込み0バイトとか
									waitEx( 500 );
								}else{
									pos += write_size;
									
									// The write's duration in ms; shorts/(48000*2), e.g. 24000
									// gives 250, so it sleeps 150 and keeps 100 ms of margin.
									int wait = 1000 * write_size / ( sample_rate * 2 ); 
									if( wait > 100 ){
										waitEx(wait-100);
									}
									
								}
							}
						}
						// Returns a partly played block to the pool so the four-block pool is not
						// drained.
						if( data != null ){
							try{
								pcm_pool.put(data);
							}catch(Throwable ex){
								ex.printStackTrace();
							}
						}
						
					}catch(Throwable ex){
						ex.printStackTrace();
					}finally{
						synchronized( lock ){
							// Pending audio is flushed only on a real stop.
							if( controller.bStopRequest.get() ) stream.flush();
							stream.stop();
							stream.release();
							stream = null;
						}
					}
				}
			}catch( Throwable ex ){
				ex.printStackTrace();
			}finally{
				// Any exit of this thread ends the whole playback, with the audio reason if none
				// was set.
				controller.cancel(R.string.PlayStop_audio);
			}
		}
	}
	
	
	// 復号処理のメモリバッファ
	static byte[] ts_decoded1 = new byte[ block_download_buffer ];
	/**
	 * Static scratch outputs for ts_decode, reused for every segment.
	 */
	static byte[] ts_decoded2 = new byte[ block_download_buffer ];	
	static AtomicInteger ts_decoded1_size = new AtomicInteger();
	static AtomicInteger ts_decoded2_size = new AtomicInteger();	
	
	
	/**
	 * Decodes one segment only when the audio queue is empty, so at most one decoded block waits
	 * ahead of playback.
	 */
	class DecodeThread extends WorkerBase {
		
		ArrayBlockingQueue<MusicBlock> queue = new ArrayBlockingQueue<MusicBlock>( queue_capacity );
		
		/**
		 * Only wakes the thread; the loop ends on the Controller's stop flag.
		 */
		@Override public void cancel(){
			notifyEx(); 
		}

		int idx = 0;
		
		@Override public void run(){
			try{
				AACDecoder dec = new AACDecoder();
				try{
					dec.start();
				}catch(Throwable ex){
					ex.printStackTrace();
					return;
				}
				try{
					while( ! controller.bStopRequest.get() ){
						
						if( audio_thread.queue.size() >= 1){
							// 再生スレッドが空いていない
							waitEx( 333 );
							continue;
						}
						
						MusicBlock src = queue.poll();
						if( src == null ){
							waitEx( 333 );
							continue;
						}

						// Takes a pooled PCM buffer; the block keeps the segment's assumed play
						// time.
						PCMBlock dst = pcm_pool.poll();
						dst.time = src.time;
						// Of the two demuxed buffers, the first that passes decode_aac_data's
						// checks is decoded.
						if( src.url.endsWith(".ts") || src.url.endsWith(".TS") ){
							dec.ts_decode( src.data, src.data_used, ts_decoded1, ts_decoded1_size, ts_decoded2, ts_decoded2_size );
							if( ! decode_aac_data( dec, dst, ts_decoded1, ts_decoded1_size.get() )  ){
								if( ! decode_aac_data( dec, dst, ts_decoded2, ts_decoded2_size.get() ) ){
									throw new RuntimeException("missing AAC data in ts file: "+src.url );
								}
							}
						}else if( src.url.endsWith(".aac")|| src.url.endsWith(".AAC") ){
							if( ! decode_aac_data( dec, dst, src.data, src.data_used ) ){
								throw new RuntimeException("missing AAC data in AAC file: "+src.url );
							}
						}else{
							throw new RuntimeException("incorrect music data.: "+src.url );
						}
						
						// The download buffer is recycled as soon as decoding is done.
						putQueue(item_pool,src);
						
						// データをキューに入れる
						try{
							// Empty results go back to the pool instead of reaching the player.
							if( dst.data_used <= 0 ){
								pcm_pool.put( dst );
							}else{
								audio_thread.queue.put( dst );
								audio_thread.notifyEx();
							}
						}catch(Throwable ex){
							ex.printStackTrace();
						}
					}
				}catch(Throwable ex){
					ex.printStackTrace();
				}finally{
					dec.end();
				}
			}finally{
				controller.cancel(R.string.PlayStop_decoder);
			}
		}
		
		
		/**
		 * Needs at least 100 bytes starting with the 12-bit ADTS sync pattern, e.g. FF F1 passes
		 * and FF E0 fails.
		 */
		final boolean decode_aac_data(AACDecoder dec, PCMBlock dst, byte[] ts_data, int ts_data_used ){
			if( ts_data_used < 100 ){
				log.d("decode_aac_data: null or too short");
				return false;
			}else if( (ts_data[0]&0xff) != 0xff || (ts_data[1]&0xf0) != 0xf0 ){
				log.d("adts header incorrect: %02x,%02x", ( ts_data[0] & 0xff), ( ts_data[1] & 0xff ) );
				return false;
			}else{
				dst.data_used = dec.step( controller.bStopRequest, ts_data, ts_data_used, dst.data );
				return true;
			}
		}
	}
	
	class LoaderThread extends WorkerBase{
		
		/**
		 * notifyAll also wakes loaders idling on loader_lock so they see the flag.
		 */
		@Override public void cancel(){
			synchronized( loader_lock ){
				bCancelled.set( true );
				client.cancel();
				loader_lock.notifyAll();
			}
		}
		
		AtomicBoolean bCancelled = new AtomicBoolean(false);

		HTTPClient client = new HTTPClient(10000,5,"musicdata",bCancelled);

		MusicBlock dl_target;
		
		/**
		 * Reads the whole body straight into dl_target and returns a non-null marker on success.
		 */
		HTTPClientReceiver receiver = new HTTPClientReceiver(){
			byte[] dummy = new byte[1024];
			@Override public byte[] onHTTPClientStream(CancelChecker checker, InputStream is, int content_length) {
				// An unknown or zero length counts as a failed download.
				if( content_length < 1 ) return null;

				try{

					// データサイズの最大値を記録する
					for(;;){
						// Compare-and-set loop that only raises the shared maximum, so concurrent
						// loaders never lower it.
						int v = data_size_max.get();
						if( content_length > v ){
							if( data_size_max.compareAndSet( v, content_length ) ){
								log.d( "download audio data max: %1$.2fKB. buffer size=%2$.2fKB",
									content_length / 1024f,
									dl_target.data == null ? 0f : dl_target.data.length / 1024f
								);
								break;
							}
						}else{
							break;
						}
					}

					// データ受信バッファを確保する
					if( dl_target.data == null || dl_target.data.length < content_length ){
						// Grows with 1024 bytes of slack; the larger array stays with the block
						// for later reuse.
						dl_target.data = new byte[ 1024 + content_length ];
					}

					dl_target.data_used = 0;
					// A short body (EOF early) or a cancel returns null, which the loader records
					// as ERROR.
					while( dl_target.data_used < content_length ){
						if( checker.get() ) return null;
						int delta = is.read( dl_target.data, dl_target.data_used, content_length - dl_target.data_used );
						if( delta < 0 ) break;
						dl_target.data_used += delta;
					}
					if( content_length != dl_target.data_used ){
						if( checker.get() ) return null;
						return null;
					}
					
					return dummy; // nullでないオブジェクトを返す

				}catch(Throwable ex){
				}
				return null;
			}
		};

		@Override public void run(){
			try{
				while( ! bCancelled.get() ){
					
					MusicBlock src = null;
					int remain = 0;
					int ahead = 0; // 選んだ項目より前にある項目の数
					StringBuilder temporary_state_sb = new StringBuilder();
					
					synchronized( loader_lock ){
						
						if( bCancelled.get() ) break;
						
						// Claims the first PENDING_LOAD block and marks it LOADING under the lock,
						// so no two loaders take the same block. ahead counts the blocks before
						// it.
						remain = loader_queue.size();
						
						for( MusicBlock item : loader_queue ){
							// キャンセル確認
							if( bCancelled.get() ) break;

							if( src == null && item.state == PENDING_LOAD){
								src = item;
								src.state = LOADING;
								temporary_state_sb.append("L!");
								continue;
							}
							
							char ch = '?';
							switch(item.state){
							case PENDING_LOAD: ch = 'P';  break;
							case LOADING: ch = 'L'; break;
							case ERROR: ch = 'E'; break;
							case PENDING_DECODE: ch = '_'; break;
							}
							temporary_state_sb.append(ch);
							if( src == null ) ++ahead;
						}

						// キャンセル確認
						if( bCancelled.get() ) break;
					}
					
					int buffered_tasks = audio_thread.queue.size() + decode_thread.queue.size();
					
					// Total work in flight; parse_playlist uses it to decide how many old segments
					// to skip.
					pipeline_length.set(remain+buffered_tasks);
					
					// Without work, waits on loader_lock up to half a block, or until
					// parse_playlist or cancel notifies.
					if( src == null ){
						wait_object(loader_lock,block_duration/2);
						continue;
					}else{
						
						// Blocks further back in the pipeline get more tries, e.g. 2 ahead and 3
						// buffered gives 6.
						client.max_try = 1 + ahead + buffered_tasks;
						dl_target = src;
						
						byte[] data = client.getHTTP(src.url, receiver );
						if( data == null && client.rcode == 403 ){
							// 地域判定で弾かれた
							controller.cancel( R.string.PlayStop_area_error );
						}
						
						synchronized(loader_lock){
							// The state changes under the lock, and then the head of the queue is
							// drained in order.
							src.state = (data == null)? ERROR : PENDING_DECODE;
							if( ! bCancelled.get() ){
								pull_loader_queue();
							}
						}
						
					}
					
				}
			}catch( Throwable ex ){
				ex.printStackTrace();
			}finally{
				cancel();
			}
		}
		
		
		
	}

	/**
	 * Guards loader_queue, url_map, block states and the loaders' wait/notify.
	 */
	final Date loader_lock = new Date();
	
	/**
	 * Drains only from the head: ERROR blocks are recycled and PENDING_DECODE blocks go to the
	 * decoder. It stops at the first LOADING block, so decode order follows playlist order. E.g.
	 * [_,E,L,_] passes the first, recycles E and stops at L.
	 */
	void pull_loader_queue(){
		synchronized(loader_lock){
			
			for(;;){
				MusicBlock item = loader_queue.peek();
				if( item == null ) break;
				switch( item.state ){
				case ERROR:
					// loader_queueから削除してitem_poolに戻す
					putQueue(item_pool,loader_queue.poll());
					continue;
				case PENDING_DECODE:
					// decode に追加
					putQueue(decode_thread.queue,loader_queue.poll());
					decode_thread.notifyEx();
					continue;
				case PENDING_LOAD:
					// A waiting head is dropped while more than 20 blocks are queued.
					if( loader_queue.size() > 20 ){
						log.e( "loader_queue too long. remove item.." );
						putQueue(item_pool,loader_queue.poll());
						continue;
					}
				}
				break;
			}
		}
	}
	
	
	
	/**
	 * Polls playlist_url once per block_duration and feeds new segments to the loaders.
	 */
	class PlayListThread extends WorkerBase{
		
		@Override public void cancel(){
			synchronized(loader_lock ){
				bCancelled.set(true);
				client.cancel();
				notifyEx();
			}
		}
		
		AtomicBoolean bCancelled = new AtomicBoolean(false);
		
		HTTPClient client = new HTTPClient(15000,12,"playlist",bCancelled);
		
		@Override public void run(){
			client.setCookiePot( true );
			long tmNextCheck = SystemClock.elapsedRealtime();
			
loop:
			while( ! bCancelled.get() ){

				// チェック処理の実行待ちがある場合は待機する
				long remain = tmNextCheck - SystemClock.elapsedRealtime();
				// elapsedRealtime is monotonic, so clock changes do not skew the poll schedule.
				if( remain > 0 ){
					waitEx( remain );
					continue;
				}
				
				try{
					byte[] data = client.getHTTP(playlist_url);
					if( data == null ){
						// A 403 ends playback; a 404 only ends this session so the Controller
						// reopens it. Other failures fall through.
						if( client.rcode == 403 ){
							// 地域判定で弾かれた
							controller.cancel( R.string.PlayStop_area_error );
							break;
						}
						if( client.rcode == 404 ){
							// セッションを再接続する
							break;
						}
					}
					
					// 再実行時刻の更新
					long tmNow = SystemClock.elapsedRealtime();
					// Scheduled from fetch time, so a slow fetch does not delay the next poll
					// further.
					tmNextCheck = tmNow + block_duration ;
					
					synchronized(loader_lock){
						
						// キャンセル確認
						if( bCancelled.get() ) break loop;
						
						pull_loader_queue(); 
						
						// プレイリストの取得に失敗した場合、キューが空なら再接続する
						if( data == null ){
							// After a failed fetch, polling continues while loaded or decoding
							// work remains; otherwise the session ends.
							if(
								decode_thread.queue.isEmpty() == false || 
								loader_queue.isEmpty() == false
							){
								// キューが空ではないのでここでリトライを上げてしまわないようにする。
								continue;
							}
							break; 
						}
						// プレイリストの解析
						if( ! parse_playlist( data, tmNow ) ) break;
					}
				}catch(Throwable ex){
					break;
				}
				
			}
			// Marks the thread cancelled on every exit, which is what the Controller watches for.
			cancel();
		}
	}
	LoaderThread loader_list[] = new LoaderThread[ loader_count ];

	/**
	 * In playlist order; loaders fill it in parallel and only pull_loader_queue removes from it.
	 */
	ArrayBlockingQueue<MusicBlock> loader_queue = new ArrayBlockingQueue<MusicBlock>( queue_capacity );
	/**
	 * Capacity 10, but reset_buffer puts only the four shared blocks in it.
	 */
	ArrayBlockingQueue<PCMBlock> pcm_pool = new ArrayBlockingQueue<PCMBlock>(10);

	// 前回時のplaylist の重複ダウンロード防止
	// key=url, value=abort_time
	HashMap<String,Long> url_map = new HashMap<String,Long>();

	//////////////////////////////////////////////////

	static AtomicInteger data_size_max = new AtomicInteger(0);

	LinkedList<Long> playlist_stop_mtime_list = new LinkedList<Long>();

	/**
	 * Set by loaders to queued plus buffered blocks, and read by parse_playlist.
	 */
	AtomicInteger pipeline_length = new AtomicInteger(0);
	
	PlayListThread playlist_thread;

	// セッション管理
	String playlist_url;


	/**
	 * Called by start() before the controller runs: it resets the stop reason, empties the queues
	 * and refills pcm_pool.
	 */
	void reset_buffer(){
		stop_reason.set(R.string.PlayStop_Playing);
		item_pool.clear();
		loader_queue.clear();
		url_map.clear();
		pcm_pool.clear();
		for(int i=0;i<pcm_buffer_count;++i ) {
			try{
				pcm_pool.put(pcm_buffer_data[i]);
			}catch(InterruptedException ex){
				ex.printStackTrace();
			}
		}
	}



	

	static AtomicReference<String> pipeline_string_prev = new AtomicReference<String>(null);

	static final long session_retry_timeout_powered = 30 *  1* 60 * 1000; // 30分
	public static final long session_retry_timeout_battery = 10 *  1* 60 * 1000; // 10分

	static void trimPlaylist(String[] lines){
		for( int i=0,ie=lines.length;i<ie;++i){
			lines[i] = lines[i].trim();
		}
	}
	
	/**
	 * time_parsed uses the poller's elapsedRealtime clock, for url_map expiry only; segment times
	 * use wall-clock time.
	 */
	boolean parse_playlist( byte[] data, long time_parsed ) {
		
		// 取得時刻 = 現在の再生時刻と同じと仮定する
		long time_now = System.currentTimeMillis(); 
		String data_utf8 = TextUtil.decodeUTF8( data );
		String lines[] = data_utf8.split( "\n" );
		trimPlaylist( lines );

		final List<URLWithTime> wanted_items = new ArrayList<URLWithTime>();
		for(String line : lines ){
			if( line.length() == 0 || line.startsWith("#") ) continue;
			String url = follow_url( playlist_url, line );
			if( url == null ) continue;
			URLWithTime item = new URLWithTime();
			item.url = url;
			wanted_items.add( item );
		}
		
		int size=wanted_items.size();
		// E.g. buffer_duration 60 gives 60000/10069+2 = 7, raised to pcm_initial_buffer if that is
		// larger.
		int wanted_count = last_spec.buffer_duration * 1000/block_duration+2;
		if( wanted_count < last_spec.pcm_initial_buffer ) wanted_count = last_spec.pcm_initial_buffer;
		// Index of the oldest entry considered, e.g. 10 entries and 7 wanted give 3.
		int initial_buffer_after_append = size - clip(0,size,wanted_count);
		
		// Entries below this are marked seen but not fetched, so a busy pipeline skips older ones.
		// E.g. pipeline 2 gives clip(3,8,5)=5, so entries 3 and 4 are skipped and 5..9 are
		// fetched. Capping at size-2 always leaves the newest two eligible.
		int request_min = clip(initial_buffer_after_append,size-2,pipeline_length.get()+initial_buffer_after_append);
		
		// 実数値の計算
		for(int i=initial_buffer_after_append;i<size;++i){
			URLWithTime item = wanted_items.get(i);
			// The newest entry gets time_delta+now, and each earlier one is one block_duration
			// less.
			item.time = last_spec.time_delta + time_now - block_duration * (size-i-1);
		}
		
		synchronized( loader_lock ){
			for( int i=initial_buffer_after_append;i<size;++i){
				URLWithTime item = wanted_items.get(i); 
				
				// 既に取得対象になっているか？
				if( url_map.containsKey( item.url ) ) continue;
				
				// Recorded in url_map so later polls do not fetch it either.
				if( i < request_min ){
					log.e( "%s(%dms) drop by pipeline full", sdf1.format(new Date(item.time)), item.time - time_now );
					url_map.put( item.url, time_parsed + 600000 );
					continue;
				}

				// A block is allocated only when the pool is empty; on failure, adding stops for
				// this poll.
				if( item_pool.size() == 0 ){
					try{
						item_pool.put(new MusicBlock());
					}catch( OutOfMemoryError ex ){
						log.w("cannot allocate memory block: aac data");
						break;
					}catch( InterruptedException ex ){
						log.w("cannot put memory block to queue: aac data");
						break;
					}
				}

				// Each URL is claimed for 600000 ms of the poller's clock, even if queueing it
				// fails below.
				url_map.put( item.url, time_parsed + 600000 );
				
				// ワーカースレッドにタスクを追加
				{
					MusicBlock src = item_pool.poll();
					src.init(item);
					item = null;
					long debug_push_time = System.currentTimeMillis();
					
					// Draining first frees slots held by finished head blocks before the capacity
					// check.
					pull_loader_queue();
					if( loader_queue.size() >= queue_capacity ){
						log.e("loader_queue full.");
						putQueue(item_pool,src);
					}else{
						putQueue(loader_queue,src);
						
						long debug_notify_time = System.currentTimeMillis();
						// Wakes one idle loader; notify is legal here because loader_lock is held.
						loader_lock.notify();
					}
				}
			}

			// 古くなったキャッシュの掃除
			ArrayList<String> expired_key = new ArrayList<String>( url_map.size() );
			// Removes entries whose claim time has passed, collected first because the map cannot
			// change during iteration.
			for( Map.Entry<String, Long> entry : url_map.entrySet() ){
				if( time_parsed >= entry.getValue() ) expired_key.add( entry.getKey() );
			}
			for( String key : expired_key ){
				url_map.remove( key );
			}

			
			
			return true;
		}
	}


	static Pattern reM3U = Pattern.compile("\\.m3u8?$");


	/**
	 * Checks min first, so v below min gives min, and otherwise v is capped at max, e.g.
	 * clip(3,8,12)=8.
	 */
	static int clip(int min,int max,int v){
		return (v>=min)?(v<=max?v:max):min;
	}

	public StreamEngine(){
		
	}
	
	static SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss",Locale.JAPAN);
	
	
	String follow_url( String url0, String url1 ){
		if( url1.startsWith( "http://" ) ) return url1;
		if( url1.startsWith( "https://" ) ) return url1;
		
		if( url1.startsWith( "/" ) ){
			// ルートディレクトリ...
			Matcher m  = reHTTPRoot.matcher( url0 );
			if(m.find()) return m.group() + url1;
		}else{
			// 相対URL...
			Matcher m  = reHTTPBase.matcher( url0 );
			if(m.find()) return m.group() + url1;
		}

		return null; // 無効なURL
	}
	
}
