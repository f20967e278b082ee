/*
 * Draws a horizontal bar split at a fraction of the view width, color_left on the left part and
 * color_right on the rest. It animates both the split point and the bar's opacity linearly over
 * 250 ms. setBufferTime and hideBufferTime only record an animation's start and end values and
 * times. onDraw computes the current values from the clock, stores them in alpha_last and
 * ratio_last so the next animation starts from what was last shown, and schedules further frames.
 * Nothing is drawn until setColor supplies a callback.
 */
package jp.evnedor.netradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;

public class BufferTimeIndicator extends View {
    /**
     * True while the bar is hidden or fading out; starting true keeps the bar invisible at first.
     */
    boolean fadeout = true;
    float alpha_start;
    /**
     * Opacity and split as last drawn; only onDraw updates them.
     */
    float alpha_last;
    /**
     * Target split as a fraction of the width, expected to lie in 0 to 1.
     */
    float ratio = 0;
    float ratio_start;
    float ratio_last;
    final Rect rect = new Rect();
    final Paint paint = new Paint();
    int color_left;
    int color_right;
    Callback callback;

    /**
     * Animation window in elapsedRealtime milliseconds.
     */
    long animation_start;
    long animation_end;
    float alpha_end;
    float ratio_end;

    static final long ANIMATION_DURATION = 250;

    public BufferTimeIndicator(Context context)
    {
        super(context);
    }

    public BufferTimeIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BufferTimeIndicator(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public BufferTimeIndicator(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    public void setColor(int color_left, int color_right, Callback callback)
    {
        this.color_left = color_left;
        this.color_right = color_right;
        this.callback = callback;

        invalidate();
    }

    public void hideBufferTime(boolean fade)
    {
        if (fade) {
            // Asking for a fade while already fading out does nothing, so a running fade is not
            // restarted.
            if (!fadeout) {
                fadeout = true;

                animation_start = SystemClock.elapsedRealtime();
                animation_end = SystemClock.elapsedRealtime() + ANIMATION_DURATION;
                alpha_start = alpha_last;
                alpha_end = 0;
                ratio_start = ratio_last;
                ratio_end = ratio;
            }
        } else {
            // Immediate hide: the window ends when it starts and both alphas are 0, so the next
            // onDraw shows alpha 0 at once.
            fadeout = true;
            ratio_start = ratio;
            ratio_end = ratio;
            alpha_end = alpha_start = 0;

            animation_start = SystemClock.elapsedRealtime();
            animation_end = SystemClock.elapsedRealtime();
        }

        invalidate();
    }

    public void setBufferTime(float time_ratio)
    {
        boolean changed = false;

        if (fadeout) {
            fadeout = false;
            changed = true;
        }
        // Exact float comparison: only a different value restarts the animation.
        if (time_ratio != ratio) {
            ratio = time_ratio;
            changed = true;
        }

        if (changed) {
            animation_start = SystemClock.elapsedRealtime();
            animation_end = SystemClock.elapsedRealtime() + ANIMATION_DURATION;
            // Starts from the last drawn values, so a change mid-animation continues from where
            // the bar is instead of jumping.
            alpha_start = alpha_last;
            alpha_end = 1.0f;
            ratio_start = ratio_last;
            ratio_end = ratio;

            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final Callback cb = callback;
        if (cb == null) {
            return;
        }

        final long now = SystemClock.elapsedRealtime();

        if (now <= animation_end) {
            // Linear progress, e.g. 100 ms into the 250 ms window gives f 0.4, so an alpha going
            // from 0 to 1 is 0.4.
            final float f = (float)(now - animation_start) / (float)ANIMATION_DURATION;
            alpha_last = alpha_start + (alpha_end - alpha_start) * f;
            ratio_last = ratio_start + (ratio_end - ratio_start) * f;
            // Further frames are requested only while the callback allows animation; otherwise the
            // first redraw after the window shows the final values.
            if (cb.allowAnimation()) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            // After the window the values settle at their targets: opacity 0 or 1 by fadeout, and
            // the current ratio.
            alpha_last = fadeout ? 0.0f : 1.0f;
            ratio_last = ratio;
        }

        final int view_w = getWidth();
        final int view_h = getHeight();
        // Split rounded to pixels, e.g. width 300 at ratio 0.25 gives 75.
        final int ratio_px = (int)((float)view_w * ratio_last + 0.5f);

        final Rect rect = this.rect;
        final Paint p = paint;

        p.setStyle(Paint.Style.FILL);

        p.setColor(color_left);
        // setColor overwrites the alpha, so the fade alpha is applied after it for each color;
        // alpha 0.4 gives 102.
        p.setAlpha((int)(255.0f * alpha_last + 0.5f));

        rect.set(0, 0, ratio_px, view_h);
        canvas.drawRect(rect, p);

        p.setColor(color_right);
        p.setAlpha((int)(255.0f * alpha_last + 0.5f));

        rect.set(ratio_px, 0, view_w, view_h);
        canvas.drawRect(rect, p);
    }

    // -----------------------------------------------------------------------------

    public interface Callback {
        /**
         * Whether onDraw may keep requesting animation frames.
         */
        boolean allowAnimation();
    }
}
