/*
 * Exposes open_browser to JavaScript in a WebView, passing the URL to the current activity's
 * open_browser.
 */
package jp.evnedor.netradio;

import android.webkit.JavascriptInterface;

public class RadiruJSObject{
	RadiruFragmentEnv env;
	public RadiruJSObject( RadiruFragmentEnv e ){
		this.env = e;
	}

	@JavascriptInterface
	public void open_browser(String url){
		env.act.open_browser(url);
	}
	@JavascriptInterface
	public void header_click(){
		
	}
}
