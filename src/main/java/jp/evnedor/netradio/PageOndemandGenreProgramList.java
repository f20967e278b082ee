/*
 * Shows, in one pager page, the archived programs for the genre currently chosen in the UI
 * backend, with buttons that switch to the other pages. reload saves the scroll position, then
 * getGenreDatalistJson downloads the genre index JSON on a worker thread into the cache directory
 * and hands the file back to the UI thread. There mGetjsonDetailCallback parses it into mDataList
 * as a heading followed by that genre's program rows, and buildLayout shows either the list or a
 * message. ProgramListAdapter draws both row kinds and fetches thumbnails through the program
 * image loader, keeping decoded bitmaps in mBitmapPool. mIsLoading stops a second download from
 * starting while one is still running.
 */
package jp.evnedor.netradio;

import android.graphics.Bitmap;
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
import org.json.JSONObject;

//過去 ジャンル別の番組リストページ
public class PageOndemandGenreProgramList extends PagerAdapterOndemand.PageViewHolder implements AdapterView.OnItemClickListener,View.OnClickListener {
    /**
     * Its only use is the debug message written when a downloaded thumbnail fails to decode.
     */
    private static final LogCategory log = new LogCategory("RrKakoGenreProgramList");
    private final static boolean DEBUG_BITMAP_LOADING= false;
    
    /**
     * The timeout and the retry count are passed to HTTPClient for the genre index download.
     */
    private final static int HTTP_TIMEOUT = 30*1000;
    private final static int HTTP_RETRY_COUNT = 10;
    
    // 項目タイプ
    private final static int ITEM_TYPE_CATEGORY = 1;
    /**
     * These values come from getItemType, are returned by getItemViewType, and choose the branch
     * in getView; an entry that does not implement the item interface counts as a category.
     */
    private final static int ITEM_TYPE_DATA = 2;
    
 // コントロール群
    private ListView mListView;
    private TextView mTvInfo;
   
    //リスト、情報保持とアダプタ
    private List<Object> mDataList;          // 表示対象データのリスト
    /**
     * Created in onPageCreate and cleared whenever a new JSON parses successfully and when the
     * page is destroyed; thumbnails are looked up here by URL before any download is requested.
     */
    private BitmapPool mBitmapPool;   // ビットマップのリサイクラー
    private ProgramListAdapter mListAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * These three fields hold a scroll snapshot taken in reload, and showGenreProgramList restores
     * it only when the new list has the same size. For example, 20 entries before and 20 after
     * returns to the old row and offset, while 21 leaves the list at its default position.
     */
    private int mBeforeReloadPosition;
    private int mBeforeReloadYOffset;
    private int mBeforeReloadDataNum;
    
    // ロード中フラグ
    private boolean mIsLoading;

    //data:番組情報のクラス
    private class DataListInfo implements IOndemandGenreProgramListItem{
        /**
         * Every field is filled with optString in parseJson, so a missing key gives an empty
         * string and a JSON null can arrive as the text "null"; that is why the checks below
         * compare with "null".
         */
        public String programName;
        public String cornerName;
        /**
         * Chosen in parseJson from the corner or program image, depending on whether a corner name
         * is present.
         */
        public String thumbnailUrl;//thumbnail_c または thumbnail_p
        public String detailJsonUrl;
        public String onAirDateStr;
        public String cornerJsonUrl;
        public String linkUrl;
        @Override
        public int getItemType() {
            return ITEM_TYPE_DATA;
        }
        
    }
    //現在のジャンルに一致する見出し項目
    class CategoryInfo implements IOndemandGenreProgramListItem{
        /**
         * Holds the matched genre key unchanged, shown as the heading text.
         */
        public String title;
        @Override
        public int getItemType() {
           
            return ITEM_TYPE_CATEGORY;
        }
        
    }
    /**
     * getItemViewType asks each entry in mDataList for its kind through this interface.
     */
    interface IOndemandGenreProgramListItem {
        // 項目タイプの取得
        int getItemType();
    }
    // コンストラクタ
    public PageOndemandGenreProgramList(RadiruFragmentEnv env, View page_view) {
        // Nothing is set up here; the views, adapter and pool are created in onPageCreate, so
        // methods that use them must not run before it.
        super(env, page_view);

    }
    // ビットマッププールのクリア
    @Override
    public void clearBitmapPool() {
        // mBitmapPool exists only after onPageCreate has run.
        mBitmapPool.clearBitmapPool();
    }

    // データの変化通知
    @Override
    public void notifyDataSetChanged() {
        mListAdapter.notifyDataSetChanged();
    }

    // データの再読み込み
    @Override
    public void reload() {
        // The swipe spinner is stopped at once. The download keeps running on its own thread, and
        // "読み込み中…" is shown until it finishes.
        // Before the guard, so a refresh during a load does not leave it spinning.
        mSwipeRefreshLayout.setRefreshing(false);
        // A second reload during a download returns here; both callback paths reset the flag, so
        // the next reload can run.
        if(mIsLoading) return;
        mIsLoading=true;

        // The snapshot is taken only when the list has at least one child view; otherwise the
        // values from an earlier reload stay as they were.
        if (mListView != null && mListView.getChildAt(0) != null) {
            mBeforeReloadPosition = mListView.getFirstVisiblePosition();
            mBeforeReloadYOffset = mListView.getChildAt(0).getTop();
            if (mDataList != null) {
                mBeforeReloadDataNum = mDataList.size();
            } else {
                mBeforeReloadDataNum = 0;
            }
        }
        // Re-applies the bottom padding, because the station bar height may have changed since the
        // last load.
        onSizeChanged();
        // ビューをクリア
        clearViews();
        
        // データリストの取得
        getGenreDatalistJson(mGetjsonDetailCallback);

    }
    // ページ生成時の処理
    @Override protected void onPageCreate(int page_idx,View page_view) throws Throwable{
        // ボタンのクリックリスナを設定する
        for(int id : BUTTON_LIST  ){
            // Any id in BUTTON_LIST that the page layout lacks is skipped rather than failing.
            View view = page_view.findViewById(id);
            if( view != null ) view.setOnClickListener(this);
        }

       
        mListView = page_view.findViewById(R.id.list);
        mListAdapter = new ProgramListAdapter();

        mListView.setOverScrollMode (View.OVER_SCROLL_NEVER);
        mListView.setVerticalFadingEdgeEnabled(false);
        
        // With clipping off, row content may draw outside the bounds of its own row.
        mListView.setClipChildren(false);
        
        mListView.setOnItemClickListener(this);

        mTvInfo = page_view.findViewById(R.id.tvInfo);

        // Pulling down to refresh calls reload, which stops the spinner right away and shows the
        // loading text instead.
        mSwipeRefreshLayout = page_view.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        // ビットマッププールを用意する
        mBitmapPool = new BitmapPool();
        mBitmapPool.setViewForDiet(mListView);

        mListView.setAdapter(mListAdapter);

        // reload returns early while the flag is true, so it is cleared first to make sure the
        // first load runs.
        mIsLoading=false;
        reload();
    }

    // サイズが変更された場合の処理
    @Override
    public void onSizeChanged() {
        // The bottom padding is the station bar height plus 8 dp, so the last rows can scroll
        // clear of the bar; for example, a 150 px bar and 24 px for 8 dp give 174 px.
        int station_bar_height =   getFragment().getStationBarHeight();
        
        mListView.setPadding(
                mListView.getPaddingLeft(),
                mListView.getPaddingTop(),
                mListView.getPaddingRight(),
                station_bar_height  + env.dp2px_int(8f)
        );

    }
    // ページ破棄時の処理
    @Override protected void onPageDestroy(int page_idx,View page_view) throws Throwable{
        // Only the pool is cleared; image requests still in flight check isPageDestroyed in their
        // callbacks before touching any view.
        clearBitmapPool();
    }
    /**
     * Each id gets this page as its click listener in onPageCreate, and onClick maps it to a pager
     * page.
     */
    private static final int[] BUTTON_LIST= new int[]{
            R.id.btn_ondemand_new,
            R.id.btn_ondemand_date,
            R.id.btn_ondemand_genre,
            R.id.btn_ondemand_50on,
            R.id.btn_ondemand_bookmark,
    };
    @Override
    public void onClick(View v) {
        // Ids outside BUTTON_LIST match no case and do nothing.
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
                getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_50ON, true );
                break;
            case R.id.btn_ondemand_bookmark:
                getFragment().changeViewPagerPage(FragmentOndemand.VIEWPAGER_PAGE_BOOKMARK, true);
                break;
        }
    }


    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mDataList directly, matching the order that getView draws.
        if (mDataList == null) return;
        if (position < 0 || position >= mDataList.size()) return;
        Object item = mDataList.get(position);
        if( item instanceof DataListInfo) {
            DataListInfo data = (DataListInfo) item;
            
            // The order of priority is detail JSON first, then corner JSON (opened with the flag
            // true), then the external link; heading rows are not DataListInfo and are ignored.
            // The corner check also rejects an empty string.
            if (data.detailJsonUrl != null && ! data.detailJsonUrl.equals("null")) {
                String url = data.detailJsonUrl;
                
                getFragment().moveNextPage(url);
                
            } else if (data.cornerJsonUrl != null && ! data.cornerJsonUrl.equals("null") && ! data.cornerJsonUrl.equals("")) {
                String url = data.cornerJsonUrl;
                
                getFragment().moveNextPage(url, true);
            } else if(data.linkUrl != null && ! data.linkUrl.equals("null")) {
                getFragment().openBrowser(data.linkUrl);
            }
        }
    }
    
    /**
     * getGenreDatalistJson calls exactly one of these methods, always on the UI thread.
     */
    public interface Callback {
        void onSuccess(JSONObject jsonObject);
        void onFailure();
    }
    
    /**
     * Old bitmaps are dropped before the new list is parsed; both methods reset mIsLoading last,
     * so a later reload is accepted.
     */
    private Callback mGetjsonDetailCallback = new Callback() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            clearBitmapPool();
            parseJson(jsonObject);
            buildLayout();
            mIsLoading = false;
        }
        
        @Override
        public void onFailure() {
            showInfo("読み込みに失敗しました");
            mIsLoading=false;
        }
    };
  //json 取得
    private void getGenreDatalistJson(final Callback callback) {
        // showInfo also hides the list, so the old rows stay hidden until the new data has been
        // parsed.
        showInfo("読み込み中…");
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                AtomicBoolean cancel_checker = new AtomicBoolean(false);
                
                // The download blocks this worker thread; a null result is treated as failure on
                // the UI thread.
                File fileOndemandGenre= new HTTPClient( HTTP_TIMEOUT, HTTP_RETRY_COUNT,"detail_json",cancel_checker)
                        .getFile(
                                RadiruConfig.getCacheDir(env.context),
                                RadiruConfig.getURLList(env.context, "url_ondemand_index_genre")
                        );
                
                // Reading and parsing the downloaded file, and the callback, all run on the UI
                // thread.
                env.act.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                
                                if (fileOndemandGenre != null) {
                                    try {
                                        // Because onSuccess is called inside the try block, an
                                        // exception thrown while parsing or building the layout
                                        // also ends in onFailure.
                                        String json = TextUtil.decodeUTF8(TextUtil.loadStream(true, new FileInputStream(fileOndemandGenre)));
                                        JSONObject jsonObject = new JSONObject(json);
                                        callback.onSuccess(jsonObject);
                                    } catch (Throwable ex) {
                                        callback.onFailure();
                                    }
                                } else {
                                    callback.onFailure();
                                }
                            }
                        }
                );
            }
        }).start();
    }
    //json の解析
    private void parseJson(JSONObject jsonObject) {
        // On null input the previous mDataList is kept unchanged.
        if (jsonObject == null) return;
        // A new list replaces the old one completely; the adapter reads mDataList directly, so the
        // change shows once it is notified.
        mDataList = new ArrayList<Object>();
      
        JSONArray jsonArrayProgramList = jsonObject.optJSONArray("genre_list");
        
        if(jsonArrayProgramList != null && jsonArrayProgramList.length() > 0) {
            for (int idx = 0; idx < jsonArrayProgramList.length(); ++idx) {
                
                JSONObject genre = jsonArrayProgramList.optJSONObject(idx);
                // Only genre entries whose "genre" equals the current category are used, each
                // adding a heading and then its programs. For example, with the current category
                // "B" and genre_list holding "A" and "B", only B's heading and data_list rows are
                // added.
                String current_genre= env.getUIBackend().getCurrentOndemandCategory();
                String genre_key = genre.optString("genre");
                if(current_genre.equals(genre_key)){
                    CategoryInfo categoryInfo = new CategoryInfo();
                    categoryInfo.title = genre_key;
                    mDataList.add(categoryInfo);
                    JSONArray jsonArrayDataList = genre.optJSONArray("data_list");
                    if (jsonArrayDataList != null && jsonArrayDataList.length() > 0) {
                        for (int idxProgram = 0; idxProgram < jsonArrayDataList.length(); ++idxProgram) {
                            DataListInfo dataListInfo = new DataListInfo();
                            JSONObject jsonObjDataList = jsonArrayDataList.optJSONObject(idxProgram);
                            
                            String thumbnail_c;//コーナー用写真
                            String thumbnail_p;//番組用写真
                            
                            dataListInfo.programName = RadiruProgram.convert_space_hankaku(jsonObjDataList.optString("program_name"));
                            dataListInfo.cornerName = RadiruProgram.convert_space_hankaku(jsonObjDataList.optString("corner_name"));
                            
                            thumbnail_c = jsonObjDataList.optString("thumbnail_c");
                            thumbnail_p = jsonObjDataList.optString("thumbnail_p");
                            // コーナー名かコーナーイメージがnullの場合、番組イメージを取得する
                            // でなければ、コーナーイメージを取得する
                            if (dataListInfo.cornerName == null ||
                                    dataListInfo.cornerName.equals("null") || thumbnail_c == null ||
                                    thumbnail_c.equals("null")) {
                                // For example, with corner_name "X", thumbnail_c "null" and
                                // thumbnail_p "p.jpg", the row uses p.jpg; if corner_name is
                                // "null", the program image is used even when a corner image is
                                // present.
                                dataListInfo.thumbnailUrl = thumbnail_p;
                            } else {
                                dataListInfo.thumbnailUrl = thumbnail_c;
                            }
                            dataListInfo.detailJsonUrl = jsonObjDataList.optString("detail_json");
                            dataListInfo.cornerJsonUrl = jsonObjDataList.optString("corner_json");
                            dataListInfo.onAirDateStr= jsonObjDataList.optString("onair_date");
                            dataListInfo.linkUrl = jsonObjDataList.optString("link_url");
                            // Rows keep the order of the JSON array, so adapter positions and
                            // onItemClick positions refer to the same entries.
                            mDataList.add(dataListInfo);
                            
                            
                        }
                        
                    }
                    
                }
                
            }
        }
        
        
    }

    // レイアウトの構築
    private void buildLayout() {
        // A matching genre always adds its heading, so an empty list means no entry matched the
        // current category or genre_list was missing or empty.
        if(mDataList == null || mDataList.size()==0  ){
            showInfo("読み込みに失敗しました");

        }else{
            showGenreProgramList();
        }


    }
    private void showInfo(String msg){
        // Called from the UI-thread callbacks as well, where runOnUiThread runs the block at once.
        env.act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvInfo.setText(msg);
                mTvInfo.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
        });
    }
    private void showGenreProgramList(){
        env.act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvInfo.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                // The adapter is set again before notifying, which brings the list back to its
                // start before the saved position is applied.
                mListView.setAdapter(mListAdapter);
                mListAdapter.notifyDataSetChanged();
                mListView.requestFocus();

                // リロード時に一つ前に見てたところに戻す
                if (mListView != null && mDataList != null && mDataList.size() == mBeforeReloadDataNum) {
                    mListView.setSelectionFromTop(mBeforeReloadPosition, mBeforeReloadYOffset);
                }

            }
        });

    }
    private void clearViews(){

    }
    /**
     * Reads mDataList directly, so positions here are the same indices that onItemClick uses.
     */
    private class ProgramListAdapter extends BaseAdapter{
        LayoutInflater inflater;
        public ProgramListAdapter(){
            inflater= env.act.getLayoutInflater();
        }
        @Override public int getCount() {
            // Before the first successful parse, mDataList is null and the list shows no rows.
            return mDataList == null ? 0 : mDataList.size();
        }
        @Override public Object getItem(int pos) {
            return mDataList.get(pos);
        }
        @Override public long getItemId(int pos) {
            // All ids are 0; clicks are resolved by position instead.
            return 0;
        }
        @Override
        public int getViewTypeCount(){
            return super.getViewTypeCount();
        }
        @Override
        public int getItemViewType(int pos){
            Object dataItem = mDataList.get(pos);
            if( dataItem instanceof IOndemandGenreProgramListItem)
                return ((IOndemandGenreProgramListItem)dataItem).getItemType();
            return ITEM_TYPE_CATEGORY;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            Object tag = null;
            // A recycled view is reused only when its tag holds the holder for the type needed;
            // any other view is ignored and a new one is inflated.
            View view;
            if (convertView != null) {
                tag = convertView.getTag();
            }

            int item_type = getItemViewType(pos);
            switch (item_type) {
                case ITEM_TYPE_CATEGORY: {
                    CategoryViewHolder holder;
                    if (tag instanceof CategoryViewHolder) {
                        // 再利用可能 Viewが渡されたので、holderを取り出す
                        holder = (CategoryViewHolder) tag;
                        view = convertView;

                    } else {
                        // 初回なのでviewとholderを生成する
                        holder = new CategoryViewHolder();
                        view =   env.act.getLayoutInflater().inflate(R.layout.lv_ondemand_genre_list_title,parent,false);
                        holder.tvCategory = (TextView)view.findViewById(R.id.tvTitle);
                        view.setTag(holder);
                        // The entry is cast to CategoryInfo here, which holds because
                        // getItemViewType returned the category type for this position.
                        view.setEnabled(false);

                    }
                    {
                        CategoryInfo data = (CategoryInfo) mDataList.get(pos);
                        holder.tvCategory.setText(data.title);

                    }
                    break;
                }
                case ITEM_TYPE_DATA: {
                    DataViewHolder holder;
                    if (tag instanceof DataViewHolder) {
                        // 再利用可能 Viewが渡されたので、holderを取り出す
                        holder = (DataViewHolder) tag;
                        view = convertView;
                    } else {
                        // 初回なのでviewとholderを生成する
                        holder = new DataViewHolder();
                        view =   env.act.getLayoutInflater().inflate(R.layout.lv_ondemand_program_item,parent,false);
                        holder.ivProgramImage = (ImageView) view.findViewById(R.id.ivProgramImage);
                        holder.tvProgramName = (TextView) view.findViewById(R.id.tvProgramName);
                        holder.tvCornerName = (TextView) view.findViewById(R.id.tvCornerName);
                        holder.ivArrow = (ImageView) view.findViewById(R.id.ivRightArrow);
                        holder.tvDate = (TextView) view.findViewById(R.id.tvDate);

                        view.setTag(holder);
                    }
                    {
                        DataListInfo data_ondemand = (DataListInfo)mDataList.get(pos);
                        // With no corner name, the program name moves into the corner-name
                        // TextView and the program-name line is hidden, so the row shows a single
                        // title.
                        if(data_ondemand.cornerName == null || data_ondemand.cornerName.equals("null") ){
                            holder.tvProgramName.setVisibility(View.GONE);
                            holder.tvCornerName.setText(data_ondemand.programName);
                        }else{
                            holder.tvProgramName.setVisibility(View.VISIBLE);
                            holder.tvProgramName.setText(data_ondemand.programName);
                            holder.tvCornerName.setText(data_ondemand.cornerName);
                        }

                        // The arrow icon appears when onItemClick would open detail or corner
                        // JSON, and the link icon appears when it would fall back to linkUrl.
                        if (data_ondemand.detailJsonUrl != null && ! data_ondemand.detailJsonUrl.equals("null") ||
                                data_ondemand.cornerJsonUrl != null && ! data_ondemand.cornerJsonUrl.equals("null") && ! data_ondemand.cornerJsonUrl.equals("")) {
                            holder.ivArrow.setImageResource(R.drawable.program_arrow_right);
                        } else{
                            holder.ivArrow.setImageResource(R.drawable.link);
                        }

                        // The content description is built with Utils.replaceDateDescription, so
                        // the date text is read differently from how it is displayed.
                        if(data_ondemand.onAirDateStr == null || data_ondemand.onAirDateStr.equals("null")){
                            holder.tvDate.setText("");
                            holder.tvDate.setContentDescription("");
                        }else{
                            holder.tvDate.setText(data_ondemand.onAirDateStr);
                            holder.tvDate.setContentDescription(Utils.replaceDateDescription(data_ondemand.onAirDateStr));
                        }


                        // 既存のロードリクエストをキャンセル
                        if (holder.request != null) {
                            // A recycled row may still have a request pending for the image of the
                            // row it showed before; cancelling it stops that image from landing in
                            // this row.
                            holder.request.cancel();
                            holder.request = null;
                        }
                        // Rows with no thumbnail get the placeholder image and start no request.
                        if (data_ondemand.thumbnailUrl == null || data_ondemand.thumbnailUrl.equals("null")) {
                            holder.setBitmap(null);
                        } else {
                            // 画面に存在するImageViewに対し、遅延読み込みをかける
                            // 画像が既にロードされている可能性をチェックする
                            Bitmap bitmap = mBitmapPool.findBitmapFromPool(data_ondemand.thumbnailUrl);
                            // A pool hit is shown at once, with no download.
                            if (bitmap != null) {
                                holder.setBitmap(bitmap);
                            } else {
                                // The placeholder is shown while the download runs.
                                holder.setBitmap(null);

                                // 新しいロードリクエストを追加する
                                final DataViewHolder dataViewHolder = holder;

                                // The request is kept in the holder so a later getView for the
                                // recycled view can cancel it; both callbacks clear it when they
                                // run.
                                holder.request = env.getUIBackend().program_image_loader.addRequest(
                                        data_ondemand.thumbnailUrl,
                                        new LoadCallback() {
                                            @Override
                                            public void onError(int status_code) {
                                                // On an error the row keeps the placeholder, unless
                                                // the page is already gone.
                                                dataViewHolder.request = null;
                                                if (isPageDestroyed()) return;
                                                dataViewHolder.setBitmap(null);
                                            }

                                            @Override
                                            public void onDataLoaded(LoadResult result) {
                                                dataViewHolder.request = null;
                                                // After the page is destroyed, neither the views nor
                                                // the pool are touched.
                                                if (isPageDestroyed()) return;

                                                // 不要になったBitmapを探しさがす
                                                mBitmapPool.dietPool();

                                                // デコードする
                                                Bitmap bitmap = ProgramImageLoader.decode(result);
                                                // The decoded bitmap is saved in the pool under its
                                                // URL, so the next getView for the same URL finds it
                                                // in the pool lookup above.
                                                if (bitmap != null) {
                                                    dataViewHolder.setBitmap(bitmap);

                                                    // ビットマッププールを更新
                                                    mBitmapPool.saveBitmapPool(bitmap, data_ondemand.thumbnailUrl);
                                                } else {
                                                    // When decoding fails the row keeps the placeholder
                                                    // set before the request.
                                                    log.d("image decode failed. %s", result.error);
                                                }
                                            }
                                        }
                                );
                            }
                        }
                    }
                    break;
                }
                default:
                    // Any other type returns the recycled view as it was passed in, which may be
                    // null.
                    view = convertView;
                    break;
            }
            return view;
        }
    }

    /**
     * The view holder for heading rows, stored in the view tag.
     */
    private static class CategoryViewHolder  {
        TextView tvCategory;
    }
    /**
     * The view holder for program rows; getBitmap returns the bitmap last set through setBitmap.
     */
    private static class DataViewHolder implements BitmapPool.IBitmapPoolHolder {
        ImageView ivProgramImage;
        TextView tvProgramName;
        TextView tvCornerName;
        ImageView ivArrow;
        TextView tvDate;

        /**
         * The image request still pending for this row, or null when there is none.
         */
        LoadRequest request;
        Bitmap last_bitmap;

        @Override
        public Bitmap getBitmap() {
            return last_bitmap;
        }

        @Override
        public void setBitmap(Bitmap bitmap) {

            // A null bitmap means no image: the placeholder is shown and the last bitmap is
            // cleared.
            if (bitmap == null) {

                ivProgramImage.setImageResource(R.drawable.od_na_1280);
                last_bitmap = null;
            } else {
                ivProgramImage.setImageBitmap(bitmap);
                last_bitmap = bitmap;
            }
        }
    }
    
}
