/*
 * Shows the detail page for one radio program: a station-colored title bar, time, title,
 * description, a program image, an optional simulcast banner and buttons to listen, set an alarm,
 * share, open the program site or open a goods link. create packs the program as JSON and the
 * stream as a URI into the arguments, and onViewCreated unpacks them. It then either shows the
 * bundled program at once or fetches its details through the program detail loader, whose callback
 * calls showProgram, which starts the image and banner loads. Layout sizes are recomputed on the
 * handler whenever the root view resizes. While resumed, banner data is re-downloaded on a timer,
 * and a player listener keeps the listen button and buffer indicator current.
 */
package jp.evnedor.netradio;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.HashMap;

import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.RadiruStreamSpec;
import jp.evnedor.netradio.drawable.StateAlphaDrawable;
import jp.evnedor.netradio.helper.SimulBanner;
import jp.evnedor.netradio.helper.SocialParams;
import jp.evnedor.netradio.loader.LoadCallback;
import jp.evnedor.netradio.loader.LoadRequest;
import jp.evnedor.netradio.loader.LoadResult;
import jp.evnedor.netradio.view.BufferTimeIndicator;
import jp.evnedor.netradio.view.CompoundCenteredTextView;
import jp.evnedor.netradio.view.LinearLayoutEx;
import jp.evnedor.netradio.view.OnSizeChangedListener;
import jp.or.evnedor.tracker.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProgramDetail extends RadiruFragmentBase implements View.OnClickListener, DlgShareTargetFragment.Callback
{
	//----------------------------------------
	// instance factory

	public static final String ARG_FROM_PLAYER = "from_player";
	public static final String ARG_PROGRAM = "program";
	public static final String ARG_STREAM_URI = "stream_uri";

	/**
	 * The fragment must be built here, because onViewCreated reads both argument keys. If encoding
	 * the program throws, the program key is simply left out of the bundle and the stream URI is
	 * still stored.
	 */
	public static FragmentProgramDetail create(ActRoot act, boolean from_player, RadiruProgram program, RadiruStreamSpec stream)
	{
		act.captureScreen();
		Bundle arg = new Bundle();
		arg.putBoolean(ARG_FROM_PLAYER, from_player);
		try
		{
			arg.putString(ARG_PROGRAM, program.encode().toString());
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
		}
		arg.putString(ARG_STREAM_URI, stream.encodeUri(act,false,true).toString());
		FragmentProgramDetail fragment = new FragmentProgramDetail();
		fragment.setArguments(arg);
		return fragment;
	}

	@Override public String getScreenName()
	{
		return "番組情報画面";
	}

	@Override public void onResume()
	{
		// Tracking happens before super.onResume so the screen state is recorded first.
		Tracker.trackState(this.getClass(), null, null);
		super.onResume();

		// The play state may have changed while paused, so the listen caption is recomputed on
		// every resume.
		updateListenButton();

		// フッター処理
		env.act.showFooterClose(new Runnable()
		{
			public void run()
			{
				env.act.onBackPressed();
			}
		});

		// With a null override, this returns early when nothing is currently playing.
		showBufferIndicator(null, "resume");

		// Starts the periodic banner refresh; onPause cancels it, so downloads are only scheduled
		// while resumed.
		updateSimulBanner();
	}

	@Override public void onPause()
	{
		super.onPause();

		cancelUpdateSimulBanner();
	}

	//----------------------------------------
	// public methods

	@Override public void onClick(View v)
	{
		// The ids in button_list are wired to this listener in onViewCreated; each case acts only
		// on its own id.
		switch(v.getId())
		{
		case R.id.btnBack:
			env.act.onBackPressed();
			break;

		case R.id.btnNHKText:
			// 購入ボタン
			if(program != null && !TextUtils.isEmpty(program.url_goods))
			{
				HashMap<String,Object> param = new HashMap<String,Object>();
				param.put("url",program.url_goods);
				Tracker.trackCeAction("goods_click","goods_click",param);
				env.act.open_browser(program.url_goods);
			}
			break;

		case R.id.btnShare:
			// シェアボタン
			SocialParams.openShareTarget(env);
			break;

		case R.id.btnListen: // Listenボタン
			env.act.openPlayer(stream, true, false, true);
			break;

		case R.id.btnAlarm:
			// アラームボタン
			openAlarmForm();
			break;

		case R.id.btnSite:
			// 番組サイトボタン
			if(program != null && !TextUtils.isEmpty(program.link))
			{
				HashMap<String,Object> param = new HashMap<String,Object>();
				param.put("url",program.link);
				Tracker.trackCeAction("program_detail_click","program_detail_click",param);
				env.act.open_browser(program.link);
			}
			break;
		}
	}

	//----------------------------------------
	// internal events

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(App1.pl_int(R.layout.frag_program_detail, R.layout.y_frag_program_detail), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Reset on each new view so the first setStationColor call repaints instead of stopping at
		// its equality check.
		last_station_color = -1;
		preferred_image_width = getResources().getDisplayMetrics().widthPixels / 2;
		// Half the screen width at 16:9, rounded; for example 1080 px gives 540 x 304 (540*9/16 =
		// 303.75, +0.5, truncated).
		preferred_image_height = (int)((float)preferred_image_width * 9f / 16f + 0.5f); // 16:9

		buffer_indicator = (BufferTimeIndicator)view.findViewById(R.id.buffer_indicator);
		llTitleBar = view.findViewById(R.id.llTitleBar);
		tvStation = (TextView)view.findViewById(R.id.tvStation);
		tvArea = (TextView)view.findViewById(R.id.tvArea);
		ivProgramImage = (ImageView)view.findViewById(R.id.ivProgramImage);
		ivBannerImage = (ImageView)view.findViewById(R.id.ivBannerImage);
		flProgramOuter = view.findViewById(R.id.flProgramOuter);
		tvError = (TextView)view.findViewById(R.id.tvError);
		llProgramInfo = view.findViewById(R.id.llProgramInfo);
		llDetail = view.findViewById(R.id.llDetail);
		tvProgramTime = (TextView)view.findViewById(R.id.tvProgramTime);
		tvProgramTitle = (TextView)view.findViewById(R.id.tvProgramTitle);
		tvDesc = (TextView)view.findViewById(R.id.tvDesc);
		btnNHKText = (TextView)view.findViewById(R.id.btnNHKText);
		btnListen = (TextView)view.findViewById(R.id.btnListen);
		llShareBar = view.findViewById(R.id.llShareBar);
		btnAlarm = (CompoundCenteredTextView)view.findViewById(R.id.btnAlarm);
		btnShare = (CompoundCenteredTextView)view.findViewById(R.id.btnShare);
		btnSite = (CompoundCenteredTextView)view.findViewById(R.id.btnSite);
		svProgramDetail = view.findViewById(R.id.svProgramDetail);

		// The layout must place buffer_indicator directly inside a LinearLayoutEx, or this cast
		// throws.
		viewRoot = (LinearLayoutEx)((View)buffer_indicator.getParent());

		viewRoot.setOnSizeChangedListener(size_change_listener);
		viewRoot.setDrawCallback(env.act.getCaptureDrawer());
		// Framework ViewGroups skip their own drawing by default, so this is needed for the
		// capture draw callback to run.
		viewRoot.setWillNotDraw(false);

		// Null-checked because an id may be absent from whichever layout was inflated.
		for(int element_id : button_list)
		{
			View button = view.findViewById(element_id);
			if(button != null) button.setOnClickListener(this);
		}

		Bundle arg = getArguments();
		// from_player must be set before showStream, which uses it to hide the listen button.
		from_player = arg.getBoolean(ARG_FROM_PLAYER);
		stream = RadiruStreamSpec.decodeUri(env.context, Uri.parse(arg.getString(ARG_STREAM_URI)), null);
		showStream(stream);

		String program_string = arg.getString(ARG_PROGRAM);
		try
		{
			this.program = RadiruProgram.decode(new JSONObject(program_string));
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
		}

		// 番組情報をロード(プレイヤーから起動された場合、手持ちの番組からのみ詳細を表示)
		if(from_player || TextUtils.isEmpty(this.program.eventid))
		{
			showProgram(this.program);
		}
		else
		{
			loadProgram(this.program.time_start, this.program.eventid);
		}

		// Paired with removeEventListener in onDestroyView.
		env.addEventListener(player_listener);

		setCompoundDrawablesLeft(btnAlarm, "予約", R.drawable.v5_player_icon_yoyaku);
		setCompoundDrawablesLeft(btnShare, "シェア", R.drawable.v5_player_icon_share);
		setCompoundDrawablesLeft(btnSite, "番組サイト", R.drawable.v5_player_icon_bangumi);
		btnSite.setContentDescription("番組サイト(ブラウザで表示します)ボタン");
	}

	/**
	 * Builds a centered caption with a state-dependent icon and text color at 12 dp. The spacing
	 * is 4 dp rounded, e.g. density 2.625 gives 10.5 + 0.5 = 11 px. The content description is the
	 * caption plus "ボタン".
	 */
	void setCompoundDrawablesLeft(final CompoundCenteredTextView textview, String caption, int resid)
	{
		final StateAlphaDrawable d = new StateAlphaDrawable(getResources(), resid);
		final ColorStateList color = ResourcesCompat.getColorStateList(getResources(), R.color.v5_player_share_button_text, getContext().getTheme());
		textview.setText(caption, color, env.dp2px_int(12));
		textview.setImageLeft(d);
		int gap = (int)(getResources().getDisplayMetrics().density * 4 + 0.5f);
		textview.setSpacing(gap);

		textview.setContentDescription(caption+"ボタン");
	}

	@Override
	public void onDestroyView()
	{
		// Cancels all three pending loads so their callbacks do not reach views that are gone; the
		// callbacks also check hasView.
		super.onDestroyView();
		env.removeEventListener(player_listener);
		if(detail_request != null)
		{
			detail_request.cancel();
			detail_request = null;
		}
		if(image_request != null)
		{
			image_request.cancel();
			image_request = null;
		}
		if(banner_image_request != null)
		{
			banner_image_request.cancel();
			banner_image_request = null;
		}
	}

	@Override public void onDestroy()
	{
		super.onDestroy();

		// Drawables are cleared before the bitmaps are recycled, so no ImageView is left pointing
		// at a recycled bitmap.
		if(ivProgramImage != null)
		{
			ivProgramImage.setImageDrawable(null);
		}

		if(ivBannerImage != null)
		{
			ivBannerImage.setImageDrawable(null);
		}

		if(mBitmap != null)
		{
			mBitmap.recycle();
			mBitmap = null;
		}

		if(mBitmapBlur != null)
		{
			mBitmapBlur.recycle();
			mBitmapBlur = null;
		}

		// Detaches each listed button and removes it from its parent, dropping the references back
		// to this fragment.
		if(viewRoot != null)
		{
			for(int element_id : button_list)
			{
				View button = viewRoot.findViewById(element_id);
				if(button != null)
				{
					button.setOnClickListener(null);
					ViewParent parent = button.getParent();
					if(parent instanceof ViewGroup)
					{
						((ViewGroup)parent).removeView(button);
					}
				}
			}
		}
	}

	//----------------------------------------
	// DlgShareTargetFragment.Callback

	@Override public void onButton(int kind)
	{
		// kind is the target picked in the share dialog that SocialParams.openShareTarget opened;
		// the current program, station and area are passed along.
		SocialParams.openSocialTarget(env, program, stream.station, stream.area, true, kind, false);
	}

	@Override public void onDismiss()
	{
	}

	//----------------------------------------
	// internal implementation

	final Runnable proc_size_changed = new Runnable()
	{
		// Sizes are fractions of the root height. For root_h 2000: indicator 17 px, title bar 79
		// px, station text 43 px, bottom margin 28 px.
		@Override
		public void run()
		{
			V5Style.setHeight(buffer_indicator, (int)(root_h * 0.00837521f + 0.5f));

			int h = (int)(root_h * 0.039363485f + 0.5f);
			V5Style.setHeight(llTitleBar, h);
			tvStation.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(h * 0.55f + 0.5f));
			tvArea.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(h * 0.55f + 0.5f));
			int bottom_margin = (int)(root_h * 0.014237856f + 0.5f);
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)llTitleBar.getLayoutParams();
			mlp.bottomMargin = bottom_margin;
			llTitleBar.setLayoutParams(mlp);

			int margin_h;
			int image_w;
			int image_h;

			// Portrait example with root 1080x2000: image_h 593 gives image_w 1054, which exceeds
			// 918 (85%), so the image becomes 918x516 and margin_h is 81.
			if(App1.isPortrait())
			{
				image_h = (int)(root_h * 0.2964824f + 0.5f); // まず番組画像の高さを全体の約30%とする
				image_w = (int)(image_h * (16f / 9f) + 0.5f); // 16:9に合わせて幅を決める
				if(image_w > root_w * 0.85f)
				{
					image_w = (int)(root_w * 0.85f + 0.5f); // 幅が画面幅85%を超えるなら、その幅に合わせて高さを再計算
					image_h = (int)(image_w / (16f / 9f) + 0.5f);
				}

				margin_h = (root_w - image_w) / 2;
			}
			else
			{
				// Landscape example with root_w 2000 and 12 dp = 36 px: 1600 px is split in two,
				// margin_h is 200, image_w = (1600-36)/2 = 782, and image_h is 440.
				image_w = (int)(root_w * 0.8f + 0.5f); // 画面幅の80%を番組画像と広告画像で等分する
				margin_h = (root_w - image_w) / 2;
				image_w = (image_w - env.dp2px_int(12)) / 2;
				image_h = (int)(image_w / (16f / 9f) + 0.5f); // 16:9に合わせて高さを決める
			}

			V5Style.setWH(ivProgramImage, image_w, image_h);
			llProgramInfo.setPadding(margin_h, 0, margin_h, 0);

			// The detail block is only padded in portrait; in landscape its padding is left as it
			// is.
			if(App1.isPortrait())
			{
				llDetail.setPadding(margin_h, 0, margin_h, 0);
			}
		}
	};

	/**
	 * Last root size reported by the listener, read later by proc_size_changed.
	 */
	int root_w;
	int root_h;
	private OnSizeChangedListener size_change_listener = new OnSizeChangedListener()
	{
		@Override
		public void onSizeChanged(View view, int w, int h, int oldw, int oldh)
		{
			root_w = w;
			root_h = h;

			// Posted rather than run inline so the height and padding changes happen after the
			// current layout pass. Every queued run reads the latest root_w and root_h.
			env.handler.post(proc_size_changed);
		}
	};

	private void setStationColor(int stationIndex1based, RadiruArea area)
	{
		// The area name is always refreshed; everything below is skipped when the station is
		// unchanged.
		tvArea.setText(area.name);

		if(stationIndex1based == last_station_color) return;
		last_station_color = stationIndex1based;

		if(stationIndex1based > 0)
		{
			RadiruStation station = RadiruStation.get(stationIndex1based - 1);
			tvStation.setText(station.name);
			tvStation.setContentDescription(station.name_read);
		}

		// Most color arrays are indexed by the 1-based station value, but
		// program_list_item_text_current below uses stationIndex1based-1.
		tvStation.setBackgroundColor(V5Style.station_color_normal[stationIndex1based]);
		tvArea.setBackgroundColor(V5Style.station_color_dark[stationIndex1based]);
		tvProgramTime.setTextColor(V5Style.program_list_item_text_current[stationIndex1based-1]);
		btnNHKText.setTextColor(V5Style.station_color_text[stationIndex1based]);

		buffer_indicator.setColor(
			V5Style.station_color_light[stationIndex1based],
			V5Style.station_color_dark[stationIndex1based],
			buffer_indicator_callback
		);
	}

	final BufferTimeIndicator.Callback buffer_indicator_callback = new BufferTimeIndicator.Callback()
	{
		@Override public boolean allowAnimation()
		{
			return true;
		}
	};

	void showBufferIndicator(RadiruStreamSpec streamOverride, String from)
	{
		try
		{
			log.d("showBufferIndicator from %s",from);

			PlayStatus ps = getEnv().getPlayStatus();
			// Only when no override is given does a missing current stream end the update early.
			// The colors always come from ps.last_spec, not from the override.
			if(streamOverride == null && ps.getStreamSpec(env.context) == null)
			{
				log.e("showBufferIndicator: missing playing stream.");
				return;
			}

			int station_index1based = ps.last_spec.station_index + 1;

			buffer_indicator.setColor(
					V5Style.station_color_light[station_index1based],
					V5Style.station_color_dark[station_index1based],
					buffer_indicator_callback
			);

			// Not playing, an underrun, or a non-positive buffer_max all show an empty bar. The
			// last check also keeps the division below from dividing by zero.
			if(ps.is_playing == false)
			{
				buffer_indicator.setBufferTime(0);
			}
			else if(ps.buffer_underrun)
			{
				buffer_indicator.setBufferTime(0);
			}
			else if(ps.buffer_max <= 0)
			{
				buffer_indicator.setBufferTime(0);
			}
			else
			{
				// Fraction of the buffer that is filled, e.g. 3000 of 12000 gives 0.25.
				buffer_indicator.setBufferTime((float)ps.buffer_current / (float)ps.buffer_max);
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	private void showStream(RadiruStreamSpec stream)
	{
		RadiruArea area = stream.area;
		// Station indexes are converted to the 1-based form that setStationColor expects.
		setStationColor(stream.station.index + 1, area);
		btnListen.setVisibility(from_player ? View.INVISIBLE : View.VISIBLE);
	}

	private void updateListenButton()
	{
		PlayStatus ps = env.getPlayStatus();
		long pseudo_time = ps.getPseudoTime();
		// On air means this exact stream is playing and the player time lies in [time_start,
		// time_end). A program running 10:00 to 10:30 is no longer on air at exactly 10:30.
		boolean on_air = ps.is_playing && stream.equalsStream(ps.getStreamSpec(env.context)) && program != null && pseudo_time >= program.time_start && pseudo_time < program.time_end;
		btnListen.setText(stream.station.getListenButtonCaption(stream.area, on_air));
		btnListen.setContentDescription(stream.station.getListenButtonCaptionRead(stream.area, on_air));
	}

	/**
	 * アラームフォームを開く
	 */
	private void openAlarmForm()
	{
		// Needs both a stream and a program, because the alarm form is keyed by area, station,
		// start time and title.
		if(stream == null)
		{
			log.d("openAlarmForm: missing stream");
			return;
		}

		if(this.program == null)
		{
			log.d("openAlarmForm: missing program");
			return;
		}
		env.act.page_push(FragmentAlarmForm.create(stream.area.id, stream.station.index, program.time_start, program.title));
	}

	private Runnable getSimulBannerRunnable = new Runnable()
	{
		public void run()
		{
			// On success, the redraw and the next fetch are scheduled. On error, any pending
			// refresh is cancelled, so refreshing stops until updateSimulBanner is called again,
			// for example on the next resume.
			SimulBanner.downloadSimulBannerData(getContext(), new SimulBanner.Callback()
			{
				@Override
				public void onSuccess()
				{
					// Called on the download thread: the redraw and the next fetch run on the UI
					// thread, and only while resumed.
					env.handler.post(new Runnable()
					{
						public void run()
						{
							if(!isResumed()) return;
							// Re-running showProgram looks up the banner for program.id again with
							// the freshly downloaded data.
							showProgram(program);
							updateSimulBanner();
						}
					});
				}

				@Override
				public void onError()
				{
					cancelUpdateSimulBanner();
				}
			});
		}
	};

	private void updateSimulBanner()
	{
		// Cancelling first keeps at most one pending refresh in the handler queue.
		cancelUpdateSimulBanner();

		long interval = SimulBanner.getInterval(getContext());
		env.handler.postDelayed(getSimulBannerRunnable, interval);
	}

	private void cancelUpdateSimulBanner()
	{
		env.handler.removeCallbacks(getSimulBannerRunnable);
	}

	private void loadProgram(long time, String eventid)
	{
		// Shows the loading state, so the images are blanked and share and alarm are disabled
		// until a result arrives.
		showProgramError(true, "読み込み中");
		if(detail_request != null)
		{
			// A previous detail request is cancelled through the loader before the new one is
			// added.
			env.getUIBackend().program_detail_loader.cancelRequest(detail_request);
			detail_request = null;
		}
		detail_request = env.getUIBackend().program_detail_loader.addRequest(stream.area, stream.station, time, eventid, detail_callback);
	}

	private LoadCallback detail_callback = new LoadCallback()
	{
		@Override public void onError(int error_id)
		{
			// Callbacks may arrive after the view is destroyed; hasView stops them from touching
			// released widgets.
			if(!hasView) return;
			showProgramError(false, "読み込みエラー");
		}

		@Override public void onDataLoaded(LoadResult result)
		{
			if(!hasView) return;
			RadiruProgram program2 = (RadiruProgram)result.data;
			// A null result is treated the same as a load error.
			if(program2 == null)
			{
				showProgramError(false, "読み込みエラー");
			}
			else
			{
				showProgram(program2);
			}
		}
	};

	/**
	 * A solid color placeholder, shared by all instances, shown once a load has failed.
	 */
	static final ColorDrawable program_image_empty = new ColorDrawable(0xff292929);

	private void showProgramError(boolean loading, String message)
	{
		llProgramInfo.setVisibility(View.GONE);
		tvError.setVisibility(View.VISIBLE);
		if(llDetail2 != null)
		{
			llDetail2.setVisibility(View.GONE);
		}
		if(tvError2 != null)
		{
			tvError2.setVisibility(View.VISIBLE);
		}
		tvError.setText(message);
		if(tvError2 != null)
		{
			tvError2.setText("");
		}
		btnShare.setEnabled(false);
		btnAlarm.setEnabled(false);
		btnSite.setVisibility(View.GONE);
		btnNHKText.setVisibility(View.GONE);
		// While loading, the images are blank; after an error, the solid placeholder is shown.
		ivProgramImage.setImageDrawable(loading ? null : program_image_empty);
		ivBannerImage.setImageDrawable(loading ? null : program_image_empty);
	}

	/**
	 * Width used to pick a fallback image when the ImageView has not been measured yet. It is
	 * replaced by the measured width once that width is known.
	 */
	int program_image_width = 1280;

	private void showProgram(final RadiruProgram program)
	{
		this.program = program;
		tvError.setVisibility(View.GONE);
		if(tvError2 != null)
		{
			tvError2.setVisibility(View.GONE);
		}
		llProgramInfo.setVisibility(View.VISIBLE);
		if(llDetail2 != null)
		{
			llDetail2.setVisibility(View.VISIBLE);
		}

		RadiruProgram.TimeRangeStrings tr = RadiruProgram.formatTimeRange(program.time_start, program.time_end, RadiruProgram.FORMAT_OMIT_END_AMPM | RadiruProgram.FORMAT_WITH_WEEKDAY);
		if(from_player)
		{
			// Opened from the player, the date is omitted. Minutes use integer division, so
			// 1,800,000 ms prints as 30 and 89,999 ms as 1.
			tvProgramTime.setText(String.format("%s - %s（%s分）", tr.timeStart, tr.timeEnd, Math.round((program.time_end - program.time_start) / 1000L / 60L)));
		}
		else
		{
			tvProgramTime.setText(String.format("%s %s - %s（%s分）", tr.date, tr.timeStart, tr.timeEnd, Math.round((program.time_end - program.time_start) / 1000L / 60L)));
		}

		if(program.isRebroad())
		{
			tvProgramTitle.setText("(再) " + program.title);
		}
		else
		{
			tvProgramTitle.setText(program.title);
		}
		tvDesc.setText(program.getContent(env.act));

		boolean is_filler = program.isFiller();
		// Filler programs keep both buttons visible but disabled.
		btnShare.setEnabled(!is_filler);
		btnAlarm.setEnabled(!is_filler);
		btnSite.setVisibility(TextUtils.isEmpty(program.link) ? View.GONE : View.VISIBLE);
		btnNHKText.setVisibility(TextUtils.isEmpty(program.url_goods) ? View.GONE : View.VISIBLE);

		// Any earlier image request is cancelled, so only the latest program's image callback can
		// set the picture.
		if(image_request != null)
		{
			image_request.cancel();
			image_request = null;
		}
		if(!TextUtils.isEmpty(program.url_programimage))
		{
			image_request = env.getUIBackend().program_image_loader.addRequest(program.url_programimage, image_callback);
		}
		else
		{
			showFallbackImage();
		}

		if(banner_image_request != null)
		{
			banner_image_request.cancel();
			banner_image_request = null;
		}
		SimulBanner bannerData = SimulBanner.getSimulBanner(env.context, program.id);
		// Without banner data for this program, the banner view keeps whatever it showed before.
		if(bannerData == null)
		{
			if(banner_image_request != null)
			{
				banner_image_request.cancel();
				banner_image_request = null;
			}
		}
		else
		{
			ivBannerImage.setImageDrawable(null);

			// The view is cleared first (above), so recycling the old banner bitmap here leaves
			// nothing drawing it.
			if(mBannerBitmap != null)
			{
				mBannerBitmap.recycle();
				mBannerBitmap = null;
			}

			ivBannerImage.setContentDescription(bannerData.getAlt() + " ブラウザで表示します");
			ivBannerImage.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					env.act.open_browser(bannerData.getLink());
				}
			});

			// Banners are fetched through the same loader as program images but report to their
			// own callback.
			banner_image_request = env.getUIBackend().program_image_loader.addRequest(bannerData.getBanner(), banner_image_callback);
		}
	}

	final LoadCallback image_callback = new LoadCallback()
	{
		@Override
		public void onError(int error_id)
		{
			if(!hasView) return;
			log.d("onDataLoaded: load thread cancelled.");
			showFallbackImage();
		}

		@Override
		public void onDataLoaded(LoadResult result)
		{
			if(!hasView) return; // 破棄後のコールバックは無視

			// The loader delivers a downloaded file, or null on failure, which falls back to the
			// station image.
			File file = (File)result.data;
			if(file == null)
			{
				log.d("onDataLoaded: load error.");
				showFallbackImage();
			}
			else
			{
				showProgramImage(file);
			}
		}
	};

	final LoadCallback banner_image_callback = new LoadCallback()
	{
		@Override
		public void onError(int error_id)
		{
			if(!hasView) return;
			log.d("onDataLoaded: load thread cancelled.");
			showBannerFallbackImage();
		}

		@Override
		public void onDataLoaded(LoadResult result)
		{
			if(!hasView) return; // 破棄後のコールバックは無視

			File file = (File)result.data;
			if(file == null)
			{
				log.d("onDataLoaded: load error.");
				showBannerFallbackImage();
			}
			else
			{
				showBannerImage(file);
			}
		}
	};

	void showFallbackImage()
	{
		int w = ivProgramImage.getWidth();
		// A width of 0 means not yet laid out, so the last known width is kept.
		if(w > 0) program_image_width = w;
		// The fallback resource is chosen from the station index and that width.
		int resid = ActRoot.getProgramFallbackImageId(stream.station.index,program_image_width);
		Drawable d = ContextCompat.getDrawable(getContext(), resid);
		ivProgramImage.setImageDrawable(d);
	}

	void showBannerFallbackImage()
	{
		// Hiding is the whole fallback for banners; showBannerImage makes the view visible again.
		ivBannerImage.setVisibility(View.GONE);
	}

	private void showProgramImage(File file)
	{
		Bitmap new_image = BitmapFactory.decodeFile(file.getAbsolutePath());
		if(new_image == null)
		{
			log.d("showProgramImage: decode failed.");
			showFallbackImage();
			return;
		}

		Bitmap old_image = mBitmap;

		// The new bitmap is set on the view before the old one is recycled, so the view never
		// draws a recycled bitmap.
		ivProgramImage.setImageBitmap(new_image);

		mBitmap = new_image;

		if(old_image != null)
		{
			// 古いビットマップを開放する。
			old_image.recycle();
		}
	}

	private void showBannerImage(File file)
	{
		Bitmap new_image = BitmapFactory.decodeFile(file.getAbsolutePath());
		if(new_image == null)
		{
			log.d("showProgramImage: decode failed.");
			showBannerFallbackImage();
			return;
		}

		Bitmap old_image = mBannerBitmap;

		// Visibility is restored because an earlier failure may have hidden the view.
		ivBannerImage.setVisibility(View.VISIBLE);
		ivBannerImage.setImageBitmap(new_image);

		mBannerBitmap = new_image;

		if(old_image != null)
		{
			// 古いビットマップを開放する。
			old_image.recycle();
		}
	}

	private final RadiruFragmentEnv.Callback player_listener = new RadiruFragmentEnv.Callback()
	{
		@Override
		public void onEvent(int what)
		{
		}

		@Override
		public void onPlayStatusChanged(PlayStatus ps, boolean is_live_stream_changed)
		{
			// Each play status change refreshes the caption and redraws the buffer bar, using the
			// stream from the new status as the override.
			updateListenButton();

			showBufferIndicator(ps.getStreamSpec(env.context), "onPlayStatusChanged");
		}
	};

	/**
	 * from_player, program and stream are restored from the arguments in onViewCreated. program is
	 * replaced whenever showProgram runs.
	 */
	boolean from_player;
	RadiruProgram program;
	RadiruStreamSpec stream;

	CompoundCenteredTextView btnAlarm;
	CompoundCenteredTextView btnShare;
	CompoundCenteredTextView btnSite;
	TextView btnNHKText;

	View llTitleBar;
	TextView tvStation;
	TextView tvArea;
	BufferTimeIndicator buffer_indicator;
	ImageView ivProgramImage;
	ImageView ivBannerImage;
	View flProgramOuter;
	TextView tvError;
	View llProgramInfo;
	View llDetail;
	TextView tvProgramTime;
	TextView tvProgramTitle;
	TextView tvDesc;
	View llDetail2;
	TextView tvError2;
	/**
	 * The 1-based station value last painted, which lets setStationColor skip repeated recoloring.
	 */
	int last_station_color = -1;
	/**
	 * Pending loader requests; each is cancelled before being replaced and when the view is
	 * destroyed.
	 */
	LoadRequest detail_request;
	LoadRequest image_request;
	LoadRequest banner_image_request;
	Bitmap mBitmap;
	Bitmap mBitmapBlur;
	Bitmap mBannerBitmap;

	LinearLayoutEx viewRoot;
	int preferred_image_width;
	int preferred_image_height;
	TextView btnListen;
	View llShareBar;
	View svProgramDetail;

	/**
	 * Buttons that get this fragment as click listener in onViewCreated and are detached again in
	 * onDestroy.
	 */
	static final int[] button_list = {
		R.id.btnAlarm,
		R.id.btnShare,
		R.id.btnSite,
		R.id.btnListen,
		R.id.btnNHKText,
	};
}
