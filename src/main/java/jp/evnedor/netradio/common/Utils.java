/*
 * Holds a string helper that expands each parenthesised one-character weekday mark into the full
 * weekday word.
 */
package jp.evnedor.netradio.common;

@SuppressWarnings({ "ResultOfMethodCallIgnored","CharsetObjectCanBeUsed" })
public class Utils {

	// 括弧付きの曜日表記を「○曜日」に置き換える
	public static String replaceDateDescription( String src ){
		// Null input gives an empty string. The parentheses are escaped because replaceAll takes a
		// regex, and every occurrence is replaced.
		if( src == null ) return "";
		src = src.replaceAll( "\\(月\\)", "月曜日" );
		src = src.replaceAll( "\\(火\\)", "火曜日" );
		src = src.replaceAll( "\\(水\\)", "水曜日" );
		src = src.replaceAll( "\\(木\\)", "木曜日" );
		src = src.replaceAll( "\\(金\\)", "金曜日" );
		src = src.replaceAll( "\\(土\\)", "土曜日" );
		src = src.replaceAll( "\\(日\\)", "日曜日" );
		return src;
	}

}
