/*
 * Builds the text and URLs used to share a radio program and hands them to external apps. A share
 * dialog is shown first; the pressed button id reaches openSocialTarget, which fills a fresh
 * SocialParams through setSocialParams and then calls one open method. Those open methods only
 * read the fields, so the fields are meaningful only after setSocialParams has returned true. The
 * on-demand and live paths assemble the text differently, and only the live path adds the date or
 * a "now listening" suffix.
 */
package jp.evnedor.netradio.helper;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;

import jp.galdenia.util.LogCategory;
import jp.galdenia.util.TextUtil;
import jp.evnedor.netradio.App1;
import jp.evnedor.netradio.DlgShareTargetFragment;
import jp.evnedor.netradio.R;
import jp.evnedor.netradio.RadiruFragmentEnv;
import jp.evnedor.netradio.RadiruProgram;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruStation;

@SuppressWarnings("serial")
public class SocialParams implements Serializable {
	
	static final LogCategory log = new LogCategory("RrSocial");
	
	private String nhk_url;
	
	private String mail_subject;
	private String mail_text;
	
	private String twitter_text;

	
	private String mixi_url;
	
	/**
	 * The broadcast day is taken to start at 05:00, so a time of 03:00 is formatted as the
	 * previous calendar day; MONTH is zero-based, hence the +1, and the result is zero-padded as
	 * year-MM-dd.
	 */
	public static String formatDateParam(long t){
		Calendar cal = Calendar.getInstance(App1.timezone);
		cal.setTimeInMillis(t);
		if(cal.get(Calendar.HOUR_OF_DAY)<5){
			cal.setTimeInMillis(t-1000*3600*24);
		}
		return String.format("%1$d-%2$02d-%3$02d"
			, cal.get(Calendar.YEAR)
			, cal.get(Calendar.MONTH)+1
			, cal.get(Calendar.DAY_OF_MONTH)
		);
	}

	private boolean setSocialParams(
		RadiruFragmentEnv env
		, RadiruProgram program
		, RadiruStation station
		, RadiruArea area
		, boolean bShowDate
		, boolean bOnDemand
	){
		// The on-demand path dereferences program directly, so callers must pass a non-null
		// program here.
		if(bOnDemand){
			// ここに入ってきたらNHKから送られたプログラムを見て


			nhk_url = program.link.trim();
			
			// Twitter
			twitter_text = program.content + " #radiru "+nhk_url;
			
			// email は #radiruを付けない
			mail_subject = "らじる★らじる 聴いてます";
			mail_text = program.channel+" "+program.title+"をらじる★らじるで聴いています\n\n"+nhk_url;


			return true;

		}else {
			String program_url = null;

			// Each builder starts with the station name, and later pieces are joined through
			// append_with_space so that null or blank parts add no stray separators.
			if( program != null && station != null ){

				StringBuilder sbTwitter = new StringBuilder();
				StringBuilder sbMailTitle = new StringBuilder();
				StringBuilder sbMailBody = new StringBuilder();
				
				append_with_space(sbTwitter," ",station.name);
				append_with_space(sbMailTitle," ",station.name);
				append_with_space(sbMailBody," ",station.name);


				// URL choice in order: a programid that parses to a non-negative number gives the
				// site URL with a P prefix; otherwise the trimmed program link; otherwise a fixed
				// fallback page.
				int programid = TextUtil.parse_int( program.programid,-1 );
				if( programid >= 0 ){
					program_url ="http://evnedor.jp/P"+programid;
				}
				if( TextUtils.isEmpty(program_url) && ! TextUtils.isEmpty(program.link) ){
					program_url = program.link.trim();
				}
				if( TextUtils.isEmpty(program_url) ){
					program_url = "http://www3.evnedor.or.jp/netradio/";
				}
				
				log.d("programid=%s,url=%s",program.programid,program_url);

				this.nhk_url = program_url;
				
				if( program.title != null ){
					append_with_space(sbMailTitle," ",program.title);
					append_with_space(sbMailBody," ",program.title);
					
					String title = program.title;
					// Only the tweet is shortened: a 45-character title becomes its first 40
					// characters plus an ellipsis, and a title of exactly 40 characters also gets
					// the ellipsis.
					if( title.length() >= 40 ){
						title = title.substring(0,40)+"…";
					}
					append_with_space(sbTwitter," ",title);
				}
				if( bShowDate ){
					RadiruProgram.TimeRangeStrings s = RadiruProgram.formatTimeRange( program.time_start , program.time_end , RadiruProgram.FORMAT_STYLE_FORMAL | RadiruProgram.FORMAT_OMIT_END_AMPM );
					String time_string = s.date + " "+s.timeStart;
					append_with_space(sbTwitter," ",time_string);
					append_with_space(sbMailTitle," ",time_string);
					append_with_space(sbMailBody," ",env.getString( R.string.mail_suffix_program ));
					// The mail body puts the full start–end range on its own line, while the tweet
					// and subject carry only the date and start time.
					append_with_space(sbMailBody,"\n",time_string+" ～ "+s.timeEnd);
				}else{
					String sv = env.getString((R.string.suffix_now_listening));
					append_with_space(sbTwitter," ",sv);
					append_with_space(sbMailTitle, " ", sv);
					append_with_space(sbMailBody, " ", env.getString(R.string.mail_suffix_now));
				}

				if( !TextUtils.isEmpty(program_url) && !bOnDemand ){
					append_with_space(sbTwitter," ",program_url);
					append_with_space(sbMailBody,"\n",program_url);
				}

				// The subject comes from configuration, not from sbMailTitle, with the key chosen
				// by whether a date is shown.
				this.mail_subject = RadiruConfig.getConfig1(env.act
					,bShowDate
						?  "email_subject_program"
						:  "email_subject_now" );
				
				this.mail_text = sbMailBody.toString();
				
				// Built before the hashtag is appended, so the mixi post omits the hashtag that
				// the tweet carries.
				this.mixi_url = "https://mixi.jp/simplepost/voice?status="+Uri.encode(sbTwitter.toString());

				// Twitterはハッシュタグを付加する
				String hash_tag = program.hashtag;
				if(hash_tag != null ) {
					hash_tag = hash_tag.trim();
					if(hash_tag.length() > 0 ){
						append_with_space(sbTwitter," ",hash_tag);
					}
				}
				this.twitter_text = sbTwitter.toString();

				return true;
			}else{
				log.d("setSocialParams: parameter is null.");
				// Clears the fields the open methods read so that a failed build leaves no text
				// from an earlier program; the caller stops on the false result.
				this.twitter_text = null;
				this.mixi_url = null;
				this.mail_text = "";
				return false;

			}
		}
	}
		
	
	/**
	 * Example: an empty builder given "A" becomes "A", then a separator " " and "B" give "A B";
	 * null or whitespace-only input leaves the builder unchanged.
	 */
	private static void append_with_space(StringBuilder sb, String sep,String src ){
		if( src == null ) return;
		src = src.trim();
		if( src.length() <= 0 ) return;
		if( sb.length() > 0 ){
			sb.append(sep);
		}
		sb.append(src);
	}
	
	/**
	 * This overload sets no button callback of its own; the dialog is created from env.fragment,
	 * which is also its target.
	 */
	public static void openShareTarget(final RadiruFragmentEnv env){
		DlgShareTargetFragment f = DlgShareTargetFragment.newInstance(env.fragment);
		f.setTargetFragment(env.fragment, 1);
		f.show(env.fragment.getFragmentManager(),"share");
	}
	
	public static void openShareTarget(final RadiruFragmentEnv env
		, final RadiruProgram program
		, final RadiruStation station
		, final RadiruArea area
		, final boolean bShowDate
		, final boolean bOndemand
	){
		
		DlgShareTargetFragment f = new DlgShareTargetFragment();
		
		f.setCallback(new DlgShareTargetFragment.Callback() {
			
			@Override
			public void onDismiss() {
			}
			
			@Override
			public void onButton(int button_id) {
				// The captured arguments are used only when a button is pressed, and a null
				// program makes the press do nothing.
				if(program != null) openSocialTarget(
					env
					, program
					, station
					, area
					, bShowDate
					, button_id
					, bOndemand
				);
			}
		});
		
		f.setTargetFragment(env.fragment, 1);
		f.show(env.fragment.getFragmentManager(),"share");
	}


	public static void openSocialTarget(
		RadiruFragmentEnv env
		, RadiruProgram program
		, RadiruStation station
		, RadiruArea area
		, boolean bShowDate
		, int btnTarget
		, boolean bOnDemand
	){
		SocialParams social = new SocialParams();
		if( !social.setSocialParams(env,program,station,area,bShowDate,bOnDemand) ){
			SocialParams.log.d("openSocialTarget: setSocialParams failed.");
			return;
		}

		// Any other button id builds the parameters but opens nothing.
		switch(btnTarget){
		case R.id.btnTwitter:
			social.openTwitter(env);
			break;
		case R.id.btnFacebook:
			social.openFacebook(env);
			break;
		case R.id.btnMail:
			social.openMailer(env);
			break;
		}
		
	}
	
	

	private void openMailer(RadiruFragmentEnv env){
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, mail_text);

		// An empty subject is left out so the receiving app can supply its own.
		if(mail_subject != null && mail_subject.length() > 0){
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mail_subject);
		}
		try{
			// The chooser lets the user pick any app that accepts plain-text ACTION_SEND; if none
			// exists, a toast is shown instead.
			env.act.startActivity( Intent.createChooser(intent, env.getString(R.string.choose_app) ) );
		}catch (ActivityNotFoundException ignored) {
			env.showToast(true,"連携できるメールアプリがインストールされていません" );
		}
	}
	
	private void openMixi(RadiruFragmentEnv env){
		if(mixi_url == null){
			log.e("!!mixi_url missing!!");
			return;
		}
		env.act.open_browser(mixi_url);
	}

	private void openFacebook(RadiruFragmentEnv env){
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.addCategory(Intent.CATEGORY_DEFAULT);
		share.setFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK
			| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
		);
		share.putExtra(Intent.EXTRA_TEXT, nhk_url);
		
		try{
			// Finds the Facebook app among the activities that accept a plain-text share and
			// targets it explicitly; if it is not found, or the lookup throws, control falls
			// through to the toast below.
			java.util.List<ResolveInfo> lri =env.context.getPackageManager().queryIntentActivities(share,0);
			for(ResolveInfo ri : lri) {
				ActivityInfo ai = ri.activityInfo;
				if (ai.packageName.equals("com.facebook.katana")) {
					share.setComponent(new ComponentName(ai.packageName, ai.name));
					env.context.startActivity(share);
					return;
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
		}

		env.showToast(true,"Facebookアプリがインストールされていません");
	}
	
	
	private void  openTwitter(RadiruFragmentEnv env){
		try{
			// Opens the tweet web intent in a browser with the encoded text, so no Twitter app is
			// required.
			env.act.open_browser("https://twitter.com/intent/tweet?text="+Uri.encode(twitter_text));
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}
}
