/*
 * Shows one page of the on-demand pager: a list of category header rows, each followed by its
 * program rows, built from an index JSON downloaded on a worker thread, plus an optional banner
 * image above it. reload() saves the scroll position and starts two independent downloads, one for
 * the banner and one for the list. The list result comes back on the UI thread through
 * mGetjsonDetailCallback, which parses it into mDataList and shows it through the inner adapter.
 * mDataList is shared by the parser, the adapter and onItemClick, and mIsLoading blocks
 * overlapping reloads until that callback clears it. onPageCreate must run first, since it creates
 * the views, adapter and bitmap pool that every later step uses.
 */
package jp.evnedor.netradio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.LogCategory;
import jp.galdenia.util.TextUtil;
import jp.evnedor.netradio.common.BitmapPool;
import jp.evnedor.netradio.common.RadiruConfig;
import jp.evnedor.netradio.common.Utils;
import jp.evnedor.netradio.loader.LoadCallback;
import jp.evnedor.netradio.loader.LoadRequest;
import jp.evnedor.netradio.loader.LoadResult;
import jp.evnedor.netradio.loader.ProgramImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for row taps on the list, and for clicks on the navigation buttons and on the banner
 * image.
 */
public class PageOndemand50OnList extends PagerAdapterOndemand.PageViewHolder implements AdapterView.OnItemClickListener, View.OnClickListener {

    /////////////////////////////////////////////////////////
    ////////////////// static values ////////////////////////
    /////////////////////////////////////////////////////////

    public interface Callback {
        /**
         * Receives the parsed root object of the downloaded index, on the UI thread.
         */
        void onSuccess(JSONObject jobject);
        void onFailure();
    }

    private static final boolean DEBUG_BITMAP_LOADING =  BuildConfig.DEBUG && false;
    private static final LogCategory log = new LogCategory("RrKako50OnList");


    /**
     * Row kinds returned by getItemViewType; getView picks the row layout and holder class by
     * comparing against these two values.
     */
    private static final int ITEM_TYPE_CATEGORY = 1;
    private static final int ITEM_TYPE_DATA = 2;

    /**
     * Milliseconds, so 30 * 1000 gives a 30 second timeout; it is passed together with the retry
     * count to every HTTPClient this page creates.
     */
    private static final int HTTP_TIMEOUT = 30 * 1000;
    private static final int HTTP_RETRY_COUNT = 10;
    /**
     * onPageCreate registers this object as click listener on each of these ids found in the root
     * view, and onClick maps each id to one pager page.
     */
    private static final int[] BUTTON_LIST = {
            R.id.btn_ondemand_new,
            R.id.btn_ondemand_date,
            R.id.btn_ondemand_genre,
            R.id.btn_ondemand_50on,
            R.id.btn_ondemand_bookmark
    };
    /////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////

    private int mThumbnailWidth;
    /**
     * Set in onPageCreate from 96 x 48 dp, converted to pixels for the current screen density.
     */
    private int mThumbnailHeight;
    private ListView mListView;
    private ProgramListAdapter mListAdapter;

    // 再取得前にofsetを保存
    private int mBeforeReloadPosition;
    /**
     * Top edge in pixels of the first visible child; with the saved position it is handed to
     * setSelectionFromTop so the list comes back at the same pixel offset.
     */
    private int mBeforeReloadYOffset;
    /**
     * Row count before the reload. show50OnList restores the scroll only when the new count
     * matches, e.g. 120 rows before and 120 after; with 118 the list stays at the top.
     */
    private int mBeforeReloadDataNum;

    private TextView mTvInfo;
    private ImageView mIvBanner;
    /**
     * Header and program rows in display order. It is null until the first successful parse, and
     * parseJson replaces it with a new list rather than editing it in place.
     */
    private List<Object> mDataList;
    /**
     * Set by reload and cleared only by the two callback methods, so a second refresh during a
     * download is dropped.
     */
    private boolean mIsLoading;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private BitmapPool mBitmapPool;
    /**
     * Assigned on the UI thread only after a banner bitmap has been decoded; onClick reads its
     * click URL.
     */
    private BannerInfo mBannerInfo;
    /**
     * Both methods run on the UI thread because get50OnDatalistJson posts them there. The pool is
     * cleared before parsing so bitmaps cached for the old rows are dropped, and mIsLoading is
     * cleared last.
     */
    private Callback mGetjsonDetailCallback = new Callback() {
        @Override
        public void onSuccess(JSONObject jobject) {
            clearBitmapPool();
            parseJson(jobject);
            buildLayout();
            mIsLoading = false;
        }

        @Override
        public void onFailure() {
            // mDataList keeps whatever the previous load produced, but showInfo hides the list, so
            // only the message is visible.
            showInfo("読み込みに失敗しました");
            mIsLoading = false;
        }
    };

    /**
     * Button ids switch the pager page through the owning fragment; the banner id opens the banner
     * link.
     */
    @Override
	public void onClick(final View v) {
        switch(v.getId()){

            case R.id.btn_ondemand_new:
                getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_NEW, true);
                break;
            case R.id.btn_ondemand_date:
                getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_DATE, true);
                break;
            case R.id.btn_ondemand_genre:
                getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_GENRE, true);
                break;
            case R.id.btn_ondemand_50on:
                getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_50ON, true);
                break;
            case R.id.btn_ondemand_bookmark:
                getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_BOOKMARK, true);
                break;
            case R.id.ivBanner:
                // The banner click listener is attached in the same UI-thread step that assigns
                // mBannerInfo, so this case only runs once banner data exists.
                env.act.open_browser(mBannerInfo.urlClick);
                break;
        }
	}

    /**
     * Only hands env and root to the superclass; views, adapter and pool are created later in
     * onPageCreate.
     */
    public PageOndemand50OnList(RadiruFragmentEnv env, View root){
        super(env, root);
    }

    @Override
    public void clearBitmapPool(){
        // Called when new list data arrives and when the page is destroyed.
        mBitmapPool.clearBitmapPool();
    }

    /**
     * Lets getItemViewType read the row kind from any element of mDataList without knowing its
     * class.
     */
    interface IOndemand50OnItem{
        int getItemType();
    }

    /**
     * Header row; its title comes from the "on" field of one on_list entry.
     */
    class CategoryInfo implements IOndemand50OnItem {
        public String title;
        @Override
        public int getItemType() {
            return ITEM_TYPE_CATEGORY;
        }
    }
    /**
     * Filled on the banner worker thread from the first banner_list entry; its bitmap is decoded
     * before the object is handed to the UI thread.
     */
    private class BannerInfo {

        public String urlClick;
        public String urlImage;
        public String alt;
        public Bitmap bitmap;

    }

    /**
     * One program row. Its fields come from optString, which gives an empty string for a missing
     * key and the text "null" for a JSON null, hence the comparisons with "null" in the adapter
     * and in onItemClick.
     */
    private class DataListInfo implements IOndemand50OnItem{

        public String cornerName;
        public String programName;
        public String thumbnailUrl;
        public String detailJsonUrl;
        public String cornerJsonUrl;
        public String onAirDateStr;
        public String linkUrl;

        @Override
        public int getItemType() {
            return ITEM_TYPE_DATA;
        }
    }


    @Override
    public void notifyDataSetChanged() {
        // Passes the change notice to the list adapter.
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void reload() {
        // The spinner is stopped at once, without waiting for the download. Progress is shown
        // instead through tvInfo's "読み込み中…" text.
        // Before the guard, so a refresh during a load does not leave it spinning.
        mSwipeRefreshLayout.setRefreshing(false);
        // A refresh that arrives while a download is running is dropped.
        if(mIsLoading){
            return;
        }
        mIsLoading = true;

        // The position is saved only when the list has a row on screen; otherwise the values from
        // the previous save are kept.
        if(mListView != null && mListView.getChildAt(0) != null) {
            mBeforeReloadPosition = mListView.getFirstVisiblePosition();
            mBeforeReloadYOffset = mListView.getChildAt(0).getTop();
            if(mDataList != null){
                mBeforeReloadDataNum = mDataList.size();
            }else{
                mBeforeReloadDataNum = 0;
            }
        }


        // Re-applies the bottom padding in case the station bar height has changed.
        onSizeChanged();

        clearViews();
        // The banner and list downloads run on separate threads and finish in any order; only the
        // list download clears mIsLoading.
        loadBanner();
        get50OnDatalistJson(mGetjsonDetailCallback);
    }

    @Override
    protected void onPageDestroy(int page_idx, View root) throws Throwable {
        // Frees the pooled thumbnails when the page goes away.
        clearBitmapPool();
    }

    @Override
    protected void onPageCreate(int page_idx, View root) throws Throwable {
        // The thumbnail sizes are computed once per page creation from dp values.
        mThumbnailWidth = env.dp2px_int(96);
        mThumbnailHeight = env.dp2px_int(48);

        for( int id : BUTTON_LIST){
            View v = root.findViewById( id );
            // Ids missing from this layout are skipped rather than causing a null dereference.
            if(null != v) v.setOnClickListener(this);
        }

        mListView = (ListView)root.findViewById(R.id.list);
        mListAdapter = new ProgramListAdapter();
        // Overscroll glow and the fading edge are switched off, and children may draw outside
        // their bounds.
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mListView.setVerticalFadingEdgeEnabled(false);
        mListView.setClipChildren(false);
        mListView.setOnItemClickListener(this);
        mTvInfo = (TextView)root.findViewById(R.id.tvInfo);

        mSwipeRefreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.refresh);
        // Pull-to-refresh goes through reload, so it is subject to the same mIsLoading guard.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        mIvBanner = (ImageView) root.findViewById(R.id.ivBanner);



        // The pool is bound to mListView before any row asks it for a thumbnail.
        mBitmapPool = new BitmapPool();
        mBitmapPool.setViewForDiet(mListView);

        // The adapter is attached before the first reload, and getCount returns 0 while mDataList
        // is still null.
        mListView.setAdapter(mListAdapter);

        // Reset here so the first reload is not blocked.
        mIsLoading = false;
        reload();

    }

    @Override
    public void onSizeChanged() {
        // Bottom padding is the station bar height plus 8 dp, e.g. a 150 px bar at density 3 gives
        // 150 + 24 = 174 px, keeping the last row clear of the bar.
        int station_bar_height = getFragment().getStationBarHeight();
        // リスト末端にステーションバーの高さ分のスペースを空けます
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), station_bar_height + env.dp2px_int(8) );
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rejects taps before the first load and positions outside the current data.
        if (mDataList == null || position < 0 || position >= mDataList.size()) {
            return;
        }

        // アイテムタイプはこれで絞り込まんでも良いんだが。
        Object o = mDataList.get(position);
        // Header rows do nothing when tapped.
        if(o instanceof DataListInfo) {
            DataListInfo item = (DataListInfo)o;
            // 詳細ジェイソン
            if (item.detailJsonUrl != null && !item.detailJsonUrl.equals("null")) {
                // Priority order: detail JSON first, then corner JSON (which must also be
                // non-empty and is opened with the extra true flag), then the external link; a row
                // with none of the three does nothing.
                getFragment().moveNextPage(item.detailJsonUrl);
            }
            // コーナージェイソン
            else if (item.cornerJsonUrl != null && !item.cornerJsonUrl.equals("null") && !item.cornerJsonUrl.equals("")) {
                getFragment().moveNextPage(item.cornerJsonUrl, true);
            }
            // リンク
            else if (item.linkUrl != null && !item.linkUrl.equals("null")) {
                getFragment().openBrowser(item.linkUrl);
            }
        }
    }


    /**
     * 50音リストのJSONの読み込み
     */
    private void get50OnDatalistJson(final Callback callback) {
        // Hides the list and shows the loading message until the callback replaces it.
        showInfo("読み込み中…");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh flag for each request, passed to the HTTPClient together with the
                // "detail_json" label.
                AtomicBoolean ab = new AtomicBoolean(false);

                HTTPClient httpClient = new HTTPClient(HTTP_TIMEOUT, HTTP_RETRY_COUNT, "detail_json", ab);

                // Blocks this worker thread for the download; a null File means it failed after
                // the client's retries.
                File fileOndemand50On = httpClient.getFile(RadiruConfig.getCacheDir(env.context), RadiruConfig.getURLList(env.context, "url_ondemand_index_50on"));


                // When env.act is null, no result is posted, so neither callback method runs.
                if (env.act != null) {
                    env.act.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // File reading and JSON parsing happen here on the UI thread.
                            if (fileOndemand50On != null) {
                                // HTTP取得成功
                                String jsontext;
                                try {
                                    // 文字列を取得
                                    jsontext = TextUtil.decodeUTF8(TextUtil.loadStream(true, new FileInputStream(fileOndemand50On)));
                                    JSONObject jobject = new JSONObject(jsontext);

                                    callback.onSuccess(jobject);

                                } catch (Throwable e) {
                                    // ファイルから文字列への変換に失敗

                                    callback.onFailure();
                                }
                            } else {
                                // HTTP失敗
                                callback.onFailure();
                            }
                        }

                    });
                }
            }

        }).start();

    }

    /**
     * 50音リストのJSONを解析して mDataList を作る
     */
    private void parseJson(JSONObject jobject)
    {
        // A null object leaves mDataList as it was.
        if(jobject == null ) return;

        // リストの解析と表示
        mDataList = new ArrayList<Object>();

        JSONArray onListArrayObject = jobject.optJSONArray("on_list");
        if( onListArrayObject != null && onListArrayObject.length() > 0) {
            for(int listidx = 0 ; listidx < onListArrayObject.length() ;listidx++)
            {
                // A non-object entry yields null here and the next call throws; the caller's catch
                // turns that into onFailure.
                JSONObject onListObject = onListArrayObject.optJSONObject(listidx);
                CategoryInfo categoryInfo = new CategoryInfo();
                categoryInfo.title = onListObject.optString("on");
                mDataList.add(categoryInfo);

                JSONArray dataListArrayObject = onListObject.optJSONArray("data_list");
                // A category with an empty or missing data_list still adds its header row.
                if( dataListArrayObject != null && dataListArrayObject.length() > 0) {
                    for(int dataidx = 0 ; dataidx < dataListArrayObject.length() ;dataidx++)
                    {
                        DataListInfo dataListInfo = new DataListInfo();
                        JSONObject dataListObject = dataListArrayObject.optJSONObject(dataidx);
                        // 番組名
                        dataListInfo.programName = RadiruProgram.convert_space_hankaku(dataListObject.optString("program_name"));
                        dataListInfo.cornerName = RadiruProgram.convert_space_hankaku(dataListObject.optString("corner_name"));
                        // The corner thumbnail is used only when both corner_name and thumbnail_c
                        // are present; e.g. a JSON-null corner_name reads as "null", so
                        // thumbnail_p is taken instead.
                        String thumbnailC = dataListObject.optString("thumbnail_c");

                        // コーナー名とcornerサムネールが有効
                        if (dataListInfo.cornerName != null && !dataListInfo.cornerName.equals("null")
                                && thumbnailC != null && !thumbnailC.equals("null")) {
                            dataListInfo.thumbnailUrl = thumbnailC;
                            // それ以外の場合： programサムネール
                        } else {
                            dataListInfo.thumbnailUrl = dataListObject.optString("thumbnail_p");
                        }
                        // 詳細ジェイソンがあるか。
                        dataListInfo.detailJsonUrl = dataListObject.optString("detail_json");
                        // コーナージェイソンがあるか。
                        dataListInfo.cornerJsonUrl = dataListObject.optString("corner_json");
                        // 放送日
                        dataListInfo.onAirDateStr = dataListObject.optString("onair_date");
                        // リンク
                        dataListInfo.linkUrl = dataListObject.optString("link_url");

                        mDataList.add(dataListInfo);
                    }
                }
            }
        }
    }

    /**
     * An empty result, e.g. a missing or empty on_list, is shown with the same message as a failed
     * download.
     */
    private void buildLayout() {
        if (mDataList == null || mDataList.size() == 0) {
            showInfo("読み込みに失敗しました");
            return;
        }
        show50OnList();
    }

    /**
     * Posts to the UI thread; runOnUiThread runs the block at once when the caller is already on
     * that thread.
     */
    private void showInfo(final String message) {
        env.act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mTvInfo.setText(message);
                mTvInfo.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }

        });
    }
    /**
     * Setting the adapter again resets the scroll, so the saved position has to be restored after
     * it.
     */
    private void show50OnList() {
        env.act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mTvInfo.setVisibility(View.GONE);

                mListView.setVisibility(View.VISIBLE);
                mListView.setAdapter(mListAdapter);
                mListAdapter.notifyDataSetChanged();
                mListView.requestFocus();
                // Restoring only when the row count matches keeps the saved index from pointing at
                // a different row after the data has changed shape.
                if(mListView != null && mDataList != null && mDataList.size() == mBeforeReloadDataNum) {
                    mListView.setSelectionFromTop(mBeforeReloadPosition, mBeforeReloadYOffset);
                }
            }

        });
    }

    /**
     * Runs on its own thread, independent of mIsLoading; any failure leaves the banner view as it
     * was.
     */
    private void loadBanner() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final Context appContext = env.act.getApplicationContext();
                final File cacheDir = RadiruConfig.getCacheDir(env.act);

                AtomicBoolean ab = new AtomicBoolean(false);
                HTTPClient httpClient = new HTTPClient(HTTP_TIMEOUT, HTTP_RETRY_COUNT, "ondemand-banner", ab);

                httpClient.getFile(RadiruConfig.getCacheDir(env.context), RadiruConfig.getURLList(env.context, "url_ondemand_index_new"));

                // The banner JSON URL comes from the config key "url_banner".
                File fileBanner = httpClient.getFile(cacheDir, RadiruConfig.getConfigL(appContext, "url_banner"));
                if (fileBanner != null) {
                    String jsondata;
                    try {
                        jsondata = TextUtil.decodeUTF8(TextUtil.loadStream(true, new FileInputStream(fileBanner)));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // JSONObjectの作成
                    JSONObject jobject;
                    try {
                        jobject = new JSONObject(jsondata);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Expected shape: an "ondemand" object holding a "banner_list" array whose
                    // entries have url_click, url_image and alt.
                    JSONObject bannerObject = jobject.optJSONObject("ondemand");
                    if (bannerObject == null) return;
                    JSONArray bannerArrayObject = bannerObject.optJSONArray(("banner_list"));
                    if( bannerArrayObject != null && bannerArrayObject.length() > 0) {
                        // Only index 0 is read, and the length check above makes it exist.
                        for(int listidx = 0 ; listidx < 1 ; listidx++) // 最初の一つだけ
                        {
                            JSONObject onListObject = bannerArrayObject.optJSONObject(listidx);
                            if(onListObject != null){
                                final BannerInfo bannerInfo = new BannerInfo();
                                bannerInfo.urlClick = onListObject.optString("url_click");
                                bannerInfo.urlImage = onListObject.optString("url_image");
                                bannerInfo.alt = onListObject.optString("alt");
                                // optString returns an empty string for a missing url_image, so no
                                // image download is attempted in that case.
                                if(!TextUtils.isEmpty(bannerInfo.urlImage)){
                                    File fileImage = httpClient.getFile(cacheDir, new String[]{bannerInfo.urlImage});
                                    if(fileImage != null){
                                        // Decoding happens off the UI thread; only the finished
                                        // bitmap is handed to the UI.
                                        bannerInfo.bitmap = BitmapFactory.decodeFile(fileImage.getAbsolutePath());
                                        if(bannerInfo.bitmap != null){
                                            env.act.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The banner data and its click listener are set in
                                                    // the same step, so a click always finds mBannerInfo
                                                    // filled.
                                                    mBannerInfo = bannerInfo;
                                                    mIvBanner.setVisibility(View.VISIBLE);
                                                    mIvBanner.setImageBitmap(bannerInfo.bitmap);
                                                    mIvBanner.setOnClickListener(PageOndemand50OnList.this);
                                                }
                                            });

                                        }else{
                                            // A downloaded file that does not decode as an image
                                            // hides the banner.
                                            env.act.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mIvBanner.setVisibility(View.GONE);
                                                }
                                            });
                                        }

                                    }
                                }

                            }
                        }
                    }
                }



            }

        }).start();
    }


    private void clearViews() {
        // ここでやることあるのか
    }


    /**
     * Reads mDataList directly, so the list must only be notified on the UI thread after that
     * field has been replaced.
     */
    private class ProgramListAdapter extends BaseAdapter {
        LayoutInflater inflater = env.act.getLayoutInflater();

        @Override
        public int getCount() {
            // Zero rows before the first successful parse.
            return mDataList == null ? 0 : mDataList.size();
        }

        @Override
        public Object getItem(int index) {
            // Assumes the index is within the current data.
            return mDataList.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Every row reports id 0; onItemClick works by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object tag = null;
            // The tag records which holder class a recycled view carries; a recycled view of the
            // other row kind fails the instanceof check below and a new one is inflated.
            if (convertView != null) tag = convertView.getTag();
            int itemViewType = getItemViewType(position);

            if (itemViewType == ITEM_TYPE_CATEGORY) {
                CategoryViewHolder item;
                if (!(tag instanceof CategoryViewHolder)) {
                    convertView = env.act.getLayoutInflater().inflate(R.layout.lv_ondemand_50on_list_title, parent, false);
                    item = new CategoryViewHolder();

                    item.tvCategory = (TextView) convertView.findViewById(R.id.tvTitle);
                    convertView.setTag(item);
                } else {
                    item = (CategoryViewHolder)tag;
                }
                CategoryInfo categoryInfo = (CategoryInfo)mDataList.get(position);
                item.tvCategory.setText(categoryInfo.title);
            } else if (itemViewType == ITEM_TYPE_DATA) {
                DataViewHolder item;
                if (!(tag instanceof DataViewHolder)) {
                    convertView = env.act.getLayoutInflater().inflate(R.layout.lv_ondemand_program_item, parent, false);
                    item = new DataViewHolder();
                    item.ivProgramImage = (ImageView) convertView.findViewById(R.id.ivProgramImage);
                    item.tvProgramName = (TextView)convertView.findViewById(R.id.tvProgramName);
                    item.tvCornerName = (TextView)convertView.findViewById(R.id.tvCornerName);
                    item.ivArrow = (ImageView) convertView.findViewById(R.id.ivRightArrow);
                    item.tvDate = (TextView)convertView.findViewById(R.id.tvDate);
                    convertView.setTag(item);
                } else {
                    item = (DataViewHolder)tag;
                }

                DataListInfo dataListInfo = (DataListInfo) mDataList.get(position);
                // Without a corner name, the program name is shown in the corner text view and the
                // program line is hidden, e.g. corner "null" and program "X" give one line reading
                // X.
                if (dataListInfo.cornerName == null || dataListInfo.cornerName.equals("null")) {
                    // 番組名のみ
                    item.tvProgramName.setVisibility(View.GONE);
                    item.tvCornerName.setText(dataListInfo.programName);
                } else {
                    item.tvProgramName.setVisibility(View.VISIBLE);
                    item.tvProgramName.setText(dataListInfo.programName);
                    item.tvCornerName.setText(dataListInfo.cornerName);
                }

                // The arrow icon goes with the same detail-or-corner test that onItemClick uses;
                // other rows get the link icon.
                if ((dataListInfo.detailJsonUrl != null && !dataListInfo.detailJsonUrl.equals("null"))
                        || (dataListInfo.cornerJsonUrl != null && !dataListInfo.cornerJsonUrl.equals("null") && !dataListInfo.cornerJsonUrl.equals("")) ) {
                    item.ivArrow.setImageResource(R.drawable.program_arrow_right);
                } else {
                    // 伝言板
                    item.ivArrow.setImageResource(R.drawable.link);
                }

                // 放送日
                if(dataListInfo.onAirDateStr != null && !dataListInfo.onAirDateStr.equals("null")){
                    item.tvDate.setText(dataListInfo.onAirDateStr);
                    // The content description comes from the date string through
                    // Utils.replaceDateDescription; both are blanked when absent so a recycled row
                    // keeps no old date.
                    item.tvDate.setContentDescription(Utils.replaceDateDescription(dataListInfo.onAirDateStr));
                }else{
                    item.tvDate.setText("");
                    item.tvDate.setContentDescription("");
                }


                // The holder's pending request from its previous row is cancelled. This keeps a
                // late image for another URL from landing in this recycled row.
                if(item.request != null){
                    item.request.cancel();
                    item.request = null;
                }
                // サムネイル画像
                if(dataListInfo.thumbnailUrl != null && !dataListInfo.thumbnailUrl.equals("null")) {
                    // まず再利用できるVIEWがあるか調べる
                    Bitmap cache_bitmap = mBitmapPool.findBitmapFromPool(dataListInfo.thumbnailUrl);
                    if(cache_bitmap != null) {
                        //再利用可能なVIEWから画像が得られた
                        item.setBitmap(cache_bitmap);
                    }else{
                        // 画像は新たに読み込む必要がある
                        item.setBitmap(null);

                        // A final copy of the holder for the callback, which may run after the
                        // view has been bound to another row.
                        final DataViewHolder item_holder = item;
                        // The returned request is stored on the holder so the next getView for
                        // this view can cancel it.
                        item.request = env.getUIBackend().program_image_loader.addRequest(dataListInfo.thumbnailUrl, new LoadCallback() {

                            @Override
                            public void onError(int request_id) {
                                // The request is dropped from the holder before the destroyed
                                // check, so no stale handle remains either way.
                                item_holder.request = null;
                                if(isPageDestroyed()) return;// もう閉じてる

                                item_holder.setBitmap(null);
                            }

                            @Override
                            public void onDataLoaded(LoadResult result) {
                                item_holder.request = null;

                                if(isPageDestroyed()) return;// もう閉じてる

                                Bitmap bitmap = ProgramImageLoader.decode(result);
                                if(bitmap != null) {
                                    item_holder.setBitmap(bitmap);
                                    // Saved under its URL so later rows with the same thumbnail
                                    // are served from the pool.
                                    mBitmapPool.saveBitmapPool(bitmap, dataListInfo.thumbnailUrl );
                                }else{
                                    log.d("image decode failed. %s", result.error);
                                }
                            }
                        });
                    }
                }else {
                    //画像URLがない
                    item.setBitmap(null);
                }


            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        /**
         * Every element parseJson adds implements IOndemand50OnItem, so the type comes from the
         * element; anything else is treated as a header.
         */
        @Override
        public int getItemViewType(int position) {
            Object o = mDataList.get(position);
            if(o instanceof IOndemand50OnItem){
                return ((IOndemand50OnItem)o).getItemType();
            }else{
                return ITEM_TYPE_CATEGORY;
            }
        }
    }

    /**
     * Caches the header row's title view.
     */
    private static class CategoryViewHolder {
        TextView tvCategory;

    }

    /**
     * The pool reads the shown bitmap through getBitmap, which returns the bitmap last passed to
     * setBitmap.
     */
    private static class DataViewHolder implements BitmapPool.IBitmapPoolHolder {
        ImageView ivProgramImage;
        TextView tvProgramName;
        TextView tvCornerName;
        ImageView ivArrow;
        TextView tvDate;

        /**
         * The thumbnail load still in flight for this row, or null.
         */
        LoadRequest request;
        Bitmap last_bitmap;

        @Override
        public Bitmap getBitmap(){
            return last_bitmap;
        }

        @Override
        public void setBitmap(Bitmap bitmap){
            // Null shows the placeholder drawable and forgets the previous bitmap, so getBitmap
            // returns null too.
            if(bitmap == null){
                ivProgramImage.setImageResource(R.drawable.od_na_1280);
                last_bitmap = null;
            }else{
                ivProgramImage.setImageBitmap(bitmap);
                last_bitmap = bitmap;
            }
        }
    }



}
