/*
 * Writes to the Android log under a fixed tag; each level method passes its Log priority to the
 * shared log method.
 */
package jp.galdenia.util;

import android.util.Log;

@SuppressWarnings("unused")
public final class LogCategory {
	public static final boolean enabled =true;

	final String tag;

	public LogCategory(String tag){
		this.tag = tag;
	}

	public final void log(String fmt,Object[] args,int level){
		// Formatting happens only when arguments are given, so d("100%") is logged as "100%"
		// instead of failing in String.format.
		if(args.length > 0 ) fmt = String.format(fmt,args);
		Log.println(level,tag,fmt);
	}

	public final void d(String fmt,Object...args){ log(fmt,args,Log.DEBUG); }
	public final void e(String fmt,Object...args){ log(fmt,args,Log.ERROR); }
	public final void i(String fmt,Object...args){ log(fmt,args,Log.INFO); }
	public final void v(String fmt,Object...args){ log(fmt,args,Log.VERBOSE); }
	public final void w(String fmt,Object...args){ log(fmt,args,Log.WARN); }
}
