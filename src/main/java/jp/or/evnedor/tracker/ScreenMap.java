/*
 * Builds a tree of screens from a JSON definition and looks screens up by state or by class.
 * createInstance reads the whole stream as UTF-8, normalises urlRoot and parses the screen object
 * recursively, giving each node a path made by joining its parent's path and its state with a
 * slash. Both lookups walk the tree depth-first from the root, test a node before its children,
 * take children in array order, and skip the root itself so it never matches.
 */
package jp.or.evnedor.tracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.or.evnedor.tracker.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スクリーン定義jsonのオブジェクトモデル
 */
public class ScreenMap {

    /**
     * Has no trailing slash after createInstance; screenUrl paths begin with a slash, so the two
     * can be joined directly.
     */
    public String urlRoot;
    public Screen rootScreen;

    public static class Screen {
        public String state; // 必須
        public String className; /* 無ければnull */
        /**
         * Path only, without urlRoot: a root with state top gives /top, and its child news gives
         * /top/news.
         */
        public String screenUrl; //:state階層のurl
        public String screenName; /* 無ければnull */
        /**
         * Null when the JSON has no screens key; an empty list when the array is empty.
         */
        public ArrayList<Screen> screens;
    }

    /**
     * Throws JSONException if state is missing, which fails the whole parse, not just this node.
     */
    static Screen parseScreen(JSONObject obj, String parentUrl) throws JSONException {

        Screen screen = new Screen();
        screen.state = obj.getString("state");

        if(obj.has("className"))
            screen.className = obj.getString("className");
        if(obj.has("screenName"))
            screen.screenName = obj.getString("screenName");

        // Root is parsed with an empty parent, so its path is a slash followed by its state.
        screen.screenUrl = String.format("%s/%s", parentUrl, screen.state);

        JSONArray screens = null;
        if(obj.has("screens"))
            screens = obj.getJSONArray("screens");
        if(screens != null) {
            ArrayList<Screen> nexScreens = new ArrayList<Screen>();
            for(int i = 0 ; i < screens.length() ; i++) {
                Screen nexScreen = parseScreen(screens.getJSONObject(i), screen.screenUrl);
                if(nexScreen != null)
                    nexScreens.add(nexScreen);
            }
            screen.screens = nexScreens;
        }

        return screen;

    }

    /**
     * Returns the first match in pre-order, so a node deeper in an earlier sibling's subtree wins
     * over a later sibling.
     */
    Screen getScreen(String state, Screen screen) {
        if(screen == null)
            return null;
        else if(screen != rootScreen && screen.state.equals(state))
            return screen;
        else if(screen.screens == null)
            return null;
        else {
            for(Screen nexScreen : screen.screens) {
                Screen nexTarget = getScreen(state, nexScreen);
                if(nexTarget != null)
                    return nexTarget;
            }
            return null;
        }
    }

    /**
     * A className in the JSON matches either the fully qualified or the simple class name, so two
     * classes sharing a simple name in different packages both match such an entry.
     */
    Screen getScreen(Class classObj, Screen screen) {
        if(screen == null)
            return null;
        else if(
            screen != rootScreen &&
            screen.className != null &&
            (screen.className.equals(classObj.getName()) || screen.className.equals(classObj.getSimpleName()))
            )
            return screen;
        else if(screen.screens == null)
            return null;
        else {
            for(Screen nexScreen : screen.screens) {
                Screen nexTarget = getScreen(classObj, nexScreen);
                if(nexTarget != null)
                    return nexTarget;
            }
            return null;
        }
    }

    /**
     * The stream is read to its end but not closed here; the caller keeps ownership of it.
     */
    public static ScreenMap createInstance(InputStream inputStream) throws JSONException, IOException {
        ScreenMap map = new ScreenMap();
        String text = FileUtils.readText(inputStream, "UTF-8");
        JSONObject jsonObject = new JSONObject(text);
        // Used only when urlRoot is absent; a present value is used as given.
        map.urlRoot = jsonObject.has("urlRoot") ? jsonObject.getString("urlRoot") : "http://spApp";
        // Removes just one trailing slash, so a value ending in two slashes still ends in one.
        if(map.urlRoot.endsWith("/"))
            map.urlRoot = map.urlRoot.substring(0, map.urlRoot.length() - 1);
        // The screen key is required; without it getJSONObject throws and no map is returned.
        map.rootScreen = parseScreen(jsonObject.getJSONObject("screen"), "");
        return map;
    }

    /**
     * 対象のstateのScreenを取得
     * @param state
     * @return 対象のstateが存在すれば、Screenを返し、無ければnullを返す。
     * 同じstateが複数あった場合、木の深度順にまず配列のインデックス順であるスクリーンを返す。
     */
    public Screen getScreen(String state) {
        return getScreen(state, rootScreen);
    }

    /**
     * 対象のclassNameのScreenを取得
     * @param classObj
     * @return 対象のclassNameが存在すれば、Screenを返し、無ければnullを返す。
     * 同じclassNameが複数あった場合、木の深度順にまず配列のインデックス順であるスクリーンを返す。
     */
    public Screen getScreen(Class classObj) {
        return getScreen(classObj, rootScreen);
    }

}
