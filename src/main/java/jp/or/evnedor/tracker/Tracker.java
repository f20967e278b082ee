/*
 * Wraps the Adobe Mobile SDK so that the app can send screen-state and action hits with a fixed
 * set of extra keys. loadConfig reads a screen map, a tracker config and an SDK config from the
 * app's assets and keeps them in static fields shared by every method. trackState finds a screen,
 * builds its URL and page layers through TrackUrl, and adds common, member and referer keys.
 * trackAction adds keys taken from the last tracked screen. Key filling goes through bindData, so
 * any value the caller already put in the map is kept. loadConfig must run first, because the
 * tracking and binding paths read sScreenMap and the state handler without checking them.
 */
package jp.or.evnedor.tracker;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.or.evnedor.tracker.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracker {

    private final static String TAG = Tracker.class.getSimpleName();
    static ApplicationStateHandler sApplicationStateHandler;
    static JSONObject sConfigData;
    static ScreenMap sScreenMap;
    static WeakReference<Context> sWeakContext;
    static String sPackageName;
    static String sReferer;
    static ScreenMap.Screen sLastScreen;
    /**
     * Index 0 is empty because Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the
     * value can be used as the index directly.
     */
    final static String[] WEEKDAYS = {"", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};


    public static String getVersion() {
        return "3.0.0";
    }




    /**
     * All paths are null, so the ScreenMap overload receives no map and falls through to the
     * String overload. That overload loads the default "screen-map.json" and calls back into the
     * ScreenMap overload with the parsed map.
     */
    public static Boolean loadConfig(Context context) {
        return loadConfig(context, null, (ScreenMap) null, null);
    }

    public static Boolean loadConfig(Context context, String trackerConfigPath, ScreenMap screenMap, String adbConfigPath) {

        InputStream is = null;
        InputStream adbIs = null;

        try {
            // Only the application context is kept, and only weakly. start and
            // getApplicationStateHandler read it later and depend on this assignment.
            sWeakContext = new WeakReference<>(context.getApplicationContext());
            sPackageName = context.getPackageName();

            Config.setContext(context.getApplicationContext());

            if (screenMap != null) {

                // Errors while reading the tracker config are only logged, so loading continues
                // without it.
                trackerConfigPath = TextUtils.isEmpty(trackerConfigPath) ? "TrackerConfig.json" : trackerConfigPath;

                try {
                    is = context.getApplicationContext().getAssets().open(trackerConfigPath);

                    if (is == null) {
                        Log.d(TAG, String.format("%s is not found.", trackerConfigPath));
                    }
                    else {
                        setConfigData(is);
                    }
                }
                catch (IOException e) {
                    Log.w(TAG, e);
                }
                catch (JSONException e) {
                    Log.w(TAG, e);
                }

                // A failure to parse the SDK config is also only logged. The method still stores
                // the screen map and returns true, so true does not mean that both configs were
                // applied.
                adbConfigPath = TextUtils.isEmpty(adbConfigPath) ? "ADBMobileConfig.json" : adbConfigPath;
                try {
                    adbIs = context.getApplicationContext().getAssets().open(adbConfigPath);

                    if (adbIs == null) {
                        Log.d(TAG, String.format("%s is not found.", adbConfigPath));
                        return false;
                    }
                    else {
                        setAdbConfigData(adbIs);
                    }
                }
                catch (IOException e) {
                    Log.w(TAG, e);
                }
                catch (JSONException e) {
                    Log.w(TAG, e);
                }

                // The map is stored only after both configs have been tried. Until this point
                // trackState and bindCeAction have no map to read.
                sScreenMap = screenMap;
                return true;
            }
            else {
                return loadConfig(context, trackerConfigPath, (String) null, adbConfigPath);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (adbIs != null) {
                try {
                    adbIs.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns false when the screen map cannot be opened or parsed, or when
     * ScreenMap.createInstance returns null or throws. Otherwise the result is whatever the
     * ScreenMap overload returns.
     */
    public static Boolean loadConfig(Context context, String trackerConfigPath, String screenMapPath, String adbConfigPath) {

        InputStream is = null;
        ScreenMap screenMap = null;

        try {
            // With no screen map path the default asset "screen-map.json" is used; if it cannot be
            // opened or yields no map, false is returned.
            screenMapPath = TextUtils.isEmpty(screenMapPath) ? "screen-map.json" : screenMapPath;

            try {
                is = context.getAssets().open(screenMapPath);
            } catch (IOException e) {
                Log.w(TAG, e);
                is = null;
            }

            if (is == null) {
                Log.d(TAG, "screen-map.json is not found.");
            } else {
                screenMap = ScreenMap.createInstance(is);
            }

            if (screenMap == null) {
                return false;
            }
            // The screen-map stream stays open while the delegate loads the other configs. The
            // finally block closes it afterwards.
            return loadConfig(context, trackerConfigPath, screenMap, adbConfigPath);
        } catch (IOException e) {
            Log.w(TAG, e);
            return false;
        } catch (JSONException e) {
            Log.w(TAG, e);
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }



    /**
     * 現在時刻から日本時間の曜日付き時刻文字列を取得する
     *
     * @return 「h:mm AM|曜日」形式の文字列
     */
    static String getTimeYohbi() {
        return getTimeYohbi(System.currentTimeMillis());
    }

    /**
     * UNIX時間(ミリ秒)から日本時間の曜日付き時刻文字列を作成する
     *
     * @param utc UNIX時間(ミリ秒)
     * @return 「h:mm AM|曜日」形式の文字列
     */
    static String getTimeYohbi(final long utc) {
        // The Tokyo zone is fixed, so the output does not depend on the device's time zone. For
        // example, 13:05 on a Wednesday gives hourOfDay 13, and 13 % 12 gives "1:05 PM|Wednesday".
        // Midnight and noon format as "0:00 AM" and "0:00 PM".
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        c.setTimeInMillis(utc);
        final int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);
        final int day = c.get(Calendar.DAY_OF_WEEK);
        return String.format(Locale.JAPANESE, "%d:%02d %s|%s", hourOfDay % 12, minute, hourOfDay >= 12 ? "PM" : "AM", WEEKDAYS[day]);
    }

    /**
     * Requires a string at analytics.privacyDefault, or getJSONObject/getString throw
     * JSONException. Only "optunknown", "optedin" and "optedout" change the privacy status; any
     * other value leaves it unchanged. The same full text is then passed to the SDK as its config.
     */
    static void setAdbConfigData(InputStream inputStream) throws IOException, JSONException {

        String configTxt = FileUtils.readText(inputStream, "UTF-8");
        JSONObject configObj = new JSONObject(configTxt);
        String privacyDefault = configObj.getJSONObject("analytics").getString("privacyDefault");

        if (sApplicationStateHandler == null) {
            sApplicationStateHandler = getApplicationStateHandler();
        }

        if (privacyDefault.equals("optunknown")) {
            sApplicationStateHandler.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
        }
        else if (privacyDefault.equals("optedin")) {
            sApplicationStateHandler.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
        }
        else if (privacyDefault.equals("optedout")) {
            sApplicationStateHandler.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
        }
        Config.overrideConfigStream(new ByteArrayInputStream(configTxt.getBytes()));
    }

    static String urlEncode(String input) throws UnsupportedEncodingException {

        // URLEncoder uses form encoding, which turns a space into "+" and leaves "*" unescaped.
        // The replacements give percent-encoding instead: "a b*" becomes "a+b*" and then
        // "a%20b%2A". A literal "+" in the input is already "%2B", so only spaces are affected.
        return URLEncoder.encode(input, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\*", "%2A");
    }




    public static void start() {

        // Logs a warning and does nothing if loadConfig never ran or the application context has
        // been collected.
        if (sWeakContext == null || sWeakContext.get() == null) {
            Log.w(TAG, "context is null");
            return;
        }
        Config.setContext(sWeakContext.get());
        Config.collectLifecycleData();
    }

    public static void stop() {

        Config.pauseCollectingLifecycleData();
    }

    public static void setDebugLogging(Boolean enable) {

        Config.setDebugLogging(enable);
    }

    public static String getAdbVersion() {

        return Config.getVersion();
    }

    public static void setIsLoggedIn(Boolean isLoggedIn) {

        // Each setter and boolean/string getter goes through getApplicationStateHandler, so it
        // creates a handler on first use when none exists yet.
        getApplicationStateHandler().setIsLoggedIn(isLoggedIn);
    }

    public static void setMemberInfo(MemberInfo memberInfo) {

        getApplicationStateHandler().setMemberInfo(memberInfo);
    }

    public static void setIsPushPermit(Boolean isPushPermit) {

        getApplicationStateHandler().setIsPushPermit(isPushPermit);
    }

    public static void setTrackingVersion(String trackingVersion) {

        getApplicationStateHandler().setTrackingVersion(trackingVersion);
    }

    public static void setSdrVersion(String sdrVersion) {

        getApplicationStateHandler().setSdrVersion(sdrVersion);
    }

    public static void setPrivacyStatus(MobilePrivacyStatus status) {



        getApplicationStateHandler().setPrivacyStatus(status);
    }


    public static Boolean isLoggedIn() {

        return getApplicationStateHandler().isLoggedIn();
    }

    public static MemberInfo getMemberInfo() {

        return getApplicationStateHandler().getMemberInfo();
    }

    public static Boolean isPushPermit() {

        return getApplicationStateHandler().isPushPermit();
    }

    public static String getTrackingVersion() {

        return getApplicationStateHandler().getTrackingVersion();
    }

    public static String getSdrVersion() {

        return getApplicationStateHandler().getSdrVersion();
    }

    public static MobilePrivacyStatus getPrivacyStatus() {

        // Unlike the other getters, this one reads the field directly. It needs a handler that
        // already exists, created by loadConfig, by an earlier setter or by
        // setApplicationStateHandler.
        return sApplicationStateHandler.getPrivacyStatus();
    }

    public static void setApplicationStateHandler(ApplicationStateHandler handler) {

        // The replacement handler gets the config loaded so far, with the flag false, whereas
        // setConfigData passes true. sConfigData is null if no tracker config has been loaded.
        sApplicationStateHandler = handler;
        try {
            sApplicationStateHandler.setConfigData(sConfigData, false);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ApplicationStateHandler getApplicationStateHandler() {

        if (sApplicationStateHandler == null) {
            // Lazily built from the stored context. sWeakContext must already be set by loadConfig
            // before this first runs.
            sApplicationStateHandler = new ApplicationStateHandler(sWeakContext.get());
        }

        return sApplicationStateHandler;
    }

    static void setConfigData(InputStream inputStream) throws IOException, JSONException {

        if (sApplicationStateHandler == null) {
            sApplicationStateHandler = getApplicationStateHandler();
        }

        String configTxt = FileUtils.readText(inputStream, "UTF-8");
        // The parsed config is kept for getConfigData and for any handler installed later through
        // setApplicationStateHandler.
        sConfigData = new JSONObject(configTxt);

        sApplicationStateHandler.setConfigData(sConfigData, true);
    }



    /**
     * Holds the pieces of one screen URL: the full URL with its query, the path as a colon-joined
     * page name, and cumulative path layers. All of these are filled by parse.
     */
    static class TrackUrl {
        public String urlAndParm;
        public String page;
        /**
         * Five cumulative path prefixes are built, but the binding methods only read the first
         * four.
         */
        public String[] layers = new String[5];
        public String url;
        public String path;
        public String param;

        public void parse(String screenUrl, Map<String, Object> commonData) {

            URI uri = null;

            try {
                if (commonData == null || commonData.isEmpty()) {
                    // The screen URL is appended to the map's urlRoot as plain text. sScreenMap
                    // must already be loaded.
                    urlAndParm = sScreenMap.urlRoot + screenUrl;
                }
                else {

                    Set<String> set = commonData.keySet();
                    StringBuilder sb = new StringBuilder();

                    for (String key : set) {
                        try {
                            Object value = commonData.get(key);

                            // Array and List values produce the key once for each element. For
                            // example, {"tag": ["a", "b c"]} gives "tag=a&tag=b%20c". A null value
                            // or null element gives "key=" with nothing after it, and keys are not
                            // encoded. Pairs follow the map's iteration order.
                            if (value != null && value.getClass().isArray()) {

                                for (Object objectValue : (Object[]) value) {

                                    if (sb.length() > 0) {
                                        sb.append("&");
                                    }
                                    sb.append(key).append("=");
                                    if (objectValue != null) {
                                        sb.append(urlEncode(objectValue.toString()));
                                    }
                                }
                            }
                            else if (List.class.isInstance(value)) {
                                for (Object objectValue : (List) value) {
                                    if (sb.length() > 0) {
                                        sb.append("&");
                                    }
                                    sb.append(key).append("=");
                                    if (objectValue != null) {
                                        sb.append(urlEncode(objectValue.toString()));
                                    }
                                }
                            }
                            else {
                                if (sb.length() > 0) {
                                    sb.append("&");
                                }
                                sb.append(key).append("=");

                                if (commonData.get(key) != null) {
                                    sb.append(urlEncode(commonData.get(key).toString()));
                                }
                            }
                        }
                        catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // The query is joined with "&" when the screen URL already contains "?", and
                    // with "?" otherwise.
                    urlAndParm = sScreenMap.urlRoot + screenUrl + (screenUrl.contains("?") ? "&" : "?") + sb.toString();
                }
                uri = new URI(urlAndParm);
            }
            catch (URISyntaxException e) {
                e.printStackTrace();
                // On a malformed URL only urlAndParm has been set. page, url, path, param and the
                // layers keep their earlier values, which are null for a new instance.
                return;

            }

            path = uri.getPath();
            param = uri.getQuery();
            // Drops the leading slash before splitting. For example, "/shop/list/detail" splits
            // into shop, list and detail.
            String[] split = path.substring(1).split("/");

            // Each layer adds the next segment to the previous one, and missing depths repeat the
            // last layer. With the example above this gives "shop", "shop:list",
            // "shop:list:detail", "shop:list:detail", "shop:list:detail".
            for (int i = 0; i < 5; i++) {
                if (split.length > i) {
                    if (i > 0) {
                        layers[i] = layers[i - 1] + ":" + split[i];
                    }
                    else {
                        layers[i] = split[i];
                    }
                }
                else {
                    if (i > 0) {
                        layers[i] = layers[i - 1];
                    }
                    else {
                        layers[i] = null;
                    }
                }
            }
            // Built from scheme, host and path only, so any port and the query are left out.
            url = uri.getScheme() + "://" + uri.getHost() + uri.getPath();
            page = path.substring(1).replace("/", ":");

        }
    }

    public static void trackState(String stateName, Map<String, Object> commonData, Map<String, Object> data) {

        // An unknown state name logs a warning and returns without sending a hit or changing
        // sLastScreen.
        ScreenMap.Screen screen = sScreenMap.getScreen(stateName);

        if (screen == null) {
            Log.w(TAG, String.format("trackStateStart : %s is not found.", stateName));
            return;
        }

        // Recorded before binding so that later actions report this screen's page and layers.
        sLastScreen = screen;

        // The caller's map is filled in place. Keys it already holds win over the bound defaults.
        final Map<String, Object> contextData = (data == null ? new HashMap<String, Object>() : data);
        Log.v(TAG, "trackState " + screen.state);
        bindStateCommonKeys(screen, contextData, commonData);

        Analytics.trackState(screen.state, contextData);
    }

    public static void trackState(Class cls, Map<String, Object> commonData, Map<String, Object> data) {

        ScreenMap.Screen screen = sScreenMap.getScreen(cls);

        if (screen == null) {
            Log.w(TAG, String.format("trakStateStart : %s is not found.", cls.getName()));
            return;
        }

        sLastScreen = screen;

        final Map<String, Object> contextData = (data == null ? new HashMap<String, Object>() : data);

        Log.v(TAG, "trackState " + screen.state);
        bindStateCommonKeys(screen, contextData, commonData);

        Analytics.trackState(screen.state, contextData);
    }

    public static void trackAction(String action, Map<String, Object> data) {

        Log.v(TAG, "trackAction " + action);
        final Map<String, Object> contextData = (data == null ? new HashMap<String, Object>() : data);
        // Action hits get the last screen's page and layers plus the common keys, but no pr_page,
        // URL or referer keys.
        bindActionCommonKeys(contextData);
        Analytics.trackAction(action, contextData);
    }

    public static void trackCeFind(String keyword, Map<String, Object> data) {

        final Map<String, Object> contextData = (data == null ? new HashMap<String, Object>() : data);
        // bindCeFind already calls bindActionCommonKeys, and trackAction calls it again. The
        // second pass adds nothing because bindData skips keys that are present.
        bindCeFind(contextData, keyword);
        trackAction("ce_find", contextData);
    }

    public static void trackCePushUnsealed(String category, Map<String, Object> data) {

        final Map<String, Object> contextData = (data == null ? new HashMap<String, Object>() : data);
        bindCePushUnsealed(category, contextData);
        trackAction("ce_push_unsealed", contextData);
    }

    public static void trackCeAction(String eventName, String actionId, Map<String, Object> data) {

        final Map<String, Object> contextData = (data == null ? new HashMap<String, Object>() : data);
        bindCeAction(contextData, actionId);
        trackAction(eventName, contextData);
    }

    public static void trackLogin(Map<String, Object> data) {

        final Map<String, Object> contextData = (data == null ? new HashMap<String, Object>() : data);
        // The login state is changed before the hit, so this event already carries ev_is_login "1"
        // and the member keys. trackLogout works the other way and sends "0" with "N/A" values.
        setIsLoggedIn(true);
        trackCeAction("login", "login", contextData);
    }

    public static void trackAutoLogin(Map<String, Object> data) {

        final Map<String, Object> contextData = (data == null ? new HashMap<String, Object>() : data);
        setIsLoggedIn(true);
        trackCeAction("login2", "login2", contextData);
    }

    public static void trackLogout(Map<String, Object> data) {

        final Map<String, Object> contextData = (data == null ? new HashMap<String, Object>() : data);
        setIsLoggedIn(false);
        trackCeAction("logout", "logout", contextData);
    }

    static void bindData(Map<String, Object> dic, String key, Object value) {

        // The first writer wins. A key that is present with a null value still blocks a later
        // value.
        if (dic.containsKey(key)) {
            return;
        }

        dic.put(key, value);
    }

    static void bindCommonKeys(Map<String, Object> data) {

        bindData(data, "ev_time_yohbi", getTimeYohbi());
        bindData(data, "pr_site", sPackageName);
        bindData(data, "pr_domain_id", sPackageName);
        // Reads sApplicationStateHandler directly, so a handler must already exist.
        bindData(data, "pr_tracking_ver", sApplicationStateHandler.getTrackingVersion());
        bindData(data, "pr_adobe_sdk_ver", Config.getVersion());
        bindData(data, "pr_sdr_ver", sApplicationStateHandler.getSdrVersion());

        Boolean sdrFlag = sApplicationStateHandler.isPushPermit();
        // ev_push_permit is "1" when permitted, "2" when not, and left out when the handler
        // returns null.
        if (sdrFlag != null) {
            bindData(data, "ev_push_permit", sdrFlag ? "1" : "2");
        }
        bindMemberKeys(data);
    }

    static void bindMemberKeys(Map<String, Object> data) {

        if (sApplicationStateHandler.isLoggedIn()) {

            bindData(data, "ev_is_login", "1");
            MemberInfo memberInfo = sApplicationStateHandler.getMemberInfo();

            // When logged in with no member info, only ev_is_login is bound.
            if (memberInfo != null) {
                bindData(data, "ev_id", memberInfo.memberId);
                bindData(data, "ev_ms", memberInfo.gender);
                bindData(data, "ev_ma", memberInfo.age.toString());
                String jisAddressCode = memberInfo.jisAddressCode;
                // Keeps at most the first five characters of the address code. For example,
                // "1310100000" becomes "13101"; shorter codes and null pass through unchanged.
                bindData(data, "ev_md", jisAddressCode != null && jisAddressCode.length() > 5 ? jisAddressCode.substring(0, 5) : jisAddressCode);
                bindData(data, "ev_mk", memberInfo.memberType);
                bindData(data, "ev_kk", memberInfo.contractType);
                bindData(data, "ev_hk", memberInfo.memberFamilyType);
            }
        }
        else {
            bindData(data, "ev_is_login", "0");
            bindData(data, "ev_id", "N/A");
            bindData(data, "ev_ms", "N/A");
            bindData(data, "ev_ma", "N/A");
            bindData(data, "ev_md", "N/A");
            bindData(data, "ev_mk", "N/A");
            bindData(data, "ev_kk", "N/A");
            bindData(data, "ev_hk", "N/A");
        }
    }


    static void bindStateCommonKeys(ScreenMap.Screen screen, Map<String, Object> data, Map<String, Object> commonData) {

        Log.v(TAG, "trackScreen " + screen.state);

        TrackUrl trackUrl = new TrackUrl();
        // The commonData entries become the query of urlAndParm. They are not copied into the
        // context data.
        trackUrl.parse(screen.screenUrl, commonData);

        final Map<String, Object> contextData = (data == null ? new HashMap<String, Object>() : data);

        bindCommonKeys(contextData);

        // ##ページ情報
        bindData(contextData, "pr_page", trackUrl.page);
        bindData(contextData, "ev_page", trackUrl.page);
        bindData(contextData, "pr_page_title", screen.screenName);             // ページタイトル

        // ##ページ情報(階層)
        int i = 0;
        do {
            bindData(contextData, "pr_layer" + (i + 1), trackUrl.layers[i]);
            bindData(contextData, "ev_layer" + (i + 1), trackUrl.layers[i]);
            i++;
        } while (i < 4);

        // ##レファラ情報
        bindData(contextData, "pr_url_and_parm", trackUrl.urlAndParm);          // パラメータ付きの現在のURL
        bindData(contextData, "pr_url", trackUrl.url);                  // 現在のURL(パラメータなし)
        // Sends the previous state's full URL, which is null on the first state since start-up.
        // The field is then updated, so only state hits, not actions, move the referer forward.
        bindData(contextData, "pr_referer", sReferer);             // 直前の画面のパラメータ付きURL

        sReferer = trackUrl.urlAndParm;
    }

    static void bindActionCommonKeys(Map<String, Object> data) {

        Map<String, Object> contextData = (data == null ? new HashMap<String, Object>() : data);

        // If no state has been tracked yet, only the common keys are added.
        if (sLastScreen != null) {

            TrackUrl trackUrl = new TrackUrl();
            // Parsed without commonData, so the page and layers come from the screen URL alone.
            trackUrl.parse(sLastScreen.screenUrl, null);

            bindData(contextData, "ev_page", trackUrl.page);
            int i = 0;
            do {
                bindData(contextData, "ev_layer" + (i + 1), trackUrl.layers[i]);
                i++;
            } while (i < 4);
        }
        bindCommonKeys(contextData);
    }

    static void bindCeFind(Map<String, Object> data, String keyword) {

        if (data == null) {
            return;
        }

        if (!TextUtils.isEmpty(keyword)) {
            bindData(data, "pr_site_find", keyword);
            bindData(data, "ev_find_keyword", keyword);
        }
        else {
            // An empty or null keyword still binds both keys, with null values. Any later bindData
            // for those keys is then skipped.
            bindData(data, "pr_site_find", null);
            bindData(data, "ev_find_keyword", null);

        }
        bindActionCommonKeys(data);
    }

    static void bindCePushUnsealed(String category, Map<String, Object> data) {

        if (data == null) {
            return;
        }

        bindData(data, "ce_push_unsealed", "1");
        bindData(data, "ev_push_category", category);

        bindActionCommonKeys(data);
    }

    static void bindCeAction(Map<String, Object> data, String actionId) {

        if (data == null) {
            return;
        }

        bindData(data, "ce_action", "1");
        // Prefixes the action id with the root screen's state in brackets. For example, root state
        // "top" and actionId "login" give "[top]login". sScreenMap must be loaded.
        String value = String.format("[%s]%s", sScreenMap.rootScreen.state, actionId);
        bindData(data, "ev_action_id", value);
        bindData(data, "pr_action_id", value);
        bindActionCommonKeys(data);
    }

    public static JSONObject getConfigData() {

        // Returns null until a tracker config has been loaded.
        return sConfigData;
    }

    public static ScreenMap getScreenMap() {

        // Returns null until loadConfig has stored a screen map.
        return sScreenMap;
    }
}
