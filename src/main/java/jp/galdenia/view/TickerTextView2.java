/*
 * Scrolls a row of styled text spans from right to left, like a ticker. addSpan measures each
 * span's ink bounds once. onDraw lays the spans out from view_width - scroll_x and advances
 * scroll_x by scroll_speed pixels per second of elapsed time. It reschedules itself about every 25
 * ms while the callback allows animation. When the right end of the last span reaches the left
 * edge, onTextEnd is posted. Nothing is drawn until a callback is set.
 */
package jp.galdenia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class TickerTextView2 extends View {

    public interface Callback {
        boolean allowAnimation();

        void onTextEnd();
    }

    /**
     * Integer math gives 1000/40 = 25 ms, about 40 frames per second.
     */
    static final long anime_interval = 1000 / 40;

    private Boolean bOpaque = null;

    Callback callback;
    float scroll_x;
    float scroll_speed;

    public TickerTextView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TickerTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TickerTextView2(Context context) {
        super(context);
    }

    /**
     * Anti-aliasing and bitmap filtering are turned on only here, so they apply from the first
     * setCallback call onward.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

    @Override
    public boolean isOpaque() {
        // A null value means no override, and the superclass answer is used.
        return bOpaque != null ? bOpaque : super.isOpaque();
    }

    public void set_opaque(Boolean v) {
        bOpaque = v;
    }

    static class Span {
        int color;
        float size;
        String text;
        float padding_left;
        float padding_right;
        final Rect rect = new Rect();

        /**
         * rect becomes the ink box relative to the text origin at this span's size. For empty text
         * it stays all zero.
         */
        void updateRect(Paint paint) {
            if (!TextUtils.isEmpty(text)) {
                paint.setTextSize(size);
                paint.getTextBounds(text, 0, text.length(), rect);
            }
        }
    }

    final ArrayList<Span> span_list = new ArrayList<Span>();

    public void clearSpanAll() {
        span_list.clear();
        invalidate();
    }

    public void addSpan(String text, int color, float size, float padding_left, float padding_right) {
        Span span = new Span();
        span.text = text;
        span.color = color;
        span.size = size;
        span.padding_left = padding_left;
        span.padding_right = padding_right;

        span.updateRect(paint);

        span_list.add(span);
        invalidate();
    }

    public void setScrollX(float scroll_x, float scroll_speed) {
        this.scroll_x = scroll_x;
        this.scroll_speed = scroll_speed;
        invalidate();
    }

    long last_draw = 0;
    final Paint paint = new Paint();

    final Runnable proc_text_end = new Runnable() {
        @Override
        public void run() {
            // Without a callback, the scroll restarts from the right edge.
            if (callback != null) {
                callback.onTextEnd();
            } else {
                scroll_x = 0f;
                invalidate();
            }
        }
    };

    final Runnable proc_invalidate = new Runnable() {
        @Override
        public void run() {
            // While the view is hidden, resetting last_draw stops the frame loop and makes the
            // next frame skip the elapsed time.
            if (isShown()) invalidate();
            else last_draw = 0L;
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (callback == null) return;

        final ArrayList<Span> list = span_list;
        if (list.isEmpty()) return;

        final int view_width = getWidth();
        final int view_height = getHeight();

        final boolean animation_enabled = isShown() && callback.allowAnimation();

        long now = System.currentTimeMillis();
        // delta is in milliseconds, clamped to 0 through 1000. A speed of 120 with 25 ms elapsed
        // adds 3 px. A backward clock jump adds nothing, and a long stall adds at most one second
        // of movement.
        if (animation_enabled && last_draw != 0L) {
            float delta = now - last_draw;
            if (delta < 0f) {
                delta = 0f;
            } else {
                if (delta > 1000f) delta = 1000f;
            }
            scroll_x += (scroll_speed * delta) / 1000f;
        }
        // Cleared when not animating, so idle time isn't counted when animation resumes.
        last_draw = animation_enabled ? now : 0L;

        float x = view_width - scroll_x;

        int center_y = view_height / 2;
        for (Span span : list) {
            float span_view_x = x + span.padding_left;
            if (!TextUtils.isEmpty(span.text)) {
                // Spans outside the view are not drawn but still advance x, which keeps later
                // spans in place. Subtracting rect.left puts the ink's left edge at span_view_x,
                // and center_y - rect.centerY centers the ink box vertically.
                if (span_view_x + span.rect.right >= 0f &&
                        span_view_x - span.rect.left < view_width
                        ) {
                    final float span_draw_x = span_view_x - span.rect.left;
                    paint.setColor(span.color);
                    paint.setTextSize(span.size);
                    canvas.drawText(span.text,
                            span_draw_x
                            , center_y - span.rect.centerY()
                            , paint
                    );
                }
                span_view_x += span.rect.width();
            }
            x = span_view_x + span.padding_right;
        }

        if (!animation_enabled) return;

        // x is now the right end of the last span plus its right padding.
        if (x <= 0f && isShown()) {
            post(proc_text_end);
        } else {
            getHandler().postDelayed(proc_invalidate, anime_interval);
        }

    }
}
