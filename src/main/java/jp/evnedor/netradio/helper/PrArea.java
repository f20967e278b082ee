/*
 * Holds the banner area's four values (banner, background color, link and alt text) and moves them
 * between a remote XML file and a private SharedPreferences file. downloadPrAreaData fetches the
 * XML on a new thread, copies the known children of each root-level data element into preferences,
 * and reports through the callback. getPrAreaData reads the stored values back, filling in
 * defaults. The callback runs on that new thread, not the main thread.
 */
package jp.evnedor.netradio.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.galdenia.util.HTTPClient;
import jp.galdenia.util.TextUtil;
import jp.evnedor.netradio.common.RadiruConfig;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//udpate pr area data
public class PrArea {

    /**
     * Name of the preferences file. The KEY_ constants serve both as preference keys and as the
     * XML element names.
     */
    private static final String PREF_KEY = "pr_area";
    private static final String KEY_BGCOLOR = "bgcolor";
    private static final String KEY_BANNER = "banner";
    private static final String KEY_LINK = "link";
    private static final String KEY_ALT = "alt";
    public String bgColor;
    public String banner;
    public String link;
    public String alt;
    private static final int HTTP_TIMEOUT = 30000;
    private static final int HTTP_RETRY_COUNT = 10;

    public interface Callback {
        void onSuccess();

        void onError();
    }

    public PrArea(String banner, String bgColor, String link, String alt) {
        this.banner = banner;
        this.bgColor = bgColor;
        this.link = link;
        this.alt = alt;
    }

    /**
     * Missing keys fall back to empty strings and a white background, so before any download a
     * caller gets an empty banner, link and alt. Any exception yields null.
     */
    public static PrArea getPrAreaData(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
            return new PrArea(pref.getString(KEY_BANNER, ""), pref.getString(KEY_BGCOLOR, "#FFFFFF"), pref.getString(KEY_LINK, ""), pref.getString(KEY_ALT, ""));
        } catch (Throwable ex) {
            return null;
        }
    }

    public static void downloadPrAreaData(Context context, Callback callback) {
        new Thread(new Runnable() {
            public void run() {

                AtomicBoolean abort = new AtomicBoolean(false);
                HTTPClient http = new HTTPClient(HTTP_TIMEOUT, HTTP_RETRY_COUNT, "pr-area", abort);
                String[] urls = RadiruConfig.getConfigL(context, "radiru_pr_area");
                // getFile tries the configured URLs and stores the result in the cache dir. A null
                // result skips everything below, and neither callback method is called.
                File f = http.getFile(RadiruConfig.getCacheDir(context), urls);

                if (f != null) {
                    Element e;
                    // XM解析
                    try {
                        e = TextUtil.xml_document(f);
                    } catch (Throwable ex) {
                        if (null != callback) callback.onError();
                        return;
                    }
                    // プリファレンスに保存
                    SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).edit();
                    // Clearing first makes any key absent from the new XML fall back to its
                    // default instead of keeping an old value. Nothing is written until apply at
                    // the end.
                    editor.clear();

                    try {

                        NodeList root_child_list = e.getChildNodes();
                        int root_child_count = root_child_list.getLength();
                        // Only direct children of the root named data are read. With several data
                        // elements or repeated keys, the last value seen wins.
                        for (int idx = 0; idx < root_child_count; ++idx) {
                            Node child = root_child_list.item(idx);
                            String nodeName = child.getNodeName();
                            if ("data".equals(nodeName)) {
                                NodeList data_child_list = child.getChildNodes();
                                int data_child_count = data_child_list.getLength();
                                for (int j = 0; j < data_child_count; ++j) {
                                    Node data_child = data_child_list.item(j);
                                    String nodeDataName = data_child.getNodeName();
                                    if (KEY_BGCOLOR.equals(nodeDataName)) {
                                        // Each literal backslash-n pair in the text becomes a real
                                        // newline before surrounding whitespace is trimmed.
                                        editor.putString(KEY_BGCOLOR, data_child.getTextContent().replace("\\n", "\n").trim());
                                    } else if (KEY_BANNER.equals(nodeDataName)) {
                                        editor.putString(KEY_BANNER, data_child.getTextContent().replace("\\n", "\n").trim());
                                    } else if (KEY_LINK.equals(nodeDataName)) {
                                        editor.putString(KEY_LINK, data_child.getTextContent().replace("\\n", "\n").trim());
                                    } else if (KEY_ALT.equals(nodeDataName)) {
                                        editor.putString(KEY_ALT, data_child.getTextContent().replace("\\n", "\n").trim());
                                    }
                                }
                            }
                        }
                        // apply writes to disk asynchronously, but the in-memory preferences
                        // already hold the new values, so getPrAreaData called from onSuccess sees
                        // them.
                        editor.apply();
                        if (null != callback) callback.onSuccess();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        // A failure during the walk skips apply, so the values stored earlier stay
                        // unchanged.
                        if (null != callback) callback.onError();
                    }
                }
            }
        }).start();
    }
}
