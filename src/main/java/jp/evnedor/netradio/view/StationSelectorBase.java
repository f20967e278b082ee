/*
 * Base LinearLayout for the station selector, holding the selection callback and mapping a button
 * index to its text color and to its silent and anime drawables. Indexes 0 to 2 each get their own
 * values, while 3 and any other index fall back to the blue set. Subclasses supply the rest.
 */
package jp.evnedor.netradio.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import jp.galdenia.util.LogCategory;
import jp.evnedor.netradio.R;

public abstract class StationSelectorBase extends LinearLayout {
    public static final LogCategory log = new LogCategory("RrStationSelector");

    public static final int PLAYING_BUFFERING = 0;
    public static final int PLAYING_SILENT = 1;
    public static final int PLAYING_ANIME = 2;

    /**
     * Four buttons, matching indexes 0 to 3 of the callback's selected value.
     */
    public static final int BUTTON_COUNT = 4;

    public interface Callback {
        // 選択が変更された
        // selected : 0:r1 1:r2 2:r3 3:my
        void onSelectionChanged(StationSelectorBase view, int selected, boolean programChanged);

        // 端数の幅
        int getFadingWidth();

        // アニメーションを許可するか
        boolean allowAnimation();
    }

    /**
     * Stays null until setCallback is called.
     */
    Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns an opaque ARGB color value, not a resource id, despite the local name. Example:
     * index 7 falls to default and gets the same blue as index 3.
     */
    static int getTextColor(int index) {
        int id;
        switch (index) {
            default:
            case 3:
                id = 0xFF2A6FBD;
                break; // MY,これだけブルー
            case 0:
                id = 0xFFC7000A;
                break; // Ⅰ
            case 1:
                id = 0xFF22943A;
                break; // Ⅱ
            case 2:
                id = 0xFFEE8A25;
                break; // FM
        }
        return id;
    }

    /**
     * Returns a drawable resource id; index 3 and any index outside 0 to 2 get the blue variant.
     */
    static int getGraEquSilentImageId(int index) {
        int id;
        switch (index) {
            default:
                id = R.drawable.graequ_blue_silent;
                break;
            case 0:
                id = R.drawable.graequ_r1_silent;
                break;
            case 1:
                id = R.drawable.graequ_r2_silent;
                break;
            case 2:
                id = R.drawable.graequ_fm_silent;
                break;
        }
        return id;
    }

    /**
     * Same index mapping as getGraEquSilentImageId, for the anime variants.
     */
    static int getGraEquAnimeImageId(int index) {
        int id;
        switch (index) {
            default:
                id = R.drawable.graequ_blue_anime;
                break;
            case 0:
                id = R.drawable.graequ_r1_anime;
                break;
            case 1:
                id = R.drawable.graequ_r2_anime;
                break;
            case 2:
                id = R.drawable.graequ_fm_anime;
                break;
        }
        return id;
    }

    public StationSelectorBase(Context context) {
        super(context);
    }

    public StationSelectorBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public StationSelectorBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StationSelectorBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
