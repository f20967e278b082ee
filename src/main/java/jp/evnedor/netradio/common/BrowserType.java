/*
 * Maps a type string, ignoring case, to a browser type; null or unknown text gives External.
 */
package jp.evnedor.netradio.common;

public enum BrowserType{
	External,
	InApp;
	public static BrowserType parse(String type){
		if(type != null){
			type = type.toLowerCase();
			if(type.equals("external")){
				return BrowserType.External;
			}else if(type.equals("inapp")){
				return BrowserType.InApp;
			}
		}
		return BrowserType.External;
	}
}
