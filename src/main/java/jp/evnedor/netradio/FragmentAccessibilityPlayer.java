/*
 * Presents radio control as a voice-friendly screen: buttons select a station or area and start or
 * stop playback, and each choice is spoken through TextToSpeech and written to one text view.
 * State comes from three sources: intents queued on the activity (drained by handleUrl on resume),
 * play-status events from the fragment environment, and program-list updates from the program
 * tracker, which replace program_list and data_state. show_station is the common sink; it tracks
 * current_stream and rebuilds the status text through getProgramInfo. The listeners are added in
 * onResume and removed in onPause, so updates arrive only while the screen is resumed.
 */
package jp.evnedor.netradio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.RadiruStreamSpec;
import jp.evnedor.netradio.helper.CurrentProgramInfo;
import jp.evnedor.netradio.helper.ProgramNoaTracker;

// 音声読み上げなどを利用してラジオ操作を提供する画面
@SuppressWarnings("MalformedFormatString")
public class FragmentAccessibilityPlayer extends RadiruFragmentBase implements View.OnClickListener{

	@Override public String getScreenName(){
		return "音声プレイヤー画面";
	}
	/**
	 * Ends each text segment; the Japanese full stop gives the speech engine a pause, and the
	 * newline breaks the displayed text.
	 */
	static final String separator = "。\n";
	Button btnExit;
	Button btnPlay;
	Button btnStop;
	Button btnAreaSelect;
	Button btnStationR1;
	Button btnStationR2;
	Button btnStationFM;
	TextView tvCurrent;
	//
	CurrentProgramInfo.List program_list = new CurrentProgramInfo.List();
	/**
	 * Tracker state delivered with the last program list; getProgramInfo uses it to choose the
	 * message when no program matches a stream.
	 */
	int data_state;
	TextToSpeech tts;
	/**
	 * Last stream shown; it stays null until show_station first succeeds, and the play button and
	 * area dialog both read it.
	 */
	RadiruStreamSpec current_stream = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.frag_accessibility_player, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		this.trackPageName( env.getAAPageNamePrefix() +"accessibility_player" );
		super.onViewCreated(view, savedInstanceState);
		
		btnExit = (Button)view.findViewById(R.id.btnExit);
		btnPlay = (Button)view.findViewById(R.id.btnPlay);
		btnStop = (Button)view.findViewById(R.id.btnStop);
		btnAreaSelect = (Button)view.findViewById(R.id.btnAreaSelect);
		btnStationR1 = (Button)view.findViewById(R.id.btnStationR1);
		btnStationR2 = (Button)view.findViewById(R.id.btnStationR2);
		btnStationFM = (Button)view.findViewById(R.id.btnStationFM);
		tvCurrent = (TextView)view.findViewById(R.id.tvCurrent);
		
		btnExit.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		btnAreaSelect.setOnClickListener(this);
		btnStationR1.setOnClickListener(this);
		btnStationR2.setOnClickListener(this);
		btnStationFM.setOnClickListener(this);
		
		// A recreated view may find an engine from an earlier onViewCreated, so it is released
		// before a new one is created.
		if(tts!=null){
			tts.shutdown();
		}
		tts = new TextToSpeech(getActivity(), tts_listener );
		// Resetting to an empty list and NO_DATA makes the text show the "still fetching" message
		// until the tracker delivers data.
		program_list = new CurrentProgramInfo.List();
		data_state = ProgramNoaTracker.NO_DATA;
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(tts!=null){
			tts.shutdown();
			tts = null;
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		this.env.addEventListener( event_listener );
		this.env.getUIBackend().program_noa_tracker.addCallback( current_callback );
		// Queued intents are handled first; the null refresh then reads the play status and
		// redraws only if that stream differs from what handleUrl already showed.
		handleUrl();
		show_station(null,false,"resume");
	}
	
	@Override
	public void onPause(){
		super.onPause();
		this.env.removeEventListener( event_listener );
		this.env.getUIBackend().program_noa_tracker.removeCallback( current_callback );
	}
	final RadiruFragmentEnv.Callback event_listener = new RadiruFragmentEnv.Callback() {
		@Override public void onEvent(int iEvent){}
		// Forced because a play/stop change alters the first line of the text even when the stream
		// itself is unchanged.
		@Override public void onPlayStatusChanged(PlayStatus ps,boolean bPrevPlaying){ show_station(null,true,"onPlayStatusChanged"); }
	};

	final ProgramNoaTracker.Callback current_callback = new ProgramNoaTracker.Callback(){
		@Override
		public void showProgramNoa(CurrentProgramInfo.List program_list,int data_state ){
			log.d("ActNOA: show_current_program:state=" + data_state);
			FragmentAccessibilityPlayer.this.data_state = data_state;
			FragmentAccessibilityPlayer.this.program_list = program_list;
			// Forcing a redraw of the same stream lets the new program data appear; if nothing has
			// been shown yet, show_station falls back to the play status.
			show_station( current_stream ,true,"current_program");
		}
	};
	/**
	 * Drains the activity's intent log front to back, removing each entry before handling it, so
	 * each intent is processed once. Intents without a data URI are skipped, and a URI without
	 * auto-play is ignored while something is playing so it does not replace the current
	 * selection.
	 */
	void handleUrl(){
		PlayStatus status = env.getPlayStatus();
		RadiruStreamSpec prev = status.getStreamSpec( env.act );
		ArrayList<Intent> intent_log = env.act.state_IntentLog;
		while( intent_log.size() > 0 ){
			Intent intent = intent_log.get(0);
			intent_log.remove(0);
			Uri data =intent.getData(); 
			if( data== null ) continue;
			RadiruStreamSpec s = RadiruStreamSpec.decodeUri(env.context,data,prev);
			if( !s.decode_AutoPlay && status.is_playing ){
				log.d("autoplay==false and already playing stream, don't overwrite current selection.");
				continue;
			}
			boolean bChanged = env.act.stream_select( s,s.decode_AutoPlay,s.decode_ForceArea);
			// prev is read once before the loop, so each intent is compared with the stream
			// playing at entry, not with an earlier intent; a new station or area counts as a
			// change even if stream_select reports none.
			if( prev==null || !s.station.equals(prev.station) || !s.area.equals(prev.area) ){
				bChanged = true;
			}
			if( bChanged ){
				show_station( s ,false,"handleUrl" );	
			}
		}
	}
	////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.btnPlay:
			// Re-selects the shown stream with auto-play on and speaks only the short form
			// (station and title).
			env.act.stream_select(current_stream,true,false);
			talk_toast( getProgramInfo(current_stream,true));
			break;
		case R.id.btnStop:
			env.act.stream_stop(R.string.PlayStop_by_user);
			break;
		case R.id.btnExit:
			env.act.finish_app("exit button");
			break;
		case R.id.btnStationR1: selectStation(0); break;
		case R.id.btnStationR2: selectStation(1); break;
		case R.id.btnStationFM: selectStation(2); break;
		case R.id.btnAreaSelect: openAreaSelectDialog(); break;
		}
	}
	////////////////////////////////////////////////////////////////

	
	void show_station(RadiruStreamSpec new_stream,boolean bForce,String from){
		if( new_stream == null ){
			new_stream = env.getPlayStatus().getStreamSpec( env.context );
			if( new_stream == null ){
				log.e("show_station: missing stream." );
				return;
			}
		}
		if( bForce || !new_stream.equals( current_stream ) ){
			current_stream = new_stream;
			log.d("show_station from=%s,area=%s,station=%s",from,current_stream.area.name,current_stream.station.name);
			
			PlayStatus status = getEnv().getPlayStatus();
			tvCurrent.setText(
				(status.is_playing ? "再生中です" : "停止中です") + separator
				+ getProgramInfo(current_stream,false)
			);
		}
	}
	/**
	 * Counter that gives each utterance its own id on API 21 and later, e.g. talk_1, talk_2.
	 */
	int id_seed = 0;
	void talk_toast(String msg){
		if( msg == null || msg.length() == 0 ){
			return;
		}
		log.d( "speak %s",msg);
		try{
			int rv;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
				// QUEUE_ADD appends, so quick successive announcements are spoken in order instead
				// of cutting each other off.
				rv = tts.speak(msg, TextToSpeech.QUEUE_ADD, null, String.format("talk_%s",++id_seed));
			}else{
				rv = tts.speak(msg, TextToSpeech.QUEUE_ADD, null );
			}
			if( rv == TextToSpeech.ERROR ){
				log.d("speak error!");	
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}

	//////////////////////////////////////////////
	// 音声合成の初期化
	final TextToSpeech.OnInitListener tts_listener = new TextToSpeech.OnInitListener() {
		@Override
		public void onInit(int status) {
			if( status == TextToSpeech.SUCCESS ) {
				// 初期化成功の場合、日本語が使えるか確認する
				Locale locale = Locale.JAPANESE;
				// isLanguageAvailable returns a negative code when the language is missing or
				// unsupported, so Japanese is set only on a non-negative result; otherwise the
				// user is told by toast.
				if( tts.isLanguageAvailable(locale) >= 0 ){
					tts.setLanguage(locale);
				}else{
					log.d("TextToSpeech has no Japanese locale.");
					FragmentAccessibilityPlayer.this.getEnv().showToast(true,"端末に日本語の音声合成アプリがインストールされていません。N2 TTSなどのアプリをインストールしてください。");
				}
			}
			else {
				// 初期化失敗の場合、その旨をログなどに記録
				log.d("TextToSpeech initialize error. %s",status);
				FragmentAccessibilityPlayer.this.getEnv().showToast(true,"端末のTextToSpeech機能を利用できません");
			}
		}
	};

	//////////////////////////////////////////////
	// 局選択
	
	void selectStation(int idx){
		// idx 0, 1 and 2 come from the R1, R2 and FM buttons; the station is paired with the
		// environment's current area, selected with auto-play and announced in short form.
		RadiruStreamSpec stream = new RadiruStreamSpec( getEnv().getArea(),RadiruStation.get(idx));
		env.act.stream_select(stream,true,false);
		talk_toast(getProgramInfo(stream,true));
	}
	/**
	 * Joins segments with separator. Long form: area (omitted for R2), station, then either date,
	 * time range and title, or a state message. Short form: station and title, or the station
	 * alone when no program is found, e.g. "<station>。\n<title>".
	 */
	private String getProgramInfo(RadiruStreamSpec stream,boolean bShort){
		StringBuilder sb = new StringBuilder();
		if( !bShort && !stream.station.isR2() ){
			sb.append( stream.area.name );
			sb.append( separator );
		}
		sb.append( stream.station.name);
		sb.append( separator );
		RadiruProgram program = program_list.findProgram( stream );
		if( program == null ){
			if(! bShort ){
				// NO_DATA means still fetching and LOAD_ERROR means loading failed; any other
				// state means data arrived but has no entry for this stream.
				switch( data_state ){
				case ProgramNoaTracker.NO_DATA:
					sb.append("番組情報は取得中です");
					break;
				case ProgramNoaTracker.LOAD_ERROR:
					sb.append("番組情報はロードエラー");
					break;
				default:
					sb.append("番組情報はありません");
					break;
				}
			}
		}else{
			if(! bShort ){
				RadiruProgram.TimeRangeStrings trs = RadiruProgram.formatTimeRange(program.time_start,program.time_end,RadiruProgram.FORMAT_STYLE_FORMAL|RadiruProgram.FORMAT_OMIT_END_AMPM|RadiruProgram.FORMAT_WITH_WEEKDAY);
				sb.append( trs.date );
				sb.append( separator );
				sb.append( trs.join2("", "から", "まで") );
				sb.append( separator );
			}
			sb.append( program.title );
		}
		return sb.toString();
	}
	///////////////////////////////////////////////////////
	void openAreaSelectDialog(){
		final RadiruArea[] area_list =  RadiruConfig.getAreaList(env.act);

		// Captions follow area_list index for index, so the clicked position maps straight back to
		// an area; the current area, matched by name, gets a " 選択中" suffix.
		String[] caption_list = new String[area_list.length];
		String current_name = (current_stream == null ? "": current_stream.area.name);
		for(int i = 0, ie = area_list.length; i < ie; ++i ){
			caption_list[i] = area_list[i].name;
			if( caption_list[i].equals(current_name) ){
				caption_list[i] += " 選択中";
			}
		}
		
		AlertDialog dialog = new AlertDialog.Builder(env.act)
		.setItems(caption_list, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int i){
				if( i < 0 || i >= area_list.length ) return; // 範囲外の場合は何もしない

				RadiruArea target_area = area_list[i];
				// Choosing the area already shown only speaks that it is selected, without
				// re-selecting the stream.
				if( current_stream != null && current_stream.area.equals(target_area) ){
					talk_toast( target_area.name + "を選択しています");
					return; //	選択に変化がない場合
				}
				// Keeps the current station in the new area, or station 0 when nothing has been
				// shown yet.
				RadiruStreamSpec new_stream = new RadiruStreamSpec(
					target_area
					,current_stream != null ? current_stream.station:RadiruStation.get(0)
				);
				// Selected with auto-play off and area forced; the forced show_station updates the
				// text even though playback is not started here.
				FragmentAccessibilityPlayer.this.env.act.stream_select(new_stream,false,true);
				show_station(new_stream,true,"area_select");
			}// end of onClick()
		})//setItems
		.setCancelable(true)
		.setTitle("地域選択")
		.setNegativeButton("キャンセル",null)
		.create();
		
		this.env.act.openDialog( dialog );
	}
}
