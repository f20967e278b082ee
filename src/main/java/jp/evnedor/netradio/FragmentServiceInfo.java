/*
 * Shows a web page inside a WebView, with a header that uses either a fixed title and subtitle
 * from the arguments or the loaded page's title. create packs the start URL and texts into the
 * argument bundle, onCreate reads them back (or the saved state after recreation), and
 * onViewCreated configures the WebView and loads url_last. The WebViewClient keeps url_last
 * current, fills the header and speaks a new screen name, and it sends some links to outside apps.
 * Back presses step through WebView history until it is exhausted.
 */
package jp.evnedor.netradio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.HashMap;

import jp.galdenia.util.UIUtil;
import jp.or.evnedor.tracker.Tracker;

public class FragmentServiceInfo extends RadiruFragmentBase {
	static final String ARG_SCREEN_NAME = "screen_name";
	static final String ARG_TITLE = "title";
	static final String ARG_SUB_TITLE = "sub_title";
	static final String ARG_INITIAL_URL = "initial_url";

	/**
	 * The four strings go into the arguments under the ARG_ keys that onCreate reads, so they
	 * survive the fragment being recreated by the system.
	 */
	public static FragmentServiceInfo create(String screen_name, String initial_url, String title, String sub_title){
		Bundle bundle = new Bundle();
		bundle.putString(ARG_SCREEN_NAME, screen_name);
		bundle.putString(ARG_INITIAL_URL, initial_url);
		bundle.putString(ARG_TITLE, title);
		bundle.putString(ARG_SUB_TITLE, sub_title);
		FragmentServiceInfo instance = new FragmentServiceInfo();
		instance.setArguments(bundle);
		return instance;
	}
	
	WebView wvDesc;
	TextView tvTitle;
   @Override
    public boolean handleBackPressed() {
	   // Returning false when there is no earlier page lets the host handle the press and leave
	   // this screen.
	   if(wvDesc.canGoBack()){
		   wvDesc.goBack();
		   return true;
	   }else{
	        return false;
	   }
   }
	
	String screen_name;
	String url_top;
	/**
	 * Updated on every finished page and saved in onSaveInstanceState, so a recreated fragment
	 * reopens the page the user was on rather than url_top.
	 */
	String url_last;
	String title;
	String sub_title;

	static final String STATE_SCREEN_NAME = "screen_name";
	static final String STATE_URL_TOP = "url_top";
	static final String STATE_URL_LAST = "url_last";
	static final String STATE_TITLE = "title";
	static final String STATE_SUB_TITLE = "sub_title";
	
	@Override
	public void onResume(){
		Tracker.trackState(getClass(), null, null);
		super.onResume();
		
		// The history is cleared before onBackPressed so that handleBackPressed, if reached, finds
		// nothing to go back to and the press closes the screen instead of stepping back one page.
		env.act.showFooterClose(new Runnable(){
			@Override
			public void run(){
				if(wvDesc.canGoBack()){
					wvDesc.clearHistory();
				}
				env.act.onBackPressed();
			}
		});
	}
	
    @Override
    public String getScreenName() {
    	return screen_name + "画面";
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes priority over the arguments; if neither branch runs, the fields keep
		// the values they already hold.
		if(savedInstanceState != null) {
			screen_name  = savedInstanceState.getString(STATE_SCREEN_NAME);
			url_top  = savedInstanceState.getString(STATE_URL_TOP);
			url_last = savedInstanceState.getString(STATE_URL_LAST);
			title = savedInstanceState.getString(STATE_TITLE, "");
			sub_title = savedInstanceState.getString(STATE_SUB_TITLE, "");
		}else if(! isViewDestroyed){
			Bundle bundle = getArguments();
			screen_name = bundle.getString(ARG_SCREEN_NAME);
			// Both start at the initial URL; url_top stays fixed and marks the home page for
			// history clearing and origin checks.
			url_last = url_top = bundle.getString(ARG_INITIAL_URL);
			title = bundle.getString(ARG_TITLE, "");
			sub_title = bundle.getString(ARG_SUB_TITLE, "");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_service_info, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_SCREEN_NAME, screen_name);
		outState.putString(STATE_URL_TOP, url_top);
		outState.putString(STATE_URL_LAST, url_last);
		outState.putString(STATE_TITLE, title);
		outState.putString(STATE_SUB_TITLE, sub_title);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		
		root.findViewById(R.id.wvDesc).setVisibility(View.VISIBLE);
		root.findViewById(R.id.scroll).setVisibility(View.GONE);
		
		tvTitle = (TextView)root.findViewById(R.id.tvTitle);
		// An empty title leaves tvTitle to be filled with the page's own title in onPageFinished.
		if(title != null && title.length() > 0){
			tvTitle.setText(title);
		}
		if(sub_title != null && sub_title.length() > 0){
			TextView tvSubTitle = (TextView) root.findViewById(R.id.tvSubTitle);
			tvSubTitle.setText(sub_title);
			tvSubTitle.setVisibility(View.VISIBLE);;
		}
		
		wvDesc = (WebView)root.findViewById(R.id.wvDesc);
		wvDesc.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wvDesc.getSettings().setUserAgentString(env.getUIBackend().getUserAgent());
		wvDesc.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	super.onPageStarted(view, url, favicon);
				HashMap<String,Object> params = new HashMap<String, Object>();
				params.put("url",url);
				Tracker.trackState("guide_web", params, null);
		    }
		    @Override
		    public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		        url_last = url;
		        // Reaching the top page again drops older history, so back from the top leaves the
		        // fragment.
		        if(url_top.equals(url)){
		        	wvDesc.clearHistory();
		        }
		        Uri uri = Uri.parse(url);
		        String page_title = view.getTitle();
		        if(title == null || title.length() == 0){
		        	tvTitle.setText(page_title);
		        }
		        // announce the new screen name by speech
		        if( TextUtils.isEmpty(page_title) ){
		        	// do nothing
		        }else if(page_title.equals(screen_name)){
		        	// do nothing
		        }else{
		        	// Storing the title means the same page title is not announced twice, and
		        	// getScreenName reports it from then on.
		        	screen_name = page_title;
		        	if( env.act != null){
		        		env.act.tts_speak( screen_name + "画面");
		        	}
		        }
		    }
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean same_origin = isSameOrigin(url);
				if( (title != null && title.length() > 0) || ! same_origin ){
					if(! url_top.equals(url)){
						try{
							Context context = view.getContext();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							context.startActivity(intent);
							return true;
						}catch(ActivityNotFoundException ex){
							if( ! same_origin ) return true;
							return super.shouldOverrideUrlLoading(view, url);
						}
					}
				}
				return super.shouldOverrideUrlLoading(view, url);
			};
		});

		wvDesc.getSettings().setJavaScriptEnabled(true);
		wvDesc.getSettings().setAllowFileAccessFromFileURLs(false);
		wvDesc.getSettings().setAllowUniversalAccessFromFileURLs(false);
		// Page scripts can reach this object under the name radiru_app.
		wvDesc.addJavascriptInterface(new RadiruJSObject(getEnv()), "radiru_app");
		wvDesc.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// show JavaScript alerts as toasts
				getEnv().showToast(true, message);
				// Confirming lets the page script continue, and returning true stops the WebView
				// from showing its own dialog.
				result.confirm();
				return true;
			};
		});
		
		wvDesc.setVerticalScrollbarOverlay(true);
		
		
		// On first display url_last equals url_top; after recreation it is the last finished page.
		startLoading( url_last );
	}
	/**
	 * Any failure while loading is printed and swallowed, so the screen stays open with whatever
	 * the WebView shows.
	 */
	void startLoading( String url ) {
		try{
			wvDesc.setVisibility(View.VISIBLE);
			wvDesc.loadUrl(addOptOutParam (url));
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}

	private boolean isSameOrigin(String url) {
		if( url_top == null || url == null ) return false;
		Uri top = Uri.parse(url_top);
		Uri target = Uri.parse(url);
		String top_scheme = top.getScheme();
		if( top_scheme == null || ! top_scheme.equalsIgnoreCase(target.getScheme()) ) return false;
		String top_host = top.getHost();
		String target_host = target.getHost();
		if( top_host == null || target_host == null ){
			if( ! TextUtils.equals(top_host, target_host) ) return false;
		}else if( ! top_host.equalsIgnoreCase(target_host) ){
			return false;
		}
		return top.getPort() == target.getPort();
	}

	private String addOptOutParam(String url) {
		if( UIUtil.pref(env.context).getBoolean("aa_opt_in_enable", true) ){
			return url;
		}else{
			Uri uri = Uri.parse(url);
			return uri.buildUpon().appendQueryParameter("oout", "0001").build().toString();
		}
	}
}
