/*
 * Lays out an optional left image, optional text and optional right image in a row and draws the
 * row centered in the view. Each setter updates its part and calls calcContentWidth, which sums
 * the widths and spacing, takes the tallest part as the height, and requests a new layout.
 * onMeasure adds padding to that content size and fits it to the parent's constraints. onDraw
 * centers the content width horizontally, centers each part on the view's vertical middle, and
 * picks drawable and text colors from the view's current drawable state.
 */
package jp.evnedor.netradio.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class CompoundCenteredTextView extends View
{
    Drawable image_l;
    Drawable image_r;
    String text;
    ColorStateList text_color;
    /**
     * Text bounds relative to the baseline at the current text size; refreshed only while text is
     * non-null.
     */
    Rect text_bound = new Rect();
    int image_l_w;
    int image_r_w;
    int image_l_h;
    int image_r_h;
    /**
     * Gap in pixels after the left image and before the right image, counted only for images that
     * are present.
     */
    int spacing;

    /**
     * Cached size of the row without padding, recomputed by calcContentWidth.
     */
    int content_w;
    int content_h;
    final Paint paint = new Paint();

    public CompoundCenteredTextView(Context context)
    {
        super(context);
    }

    public CompoundCenteredTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CompoundCenteredTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CompoundCenteredTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    // -----------------------------------------------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    // -----------------------------------------------------------------------------

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width_mode = MeasureSpec.getMode(widthMeasureSpec);
        int width_size = MeasureSpec.getSize(widthMeasureSpec);
        int height_mode = MeasureSpec.getMode(heightMeasureSpec);
        int height_size = MeasureSpec.getSize(heightMeasureSpec);

        // Desired size is content plus padding, e.g. 120 + 8 + 8 = 136 wide.
        int w = content_w + getPaddingLeft() + getPaddingRight();
        int h = content_h + getPaddingTop() + getPaddingBottom();

        switch (width_mode) {
        default:
        // AT_MOST and any other mode cap the desired size: a limit of 100 turns 136 into 100,
        // while a limit of 200 keeps 136.
        case MeasureSpec.AT_MOST:
            if (width_size < w) {
                w = width_size;
            }
            break;
        case MeasureSpec.EXACTLY:
            // EXACTLY takes the parent's size whether the content is larger or smaller.
            w = width_size;
            break;
        // UNSPECIFIED keeps the desired size.
        case MeasureSpec.UNSPECIFIED:
            break;
        }

        switch (height_mode) {
        default:
        case MeasureSpec.AT_MOST:
            if (height_size < h) {
                h = height_size;
            }
            break;
        case MeasureSpec.EXACTLY:
            h = height_size;
            break;
        case MeasureSpec.UNSPECIFIED:
            break;
        }

        setMeasuredDimension(w, h);
    }

    // -----------------------------------------------------------------------------

    private void calcContentWidth()
    {
        int w = 0;
        int h = 0;

        if (image_l != null) {
            w += image_l_w;
            // getIntrinsicHeight returns -1 when a drawable has no intrinsic size; this check
            // keeps such a value out of the height.
            if (image_l_h > 0) {
                h = image_l_h;
            }

            w += spacing;
        }

        if (text != null) {
            w += text_bound.width();

            // Height is the maximum over the parts; shorter parts are centered on it in onDraw.
            if (h < text_bound.height()) {
                h = text_bound.height();
            }
        }

        if (image_r != null) {
            w += image_r_w;
            if (h < image_r_h) {
                h = image_r_h;
            }

            // The right image adds the gap before it, e.g. left 24 + 8 + text 60 + 8 + right 24
            // gives 124.
            w += spacing;
        }

        content_w = w;
        content_h = h;

        // The content size may have changed, so a new layout is requested and onMeasure uses the
        // new values.
        requestLayout();
    }

    // -----------------------------------------------------------------------------

    public void setSpacing(int spacing)
    {
        this.spacing = spacing;

        calcContentWidth();
    }

    // -----------------------------------------------------------------------------

    public void setText(String text, ColorStateList color_states, float height_px)
    {
        this.text = text;
        this.text_color = color_states;

        // Text size is set even for null text, but the bounds keep their old values then;
        // calcContentWidth ignores them because text is null.
        paint.setTextSize(height_px);

        if (text != null) {
            paint.setAntiAlias(true);
            paint.getTextBounds(text, 0, text.length(), text_bound);
        }

        calcContentWidth();
    }

    public void setImageLeft(Drawable image)
    {
        image_l = image;

        // A null image clears the part; its old sizes remain but are skipped because
        // calcContentWidth checks the drawable.
        if (image != null) {
            image.setFilterBitmap(true);
            image_l_w = image.getIntrinsicWidth();
            image_l_h = image.getIntrinsicHeight();
        }

        calcContentWidth();
    }

    public void setImageRight(Drawable image)
    {
        image_r = image;

        if (image != null) {
            image.setFilterBitmap(true);
            image_r_w = image.getIntrinsicWidth();
            image_r_h = image.getIntrinsicHeight();
        }

        calcContentWidth();
    }

    // -----------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Centers on the full view width; padding affects only measuring, not where the row is
        // drawn.
        int x = getWidth() / 2 - content_w / 2;
        int y = getHeight() / 2;

        if (image_l != null) {
            int l = x;
            // Each image is vertically centered on the middle line.
            int t = y - image_l_h / 2;
            int r = x + image_l_w;
            int b = t + image_l_h;

            image_l.setBounds(l, t, r, b);
            image_l.setState(getDrawableState());
            image_l.draw(canvas);

            x += image_l_w + spacing;
        }
        if (text != null) {
            // text_color must be set whenever text is non-null; gray is used when the state list
            // has no match for the current state.
            int color = text_color.getColorForState(getDrawableState(), 0xff888888);
            paint.setColor(color);
            // Subtracting the bounds' left and center y puts the glyphs' left edge at x and their
            // vertical center on the middle line.
            canvas.drawText(text, x - text_bound.left, y - text_bound.centerY(), paint);

            x += text_bound.width();
        }
        if (image_r != null) {
            // The right image starts one gap after the text, matching calcContentWidth.
            int l = x + spacing;
            int t = y - image_r_h / 2;
            int r = x + spacing + image_r_w;
            int b = t + image_r_h;

            image_r.setBounds(l, t, r, b);
            image_r.setState(getDrawableState());
            image_r.draw(canvas);
        }
    }
}
