/*
 * Builds the settings and information screen as a vertical list of border lines, headings,
 * tappable rows and a version line, all created in code inside llContent. Most rows push another
 * page through env.act. The web-content rows pick a phone or tablet URL key from RadiruConfig at
 * click time. Root size changes are posted to the handler, which sets the side padding on the
 * heading, version and row children. The notice row is kept in btnInfo so that showBadge can
 * toggle its badge until clearList drops it.
 */
package jp.evnedor.netradio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.view.LinearLayoutEx;
import jp.evnedor.netradio.view.OnSizeChangedListener;
import jp.evnedor.netradio.view.SettingRowButton;
import jp.or.evnedor.tracker.Tracker;

public class FragmentGuide extends RadiruFragmentBase {

    @Override
    public String getScreenName(){ 
        return "設定と情報画面";
    }
	public static FragmentGuide create() {
		Bundle args = new Bundle();
		FragmentGuide f = new FragmentGuide();
		f.setArguments(args);
		return f;
	}

	/**
	 * Records the root size and defers the padding pass to the handler, as the area screen does.
	 */
	private OnSizeChangedListener size_change_listener = new OnSizeChangedListener(){
		@Override
		public void onSizeChanged(View v,int w,int h,int wOld,int hOld){
			root_w = w;
			root_h = h;
			env.handler.post(proc_size_changed);
		}
	};
	
	int root_w,root_h;
	final Runnable proc_size_changed = new Runnable(){
		@Override public void run(){
			// 左右の余白は幅の16/700
			int resize_lr = (int)((float)root_w * 16 / 700 + 0.5f);
			int pad_bottom = env.dp2px_int(4f);
		
			// Border lines are plain Views and match neither type, so they keep zero padding and
			// span the full width.
			if(llContent != null) {
				int childCount = llContent.getChildCount();
				for(int i = 0;i < childCount;++i) {
					View v = llContent.getChildAt(i);
					if(v instanceof TextView) {
						v.setPadding(resize_lr,0,resize_lr,pad_bottom);
					}else if(v instanceof SettingRowButton) {
						v.setPadding(resize_lr,0,resize_lr,0);
					}
				}
			}
		}
	};
	
	@Override public void onResume() {
		Tracker.trackState(getClass(),null,null);
		super.onResume();
		env.act.showFooterMenu(R.id.btnFooterGuide);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_guide,container,false);
	}
	
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		svContent = view.findViewById(R.id.svContent);
		llContent = (LinearLayout) view.findViewById(R.id.llContent);
		createList();
		// The size listener attaches to the scroll view's parent, which must be a LinearLayoutEx.
		viewRoot = (LinearLayoutEx)svContent.getParent();
		viewRoot.setOnSizeChangedListener( size_change_listener );
	}
	
	@Override public void onDestroy() {
		super.onDestroy();
		if( viewRoot != null ){
			viewRoot = null;
		}
		// After this, btnInfo is null, so later showBadge calls do nothing.
		clearList();
	}
	
	LinearLayoutEx viewRoot;
	View svContent;
	LinearLayout llContent;
	
	/**
	 * Click listeners are removed from each row before the views are dropped, so no row still
	 * refers to this fragment through its handler.
	 */
	void clearList() {
		if( llContent != null ){
			for( int i=0,ie=llContent.getChildCount();i<ie;++i){
				View child = llContent.getChildAt(i);
				if( child instanceof SettingRowButton ){
					child.setOnClickListener(null);
				}
			}
			llContent.removeAllViews();
		}
		btnInfo = null;
	}
	
	SettingRowButton btnInfo;
	
	void createList() {
		// Clearing first lets createList run again without duplicating rows.
		clearList();
		addBorder();
		btnInfo = addSettingButton("お知らせ",null,new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Opening the notices clears the badge before the page is pushed.
				env.act.resetBadge();
				boolean is_tablet = env.isTabletMode();
				env.act.page_push(
					FragmentServiceInfo.create(
							"お知らせ"
						,	RadiruConfig.getConfig1(env.context,is_tablet ? "url_app_info_information_tablet":"url_app_info_information")
						,	""
						,	""
					)
				);
			}
        });
		addBorder();
		addHeading("設定");
		addBorder();
		addSettingButton("予約一覧",null,new View.OnClickListener() {
			@Override public void onClick(View v) {
				env.act.page_push(FragmentAlarmList.create());
			}
        });
		addBorder();
		// 情報
		addBorder();
		addHeading(("情報"));
		addWebContentButton("らじる★らじるとは","url_app_info_about","url_app_info_about_tablet");
		addWebContentButton("らじるって？","url_app_info_radiru","url_app_info_radiru_tablet");
		addWebContentButton("使い方","url_app_info_howto","url_app_info_howto_tablet");
		addWebContentButton("よくあるご質問","url_app_info_faq","url_app_info_faq_tablet");
		addWebContentButton("利用規約","url_app_info_kiyaku","url_app_info_kiyaku_tablet");
		addWebContentButton("プライバシーポリシーについて","url_app_info_privacy_policy","url_app_info_privacy_policy_tablet"
			,"プライバシーポリシーについて","NHKインターネットサービス利用規約より");
		addBorder();
		addSettingButton("識別子を用いたアクセス解析など利用者情報の送信について",null,new View.OnClickListener() {
			@Override public void onClick(View v) {
				env.act.page_push(FragmentAboutSendUsageInfo.create());
			}
        });
		addBorder();
		addSettingButton("OSSライセンス情報","オープンソース・ソフトウェア・ライセンス情報",new View.OnClickListener() {
			@Override public void onClick(View v) {
				env.act.page_push(new FragmentOSSLicence());
			}
        });
		addBorder();
		addVersionInfo();
	}
	
	

	void addBorder() {
		View v = new View(env.context);
		v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, env.dp2px_int(0.5f)));
		v.setBackgroundColor(0xFFDAD7D2);
		// setImportantForAccessibility exists only from API 16, so older devices leave the line
		// visible to accessibility services.
		if(Build.VERSION.SDK_INT >= 16) {
			v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}
		llContent.addView(v);
	}
	
	void addHeading(String s) {
		TextView t = new TextView(env.context);
		t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, env.dp2px_int(40)));
		t.setText(s);
		t.setTextColor(0xFF3C3835);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		t.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		llContent.addView(t);
	}
	
	SettingRowButton addSettingButton(String title,String description,View.OnClickListener l) {
		SettingRowButton b = new SettingRowButton(env.context);
		b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, env.dp2px_int(40)));
		b.setCaption(title);
		// The spoken label uses the description when one is given, otherwise the title, followed
		// by a button suffix.
		b.setContentDescription( (description != null ? description : title) + "ボタン");
		b.setOnClickListener(l);
		llContent.addView(b);
		return b;
	}
	
	void addWebContentButton(final String screen_name,final String key_phone,final String key_tablet) {
		addWebContentButton(screen_name,key_phone,key_tablet,"","");
	}
	
	/**
	 * Adds its own border above the row, so the information rows are separated without extra
	 * addBorder calls.
	 */
	void addWebContentButton(final String screen_name,final String key_phone,final String key_tablet,final String title, final String subTitle) {
		addBorder();
		addSettingButton(screen_name,null,new View.OnClickListener() {
			@Override public void onClick(View v) {
				boolean is_tablet = env.isTabletMode();
				env.act.page_push(
					FragmentServiceInfo.create(
							screen_name
						,	RadiruConfig.getConfig1(env.context,is_tablet ? key_tablet:key_phone)
						,	title
						,	subTitle
					)
				);
			}
        });
	}
	
	public void showBadge(boolean show) {
		if(btnInfo != null) {
			btnInfo.setBadge(show);
		}
	}
	
	private void addVersionInfo() {
		// Both margins are 15 dp; m1 sets the sides and m2 sets the top and bottom.
		int m1 = env.dp2px_int(15);
		int m2 = env.dp2px_int(15);
		
		TextView t = new TextView(env.context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = m2;
		lp.topMargin = m2;
		lp.rightMargin = m1;
		lp.leftMargin = m1;
		t.setLayoutParams(lp);
		t.setTextColor(0xFF3B3736);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		t.setGravity(Gravity.RIGHT);
		t.setText(""+String.format("バージョン %s (%s)",getVersionName(env.context),getVersionCode(env.context)));
		llContent.addView(t);
	}
	
	
    /**
     * バージョン情報を取得する
     */
    public static String getVersionName(Context context) {
        try {
            String pkgName = context.getPackageName();
            // Returns "???" when the package manager cannot find this app's own package name.
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "???";
        }
    }
    
    /**
     * バージョンコードを取得する
     */
    public static int getVersionCode(Context context) {
        try {
            String pkgName = context.getPackageName();
            // Returns 0 when the package lookup fails.
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
