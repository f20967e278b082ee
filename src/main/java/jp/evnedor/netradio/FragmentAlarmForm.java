/*
 * Implements the screen for creating or editing one alarm reservation. It starts either from area,
 * station, time and title arguments for a new alarm, or from a content URI that loads an existing
 * AlarmData row. Form values live in the state_* fields. onCreate fills them from saved state or
 * from the arguments, onViewStateRestored pushes them into the views, and onSaveInstanceState
 * writes the views back into a Bundle. save reads the views directly, validates them and stores a
 * row. The channel choices come from stream_list, which state_stream_index indexes, while a
 * MediaPlayer previews the chosen alarm sound and the repeat choice slides between a weekday panel
 * and a date panel.
 */
package jp.evnedor.netradio;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.galdenia.util.LogCategory;
import jp.galdenia.util.UIUtil;
import jp.galdenia.view.ViewGroupTraverser;
import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.RadiruStreamSpec;
import jp.or.evnedor.tracker.Tracker;

public class FragmentAlarmForm extends RadiruFragmentBase
	implements RadiruFragmentEnv.Callback , View.OnClickListener ,CompoundButton.OnCheckedChangeListener
{
	/**
	 * Background color given to the vibration radio group when the device reports that it has no
	 * vibrator; the vibration buttons are disabled at the same time.
	 */
	static final int row_color_disabled = 0xffcccccc;

	static final LogCategory log = new LogCategory("AlarmFormHelper");

	/**
	 * The ARG2 keys are filled by the four-argument create for a new alarm. Throughout the class,
	 * the presence of ARG3_CONTENT_URL is what separates editing from creating.
	 */
	static final String ARG2_AREA_ID = "area_id";
	static final String ARG2_STATION_INDEX = "station_index";
	static final String ARG2_TIME = "time";
	static final String ARG2_TITLE = "title";
	static final String ARG3_CONTENT_URL = "content_url";

	/**
	 * Preference key. Once it is true, show_description returns without opening the dialog.
	 */
	static final String KEY_HIDE_ALARM_DESC = "hide_alarm_description";

	/**
	 * Each STATE key pairs with one state_* field; onSaveInstanceState writes these keys and
	 * onCreate reads them back.
	 */
	static final String STATE_TITLE = "title";
	static final String STATE_STREAM_INDEX = "stream_index";
	static final String STATE_REPEAT = "repeat";
	static final String STATE_DOW = "dow";
	static final String STATE_DATE = "date";
	static final String STATE_HOUR = "hour";
	static final String STATE_MINUTE = "minute";
	static final String STATE_TIMING_INDEX = "timing_index";
	static final String STATE_SOUND_INDEX = "sound_index";
	static final String STATE_VIBRATION = "vibration";
	static final String STATE_AUTO_PLAY = "auto_play";
	static final String STATE_RENDER_ERROR = "render_error";

	/**
	 * Checkbox ids for the seven weekdays. Index i matches bit 1<<i of the week mask built in
	 * save, and state_dow[i]. initializeFromParameter maps index 0 to Calendar.SUNDAY.
	 */
	static final int[] week_id = {
		R.id.cbWeek0, R.id.cbWeek1, R.id.cbWeek2, R.id.cbWeek3 ,
		R.id.cbWeek4, R.id.cbWeek5, R.id.cbWeek6
	};
	/**
	 * Captures three digit runs separated by any non-digits, read as year, month and day. For
	 * example, "a1b22c333" yields 1, 22 and 333.
	 */
	static final Pattern reYMD = Pattern.compile("(\\d+)\\D+(\\d+)\\D+(\\d+)");
	/**
	 * get_number strips the non-digits, so "15分前" becomes 15. That number is stored as the row's
	 * prior value and matched back to a spinner index by getIndexMatchCaptionNumber.
	 */
	static final String[] timing_caption_list = {
		"5分前", "10分前", "15分前", "30分前"
	};
	
	/**
	 * One Random shared by all instances; save draws row.noise from it as a value in the range 0
	 * to Integer.MAX_VALUE - 1.
	 */
	static final Random noise_seed = new Random();

	/**
	 * Used to edit an existing alarm. The URL is later parsed to load the row in
	 * initializeFromContent, to get the row id in save, and to delete the row in openDeleteDialog.
	 */
	public static RadiruFragmentBase create(String content_url){
		Bundle bundle = new Bundle();
		bundle.putString(ARG3_CONTENT_URL, content_url);
		FragmentAlarmForm f = new FragmentAlarmForm();
		f.setArguments(bundle);
		return f;
	}

	/**
	 * Used to create a new alarm. A missing time is read back as -1, and then
	 * initializeFromParameter leaves hour, minute, date and weekdays unset.
	 */
	public static RadiruFragmentBase create(
		String area_id
		, int station_index 
		, long time
		, String title
	){
		Bundle bundle = new Bundle();
		bundle.putString(ARG2_AREA_ID, area_id);
		bundle.putInt(ARG2_STATION_INDEX, station_index);
		bundle.putLong(ARG2_TIME, time);
		bundle.putString(ARG2_TITLE, title);
		FragmentAlarmForm f = new FragmentAlarmForm();
		f.setArguments(bundle);
		return f;
	}

	/**
	 * The sound spinner ignores selections made within 1000 ms of this time, so selections applied
	 * while state is restored do not play a preview. It is reset on each resume event.
	 */
	long last_resume_time = System.currentTimeMillis();
	/**
	 * Set only in onViewStateRestored and never cleared, so every resume event calls
	 * show_description again. Only the preference check inside show_description stops the dialog
	 * from repeating.
	 */
	boolean bWillShowDescription;
	/**
	 * Preview player, created in onViewCreated, reset on the fragment pause event, and released
	 * and nulled in onDestroy.
	 */
	MediaPlayer mp;
	
	/////////////////////////////////////////////////////////////////////
	// Misc
	
	@Override public void onPlayStatusChanged(PlayStatus status,boolean bKeyDown) {
	}

	@Override public String getScreenName(){
		return "予約編集画面";
	}
	
	/**
	 * Sends the screen-state event to the tracker before the superclass resumes, then hides the
	 * host activity's footer.
	 */
	@Override public void onResume(){
		Tracker.trackState(getClass(), null, null);
		super.onResume();
		env.act.hideFooter();
	}
	
	@Override public void onPause(){
		hideKeyboard(etTitle);
		super.onPause();
	}
	
	/**
	 * Always consumes the back press. Leaving goes through openDiscardDialog, which pops at once
	 * for a new alarm and asks for confirmation when editing.
	 */
	@Override public boolean handleBackPressed(){
		hideKeyboard(etTitle);
		openDiscardDialog();
		return true;
	}
	
	/**
	 * Each branch first hides the keyboard opened for etTitle, then opens the matching dialog or
	 * action.
	 */
	@Override public void onClick(View view) {
		switch(view.getId()){
		case R.id.btnDate:
			hideKeyboard(etTitle);
			openDatePicker();
			break;

		case R.id.btnStreamSpec:
			hideKeyboard(etTitle);
			openStreamDialog();
			break;

		case R.id.btnDelete:
			hideKeyboard(etTitle);
			openDeleteDialog();
			break;

		case R.id.btnSave:
			hideKeyboard(etTitle);
			save();
			break;

		// The Cancel and Back buttons share the discard path, so their confirmation behavior is
		// the same as the system back key.
		case R.id.btnCancel:
		case R.id.btnBack:
			hideKeyboard(etTitle);
			openDiscardDialog();
			break;
		}
	}

	/**
	 * Only rbRepeatOn has a listener. Because the radio group unchecks it when Off is chosen, both
	 * directions arrive here. Animation is used only once the fragment is resumed, so the
	 * setChecked calls made during restore switch panels instantly.
	 */
	@Override public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
		switch(buttonView.getId()){
		case R.id.rbRepeatOn:
			switchDowDate(isChecked,isResumed() );
			break;
		}
	}

	/**
	 * Events come from env once this fragment registers in onViewCreated. A pause stops any
	 * preview; a resume records the time for the 1000 ms preview guard and may reopen the
	 * description dialog.
	 */
	@Override public void onEvent(int event) {
		switch(event){
		case RadiruFragmentEnv.EVENT_FRAGMENT_PAUSE:
			mp.reset();
			break;
		case RadiruFragmentEnv.EVENT_FRAGMENT_RESUME:
			last_resume_time = System.currentTimeMillis();
			if( bWillShowDescription ) show_description();
			break;
		}
	}
	
	/////////////////////////////////////////////////////////////////////
	// 初期化

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Recreation path. Fields come from the Bundle and the content row is not reloaded, so
		// edits survive recreation. A key that was never written reads back as null, 0 or false.
		if( savedInstanceState != null ){
			
			state_title         = savedInstanceState.getString(STATE_TITLE);
			state_stream_index  = savedInstanceState.getInt(STATE_STREAM_INDEX);
			state_repeat        = savedInstanceState.getBoolean(STATE_REPEAT);
			state_dow           = savedInstanceState.getBooleanArray(STATE_DOW);
			state_date          = savedInstanceState.getString(STATE_DATE);
			state_hour          = savedInstanceState.getInt(STATE_HOUR);
			state_minute        = savedInstanceState.getInt(STATE_MINUTE);
			state_timing_index  = savedInstanceState.getInt(STATE_TIMING_INDEX);
			state_sound_index   = savedInstanceState.getInt(STATE_SOUND_INDEX);
			state_vibration     = savedInstanceState.getBoolean(STATE_VIBRATION);
			state_auto_play     = savedInstanceState.getBoolean(STATE_AUTO_PLAY);
			state_render_error  = savedInstanceState.getBoolean(STATE_RENDER_ERROR);
			
		}else{

			// First creation: the presence of a content URL decides between loading a stored alarm
			// and building defaults from the arguments.
			Bundle bundle = getArguments();
			String content_url = bundle.getString(ARG3_CONTENT_URL);
			if(content_url != null){
				initializeFromContent(Uri.parse(content_url));
			}else{
				initializeFromParameter(bundle);
			}
		}
	}
	
	/**
	 * Writes nothing until onViewCreated has filled cbWeek. Each value prefers the live view and
	 * falls back to its state_* field. state_stream_index is always taken from the field, because
	 * the channel dialog updates it directly.
	 */
	@Override
	public void onSaveInstanceState(Bundle outstate){
		super.onSaveInstanceState(outstate);
		if( cbWeek[0] != null ){
			// The existing array is reused when there is one, and is overwritten with the current
			// checkbox states before being stored.
			if( state_dow == null ) state_dow = new boolean[7];
			for(int i = 0 ; i < 7 ;++i){
				state_dow[i] = cbWeek[i].isChecked();
			}
			outstate.putString( 
				STATE_TITLE
				, etTitle != null ? etTitle.getText().toString() : state_title
			);
			outstate.putInt( STATE_STREAM_INDEX, state_stream_index);
			outstate.putBoolean( STATE_REPEAT
				, rbRepeatOn != null ? rbRepeatOn.isChecked() : state_repeat
			);
			outstate.putBooleanArray(STATE_DOW,state_dow);
			outstate.putString( STATE_DATE , btnDate != null ? btnDate.getText().toString() : state_date);
			outstate.putInt( STATE_HOUR , spHour != null ? spHour.getSelectedItemPosition() : state_hour );
			outstate.putInt( STATE_MINUTE , spMinute != null ? spMinute.getSelectedItemPosition() : state_minute );
			outstate.putInt( STATE_TIMING_INDEX 
				, spNotificationTiming != null ? spNotificationTiming.getSelectedItemPosition() : state_timing_index
			);
			outstate.putInt( STATE_SOUND_INDEX 
				, spNotificationSound != null ? spNotificationSound.getSelectedItemPosition() : state_sound_index
			);
			outstate.putBoolean(STATE_VIBRATION 
				, rbVibeOn != null ? rbVibeOn.isChecked() : state_vibration
			);
			outstate.putBoolean(STATE_AUTO_PLAY 
				, rbAutoPlayOn != null ? rbAutoPlayOn.isChecked() : state_auto_play
			);
			outstate.putBoolean( STATE_RENDER_ERROR , state_render_error );
		}
	}
	
	/**
	 * Returns the first argument that is neither null nor empty. Because TextUtils.isEmpty is true
	 * for "", it returns null when every argument is null or empty.
	 */
	String firstNonEmpty(String...v_list){
		for(String v : v_list ){
			if(TextUtils.isEmpty(v) ) continue;
			return v;
		}
		return null;
	}

	/**
	 * Returns the index of the first spec that matches the area and station, or 0 when none
	 * matches. Any exception during the search is printed and also gives 0.
	 */
	int findStreamIndex(ArrayList<RadiruStreamSpec> stream_list,int station_index,String area_id){
		try{
			int dst_idx = 0;
			for(int i = 0 , ie = stream_list.size() ; i < ie ; ++ i ){
				RadiruStreamSpec spec = stream_list.get(i);
				if( spec.equalsAreaStation(area_id,station_index) ){
					dst_idx = i;
					break;
				}
			}
			return dst_idx;
		}catch(Throwable ex){
			ex.printStackTrace();
			return 0;
		}
	}

	boolean state_render_error;
	ArrayList<RadiruStreamSpec> stream_list;
	String state_title;
	int state_stream_index;
	boolean state_repeat;
	String state_date;
	int state_hour;
	int state_minute;
	int state_timing_index;
	int state_sound_index ;
	boolean state_vibration;
	boolean state_auto_play;
	boolean[] state_dow;

	/**
	 * Defaults for a new alarm: the first timing caption, repeat on, vibration off, auto-play on.
	 * state_sound_index is left at its field value, which is 0 on a fresh instance.
	 */
	void initializeFromParameter(Bundle bundle){

		// タイトルと放送局
		state_title = firstNonEmpty( bundle.getString(ARG2_TITLE ) , "" );
		int station_index = bundle.getInt(ARG2_STATION_INDEX,0);
		String area_id = bundle.getString(ARG2_AREA_ID);
		// The index is computed against a list built here, while onViewCreated builds stream_list
		// again later. The index stays valid because both lists come from makeStreamList in the
		// same order.
		state_stream_index = findStreamIndex( makeStreamList(), station_index,area_id);

		// 日付
		long time = bundle.getLong(ARG2_TIME,-1L);
		// -1 is the default read when no time argument was given. In that case hour and minute
		// keep their defaults, and state_date and state_dow stay null.
		if( time != -1L ){
			Calendar cast = Calendar.getInstance(App1.timezone);
			cast.setTimeInMillis(time);
			state_hour   = cast.get(Calendar.HOUR_OF_DAY);
			state_minute = cast.get(Calendar.MINUTE);
			// Calendar.MONTH counts from 0 and JANUARY is 0, so the month passed on runs from 1 to
			// 12, which matches what parseDateButton and save expect.
			state_date   = formatDateButton( 
				cast.get(Calendar.YEAR)
				, cast.get(Calendar.MONTH) - Calendar.JANUARY + 1
				, cast.get(Calendar.DAY_OF_MONTH)
			);
			// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), and index i is checked only when
			// it equals i + SUNDAY. For example, TUESDAY (3) checks index 2 alone.
			int week_index = cast.get(Calendar.DAY_OF_WEEK);
			state_dow = new boolean[7];
			for(int i = 0;i < state_dow.length;++i){
				state_dow[i] = (week_index == (i + Calendar.SUNDAY) );
			}
		}
		state_timing_index = 0;
		state_repeat    = true;
		state_vibration = false;
		state_auto_play = true;
		state_render_error = false;
	}

	/**
	 * A missing row sets state_render_error, which onViewStateRestored turns into an error toast
	 * and a page pop. This method and formatDateButton both use env, so env must already be usable
	 * during onCreate.
	 */
	void initializeFromContent(Uri content_url){
		log.d("initializeFromContent uri=%s",content_url);
		AlarmData row = AlarmData.loadItem(env.act.getContentResolver(), content_url );
		if(row == null ){
			state_render_error = true;
			return;
		}

		// title
		state_title = firstNonEmpty( row.title, "" );

		// 放送局
		state_stream_index = 0;
		// Any exception while finding the station or scanning the list is printed and leaves the
		// first channel, index 0, selected.
		try{
			int station_index = RadiruStation.findFromAlarmID(row.station_id).index;
			String area_id = row.area_id;
			// Also assigns stream_list here, although onViewCreated replaces it before the views
			// use it.
			stream_list = makeStreamList();
			for(int i = 0 , ie = stream_list.size() ; i < ie ; ++ i ){
				RadiruStreamSpec spec = stream_list.get(i);
				if( spec.equalsAreaStation(area_id,station_index) ){
					state_stream_index = i;
					break;
				}
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}

		// 時分
		state_hour   = row.hour;
		state_minute = row.minute;

		// 日付
		state_date = formatDateButton( row.year , row.month , row.day );
		
		// 曜日
		state_dow = new boolean[7];
		// isWeekChecked(i) is read in the same index order as week_id and the bit order used in
		// save.
		for(int i = 0 ; i < 7 ; ++i ){
			state_dow[i] = row.isWeekChecked(i);
		}

		// 繰り返し
		state_repeat = (row.repeat==1);
		state_auto_play = (row.autoplay == 1);

		// バイブとアラーム音
		state_vibration = false;
		state_sound_index = 0;
		// save writes the sound as the sound name, optionally followed by "/vibe". Part 0 is
		// looked up in SoundName.LIST, and any second part turns vibration on. For example,
		// "X/vibe" splits into 2 parts, giving vibration true.
		if(row.sound != null ){
			String[] sound_parts = row.sound.split("/");
			if( sound_parts.length >= 1 ){
				state_sound_index = getSoundIndex(sound_parts[0],0);
			}
			state_vibration = ( sound_parts.length >= 2 );
		}
		
		// 事前通知タイミング
		state_timing_index = getIndexMatchCaptionNumber(timing_caption_list,row.prior,0);
		state_render_error = false;
	}

	/////////////////////////////////////////////////////////////////////
	// UI constructor

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		return inflater.inflate(App1.pl_int(R.layout.frag_alarm_form,R.layout.y_frag_alarm_form), container, false);
	}

	EditText etTitle;
	Button btnStreamSpec;
	RadioGroup rgRepeat;
	RadioButton rbRepeatOff;
	RadioButton rbRepeatOn;
	Button btnDate;
	Spinner spHour;
	Spinner spMinute;
	Spinner spNotificationTiming;
	Spinner spNotificationSound;
	RadioGroup rgVibration;
	RadioButton rbVibeOn;
	RadioButton rbVibeOff;
	RadioGroup rgAutoPlay;
	RadioButton rbAutoPlayOn;
	RadioButton rbAutoPlayOff;
	View llPanelDow;
	View llPanelDate;
	View btnDelete;
	/**
	 * Filled in onViewCreated. A non-null cbWeek[0] is the sign, checked in onSaveInstanceState,
	 * that the views exist.
	 */
	final CheckBox[] cbWeek = new CheckBox[7];
	/**
	 * Cached panel heights used by switchDowDate. 0 means not measured yet, or measured as 0, and
	 * it makes measureHeight try again.
	 */
	int dow_height = 0;
	int date_height = 0;
	
	@Override
	public void onViewCreated(View view,Bundle savedInstanceState){
		super.onViewCreated(view,savedInstanceState);
		
		// UI構築
		etTitle = (EditText)view.findViewById(R.id.etTitle);
		btnStreamSpec = (Button)view.findViewById(R.id.btnStreamSpec);
		rgRepeat = (RadioGroup)view.findViewById(R.id.rgRepeat);
		rbRepeatOff = (RadioButton)view.findViewById(R.id.rbRepeatOff);
		rbRepeatOn  = (RadioButton)view.findViewById(R.id.rbRepeatOn);
		llPanelDate = view.findViewById(R.id.llPanelDate);
		btnDate = (Button)view.findViewById(R.id.btnDate);
		llPanelDow = view.findViewById(R.id.llPanelDow);
		// The checkboxes are cleared here and receive their real values in onViewStateRestored.
		// Their accessibility text comes from RadiruProgram.week_read in the same index order.
		for(int i=0;i<cbWeek.length;++i){
			cbWeek[i] = (CheckBox)view.findViewById(week_id[i]);
			cbWeek[i].setChecked(false);
			cbWeek[i].setContentDescription( RadiruProgram.week_read[i] );
		}
		spHour = (Spinner) view.findViewById(R.id.spHour);
		spMinute = (Spinner) view.findViewById(R.id.spMinute);
		spNotificationTiming = (Spinner) view.findViewById(R.id.spPrior);
		spNotificationSound = (Spinner) view.findViewById(R.id.spNotificationSound);
		rgVibration  = (RadioGroup) view.findViewById(R.id.rgVibration);
		rbVibeOn  = (RadioButton) view.findViewById(R.id.rbVibeOn);
		rbVibeOff = (RadioButton) view.findViewById(R.id.rbVibeOff);
		rgAutoPlay= (RadioGroup) view.findViewById(R.id.rgAutoPlay);
		rbAutoPlayOn  = (RadioButton) view.findViewById(R.id.rbAutoPlayOn);
		rbAutoPlayOff = (RadioButton) view.findViewById(R.id.rbAutoPlayOff);
		btnDelete = view.findViewById(R.id.btnDelete);
		
		// The hour spinner has 24 entries and the minute spinner 60, both starting at 0. A spinner
		// position therefore equals the value, so setSelection(state_hour) and
		// getSelectedItemPosition() need no conversion.
		init_spinner( spHour, makeHourArray() );
		init_spinner( spMinute, makeStringArray(0,59,"分") );
		init_spinner( spNotificationTiming, timing_caption_list );
		init_spinner( spNotificationSound,makeSoundNameArray() );
		
		btnStreamSpec.setOnClickListener(this);
		btnDate.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		view.findViewById(R.id.btnBack).setOnClickListener(this);
		view.findViewById(R.id.btnSave).setOnClickListener(this);
		view.findViewById(R.id.btnCancel).setOnClickListener(this);
		// The listener is set only on the On button; the radio group's exclusivity makes it fire
		// when Off is chosen as well.
		rbRepeatOn.setOnCheckedChangeListener(this);
		
		// オレオレスタイラー
		V4Styler.setLeftImageButtonWidth(env,view.findViewById(R.id.btnBack) );
		V4Styler.setRightTextButtonPadding(env,btnDelete);
		
		// Replaces only the form's left padding with the screen-side padding and keeps the other
		// three sides.
		View ll_form = view.findViewById(R.id.llForm);
		ll_form.setPadding(
			V4Styler.getScreenSidePadding(env)
			,ll_form.getPaddingTop()
			,ll_form.getPaddingRight()
			,ll_form.getPaddingBottom()
		);
		// Visits every descendant of the form. A view whose right margin is exactly 2 has that
		// margin replaced by the screen-side padding; all other margins are left alone.
		ViewGroupTraverser.traverse( ll_form , new ViewGroupTraverser.Callback(){
			@Override public void onView(View v){
				// right margin
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				if(lp instanceof ViewGroup.MarginLayoutParams ){
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
					if( mlp.rightMargin == 2){
						mlp.rightMargin = V4Styler.getScreenSidePadding(env);
					}
				}
			}
		});
		// Paired with removeEventListener in onDestroy.
		env.addEventListener(this);
		
		// Rebuilt on each view creation; state_stream_index must stay inside this list for
		// onViewStateRestored and save.
		stream_list = makeStreamList();
		
		// Releases a player left from an earlier view of the same fragment before creating a new
		// one.
		if( mp != null ) mp.release();
		mp = new MediaPlayer();
		// The selection handler only calls prepareAsync; playback begins here once preparation
		// finishes.
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});

		// Restoring the same position returns early without playing anything. A real change
		// updates state_sound_index and, outside the 1000 ms resume window, previews the sound
		// through an android.resource URI made from the package name and resource id. A resid of 0
		// has nothing to preview.
		spNotificationSound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent,View view,int position,long id) {
				if( state_sound_index == position ) return;
				state_sound_index = position;
				if( System.currentTimeMillis() - last_resume_time < 1000L ){
					// データ復帰直後のonItemSelectは再生しない
					return;
				}
				int resid = SoundName.LIST[position].resid;
				if( resid != 0 ){
					try{
						// reset returns a player that is prepared or playing to the idle state, so
						// setDataSource can accept the new source.
						mp.reset();

						mp.setDataSource(
							env.context
							,Uri.parse(
								ContentResolver.SCHEME_ANDROID_RESOURCE
								+"://"+env.context.getPackageName() + "/" + resid
							)
						);
						mp.prepareAsync();
					}catch(Throwable ex){
						ex.printStackTrace();
					}
				}
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// バイブレータの機能を持たない端末への対処
		try{
			Vibrator vibrator = (Vibrator)env.context.getSystemService(Service.VIBRATOR_SERVICE);
			Method method = vibrator.getClass().getMethod("hasVibrator");
			Object o = method.invoke( vibrator);
			if(o instanceof Boolean){
				boolean has_vibrator = (Boolean)o;
				log.d("hasVibrator returns %s",has_vibrator);
				if( !has_vibrator ){
					rbVibeOff.setEnabled(false);
					rbVibeOn.setEnabled(false);
					rgVibration.setBackgroundColor(row_color_disabled);
				}
			}
		}catch(Throwable ex){
			log.d("%s %s",ex,getClass().getSimpleName(),ex.getMessage());
		}
	}
	
	/**
	 * Runs after onViewCreated, so every view field is set. This is where the state_* values
	 * become the visible form.
	 */
	@Override public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		etTitle.setText( state_title );
		// state_stream_index must be a valid index into stream_list, or get throws.
		btnStreamSpec.setText( stream_list.get(state_stream_index).getName() );
		btnStreamSpec.setContentDescription( stream_list.get(state_stream_index).getNameForRead() );
		btnDate.setText( state_date );
		spHour.setSelection(state_hour);
		spMinute.setSelection(state_minute);
		for(int i = 0 ; i < 7 ; ++i ){
			// A null state_dow, as when no time argument was given, leaves every weekday
			// unchecked.
			cbWeek[i].setChecked( state_dow != null && state_dow[i] );
		}
		spNotificationTiming.setSelection(state_timing_index);
		// The selection equals state_sound_index, so the sound listener returns early and no
		// preview plays.
		spNotificationSound.setSelection(state_sound_index);
		(state_vibration ? rbVibeOn : rbVibeOff ).setChecked(true);
		(state_repeat ? rbRepeatOn : rbRepeatOff ).setChecked(true);
		(state_auto_play ? rbAutoPlayOn : rbAutoPlayOff).setChecked(true);
		// A load failure shows a toast and leaves the page at once instead of showing an empty
		// form.
		if(state_render_error){
			env.showToast(true,"データエラーです");
			env.act.page_pop();
		}else{
			// For a new alarm at the count limit, checkTooManyAlarm opens a dialog and returns
			// true. The description is scheduled only for a first-time new alarm under the limit.
			if( ! checkTooManyAlarm() ) {
				if( savedInstanceState == null && ! getArguments().containsKey(ARG3_CONTENT_URL) ){
					bWillShowDescription = true;
				}
			}
		}
		
		// Only an existing alarm can be deleted.
		btnDelete.setVisibility(getArguments().containsKey(ARG3_CONTENT_URL) ? View.VISIBLE : View.GONE);
		// The setChecked calls above fire onCheckedChanged only when the state changes; this call
		// applies the panel layout even when it does not.
		switchDowDate(rbRepeatOn.isChecked(),false);
	}

	@Override public void onDestroy(){
		super.onDestroy();
		env.removeEventListener(this);
		if( mp != null ){
			mp.release();
			mp = null;
		}
	}

	/**
	 * Returns false without showing anything once the user has chosen not to see the dialog again.
	 * Choosing that option writes the preference with commit, which saves synchronously.
	 */
	private boolean show_description(){
		if( UIUtil.pref(env.context).getBoolean(KEY_HIDE_ALARM_DESC,false) ) return false;
		Tracker.trackState("alarm_desc", null, null);
		env.act.openDialog(DlgAlarmDesc.create(env.act,new DlgAlarmDesc.Callback(){
			@Override public void onNotShowAgain(){
				SharedPreferences.Editor e = UIUtil.pref(env.context).edit();
				e.putBoolean(KEY_HIDE_ALARM_DESC,true);
				e.commit();
			}
			@Override public void onDismiss(){
			}
		}));
		return true;
	}

	/////////////////////////////////////////////////////////////////////
	// 日付

	String formatDateButton(int y,int m,int d){
		return env.getString(R.string.alarm_date_format,y,m,d);
	}

	/**
	 * Returns {year, month counted from 1, day}, or null when the text has no three number runs. A
	 * digit run too large for an int throws inside the try, which also returns null.
	 */
	int[] parseDateButton(String text){
		try{
			Matcher m = reYMD.matcher(text);
			if( m.find() ){
				return new int[]{
					Integer.parseInt(m.group(1),10)
					,Integer.parseInt(m.group(2),10)
					,Integer.parseInt(m.group(3),10)
				};
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * DatePickerDialog counts months from 0, so one is subtracted here and added back in
	 * onDateSet. Unreadable button text opens no dialog.
	 */
	void openDatePicker(){
		int[] ymd = parseDateButton(btnDate.getText().toString());
		if( ymd == null ) return;
		DatePickerDialog dialog = new DatePickerDialog(env.act,new DatePickerDialog.OnDateSetListener(){
			@Override public void onDateSet(DatePicker view,int year,int monthOfYear,int dayOfMonth){
				// DatePicker の月は0始まり
				btnDate.setText(formatDateButton(year,monthOfYear + 1,dayOfMonth));
			}
		},ymd[0],ymd[1] - 1,ymd[2]);
		env.act.openDialog(dialog);
	}

	/////////////////////////////////////////////////////////////////////
	// 放送局

	private ArrayList<RadiruStreamSpec> makeStreamList(){
		ArrayList<RadiruStreamSpec> list = new ArrayList<>();
		for(RadiruStation station : RadiruStation.STATION_LIST ){
			if( station.isR2() ){
				// R2 は地域によらず一つ
				list.add(new RadiruStreamSpec(RadiruConfig.findArea(env.context,null),station));
			}else{
				for(RadiruArea area : RadiruConfig.getAreaList(env.context) ){
					list.add(new RadiruStreamSpec(area,station));
				}
			}
		}
		return list;
	}

	/**
	 * The current channel is marked in the list. A choice updates state_stream_index and the
	 * button at once, and save later reads that index.
	 */
	void openStreamDialog(){
		int n = stream_list.size();
		String[] caption_list = new String[n];
		for(int i = 0 ; i < n ; ++i ){
			RadiruStreamSpec spec = stream_list.get(i);
			caption_list[i] = spec.getName() + ( i == state_stream_index ? "(選択中)" : "" );
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(env.act);
		builder.setTitle("チャンネル選択");
		builder.setItems(caption_list,new DialogInterface.OnClickListener(){
			@Override public void onClick(DialogInterface dialog,int which){
				// Ignores any position outside the list.
				if( which >= 0 && which < stream_list.size() ){
					state_stream_index = which;
					btnStreamSpec.setText( stream_list.get(which).getName() );
					btnStreamSpec.setContentDescription( stream_list.get(which).getNameForRead() );
				}
			}
		});
		env.act.openDialog(builder.create());
	}

	/////////////////////////////////////////////////////////////////////
	// 曜日パネルと日付パネルの切り替え

	private static int measureHeight(int height,View view){
		if( height > 0 ) return height;
		view.measure(0,0);
		int h = view.getMeasuredHeight();
		log.d("measureHeight=%s",h);
		return h;
	}

	/**
	 * Repeat enables the weekday boxes and disables the date button, and vice versa. Running
	 * slides are cleared first. The slide runs only when both heights are known; otherwise
	 * visibility is set directly and both heights go back to WRAP_CONTENT, in case an interrupted
	 * slide left a fixed pixel height.
	 */
	void switchDowDate(boolean bRepeat,boolean bAnimation){
		btnDate.setEnabled(!bRepeat);
		for(CheckBox cb : cbWeek){
			cb.setEnabled(bRepeat);
		}
		llPanelDow.clearAnimation();
		llPanelDate.clearAnimation();
		dow_height = measureHeight(dow_height,llPanelDow);
		date_height = measureHeight(date_height,llPanelDate);
		if( bAnimation && dow_height != 0 && date_height != 0 ){
			setSlideAnimation(llPanelDow,bRepeat,0,dow_height);
			setSlideAnimation(llPanelDate,!bRepeat,0,date_height);
			return;
		}
		llPanelDow.setVisibility(bRepeat ? View.VISIBLE : View.GONE);
		llPanelDow.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		llPanelDate.setVisibility(bRepeat ? View.GONE : View.VISIBLE);
		llPanelDate.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		llPanelDow.getParent().requestLayout();
	}

	/**
	 * The view is made visible first so it can be seen while growing. The height is interpolated
	 * from the current height to the open or closed height over 166 ms; for example, from 0 to 120
	 * it is 60 at interpolatedTime 0.5. At the end the height returns to WRAP_CONTENT, and a
	 * closing view becomes GONE.
	 */
	void setSlideAnimation(final View view,final boolean bOpen,int height_close,int height_open){
		view.clearAnimation();
		view.setVisibility(View.VISIBLE);
		final int height_start = view.getHeight();
		final int height_end = bOpen ? height_open : height_close;
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		Animation a = new Animation(){
			@Override protected void applyTransformation(float interpolatedTime,Transformation t){
				lp.height = (int)( height_start + ( height_end - height_start ) * interpolatedTime );
				view.setLayoutParams(lp);
				view.requestLayout();
			}
		};
		a.setAnimationListener(new Animation.AnimationListener(){
			@Override public void onAnimationEnd(Animation animation){
				view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				view.setVisibility(bOpen ? View.VISIBLE : View.GONE);
				view.requestLayout();
			}
			@Override public void onAnimationRepeat(Animation animation){
			}
			@Override public void onAnimationStart(Animation animation){
			}
		});
		a.setDuration(166L);
		view.startAnimation(a);
	}

	/////////////////////////////////////////////////////////////////////
	// スピナー

	private static String[] makeStringArray(int start,int end,String suffix){
		String[] list = new String[end - start + 1];
		for(int i = start ; i <= end ; ++i ){
			list[i - start] = String.format("%d%s",i,suffix);
		}
		return list;
	}

	private static String[] makeHourArray(){
		String[] list = new String[24];
		for(int i = 0 ; i < 24 ; ++i ){
			list[i] = AlarmData.format_hour(i);
		}
		return list;
	}

	/**
	 * Names are kept in SoundName.LIST order, so a spinner position is also a LIST index for the
	 * preview, for getSoundIndex and for the saved sound name.
	 */
	private static String[] makeSoundNameArray(){
		int n = SoundName.LIST.length;
		String[] list = new String[n];
		for(int i = 0 ; i < n ; ++i ){
			list[i] = SoundName.LIST[i].name;
		}
		return list;
	}

	/**
	 * Returns the first index whose name equals the given name and logs each name that did not
	 * match. A null or unknown name matches nothing and returns default_value.
	 */
	static int getSoundIndex(String name,int default_value){
		for(int i = 0 , ie = SoundName.LIST.length ; i < ie ; ++i ){
			if( SoundName.LIST[i].name.equals(name) ) return i;
			log.d("getSoundIndex: not match  %s %s",name,SoundName.LIST[i].name);
		}
		return default_value;
	}

	private void init_spinner(Spinner spinner,String[] list){
		ArrayAdapter<String> adapter = new ArrayAdapter<>(env.act,android.R.layout.simple_spinner_item,list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	// 文字列から数字以外を除いて数値にする
	static int get_number(String caption){
		return Integer.parseInt(caption.replaceAll("[^0-9]",""));
	}

	/**
	 * Returns the first caption whose number equals the value, or default_value when none does.
	 */
	static int getIndexMatchCaptionNumber(String[] caption_list,int value,int default_value){
		for(int i = 0 , ie = caption_list.length ; i < ie ; ++i ){
			if( value == get_number(caption_list[i]) ) return i;
		}
		return default_value;
	}

	/////////////////////////////////////////////////////////////////////
	// 保存と削除

	void error_dialog(String message){
		env.act.openDialog(new AlertDialog.Builder(env.context)
			.setCancelable(true)
			.setMessage(message)
			.setNegativeButton(R.string.close,null)
			.create()
		);
	}

	/**
	 * Builds the row from the live views instead of the state_* fields. Only an edit gets its id
	 * from the URI; the past-time check below applies only while row.id is -1, the case treated as
	 * a new alarm.
	 */
	void save(){
		AlarmData row = new AlarmData();
		String content_url = getArguments().getString(ARG3_CONTENT_URL);
		if( content_url != null ){
			row.id = AlarmData.meta.getIDfromUri(Uri.parse(content_url));
			log.d("save id=%s",row.id);
		}
		// A title that is empty after trimming is replaced by the resource's default title.
		row.title = etTitle.getText().toString().trim();
		if( row.title.length() == 0 ){
			row.title = env.getString(R.string.alarm_title_supply);
		}
		row.setStream(stream_list.get(state_stream_index));
		row.hour = spHour.getSelectedItemPosition();
		row.minute = spMinute.getSelectedItemPosition();
		row.repeat = rbRepeatOn.isChecked() ? 1 : 0;
		int[] ymd = parseDateButton(btnDate.getText().toString());
		row.year = ymd[0];
		row.month = ymd[1];
		row.day = ymd[2];
		// Bit i is set for each checked cbWeek[i]; for example, indexes 0 and 6 checked give 1 +
		// 64 = 65.
		row.week = 0;
		for(int i = 0 ; i < 7 ; ++i ){
			if( cbWeek[i].isChecked() ) row.week += ( 1 << i );
		}
		// Stores the minutes parsed from the caption; "30分前" becomes 30.
		row.prior = get_number(spNotificationTiming.getSelectedItem().toString());
		// Written in the "name" or "name/vibe" form that initializeFromContent splits on "/".
		row.sound = spNotificationSound.getSelectedItem().toString();
		if( rbVibeOn.isChecked() ) row.sound = row.sound + "/vibe";
		row.autoplay = rbAutoPlayOn.isChecked() ? 1 : 0;
		row.last = System.currentTimeMillis();
		row.noise = noise_seed.nextInt(Integer.MAX_VALUE);

		// A repeating alarm needs at least one weekday. A one-shot new alarm is rejected when
		// getAlarmTime for the current time lies in the past, while an edited one-shot alarm may
		// keep a past time. Each error opens a dialog and nothing is stored.
		if( row.repeat == 1 ){
			if( row.week == 0 ){
				error_dialog(env.getString(R.string.alarm_weekday_not_select));
				return;
			}
		}else if( row.getAlarmTime(row.last,true,false) < row.last && row.id == -1L ){
			// 新規作成で過去の日時は不可
			error_dialog(env.getString(R.string.alarm_date_too_old));
			return;
		}
		// The row is saved before leaving, and the next page is set through page_pop_or_replace
		// with FragmentAlarmList.
		row.save(env.context,true);
		env.act.page_pop_or_replace(FragmentAlarmList.class,1);
	}

	/**
	 * Reachable only when editing, since the delete button is hidden otherwise. On confirmation
	 * the row is reloaded from the URI, deleted, and the page is popped.
	 */
	private void openDeleteDialog(){
		env.act.openDialog(new AlertDialog.Builder(env.context)
			.setMessage(env.getString(R.string.alarm_delete_warning2))
			.setCancelable(true)
			.setNegativeButton(R.string.no,null)
			.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener(){
				@Override public void onClick(DialogInterface dialog,int which){
					AlarmData.loadItem(env.cr,Uri.parse(getArguments().getString(ARG3_CONTENT_URL)))
						.delete(env.context,true);
					env.act.page_pop();
				}
			})
			.create()
		);
	}

	/**
	 * A new alarm is abandoned without asking; an edited one needs confirmation before its changes
	 * are dropped.
	 */
	private void openDiscardDialog(){
		if( ! getArguments().containsKey(ARG3_CONTENT_URL) ){
			env.act.page_pop();
			return;
		}
		env.act.openDialog(new AlertDialog.Builder(env.context)
			.setMessage(env.getString(R.string.alarm_discard_warning))
			.setCancelable(true)
			.setNegativeButton(R.string.no,null)
			.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener(){
				@Override public void onClick(DialogInterface dialog,int which){
					env.act.page_pop();
				}
			})
			.create()
		);
	}

	/**
	 * Any dismissal, whether by the close button or by cancelling, pops the page, so the form
	 * cannot be used while over the limit.
	 */
	private void openTooManyAlarmDialog(int max){
		Dialog dialog = new AlertDialog.Builder(env.context)
			.setMessage(env.getString(R.string.alarm_count_warning,max))
			.setCancelable(true)
			.setNegativeButton(R.string.close,null)
			.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override public void onDismiss(DialogInterface dialog){
				env.act.page_pop();
			}
		});
		env.act.openDialog(dialog);
	}

	// 新規作成時に予約数が上限に達していたらダイアログを出して true を返す
	private boolean checkTooManyAlarm(){
		if( getArguments().containsKey(ARG3_CONTENT_URL) ) return false;
		try{
			ArrayList<AlarmData> list = AlarmData.loadAll(env.act.getContentResolver());
			String sv = RadiruConfig.getConfig1(env.context,"alarm_count_max");
			if( sv == null ){
				log.d("KEY_ALARM_COUNT_MAX is null!!");
				return false;
			}
			int max = Integer.parseInt(sv);
			if( list.size() < max ){
				log.d("max=%s",max);
				return false;
			}
			openTooManyAlarmDialog(max);
			return true;
		}catch(Throwable ex){
			ex.printStackTrace();
			return false;
		}
	}

}
