/*
 * Runs the player screen for on-demand playback; the play info, duration, position, play state and
 * volume all live in env.act, and this fragment mostly polls and mirrors them. onViewCreated wires
 * the buttons and views, then createView fills the seek bars, labels and image and starts
 * mProcUpdateTimeSeekBar, a loop that runs every 500 ms. onResume starts volume_checker, which
 * polls the stream volume every 333 ms, and onPause stops it. onDestroyView stops the seek loop,
 * cancels the image load and clears the bitmap pool. Positions are kept in milliseconds in the
 * activity and in whole seconds on the seek bar.
 */
package jp.evnedor.netradio;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.Serializable;

import jp.evnedor.netradio.common.BitmapPool;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.Utils;
import jp.evnedor.netradio.drawable.VolumeProgress;
import jp.evnedor.netradio.helper.SocialParams;
import jp.evnedor.netradio.loader.LoadCallback;
import jp.evnedor.netradio.loader.LoadRequest;
import jp.evnedor.netradio.loader.LoadResult;
import jp.evnedor.netradio.loader.ProgramImageLoader;
import jp.evnedor.netradio.playservice.ondemand.OndemandPlayInfo;
import jp.or.evnedor.tracker.Tracker;

public class FragmentOndemandPlayer extends RadiruFragmentBase implements View.OnClickListener, DlgShareTargetFragment.Callback {

	private LoadRequest request;
	/**
	 * onViewCreated makes this fragment the click listener for each of these IDs that the layout
	 * has, and onClick switches on the same IDs.
	 */
	static final int[] button_list = new int[]{
		R.id.ibShare,
		R.id.ibPlay,
		R.id.ibPrev,
		R.id.ibNext,
		R.id.ibMute,
		R.id.ibClosePlayer,
		R.id.btnBack,
	};

	private BitmapPool mBitmapPool;
	/**
	 * Total duration in milliseconds; the seek bar max is this divided by 1000, and a value of
	 * zero or less makes the update loop read it again.
	 */
	private int mEndTime;
	private int mBookmarkId;
	private boolean mIsBookmarkProcess = false;
	private ImageButton ibMute;
    private ImageButton ibShare;
	private SeekBar timeSeekBar;
	private SeekBar volumeSeekBar;
	private TextView tvTimeSeekPastTime;
	private TextView tvTimeSeekRemainTime;
	private TextView tvProgramName;
	private TextView tvCornerName;
	private TextView tvFileName;
	private TextView tvOnAir;
	private ImageButton ibPlay;
	private ImageView ivImage;
	private TextView tvPlayTitle;
	private TextView tvPlayOnAir;

	/**
	 * The argument bundle stays empty; the fragment takes its play info from env.act, not from its
	 * arguments.
	 */
	public static FragmentOndemandPlayer create(){
		Bundle args = new Bundle();
		FragmentOndemandPlayer fragment = new FragmentOndemandPlayer();
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentOndemandPlayer(){
	}

	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.frag_ondemand_player, container, false);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		for(int id : button_list){
			View v = view.findViewById(id);
			if(v != null){
				v.setOnClickListener(this);
			}
		}
        ibShare = (ImageButton) view.findViewById(R.id.ibShare);
        ibPlay = (ImageButton)view.findViewById(R.id.ibPlay);
		ibMute = (ImageButton) view.findViewById(R.id.ibMute);
		timeSeekBar = (SeekBar) view.findViewById(R.id.timeSeekbar);
		volumeSeekBar = (SeekBar)view.findViewById(R.id.seekbar);
		tvTimeSeekPastTime = (TextView) view.findViewById(R.id.tvTimeSeekPastTime);
		tvTimeSeekRemainTime = (TextView) view.findViewById(R.id.tvTimeSeekRemainTime);
		tvProgramName = (TextView) view.findViewById(R.id.tvProgramName);
		tvCornerName = (TextView) view.findViewById(R.id.tvCornerName);
		tvFileName = (TextView) view.findViewById(R.id.tvFileName);
		tvOnAir = (TextView) view.findViewById(R.id.tvOnAir);
		ivImage = (ImageView) view.findViewById(R.id.ivHeadlineImage);
		// createView uses the view fields without null checks, so they must all be assigned first.
		createView(env.act.getOndemandPlayInfo());
	}

	private Runnable mProcUpdateTimeSeekBar = new Runnable() {
		@Override
		public void run() {
			if(timeSeekBar != null){
				// While mEndTime is zero or less, each tick reads the duration again and resets
				// the max, so a duration that becomes known later still sizes the bar.
				if(mEndTime <= 0){
					mEndTime = env.act.getOndemandDuration();
					timeSeekBar.setMax(mEndTime / 1000);
				}
				// The activity reports milliseconds, and the bar counts whole seconds, e.g. 125400
				// ms gives 125.
				int progress = env.act.getOndemandProgress() / 1000;
				timeSeekBar.setProgress(progress);
				setTimeSeekText(progress);
				// The icon is set on every tick, so a pause started from outside this screen also
				// shows here.
				if(env.act.isPlayingOndemand() == false){
					ibPlay.setImageResource(R.drawable.v5_player_play);
					ibPlay.setContentDescription("再生開始");
				}else{
					ibPlay.setImageResource(R.drawable.btn_pause_large);
					ibPlay.setContentDescription("再生停止");
				}
			}
			env.handler.postDelayed(mProcUpdateTimeSeekBar, 500);
		}
	};

	VolumeProgress time_progress;
	VolumeProgress volume_progress;
	private void createView(OndemandPlayInfo info){
		mEndTime= env.act.getOndemandDuration();
		timeSeekBar.setMax(mEndTime / 1000);
		// Both seek bars use a VolumeProgress drawable with sizes converted from dp and the first
		// station color pair.
		time_progress =VolumeProgress.create(env.dp2px(4),env.dp2px(4),0f);
		timeSeekBar.setProgressDrawable(time_progress);
		time_progress.setColor(V5Style.station_color_dark[0],V5Style.station_color_light[0]);
		timeSeekBar.invalidate();

		// The custom thumb is set only on API 21 and above; older versions keep the default thumb.
		if(Build.VERSION.SDK_INT >= 21){
			timeSeekBar.setThumb(ContextCompat.getDrawable(env.context, R.drawable.play_time_indicator_thumb));
		}
		
		timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The update loop's own setProgress calls also reach onProgressChanged; without
				// this check every tick would seek playback to the spot it is already at.
				if (fromUser) {
					env.act.setOndemandProgress(progress * 1000);
					setTimeSeekText(progress);
				}
			}
		});

		volume_progress = VolumeProgress.create(env.dp2px(4),env.dp2px(4),0f);
		volumeSeekBar.setProgressDrawable(volume_progress);
		volume_progress.setColor(V5Style.station_color_dark[0],V5Style.station_color_light[0]);
		volumeSeekBar.invalidate();

		if(Build.VERSION.SDK_INT >= 21){
			volumeSeekBar.setThumb(ContextCompat.getDrawable(env.context, R.drawable.play_volume_indicator_thumb));
		}
		
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Passes the raw progress and max; the activity works out the volume level
					// from them.
					set_volume( progress, seekBar.getMax() );
				}
			}
		});
		
		if(env.act.isPlayingOndemand() == true){
			ibPlay.setImageResource(R.drawable.btn_pause_large);
			ibPlay.setContentDescription("再生停止");
		}else{
			ibPlay.setImageResource(R.drawable.v5_player_play);
			ibPlay.setContentDescription("再生開始");
		}
		// The seek bars and play icon are set even without a backend or play info; the labels, the
		// image and the start of the update loop need both.
		if(env.getUIBackend() == null){ return ; }
		if(info == null){ return ; }
		
		// The literal string "null" counts as missing, the same as a null reference.
		if(info.programName != null && !info.programName.equals("null")){
			tvProgramName.setText(info.programName);
			tvProgramName.setContentDescription(Utils.replaceDateDescription(info.programName));
			tvProgramName.setSelected(true);
			tvProgramName.setVisibility(View.VISIBLE);
		}else{
			tvProgramName.setVisibility(View.GONE);
		}
		if(info.cornerName != null && !info.cornerName.equals("null")){
			tvCornerName.setText(info.cornerName);
			tvCornerName.setContentDescription(Utils.replaceDateDescription(info.cornerName));
			tvCornerName.setSelected(true);
			tvCornerName.setVisibility(View.VISIBLE);
		}else{
			tvCornerName.setVisibility(View.GONE);
		}
		// The title joins fileTitle and headline, e.g. "Ep1" and "News" give "Ep1 - News".
		String play_title = info.fileTitle;
		if(info.headline != null && !info.headline.equals("null")){ play_title += " - " + info.headline; }
		tvFileName.setText(play_title);
		tvFileName.setContentDescription(Utils.replaceDateDescription(play_title));
		
		tvFileName.setSelected(true);
		
		tvOnAir.setText(info.onAirStr);
		tvOnAir.setContentDescription(Utils.replaceDateDescription(info.onAirStr));
		// A new pool is made on each createView; a cached bitmap is shown at once, otherwise it is
		// loaded.
		mBitmapPool = new BitmapPool();
		if(info.imgUrl == null || info.imgUrl.equals("null")){
		}else{
			Bitmap bitmap = mBitmapPool.findBitmapFromPool(info.imgUrl);
			if(bitmap != null){
				ivImage.setImageBitmap(bitmap);
			}else{
				// The earlier request is cancelled first, so only one callback writes into
				// ivImage.
				if(request != null){
					request.cancel();
					request = null;
				}
				request = env.getUIBackend().program_image_loader.addRequest(info.imgUrl, new LoadCallback() {
						@Override public void onError(int error_code){
							request = null;
						}
						@Override public void onDataLoaded(LoadResult result){
							request = null;
							// The pool is trimmed before the new bitmap is saved into it.
							mBitmapPool.dietPool();
							Bitmap bitmap_new = ProgramImageLoader.decode(result);
							if(bitmap_new != null){
								ivImage.setImageBitmap(bitmap_new);
								mBitmapPool.saveBitmapPool(bitmap_new,info.imgUrl);
							}else{
								log.d("image decode failed. %s",result.error);
							}
						}
					});
			}
		}
		// Removing before posting keeps a single loop when createView runs again from
		// onViewStateRestored.
		env.handler.removeCallbacks(mProcUpdateTimeSeekBar);
		env.handler.post(mProcUpdateTimeSeekBar);
	}
	
	@Override public void onResume() {
		Tracker.trackState(this.getClass(),null,null);
		super.onResume();
		// With no play info left, the screen closes instead of starting the volume polling.
		if(env.act.getOndemandPlayInfo() == null){
			closePlayer();
		}else{
			volume_checker.run();
		}
	}
	@Override public void onPause() {
		super.onPause();
		env.handler.removeCallbacks(volume_checker);
	}
	
	/**
	 * Play info and duration are saved only while play info exists; onViewStateRestored rebuilds
	 * the screen from them.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(env.act.getOndemandPlayInfo() != null){
			outState.putSerializable("playinfo", env.act.getOndemandPlayInfo());
			outState.putInt("endtime", mEndTime);
		}
	}

	@Override public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// createView runs a second time here with the saved info, then the saved duration replaces
		// the one it read; a missing key gives 0, which the update loop later corrects.
		if(savedInstanceState != null){
			Serializable info = savedInstanceState.getSerializable("playinfo");
			if(info != null){
				createView((OndemandPlayInfo)info);
			}
			mEndTime = savedInstanceState.getInt("endtime");
			timeSeekBar.setMax(mEndTime / 1000);
		}
	}
	@Override public void onDestroyView() {
		super.onDestroyView();
		if(request != null){
			request.cancel();
			request = null;
		}
		if(mBitmapPool != null){
			mBitmapPool.clearBitmapPool();
		}
		env.handler.removeCallbacks(mProcUpdateTimeSeekBar);
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Back closes the player and always reports the key as handled.
	 */
	@Override public boolean handleBackPressed() {
		closePlayer();
		return true;
	}

	@Override public void onClick(View v) {
		switch(v.getId()){
		default: break;
		// btnBack opens the detail page instead of closing the player.
		case R.id.btnBack:
			env.act.openOndemandDetail();
			break;
		case R.id.ibClosePlayer:
			closePlayer();
			break;
        case R.id.ibShare:
            {
                env.act.getOndemandPlayInfo();
                SocialParams.openShareTarget(this.env);
            }
            break;
		case R.id.ibPlay:
			if(env.act.isPlayingOndemand() == true){
				pauseOndemand();
			}else{
				replayOndemand();
			}
			break;
		case R.id.ibPrev:
			{
				// Moves back 10 s, stopping at 0, e.g. 7000 ms gives -3000, so 0; the bar and text
				// update at once instead of waiting for the next tick.
				int progress = env.act.getOndemandProgress();
				progress = progress - 10000;
				if(progress < 0){ progress = 0; }
				env.act.setOndemandProgress(progress);
				timeSeekBar.setProgress(progress / 1000);
				setTimeSeekText(progress / 1000);
			}
			break;
		case R.id.ibNext:
			{
				int progress = env.act.getOndemandProgress();
				progress = progress + 10000;
				// Moves forward 10 s, stopping at mEndTime and showing the play icon, e.g. 595000
				// with an end of 600000 gives 600000.
				if(progress > mEndTime){
					progress = mEndTime;
					ibPlay.setImageResource(R.drawable.v5_player_play);
					ibPlay.setContentDescription("再生開始");
				}
				env.act.setOndemandProgress(progress);
				timeSeekBar.setProgress(progress / 1000);
				setTimeSeekText(progress / 1000);
			}
			break;
		case R.id.ibMute:
			toggleMute();
			break;
		}
	}

	public void replayOndemand(){
		env.act.replayOndemand();
	}
	public void pauseOndemand(){
		env.act.pauseOndemand("再生を停止します",false);
	}

	private void changePlayerStatus(final OndemandPlayInfo info){
		env.act.runOnUiThread(new Runnable(){
			@Override public void run(){
				String play_title = info.fileTitle;
				if(info.headline != null && !info.headline.equals("null")){ play_title += " - " + info.headline; }
				tvPlayTitle.setText(play_title);
				tvPlayTitle.setContentDescription(Utils.replaceDateDescription(play_title));
				
				tvPlayTitle.setSelected(true);
				
				tvPlayOnAir.setText(info.onAirStr);
				tvPlayOnAir.setContentDescription(Utils.replaceDateDescription(info.onAirStr));
				tvPlayOnAir.setSelected(true);
				if(env.act.isPlayingOndemand() == true){
					ibPlay.setImageResource(R.drawable.btn_pause_large);
					ibPlay.setContentDescription("再生停止");
				}else{
					ibPlay.setImageResource(R.drawable.v5_player_play);
					ibPlay.setContentDescription("再生開始");
				}
			}
		});
	}

	private void closePlayer(){
		env.act.page_pop(3);
	}
	/**
	 * Takes whole seconds; the elapsed time is the input times 1000, and the remaining time is
	 * elapsed minus the end, so it is negative. E.g. 65 with an end of 600000 shows "01:05" and
	 * "-08:55".
	 */
	private void setTimeSeekText(int progress){
		int pastMillis = progress * 1000;
		progress = pastMillis - mEndTime;
		String pastTime = formatTime(pastMillis);
		String remainTime = formatTime(progress);
		tvTimeSeekPastTime.setText(pastTime);
		tvTimeSeekRemainTime.setText(remainTime);
	}

	/**
	 * Minutes are not wrapped at 60, so 3725000 ms formats as "62:05"; a negative input gets a
	 * leading "-".
	 */
	private String formatTime(int millSeconds) {
		boolean isMinus = millSeconds < 0;
		millSeconds = isMinus ? -millSeconds : millSeconds;
		return String.format("%s%02d:%02d",
				isMinus ? "-" : "",
				millSeconds / 60000, // 分
				(millSeconds / 1000) % 60 // 秒
		);
	}

	/**
	 * The next run is posted before the update, so it repeats every 333 ms until onPause removes
	 * it.
	 */
	Runnable volume_checker = new Runnable(){
		@Override public void run(){
			env.handler.postDelayed(volume_checker,333);
			updateVolumeIcon();
		}
	};

	long time_view_created = 0L;
	float volume_before_mute = 0f;
	private static final int MIN_TIME_SEEK_INTERVAL = 1000;
	/**
	 * ratio is the current volume over vol_max. Within 500 ms of a mute, the saved level is kept
	 * even if the volume still reads above zero. After that, any nonzero volume clears it, because
	 * the volume has been raised by other means. The icon shows "off" while a saved level waits or
	 * the volume is 0. The bar is rounded, e.g. a max of 100 and a ratio of 0.333 give 33.
	 */
	private void updateVolumeIcon(){
		int cur_volume = env.act.audio_manager.getStreamVolume( AudioManager.STREAM_MUSIC );
		float ratio = (float)cur_volume / env.act.vol_max;
		if( ratio > 0f && System.currentTimeMillis() - time_last_mute >= TIME_MUTE_BUSY_PROTECT ){
			volume_before_mute = 0f;
		}
		ibMute.setImageResource( (volume_before_mute > 0f || cur_volume==0 ? R.drawable.v5_player_sound_off : R.drawable.v5_player_sound_on ));
		volumeSeekBar.setProgress( (int)( volumeSeekBar.getMax() * ratio + 0.5f ) );
	}
	
	void set_volume( float p ,float max ){
		env.act.set_volume( p, max );
	}

	private static final long TIME_MUTE_BUSY_PROTECT = 500L;
	long time_last_mute;
	/**
	 * If the volume is above zero, this saves the ratio and time and sets the volume to 0. If it
	 * is zero, it restores the saved ratio (0 if none was saved) and clears it.
	 */
	private void toggleMute(){
		
		// TalkBack(タッチ探索)が有効な場合はミュート操作を行わない
		if(UIScaler.isTouchExplorationEnabled(env.context)){
			env.act.tts_speak("TalkBackが有効な場合はミュート操作を行えません");
			return;
		}
		
		float cur_ratio = (float)env.act.audio_manager.getStreamVolume( AudioManager.STREAM_MUSIC ) / env.act.vol_max;
		if( cur_ratio > 0f ){
			time_last_mute = System.currentTimeMillis();
			volume_before_mute = cur_ratio;
			env.act.set_volume( 0f, 1f );
		}else{
			env.act.set_volume( volume_before_mute , 1f );
			volume_before_mute = 0f;
		}
	}

	@Override public String getScreenName() {
		return null;
	}

	@Override
	public void onButton(int resid) {
		OndemandPlayInfo info = env.act.getOndemandPlayInfo();

		SocialParams.openSocialTarget(
			this.env,
			makeShareParam(info),
			getRadiruStation(info.mediaCode),
			null,
			false,
			resid,
			true
			);
	}
	
	@Override public void onDismiss(){
	}
	/**
	 * Uses link when shareUrl is present, otherwise programid from siteId. content joins the
	 * fields that are present with " | ", e.g. a program "A" and on-air "B" with no corner give
	 * the prefix, then "A | B | ", then the fixed suffix.
	 */
	private RadiruProgram makeShareParam( OndemandPlayInfo info ){
		RadiruProgram share = new RadiruProgram();
		if( info.shareUrl == null || info.shareUrl.equals("null")){
			share.programid = info.siteId;
		}else{
			share.link = info.shareUrl;
		}
		share.title = info.programName;
		share.channel  = info.mediaName;
		share.content =
			"【聴き逃し】"
			+ (info.programName == null || info.programName.equals("null") ? "" : info.programName + " | " )
			+ (info.onAirStr == null || info.onAirStr.equals("null") ? "" : info.onAirStr + " | " )
			+ ((info.cornerName == null || info.cornerName.equals("null")) ? "" : info.cornerName + " | " )
			+ "NHKラジオ らじる★らじる "
			;
		return share;
	}
	/**
	 * Codes "05", "06" and "07" select the R1, R2 and FM entries; any other code, or null, gives
	 * null.
	 */
	private RadiruStation getRadiruStation(String mediaCode){
		if(mediaCode != null){
			if(mediaCode.equals("05")){ return RadiruStation.STATION_LIST[RadiruStation.INDEX_R1]; }
			else if(mediaCode.equals("06")) { return RadiruStation.STATION_LIST[RadiruStation.INDEX_R2]; }
			else if(mediaCode.equals("07")) { return RadiruStation.STATION_LIST[RadiruStation.INDEX_FM]; }
		}
		return null;
	}
	
}
