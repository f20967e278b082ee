/*
 * Shows a time range as a bar with a thumb, with elapsed time on the left and remaining time on
 * the right, and lets the user drag to change the current time. setTime orders and clamps the
 * three values, onDraw maps them to pixels inside the side margins, and onTouchEvent maps touch x
 * back to a time. Dragging upward enters fine adjustment, where horizontal motion is divided by a
 * factor from slow_factor_list. A popup guide opened on touch down shows the current mode.
 * closeGuide both dismisses the popup and stops value changes for the current gesture.
 */
package jp.galdenia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;

import jp.galdenia.util.LogCategory;
import jp.galdenia.util.R;

/**
 * 時刻シークバー
 * シークバーと同じく、タッチ操作で値が変更される
 */
public class TimeSeekBar extends android.view.View {

    static final LogCategory log = new LogCategory("TimeSeekBar");

    public TimeSeekBar(Context context) {
        super(context);
        init();
    }

    public TimeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TimeSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setTime(long new_start, long new_end, long new_current) {
        // 順序が壊れていたら直す
        new_end = clip_long(new_start, Long.MAX_VALUE, new_end);
        // The end is first raised to at least the start, then current is clamped into the range.
        // For example, start 1000, end 500 and current 2000 become 1000, 1000 and 1000.
        new_current = clip_long(new_start, new_end, new_current);

        // Closing the guide also sets touch_invalidate, so a drag in progress stops moving the
        // value until the next touch down.
        closeGuide();

        this.time_start = new_start;
        this.time_end = new_end;
        this.time_current = new_current;

        invalidate();
    }

    private final Paint paint = new Paint();
    private final Rect text_bounds = new Rect();
    int color;

    long time_start;
    long time_end;
    long time_current;

    int margin_left;
    int margin_right;

    int bar_stroke_width;
    int bar_height;

    int text_padding; // テキストとの間隔
    int text_size; // 現在時刻と総時間を示すテキストのサイズ

    int thumb_width;
    int thumb_height;

    public void setColor(int c) {
        this.color = c;
        invalidate();
    }

    private void init() {
        // Sizes are given in dp and converted once. popup_offset_y is negative so that it lifts
        // the guide above the bar.
        final float density = getResources().getDisplayMetrics().density;
        margin_left = dp2px_int(density, 48f);
        margin_right = dp2px_int(density, 48f);
        thumb_width = dp2px_int(density, 0.5f);
        thumb_height = dp2px_int(density, 16f);
        bar_height = dp2px_int(density, 8f);
        bar_stroke_width = dp2px_int(density, 0.5f);
        text_padding = dp2px_int(density, 8f);
        text_size = dp2px_int(density, 10f);

        popup_offset_y = -dp2px_int(density, 48f);
        popup_width = dp2px_int(density, 320f);

        slow_mode_height = dp2px_int(density, 40f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(color);

        // シークバー部分の構築
        int w = getWidth();
        int h = getHeight();

        float barTop = (h - bar_height) / 2;
        float thumbTop = (h - thumb_height) / 2;
        // With start 0, end 60000, current 15000, width 400 and 48 px margins, the ratio is 0.25
        // and the progress lands at 48 + 304 * 0.25 = 124. An empty or reversed range draws the
        // bar full.
        float bar_range_ratio = (time_end <= time_start? 1f :((time_current - time_start) / (float)(time_end - time_start)));
        float barProgress = margin_left + (w - margin_left - margin_right) * bar_range_ratio;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(bar_stroke_width);
        canvas.drawRect(
                margin_left, barTop,
                w - margin_right, barTop + bar_height,
                paint
        );
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(
                margin_left, barTop,
                barProgress, barTop + bar_height,
                paint
        );
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thumb_width);
        canvas.drawLine(
                barProgress, thumbTop,
                barProgress, thumbTop + thumb_height,
                paint);

        // 文字の部分
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(text_size);

        // 現在位置
        // 現在位置と総時間は、ミリ秒を扱うなら数字合わせの意味で両方同じ桁幅のほうがいいので、
        // 文字巾を取得しない限り固定幅のフォントが必要
        String s = formatTime(time_current - time_start);
        int len = s.length();
        paint.getTextBounds(s, 0, len, text_bounds);
        // Subtracting bounds.right right-aligns the elapsed text's ink at text_padding left of the
        // bar. ty centers the ink vertically.
        float tx = margin_left - text_padding - text_bounds.right;
        float ty = (h / 2) - text_bounds.centerY();
        canvas.drawText(s, 0, len, tx, ty, paint);

        // 残り時間
        s = formatTime(time_current - time_end);
        len = s.length();
        paint.getTextBounds(s, 0, len, text_bounds);
        // current - end is never positive after setTime, so this label shows with a minus sign.
        // Adding bounds.left places its ink text_padding to the right of the bar.
        tx = (w - margin_right) + text_padding + text_bounds.left;
        ty = (h / 2) - text_bounds.centerY();
        canvas.drawText(s, 0, len, tx, ty, paint);
    }

    // h:mm:ss のように表示
    private String formatTime(long millisec) {
        // The sign is handled separately so each field is non-negative. Hours do not wrap: 3723000
        // ms gives "1:02:03", and -45000 gives "-0:00:45".
        boolean neg = (millisec < 0) ? true : false;
        if (neg) millisec = -millisec;
        return String.format("%s%d:%02d:%02d",
                neg ? "-" : "",
                millisec / 3600000,
                millisec / (1000 * 60) % 60,
                millisec / 1000 % 60
        );
    }

    /**
     * Level 0 maps touch x directly. Levels 1 through 5 use these divisors through index
     * slow_level - 1.
     */
    static final int[] slow_factor_list = new int[]{100, 500, 1000, 5000, 10000};
    /**
     * A factor of 0 means direct mapping. Otherwise one pixel of horizontal motion moves time at
     * 1/factor of the direct rate.
     */
    int slow_factor;
    int slow_level;
    /**
     * base_x, base_y and base_time are captured at the last level change. Fine mode measures from
     * base_x and base_time, and level changes are measured from base_y.
     */
    float base_x;
    float base_y;
    long base_time;

    TextView tvGuide1;
    TextView tvGuide2;
    View arrow_left;
    View arrow_right;
    PopupWindow popup_window;

    int popup_offset_y;
    int popup_width;
    int slow_mode_height;

    /**
     * Becomes true once the guide is closed and blocks further value changes until the next
     * ACTION_DOWN.
     */
    boolean touch_invalidate;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touch_invalidate = false;
                base_y = event.getY();
                // A clamped level is never -1, so the fall-through into ACTION_MOVE always sets
                // slow_factor, base_x, base_time and the guide text on the first pass.
                slow_level = -1;
                openGuide();
                // through
            case MotionEvent.ACTION_MOVE:
                if (!touch_invalidate) {
                    // Y方向の移動量に応じて微調整の倍率を変える
                    float ty = event.getY() - base_y;

                    // 倍速状態のリストを再確認
                    int new_slow_level;
                    if (Math.abs(ty) >= slow_mode_height) {
                        // Each full slow_mode_height of upward motion raises the level by one, and
                        // downward motion lowers it. For example, ty -85 with a height of 40 gives
                        // -2.125, which casts to -2 and adds 2. The level is clamped to 0 through
                        // 5.
                        new_slow_level = clip_int(0, slow_factor_list.length, slow_level - (int) (ty / slow_mode_height));
                    } else {
                        new_slow_level = clip_int(0, slow_factor_list.length, slow_level);
                    }

                    // 倍速状態が変化した場合の処理
                    if (new_slow_level != slow_level) {
                        // base_y is reset only when the level changes. A move past the threshold
                        // at a clamped end therefore keeps measuring from the old point.
                        base_y = event.getY();
                        slow_level = new_slow_level;

                        int new_slow_factor = (new_slow_level <= 0
                                ? 0 :
                                slow_factor_list[new_slow_level - 1]);

                        // 倍速指定の更新
                        slow_factor = new_slow_factor;

                        // 座標の基準の更新
                        base_x = event.getX();
                        // Rebasing on the current time keeps the value from jumping when the mode
                        // switches.
                        base_time = time_current;

                        if (new_slow_factor <= 0) {
                            if (tvGuide1 != null) {
                                tvGuide1.setVisibility(View.VISIBLE);
                                tvGuide1.setText("上にスライドして微調整");
                            }
                            if (tvGuide2 != null) {
                                tvGuide2.setVisibility(View.INVISIBLE);
                            }
                            if (arrow_left != null) {
                                arrow_left.setVisibility(View.GONE);
                            }
                            if (arrow_right != null) {
                                arrow_right.setVisibility(View.GONE);
                            }
                        } else {
                            if (tvGuide1 != null) {
                                tvGuide1.setVisibility(View.INVISIBLE);
                            }
                            if (tvGuide2 != null) {
                                tvGuide2.setVisibility(View.VISIBLE);
                                tvGuide2.setText(String.format("微調整(×%d)", new_slow_factor));
                            }
                            if (arrow_left != null) {
                                arrow_left.setVisibility(View.VISIBLE);
                            }
                            if (arrow_right != null) {
                                arrow_right.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    int w = getWidth();
                    float bar_left = margin_left;
                    float bar_right = w - margin_right;
                    if (slow_factor <= 0) {
                        // 微調整なし
                        float ratio = (bar_right <= bar_left)
                                ? 0
                                : clip_float(0, 1, (event.getX() - bar_left) / (bar_right - bar_left));
                        // ratio clamps the finger position to the bar, and adding 0.5 rounds to
                        // the nearest millisecond.
                        time_current = clip_long(time_start, time_end, (long) (time_start + 0.5f + (time_end - time_start) * ratio));
                        invalidate();
                    } else {
                        // 微調整中
                        float mul = (bar_right <= bar_left) ? 0 : (time_end - time_start) / (bar_right - bar_left);
                        float tx = event.getX() - base_x;
                        time_current = clip_long(time_start, time_end, (long) (base_time + 0.5f + (tx * mul / slow_factor)));
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (!touch_invalidate) closeGuide();
                break;
        }
        // Always returns true, so this view receives the whole gesture.
        return true;
    }

    private void openGuide() {
        // ポップアップビューを作成。
        View v = LayoutInflater.from(getContext()).inflate(R.layout.timeseekbar_guide, null);
        tvGuide1 = (TextView) v.findViewById(R.id.text1);
        tvGuide2 = (TextView) v.findViewById(R.id.text2);
        arrow_left = v.findViewById(R.id.arrow_left);
        arrow_right = v.findViewById(R.id.arrow_right);

        // A new popup is built on every touch down, and closeGuide dismisses it on release.
        popup_window = new PopupWindow(this);
        // API 23 and later set the sizes directly. Older versions use setWindowLayoutMode to get
        // WRAP_CONTENT.
        if (Build.VERSION.SDK_INT >= 23) {
            popup_window.setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            popup_window.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            popup_window.setWindowLayoutMode(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                    , android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        popup_window.setContentView(v);

        popup_window.setBackgroundDrawable(null);

        // showAsDropDown anchors below the view, so subtracting getHeight moves the popup to the
        // view's top, and popup_offset_y lifts it 48 dp higher. The x offset centers a
        // popup_width-wide box on the view.
        popup_window.showAsDropDown(this, getWidth() / 2 - popup_width / 2, popup_offset_y - getHeight());
    }

    private void closeGuide() {
        touch_invalidate = true;
        if (popup_window != null) {
            popup_window.dismiss();
            popup_window = null;
        }
        // Dropping these references turns later visibility updates in onTouchEvent into no-ops
        // through their null checks.
        tvGuide1 = tvGuide2 = null;
        arrow_left = arrow_right = null;
    }

    /**
     * min is checked first, so if min exceeds max the result is min.
     */
    private float clip_float(float min, float max, float v) {
        if (v < min) {
            return min;
        } else if (v > max) {
            return max;
        } else {
            return v;
        }
    }

    private int clip_int(int min, int max, int v) {
        if (v < min) {
            return min;
        } else if (v > max) {
            return max;
        } else {
            return v;
        }
    }

    private long clip_long(long min, long max, long v) {
        if (v < min) {
            return min;
        } else if (v > max) {
            return max;
        } else {
            return v;
        }
    }

    // dipをpixelに変換
    private int dp2px_int(float density, float dp) {
        // Rounds to the nearest pixel. 0.5 dp at density 2 gives 1 px, and at density 1.5 it gives
        // (int) 1.25 = 1.
        return (int) (0.5f + dp * density);
    }
}
