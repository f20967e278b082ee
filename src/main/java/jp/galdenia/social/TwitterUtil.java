/*
 * Formatting helpers for tweets: formatTime renders an age in Japanese relative units or as a
 * DateUtils date, text_markup colors the @names, hashtags and URLs found by reMarkup, and
 * tweet_jump opens a tapped piece of such text in a browser or app.
 */
package jp.galdenia.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterUtil {
	//////////////////////////////////////////////////////////////////
	// 時刻表記
	static final int date_format_flag_short = 30;
	public static final int date_format_flag_long = 159;
	/**
	 * The elapsed time d = now - t in milliseconds picks the unit by integer division: 90000 gives
	 * 1分前 and 7200000 gives 2時間前. Zero or negative gives 0秒前, and a day or more shows the date
	 * instead.
	 */
	public static final String formatTime(Context context,long t,long now){
		long d = now - t;
		if( d <=0 ) {
			return "0秒前";
		}else if( d < 60000){
			return String.format("%d秒前", ( d / 1000 ));
		}else if( d < 60000*60){
			return String.format("%d分前", ( d / 60000 ));
		}else if( d < 60000*60*24){
			return String.format("%d時間前", ( d / ( 60000 * 60 ) ));
		}
		return DateUtils.formatDateTime(context, t,  date_format_flag_short);
	}
	//////////////////////////////////////////////////////////////////
	// メッセージ中のマークアップ
	//TODO ほかに処理すべき文字（範囲）はあるだろうか・・・
	// ・数字のみ、ひらがな・カタカナのみ、漢字・数字のみのタグは不可らしい
	// ひらがな・カタカナの文字範囲→\u3041-\u30f6
	// 漢字の範囲→\u4e00-\u9fa0
	// 全角英数字の範囲→\uff41-\uff5a\uff21-\uff3a\uff10-\uff19
	static String reHashtag = "(?<![ー゛゜々ヾヽぁ-ヶ一-龠ａ-ｚＡ-Ｚ０-９a-zA-Z0-9&_/])[#＃](?:[ー゛゜々ヾヽぁ-ヶ一-龠ａ-ｚＡ-Ｚ０-９a-zA-Z0-9_]*[ー゛゜々ヾヽぁ-ヶ一-龠ａ-ｚＡ-Ｚ０-９a-zA-Z]+[ー゛゜々ヾヽぁ-ヶ一-龠ａ-ｚＡ-Ｚ０-９a-zA-Z0-9_]*)";
	static Pattern reMarkup = Pattern.compile("([@＠][A-Za-z0-9_]+|"+reHashtag+"|(?:h?tt?p?s?|ftp)://[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+)");
	//////////////////////////////////////////////////////////////////
	// URL、ユーザ名、検索語に応じたページを開く
	public static void tweet_jump(Context context,String text ) {
		// text must be non-empty, since charAt(0) throws otherwise. Text starting with http opens
		// as a URL, a leading @ or ＠ opens that user's page, and anything else opens a search.
		char c = text.charAt(0);
		String url;
		if(text.startsWith("http")){
			url = text;
		}else if(c=='@' || c=='＠'){
			url = "https://twitter.com/" + text.substring(1);
		}else{
			url = "https://twitter.com/search/"+Uri.encode(text);
		}
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// NEW_TASK allows starting from a context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}
	// 文字列中のユーザ名、ハッシュタグ、URLに色を付ける
	public static SpannableString text_markup(String src,int color ){
		SpannableString sb = new SpannableString(src);
		Matcher m = reMarkup.matcher(src);
		while(m.find()){
			int start = m.start();
			int end = m.end();
			// Each match gets its own color span; matches do not overlap because find resumes
			// after the previous match.
			sb.setSpan( new ForegroundColorSpan(color),start,end,0);
		}
		return sb;
	}
}
