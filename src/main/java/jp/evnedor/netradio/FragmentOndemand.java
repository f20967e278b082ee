/*
 * Drives the on-demand listening screen: a pager whose page sequence is chosen from PAGE_MAP by
 * browsing mode (new, date, genre, 50-on, bookmark), a bar of live-station buttons, and a mini
 * player for the on-demand item the activity holds. Navigation methods move the pager while
 * keeping the mode's PageInfo list, the adapter, the header buttons and the tracking state in
 * step, all indexed by pager position. The mode and position are static, so they carry over to the
 * next fragment instance. Size changes and play events arrive through a listener and runnables on
 * the environment's handler, and a runnable polls playback every 500 ms until the view is
 * destroyed.
 */
package jp.evnedor.netradio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.OndemandViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.TextUtil;
import jp.evnedor.netradio.common.PlayStatus;
import jp.evnedor.netradio.common.RadiruArea;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.RadiruStation;
import jp.evnedor.netradio.common.RadiruStreamSpec;
import jp.evnedor.netradio.common.Utils;
import jp.evnedor.netradio.helper.SocialParams;
import jp.evnedor.netradio.playservice.ondemand.OndemandPlayInfo;
import jp.evnedor.netradio.view.BufferTimeIndicator;
import jp.evnedor.netradio.view.LinearLayoutEx;
import jp.evnedor.netradio.view.OnSizeChangedListener;
import jp.evnedor.netradio.view.PlayerStationButton;
import jp.or.evnedor.tracker.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides its own buttons, it receives the activity's on-demand play notifications and the
 * share-target dialog's callbacks.
 */
public class FragmentOndemand extends RadiruFragmentBase
implements
    View.OnClickListener
    ,ActRoot.INotificationOndemandPlay
    ,DlgShareTargetFragment.Callback
{
	static final LogCategory log = new LogCategory("FragmentOndemand");

	private static final int HTTP_TIMEOUT = 30000;
	private static final int HTTP_RETRY_COUNT = 10;

	static final int http_timeout = 30000;
	static final int http_retry_max = 10;

	/**
	 * Each id here gets this fragment as click listener in onViewCreated. In onDestroy its
	 * listener is cleared and the view is removed from its parent. Ids not found in the layout are
	 * skipped both times.
	 */
	static final int[] button_list = {
		 R.id.btnR1
		,R.id.btnR2
		,R.id.btnFM
		,R.id.btnOndemand
		,R.id.btnBack
		,R.id.btnReload
		,R.id.btnEdit
		,R.id.btnCancel
		,R.id.ibPlay
		,R.id.btnExpandPlayer
	};

	Handler handler = new Handler();

	View llStationBar;
	PlayerStationButton btnR1;
	PlayerStationButton btnR2;
	PlayerStationButton btnFM;
	PlayerStationButton btnOndemand;
	Button btnBack;
	Button btnEdit;
	Button btnCancel;
	ImageButton btnReload;
	OndemandViewPager ondemand_pager;
	PagerAdapterOndemand ondemand_pager_adapter;
	LinearLayout llPlayer;
	RelativeLayout rlPlayerInner;
	View rlDummyPlayer;
	ImageButton btnPlay;
	TextView tvPlayTitle;
	TextView tvPlayOnAir;
	BufferTimeIndicator timeSeekBar;

	/**
	 * root_w and root_h hold the last size reported for the view root and are read by
	 * proc_size_changed. station_bar_height keeps the bar height before any width clamp.
	 */
	int root_w, root_h, station_bar_height;
	/**
	 * Static, so it outlives the fragment: create(int,int) sets it before any view exists,
	 * changeViewPagerPage updates it, and a later instance made by create() reopens the same mode.
	 * VIEWPAGER_PAGE_NO_PAGE makes onViewCreated fall back to the new-items mode.
	 */
	private static int selectedPage = FragmentOndemand.VIEWPAGER_PAGE_NO_PAGE;
	/**
	 * Static pager position, set by create(int,int) and updated on each forward, back and detail
	 * move.
	 */
	private static int currentItem = 0;
	/**
	 * True while edit mode is on. btnEdit toggles it, while btnCancel, changeEditMode(false) and
	 * changeHeaderButton clear it.
	 */
	boolean isEditMode;
	/**
	 * Set once trackOndemandPage has sent a state. onViewCreated clears it so that onResume sends
	 * the first one.
	 */
	boolean isPageTrackingSend;
	/**
	 * Set when the pager reports scroll state 1, so that onPageSelected refreshes the page reached
	 * by a swipe once and then clears it.
	 */
	boolean isPageSwipe = false;

	// ビューツリーのルート
	LinearLayoutEx viewRoot;

	public int getStationBarHeight(){
		return station_bar_height;
	}

	/**
	 * Page sequences per mode, each ending in the detail page. They are instance fields, so a
	 * corner page that moveNextPage splices in lasts only for this fragment instance. The four
	 * trailing ints are View visibilities for back, reload, edit and cancel, applied by
	 * changeHeaderButton.
	 */
	private ArrayList<PageInfo> PAGE_INFO_NEW = new ArrayList<PageInfo>(){
		{
			add(new PageInfo(PAGE_TYPE_PROGRAM_LIST, "聴き逃し 新着", R.layout.page_ondemand_new_list, PageOndemandNewList.class, View.GONE, View.VISIBLE, View.GONE, View.GONE));
			add(new PageInfo(PAGE_TYPE_DETAIL, "聴き逃し 詳細", R.layout.page_ondemand_detail, PageOndemandDetail.class, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE));
		}
	};
	private ArrayList<PageInfo> PAGE_INFO_DATE = new ArrayList<PageInfo>(){
		{
			add(new PageInfo(PAGE_TYPE_CATEGORY_LIST, "聴き逃し 放送日", R.layout.page_ondemand_date_category_list, PageOndemandDateCategoryList.class, View.GONE, View.VISIBLE, View.GONE, View.GONE));
			add(new PageInfo(PAGE_TYPE_PROGRAM_LIST, "聴き逃し 放送日", R.layout.page_ondemand_date_program_list, PageOndemandDateProgramList.class, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE));
			add(new PageInfo(PAGE_TYPE_DETAIL, "聴き逃し 詳細", R.layout.page_ondemand_detail, PageOndemandDetail.class, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE));
		}
	};
	private ArrayList<PageInfo> PAGE_INFO_GENRE = new ArrayList<PageInfo>(){
		{
			add(new PageInfo(PAGE_TYPE_CATEGORY_LIST, "聴き逃し ジャンル", R.layout.page_ondemand_genre_category_list, PageOndemandGenreCategoryList.class, View.GONE, View.VISIBLE, View.GONE, View.GONE));
			add(new PageInfo(PAGE_TYPE_PROGRAM_LIST, "聴き逃し ジャンル", R.layout.page_ondemand_genre_program_list, PageOndemandGenreProgramList.class, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE));
			add(new PageInfo(PAGE_TYPE_DETAIL, "聴き逃し 詳細", R.layout.page_ondemand_detail, PageOndemandDetail.class, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE));
		}
	};
	private ArrayList<PageInfo> PAGE_INFO_50ON = new ArrayList<PageInfo>(){
		{
			add(new PageInfo(PAGE_TYPE_PROGRAM_LIST, "聴き逃し 50音", R.layout.page_ondemand_50on_list, PageOndemand50OnList.class, View.GONE, View.VISIBLE, View.GONE, View.GONE));
			add(new PageInfo(PAGE_TYPE_DETAIL, "聴き逃し 詳細", R.layout.page_ondemand_detail, PageOndemandDetail.class, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE));
		}
	};
	private ArrayList<PageInfo> PAGE_INFO_BOOKMARK = new ArrayList<PageInfo>(){
		{
			add(new PageInfo(PAGE_TYPE_PROGRAM_LIST, "聴き逃し お気に入り", R.layout.page_ondemand_bookmark_list, PageOndemandBookmarkList.class, View.GONE, View.GONE, View.VISIBLE, View.GONE));
			add(new PageInfo(PAGE_TYPE_DETAIL, "聴き逃し 詳細", R.layout.page_ondemand_detail, PageOndemandDetail.class, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE));
		}
	};
	/**
	 * Inserted into a mode's list just before the detail page when a corner link is followed, and
	 * taken out again when a program link is followed. PageInfo has no equals override, so list
	 * removal matches this one instance by reference.
	 */
	private final PageInfo CORNER_PAGE =
		new PageInfo(PAGE_TYPE_CORNER_LIST, "聴き逃し コーナー", R.layout.page_ondemand_corner_list, PageOndemandCornerList.class, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);

	/**
	 * Declared after the lists because field initializers run in text order; placed earlier, the
	 * puts would store nulls. get returns the live lists themselves, so the inserts and removals
	 * done by moveNextPage show up in every later lookup.
	 */
	private final SparseArray<ArrayList<PageInfo>> PAGE_MAP =
		new SparseArray<ArrayList<PageInfo>>(){
			{
				put(VIEWPAGER_PAGE_NEW, PAGE_INFO_NEW);
				put(VIEWPAGER_PAGE_DATE, PAGE_INFO_DATE);
				put(VIEWPAGER_PAGE_GENRE, PAGE_INFO_GENRE);
				put(VIEWPAGER_PAGE_50ON, PAGE_INFO_50ON);
				put(VIEWPAGER_PAGE_BOOKMARK, PAGE_INFO_BOOKMARK);

			}
		};

	/**
	 * Only stores the new size and posts proc_size_changed, so the layout work runs on a later
	 * pass of the handler rather than inside the size callback.
	 */
	private OnSizeChangedListener size_change_listener = new OnSizeChangedListener() {
		@Override
		public void onSizeChanged(View view, int neww, int newh, int oldw, int oldh) {
			root_w = neww;
			root_h = newh;
			env.handler.post(proc_size_changed);
		}
	};

	/**
	 * The null case serves the on-demand button, which has no station.
	 */
	private void setStationDescription(PlayerStationButton btn, RadiruStation station){
		if(station == null){
			btn.setContentDescription("選択中の聴き逃しを聴くボタン");
		}else{
			btn.setContentDescription(station.name_read + " プレイヤー ボタン");
		}
	}

	public static final int VIEWPAGER_PAGE_NO_PAGE = -1;
	public static final int VIEWPAGER_PAGE_NEW = 0;
	public static final int VIEWPAGER_PAGE_DATE = 1;
	public static final int VIEWPAGER_PAGE_GENRE = 2;
	public static final int VIEWPAGER_PAGE_50ON = 3;
	public static final int VIEWPAGER_PAGE_BOOKMARK = 4;

	private static final int PAGE_TYPE_CATEGORY_LIST = 0;
	private static final int PAGE_TYPE_PROGRAM_LIST = 1;
	private static final int PAGE_TYPE_CORNER_LIST = 2;
	private static final int PAGE_TYPE_DETAIL = 3;

	/**
	 * type drives the branching in moveNextPage, layoutId and holderClass go to the adapter, and
	 * the four visibility fields hold View.VISIBLE or View.GONE.
	 */
	private class PageInfo {
		int type;
		CharSequence title;
		int layoutId;
		Class<? extends PagerAdapterBase.PageViewHolder> holderClass;
		int btnBackVisible;
		int btnReloadVisible;
		int btnEditVisible;
		int btnCancelVisible;

		public PageInfo(
				int type,
				CharSequence title,
				int layoutId,
				Class<? extends PagerAdapterBase.PageViewHolder> holderClass,
				int btnBackVisible,
				int btnReloadVisible,
				int btnEditVisible,
				int btnCancelVisible
		) {
			this.type = type;
			this.title = title;
			this.layoutId = layoutId;
			this.holderClass = holderClass;
			this.btnBackVisible = btnBackVisible;
			this.btnReloadVisible = btnReloadVisible;
			this.btnEditVisible = btnEditVisible;
			this.btnCancelVisible = btnCancelVisible;
		}
	}



	// 再生状態の変化時に行う処理
	@Override
	public void notifyChangePlayStatus(){
		// Posted to the UI thread so the view work runs there whichever thread calls this. The
		// list is redrawn to follow the new play state, and the on-demand station button shows
		// playing or stopped.
		env.act.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				if(ondemand_pager_adapter != null){
					ondemand_pager_adapter.invalidateListView();
				}
				// 聴き逃しの再生ボタン更新
		        if(btnOndemand != null) {
		        	btnOndemand.setPlaying( env.act.isPlayingOndemand());
				}
			}
		});
	}

	// 引数なしの場合
	public static FragmentOndemand create(){
		final Bundle args = new Bundle();
		final FragmentOndemand fragment = new FragmentOndemand();
		fragment.setArguments(args);
		return fragment;
	}
	// 表示するページ種別と項目を指定する場合
	public static FragmentOndemand create(int nowPage, int selectedItem){
		// Writes the static fields rather than the Bundle. nowPage should be
		// VIEWPAGER_PAGE_NO_PAGE or a mode with a PAGE_MAP entry, since changeHeaderButton looks
		// up PAGE_MAP by it.
		final Bundle args = new Bundle();
		final FragmentOndemand fragment = new FragmentOndemand();
		fragment.setArguments(args);
		selectedPage = nowPage;
		currentItem = selectedItem;
		return fragment;
	}

	/**
	 * Rebuilds the pager for a mode. Edit mode is left first, then a fresh adapter gets one page
	 * per PageInfo. An unknown type leaves selectedPage as it was and the new adapter empty.
	 * refresh sends a tracking state; onViewCreated passes false and leaves that to onResume.
	 */
	public void changeViewPagerPage(int type, boolean refresh){
		changeEditMode(false);

		ondemand_pager_adapter = new PagerAdapterOndemand(env);

		ArrayList<PageInfo> pages = PAGE_MAP.get(type);
		if (pages != null){
			selectedPage = type;
			for(PageInfo info : pages ){
				ondemand_pager_adapter.addPage(info.title,info.layoutId, info.holderClass);
			}
		}
		ondemand_pager.setAdapter(ondemand_pager_adapter);

		changeHeaderButton();

		if(refresh){
			trackOndemandPage();
		}
	}

	public void moveNextPage(String url){
		moveNextPage(url, false);
	}

	/**
	 * Advances one page and hands url to the UI backend in the role of the page being entered:
	 * category for a program list, corner or detail URL otherwise. Example in genre mode at
	 * position 1 with isCorner true: page 2 is the detail, so the detail page is removed, corner
	 * and detail are appended, the list becomes category, program, corner, detail, and the pager
	 * lands on the corner. With no next page, nothing happens.
	 */
	public void moveNextPage(String url, boolean isCorner){
		changeEditMode(false);

		int nextItem = ondemand_pager.getCurrentItem() + 1;

		ArrayList<PageInfo> pages = PAGE_MAP.get(selectedPage);

		// The list and the adapter must keep the same length and order, because changeHeaderButton
		// and trackOndemandPage index the list by pager position.
		if (pages.size() > nextItem){
			PageInfo nextPageInfo = pages.get(nextItem);
			if (nextPageInfo.type == PAGE_TYPE_PROGRAM_LIST){
				env.getUIBackend().setCurrentOndemandCategory(url);
			} else if (nextPageInfo.type == PAGE_TYPE_CORNER_LIST){
				if (isCorner){
					env.getUIBackend().setCurrentOndemandCornerUrl(url);
				} else {
					// A program link from a list that still holds the corner page: the corner is
					// dropped from both adapter and list, so index nextItem now holds the detail
					// page. Example: category, program, corner, detail at position 1 becomes
					// category, program, detail, and the pager moves to 2.
					ondemand_pager_adapter.removePage(CORNER_PAGE.title, CORNER_PAGE.layoutId, CORNER_PAGE.holderClass, 0);
					pages.remove(CORNER_PAGE);
					ondemand_pager.setAdapter(ondemand_pager_adapter);
					env.getUIBackend().setCurrentOndemandDetailUrl(url);
				}

			} else if (nextPageInfo.type == PAGE_TYPE_DETAIL) {
				if (isCorner){
					ondemand_pager_adapter.removePage(nextPageInfo.title, nextPageInfo.layoutId, nextPageInfo.holderClass, 0);
					ondemand_pager_adapter.addPage(CORNER_PAGE.title, CORNER_PAGE.layoutId, CORNER_PAGE.holderClass);
					ondemand_pager_adapter.addPage(nextPageInfo.title, nextPageInfo.layoutId, nextPageInfo.holderClass);
					// size() - 1 places the corner before the detail page, matching the adapter
					// order built just above.
					pages.add(pages.size() - 1, CORNER_PAGE);
					ondemand_pager.setAdapter(ondemand_pager_adapter);
					env.getUIBackend().setCurrentOndemandCornerUrl(url);
				} else {
					env.getUIBackend().setCurrentOndemandDetailUrl(url);
				}

			}

			// The move, the page refresh and the header update come after any splicing, so they
			// see the final page list.
			ondemand_pager.setCurrentItem(nextItem);
			ondemand_pager_adapter.updatePage(nextItem);
			currentItem = nextItem;
			changeHeaderButton();

		}
	}

	/**
	 * Jumps to the last page, which in every list is the detail page, and loads the detail of the
	 * item the activity is playing. The activity must hold play info, since detailJsonUrl is read
	 * without a check.
	 */
	public void moveDetailPage(){
		ArrayList<PageInfo> pages = PAGE_MAP.get(selectedPage);
		int lastIndex = pages.size() - 1;
		currentItem = lastIndex;
		ondemand_pager.setCurrentItem(lastIndex);

		env.getUIBackend().setCurrentOndemandDetailUrl(env.act.getOndemandPlayInfo().detailJsonUrl);
	}

	public void openBrowser(String url){
		env.act.open_browser(url);
	}

	public void onChangeBookmark(){
		ondemand_pager_adapter.changeBookmark();
	}

	@Override
	public void onCreate(Bundle b){ super.onCreate(b);}

	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState
	){
		return inflater.inflate(R.layout.frag_ondemand,container,false);
	}

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState){
		super.onViewCreated(view,savedInstanceState);

        // Cleared so that onResume, which follows, sends the tracking state for the first page.
        isPageTrackingSend = false;

		llStationBar = view.findViewById(R.id.llStationBar);
        btnR1 = (PlayerStationButton) view.findViewById(R.id.btnR1);
        btnR2 = (PlayerStationButton) view.findViewById(R.id.btnR2);
        btnFM = (PlayerStationButton) view.findViewById(R.id.btnFM);
        btnOndemand = (PlayerStationButton) view.findViewById(R.id.btnOndemand);

        btnBack = (Button) view.findViewById(R.id.btnBack);
        btnEdit = (Button) view.findViewById(R.id.btnEdit);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnReload = (ImageButton) view.findViewById(R.id.btnReload);
        ondemand_pager = (OndemandViewPager) view.findViewById(R.id.ondemand_pager);

        llPlayer = (LinearLayout) view.findViewById(R.id.llPlayer);
        rlPlayerInner = (RelativeLayout) view.findViewById(R.id.rlPlayerInner);
        rlDummyPlayer = view.findViewById(R.id.rlDummyPlayer);
        btnPlay = (ImageButton) view.findViewById(R.id.ibPlay);
        tvPlayTitle = (TextView) view.findViewById(R.id.tvContentsTitle);
        tvPlayOnAir = (TextView) view.findViewById(R.id.tvContentsOnAirDate);
        timeSeekBar = (BufferTimeIndicator) view.findViewById(R.id.time_indicator);

		// ビューツリーのルート探し
		viewRoot = (LinearLayoutEx) view.findViewById(R.id.flContent).getParent();

		// ビューツリーのルートにサイズ変更リスナを設定する
		viewRoot.setOnSizeChangedListener( size_change_listener);

		// タッチリスナ設定
		for(int id : button_list){
			View btn = view.findViewById(id);
			if(btn != null) btn.setOnClickListener(this);
		}

        // V5 StationButton
		btnR1.setImage( 0.83950617f,
				ContextCompat.getDrawable(getContext(),R.drawable.v5_common_l_r1));
		btnR2.setImage( 0.83950617f,
				ContextCompat.getDrawable(getContext(),R.drawable.v5_common_l_r2));
		btnFM.setImage( 0.83950617f,
				ContextCompat.getDrawable(getContext(),R.drawable.v5_common_l_fm));
		btnOndemand.setImage( 0.83950617f,
				ContextCompat.getDrawable(getContext(),R.drawable.v5_common_l_kako));

		// With no requested mode, the new-items list is shown. false leaves tracking to onResume.
		if(selectedPage == VIEWPAGER_PAGE_NO_PAGE){
			changeViewPagerPage(VIEWPAGER_PAGE_NEW, false);
		} else {
			changeViewPagerPage(selectedPage, false);
		}

		ondemand_pager.setDisableMoveRight(true);

		// A page reached by a swipe is refreshed here, while moves made in code call updatePage
		// themselves. Every selection sends a tracking state and resets the header buttons.
		ondemand_pager.setOnPageChangeListener(new OndemandViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				trackOndemandPage();
				changeHeaderButton();
				if(isPageSwipe){
					ondemand_pager_adapter.updatePage(ondemand_pager.getCurrentItem());
					isPageSwipe = false;
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				if(state == 1){
					isPageSwipe = true;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
		});

		// Registered here and removed in onDestroyView, so play events reach only a live view.
		env.addEventListener(play_listener);

		setStationDescription(btnR1, RadiruStation.get(RadiruStation.INDEX_R1));
		setStationDescription(btnR2, RadiruStation.get(RadiruStation.INDEX_R2));
		setStationDescription(btnFM, RadiruStation.get(RadiruStation.INDEX_FM));
		setStationDescription(btnOndemand, null);

		// Starts the progress poll, which reposts itself until onDestroyView or onDestroy removes
		// it.
		timeSeekBar.setColor(V5Style.station_color_light[0],V5Style.station_color_dark[0], buffer_indicator_callback);
		env.handler.post(mProcUpdateTimeSeekBar);

		// The mini player follows the play info held by the activity, not state kept by this
		// fragment.
		OndemandPlayInfo info = env.act.getOndemandPlayInfo();
		if(info != null){
			showMiniPlayer(info);
		}else {
			closeMiniPlayer();
		}
    }

	@Override
	public void onResume(){
		// The state is sent only if nothing was sent since the view was created, so later resumes
		// of the same view send nothing here.
		if(!isPageTrackingSend) {
			trackOndemandPage();
		}

		super.onResume();
		env.act.showFooterMenu( R.id.btnFooterPlayer );

		// Refreshes the station buttons and the pager list. The stream argument is null here, so
		// the call returns early when the play status has no stream either.
		showPlayStatus(null,"resume");
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		// Saved under "playinfo" so that onViewStateRestored can bring the mini player back.
		OndemandPlayInfo info  = env.act.getOndemandPlayInfo();
		if(info != null){
			outState.putSerializable("playinfo",info);
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);

		// On a first creation the Bundle is null and the mini player keeps what onViewCreated set.
		if(savedInstanceState != null){
			OndemandPlayInfo info = (OndemandPlayInfo) savedInstanceState.getSerializable("playinfo");
			if(info != null){
				showMiniPlayer(info);
			}
		}
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		env.removeEventListener( play_listener);
		env.handler.removeCallbacks(mProcUpdateTimeSeekBar);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Runs only if a view was created. It detaches each listed button, removes it from its
		// parent and drops the adapter, then nulls viewRoot so that a second pass skips this
		// block.
		if(viewRoot != null ){
			for(int id : button_list){
				View btn = viewRoot.findViewById(id);
				if( btn != null){
					btn.setOnClickListener(null);
					ViewParent parent = btn.getParent();
					if(parent instanceof ViewGroup ){
						((ViewGroup)parent).removeView(btn);
					}
				}
			}
			if( ondemand_pager != null){
				ondemand_pager.setAdapter(null);
			}
			viewRoot = null;
		}
		env.handler.removeCallbacks(mProcUpdateTimeSeekBar);
	}

	@Override
	public boolean handleBackPressed(){
		// Steps one page left, or opens the exit dialog on the first page. Returning true in both
		// cases marks the back press as handled.
		if(ondemand_pager.getCurrentItem() > 0){
			int i = ondemand_pager.getCurrentItem() - 1;
			ArrayList<PageInfo> pages = PAGE_MAP.get(selectedPage);
			if(pages.size() > i){
				ondemand_pager.setCurrentItem(i);
				ondemand_pager_adapter.updatePage(i);
				currentItem = i;
				changeHeaderButton();
			}
		} else{
			exit_dialog();
		}

		return true;
	}

	@Override
	public String getScreenName(){
		return "聴き逃し画面";
	}

	@Override
	public void onClick(View v){
		switch (v.getId()){
		case R.id.btnR1:
			selectStation(RadiruStation.get(RadiruStation.INDEX_R1));
			break;
		case R.id.btnR2:
			selectStation(RadiruStation.get(RadiruStation.INDEX_R2));
			break;
		case R.id.btnFM:
			selectStation(RadiruStation.get(RadiruStation.INDEX_FM));
			break;
		// btnBack is GONE on the first page of every mode, per PageInfo, so it is shown only where
		// position minus one is 0 or more.
		case R.id.btnBack:
			int i = ondemand_pager.getCurrentItem() - 1;
			ArrayList<PageInfo> pages = PAGE_MAP.get(selectedPage);
			if(pages.size() > i){
				ondemand_pager.setCurrentItem(i);
				ondemand_pager_adapter.updatePage(i);
				currentItem = i;
				changeHeaderButton();
			}
			break;

		// Toggles edit mode: the label, colour and cancel button are set for the new state, then
		// the adapter is told. Unlike changeEditMode, this also informs the adapter when entering
		// edit mode.
		case R.id.btnEdit:
			if(isEditMode){
				btnEdit.setText("編集");
				btnEdit.setContentDescription("編集");
				btnEdit.setTextColor(0xff0073be);
				btnCancel.setVisibility(View.GONE);
			} else{
				btnEdit.setText("完了");
				btnEdit.setContentDescription("完了");
				btnEdit.setTextColor(0xffff0000);
				btnCancel.setVisibility(View.VISIBLE);
			}
			isEditMode = ! isEditMode;

			ondemand_pager_adapter.changeEditMpde(isEditMode);
			break;

		// Cancel leaves edit mode through cancelEditMpde, a separate adapter call from the one
		// Edit makes.
		case R.id.btnCancel:
			btnEdit.setText("編集");
			btnEdit.setContentDescription("編集");
			btnEdit.setTextColor(0xff0073be);
			btnCancel.setVisibility(View.GONE);

			isEditMode = false;

			ondemand_pager_adapter.cancelEditMpde();
			break;

		case R.id.btnReload:
			ondemand_pager_adapter.updatePage(ondemand_pager.getCurrentItem());
			break;

		case R.id.btnExpandPlayer:
			showExpandPlayer();
			break;

		// Chooses pause or resume from the activity's play state, not from the icon shown.
		case R.id.ibPlay:
			if ( env.act.isPlayingOndemand() ){
				pauseOndemand();
			} else {
				replayOndemand();
			}
			break;
		}
	}

	// 選択された放送局の設定
	private void selectStation(RadiruStation station) {
		if(station == null){
			log.d("selectStation: station is null");
			return;
		}

		// Stores the station index plus one, the same form that play_listener stores. The area is
		// taken from the current stream spec, and the player opens with a flag telling whether
		// on-demand playback is running.
		env.act.setLastShowStation(station.index+1);

		RadiruArea area = env.getPlayStatus().getStreamSpec(getContext()).area;

		RadiruStreamSpec stream = new RadiruStreamSpec(area, station);
		boolean is_ondemand = env.act.isPlayingOndemand();
		env.act.openPlayer(stream, is_ondemand, false, true);
	}

	/**
	 * Sends one tracking state chosen by mode and pager position. Genre and 50-on modes detect the
	 * corner page by the pager's child count, 4 and 3, which equal their page counts with the
	 * corner inserted. An unknown mode uses the new-items branch. A NullPointerException is
	 * swallowed, and the flag is set even then.
	 */
	private void trackOndemandPage() {
		int selectItem = ondemand_pager.getCurrentItem();

		try{
			switch (selectedPage){
			case VIEWPAGER_PAGE_NEW:
			default:
				if (selectItem == 0){
					Tracker.trackState(
							"odindex_n",
							null,
							null);
				} else {
					Tracker.trackState(
							"oddetail",
							null,
							null);
				}
				break;

			case VIEWPAGER_PAGE_DATE:
				if (selectItem == 0){
					Tracker.trackState(
							"odindex_h",
							null,
							null);
				} else if (selectItem == 1){
					Tracker.trackState(
							"odindex_h2",
							null,
							null);
				} else {
					Tracker.trackState(
							"oddetail",
							null,
							null);
				}
				break;

			case VIEWPAGER_PAGE_GENRE:
				if (selectItem == 0){
					Tracker.trackState(
							"odindex_g",
							null,
							null);
				} else if (selectItem == 1){
					Tracker.trackState(
							"odindex_g2",
							null,
							null);
				} else if (selectItem == 2 && ondemand_pager.getChildCount() == 4){
					Tracker.trackState(
							"odcorner",
							null,
							null);
				} else {
					Tracker.trackState(
							"oddetail",
							null,
							null);
				}
				break;

			case VIEWPAGER_PAGE_50ON:
				if (selectItem == 0){
					Tracker.trackState(
							"odindex_50",
							null,
							null);
				} else if (selectItem == 1 && ondemand_pager.getChildCount() == 3){
					Tracker.trackState(
							"odcorner",
							null,
							null);
				} else {
					Tracker.trackState(
							"oddetail",
							null,
							null);
				}
				break;

			case VIEWPAGER_PAGE_BOOKMARK:
				if (selectItem == 0){
					Tracker.trackState(
							"odindex_fv",
							null,
							null);
				} else {
					Tracker.trackState(
							"oddetail",
							null,
							null);
				}
				break;
			}
		} catch (NullPointerException e){

		}

		isPageTrackingSend = true;
	}

	/**
	 * A live-station button lights only when live playback is on and the stream is that station;
	 * the on-demand button follows the activity. A null status is read from the environment, a
	 * missing stream logs and returns, and any Throwable is printed and ignored.
	 */
	private void showPlayStatus(PlayStatus status){
		try{
			if(status == null ) status = getEnv().getPlayStatus();
			RadiruStreamSpec stream = status.getStreamSpec( env.context );

			if( stream == null){
				log.e("onPlayStatusChanged: missing playing stream.");
				return;
			}

			boolean is_playing = status.is_playing;
			btnR1.setPlaying(is_playing && stream.station.index == RadiruStation.INDEX_R1);
			btnR2.setPlaying(is_playing && stream.station.index == RadiruStation.INDEX_R2);
			btnFM.setPlaying(is_playing && stream.station.index == RadiruStation.INDEX_FM);
			btnOndemand.setPlaying(env.act.isPlayingOndemand());

		}catch(Throwable e){
			e.printStackTrace();
		}

		return;
	}

    /**
     * stream is only checked for null. When both it and the play status's stream are missing,
     * nothing is refreshed. Otherwise the buttons are updated from the current status and the
     * pager list is redrawn.
     */
    private void showPlayStatus(RadiruStreamSpec stream,String src){
        try{
            log.d("showPlayStatus from %s",src);
            PlayStatus status = getEnv().getPlayStatus();
            if(stream == null && status.getStreamSpec(env.context) == null){
                log.e("showPlayStatus: missing playing stream.");
                return;
            }
            showPlayStatus(null);

            ondemand_pager.setVisibility(View.VISIBLE);
            ondemand_pager_adapter.notifyDataSetChanged();
            return;
        }catch(Throwable e){
            e.printStackTrace();
            return;
        }
    }

    // イベント通知
    RadiruFragmentEnv.Callback play_listener = new RadiruFragmentEnv.Callback() {
        @Override
        public void onPlayStatusChanged(PlayStatus status, boolean is_force) {
            if( is_force ){
                // 放送局の選択状況を保存
                env.act.setLastShowStation(
                    status.getStation().index + 1
                );
            }
            // ボタン表示更新
            showPlayStatus(status);
        }

        @Override
        public void onEvent(int event){
        }
    };

	/**
	 * Sizes the station bar and the mini player from the root size. Example with root_h 1000,
	 * root_w 600 and 5 dp as 10 px: bar height 136 and button width 149. Four buttons plus 50 px
	 * of margins need 646, which exceeds 600, so the width becomes (600 - 50) / 4 = 137 and the
	 * bar height 125.
	 */
	final Runnable proc_size_changed = new Runnable(){
		@Override
		public void run() {
			// ステーションバーの高さ、ボタンの幅
			// station_bar_height には幅による補正前の値を保持する
			station_bar_height = (int) (0.1356784f * root_h + 0.5f );
			int bar_height = station_bar_height;
			int button_width = (int) (bar_height * 1.0987654f + 0.5f );
			int button_margin = env.dp2px_int( 5);
			int button_margin_2 = button_margin * 5;
			if((button_width * 4) + button_margin_2 > root_w ){
				button_width = (root_w - button_margin_2) / 4;
				bar_height = (int) (button_width / 1.0987654f + 0.5f);
			}

			V5Style.setHeight( llStationBar, bar_height);
			V5Style.setWH(btnR1 ,button_width ,bar_height );
			V5Style.setWH(btnR2 ,button_width ,bar_height );
			V5Style.setWH(btnFM ,button_width ,bar_height );
			V5Style.setWH(btnOndemand ,button_width ,bar_height);

			// プレイヤーの高さ,ボタンサイズ
			int player_height = (int) (0.1281407f * root_h + 0.5f - button_margin);
			V5Style.setHeight( rlPlayerInner, player_height);

			ViewGroup.MarginLayoutParams lp;

			// 再生ボタンの配置
			int btn_play_size = (int) ( player_height * 0.627451f + 0.5f );
			int btn_play_margin = (int) ( player_height * 0.09150327f + 0.5f );
			lp = (ViewGroup.MarginLayoutParams) btnPlay.getLayoutParams();
			lp.width = btn_play_size;
			lp.height = btn_play_size;
			lp.rightMargin = btn_play_margin;
			btnPlay.setLayoutParams(lp);

			int padding = env.dp2px_int( 12);

			// Padding stays at 12 dp unless the ideal text width fits inside the root minus both
			// paddings; then the spare width is split evenly. Example: player height 118 gives 879
			// px, so a 1200 px root gets (1200 - 879) / 2 = 160 on each side.
			int tv_width_ideal =(int)( player_height * 7.4470587f + 0.5f );
			if( tv_width_ideal < root_w - padding*2 ) padding =  (root_w - tv_width_ideal) /2;
			rlPlayerInner.setPadding( padding,0,padding,0);

			// Lets the current page lay itself out again for the new size.
			if(ondemand_pager_adapter != null && ondemand_pager != null ){
				ondemand_pager_adapter.onSizeChanged(ondemand_pager.getCurrentItem());
			}
		}
	};

    private  BannerInfo mBannerInfo;

	/**
	 * Opens the full player only when the activity holds play info; otherwise the tap does
	 * nothing.
	 */
	private void showExpandPlayer(){
		OndemandPlayInfo info  = env.act.getOndemandPlayInfo();
		if(info != null){
			env.act.page_push( FragmentOndemandPlayer.create(), 2);
		}
	}

	private class BannerInfo{
		public String urlClick;
		public String urlImage;
		public String alt;
		public Bitmap bitmap;
	}

	/**
	 * Downloads on a new thread and touches no views. The first getFile fetches the new-items
	 * index into the cache and its result is not kept. The banner config is then read from the
	 * cache as UTF-8 JSON.
	 */
	private void loadBanner(){
		new Thread(
			new Runnable() {
				@Override
				public void run() {
					Context context = env.act.getApplicationContext();
					File dir_cache = RadiruConfig.getCacheDir(env.act);
					AtomicBoolean cancel_flag = new AtomicBoolean(false);
					HTTPClient hc = new HTTPClient(
						http_timeout
						,http_retry_max
						,"ondemand-banner"
						,cancel_flag
					);
					hc.getFile( RadiruConfig.getCacheDir(env.context)
							, RadiruConfig.getURLList(env.context, "url_ondemand_index_new")
					);

					File file = hc.getFile(dir_cache , RadiruConfig.getConfigL(context ,"url_banner"));
					if(file != null) {
						String src;
						try {
							src = TextUtil.decodeUTF8(TextUtil.loadStream(true, new FileInputStream(file)));
						}catch(IOException ex){
							ex.printStackTrace();
							return;
						}
						JSONObject data;
						try{
							data = new JSONObject(src);
						}catch(JSONException ex){
							ex.printStackTrace();
							return;
						}
						JSONObject sub = data.optJSONObject("ondemand");
						if(sub == null) return;
						JSONArray banners = sub.optJSONArray("banner_list");
						// A missing or empty banner_list ends the thread. An unreadable file, bad
						// JSON or no "ondemand" object also returns early, in all cases leaving
						// mBannerInfo unchanged.
						if(banners == null || banners.length() <= 0){
							return;
						}
						// 先頭の１個だけ使う
						JSONObject banner_item = banners.optJSONObject(0);
						if(banner_item != null) {
							BannerInfo bi = new BannerInfo();
							mBannerInfo = bi;
							bi.urlClick = banner_item.optString("url_click");
							bi.urlImage = banner_item.optString("url_image");
							bi.alt = banner_item.optString("alt");
							// A banner with no image URL, or whose download fails, keeps a null
							// bitmap.
							if(!TextUtils.isEmpty(bi.urlImage)) {
								file = hc.getFile(dir_cache, new String[]{ bi.urlImage });
								if(file != null) {
									// バナーをAndroidの画像として読み込む
									bi.bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
								}
							}
						}
					}
				}
			}
		).start();
	}

	private final BufferTimeIndicator.Callback buffer_indicator_callback = new BufferTimeIndicator.Callback() {
		@Override
		public boolean allowAnimation(){
			return true;
		}
	};

	/**
	 * Progress is cast to float before dividing, so the division is floating: 30000 of 120000
	 * gives 0.25. A zero duration yields Infinity or NaN rather than an exception.
	 */
	private Runnable mProcUpdateTimeSeekBar = new Runnable(){
		@Override
		public void run(){
			if(timeSeekBar != null ) {
				float rate = (float)env.act.getOndemandProgress() /env.act.getOndemandDuration() ;
				timeSeekBar.setBufferTime( rate);

				// ボタン更新
				String description;
				int res_id;
				if( ! env.act.isPlayingOndemand()){
					res_id = R.drawable.v5_player_play;
					description = "再生開始";
				}else{
					res_id = R.drawable.btn_pause;
					description = "再生停止";
				}

				// The content description serves as the record of the icon shown, so only a real
				// change swaps the image and redraws the list, which keeps the 500 ms tick cheap.
				if( ! btnPlay.getContentDescription().equals(description)){
					// ボタン表示を更新する
					btnPlay.setImageResource(res_id);
					btnPlay.setContentDescription(description);

					ondemand_pager_adapter.invalidateListView();
				}
			}
			// Reposted even when timeSeekBar is null, so only removeCallbacks stops the loop.
			env.handler.postDelayed(mProcUpdateTimeSeekBar,500) ;
		}
	};

	private void changeHeaderButton(){

		// Uses the PageInfo at the current pager position, which is valid only while the list and
		// the adapter match.
		PageInfo pageInfo = PAGE_MAP.get(selectedPage).get(ondemand_pager.getCurrentItem());
		btnBack.setVisibility(pageInfo.btnBackVisible);
		btnReload.setVisibility(pageInfo.btnReloadVisible);
		btnEdit.setVisibility(pageInfo.btnEditVisible);
		btnCancel.setVisibility(pageInfo.btnCancelVisible);

		// Clears the flag without relabelling btnEdit; that is left to changeEditMode, which
		// changeViewPagerPage and moveNextPage call beforehand.
		isEditMode = false;
	}

	/**
	 * Sets label, colour and the cancel button for toEdit. The adapter is told only when leaving
	 * edit mode and only if it exists, because changeViewPagerPage calls this before creating one.
	 */
	private void changeEditMode(boolean toEdit){
		if(toEdit){
			btnEdit.setText("完了");
			btnEdit.setContentDescription("完了");
			btnEdit.setTextColor(0xffff0000);
			btnCancel.setVisibility(View.VISIBLE);
		} else{
			btnEdit.setText("編集");
			btnEdit.setContentDescription("編集");
			btnEdit.setTextColor(0xff0073be);
			btnCancel.setVisibility(View.GONE);
		}
		isEditMode = toEdit;

		if(!toEdit && ondemand_pager_adapter != null){
			ondemand_pager_adapter.changeEditMpde(toEdit);
		}
	}

	@Override
	public void onButton(int button){
		// Passes the chosen share button to SocialParams, together with the program and station
		// that the UI backend holds for sharing.
		SocialParams.openSocialTarget(env, env.getUIBackend().getShareProgram(), env.getUIBackend().getShareStation(),
				null, false, button, true);
	}

	@Override public void onDismiss(){
	}

	public void playOndemand(OndemandPlayInfo info){
		PlayStatus status = env.getPlayStatus();
		if( status.is_playing ){
			// ライブ再生があるなら停止する
			env.act.stream_stop(R.string.PlayStop_CloseService);
		}
		// The mini player and the list update only when the activity reports true; on false the
		// screen is left as it was.
		if(env.act.playOndemand(info)){
			showMiniPlayer(info);

			if (ondemand_pager_adapter != null) {
				ondemand_pager_adapter.invalidateListView();
			}
		}
	}

	public void replayOndemand(){
		PlayStatus status = env.getPlayStatus();
		if( status.is_playing ){
			// ライブ再生があるなら停止する
			env.act.stream_stop(R.string.PlayStop_CloseService);
		}
		// The pause icon is set at once rather than on the next poll, and only when the resume
		// succeeds.
		if(env.act.replayOndemand()){
			btnPlay.setImageResource(R.drawable.btn_pause);
			btnPlay.setContentDescription("再生停止");

			showPlayStatus(null);

			if( ondemand_pager_adapter != null) {
				ondemand_pager_adapter.invalidateListView();
			}
		}
	}

	public void pauseOndemand() {
		// The result of the pause is not checked. The play icon is set right away, so the 500 ms
		// poll finds nothing to change.
		env.act.pauseOndemand("再生を停止します", false);
		btnPlay.setImageResource(R.drawable.v5_player_play);
		btnPlay.setContentDescription("再生開始");

		showPlayStatus(null);

		if( ondemand_pager_adapter != null) {
			ondemand_pager_adapter.invalidateListView();
		}
	}

	private void showMiniPlayer(final OndemandPlayInfo playInfo) {
		env.act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null headline and the literal text "null" are both skipped. fileTitle "A" with
				// headline "B" shows "A - B".
				String title = playInfo.fileTitle;
				if(playInfo.headline != null && !playInfo.headline.equals("null")){
					title += " - " + playInfo.headline;
				}

				llPlayer.setVisibility(View.VISIBLE);
				rlDummyPlayer.setVisibility(View.GONE);
				tvPlayTitle.setText(title);
				tvPlayTitle.setContentDescription(Utils.replaceDateDescription(title));
				tvPlayTitle.setSelected(true);
				tvPlayOnAir.setText(playInfo.onAirStr);
				tvPlayOnAir.setContentDescription(Utils.replaceDateDescription(playInfo.onAirStr));

				if ( env.act.isPlayingOndemand() ){
					btnPlay.setImageResource(R.drawable.btn_pause);
					btnPlay.setContentDescription("再生停止");
				} else {
					btnPlay.setImageResource(R.drawable.v5_player_play);
					btnPlay.setContentDescription("再生開始");
				}

				showPlayStatus(null);
			}
		});
	}

	private void closeMiniPlayer() {
		env.act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows the placeholder in place of the player and blanks both texts and their
				// descriptions. The play button is left as it was.
				llPlayer.setVisibility(View.GONE);
				rlDummyPlayer.setVisibility(View.VISIBLE);
				tvPlayTitle.setText("");
				tvPlayOnAir.setText("");
				tvPlayTitle.setContentDescription("");
				tvPlayOnAir.setContentDescription("");

				showPlayStatus(null);
			}
		});
	}
}
