/*
 * Renders one row of an area picker. The row has a background inset by pad_lr on both sides, an
 * optional colored circle and a scaled image at the left, a name centered in the row, and a thin
 * border when the row is not selected. setData stores the row's data and measures the name at 16
 * dp so onDraw can center it. The selected flag changes the background color, enlarges the image
 * 1.5 times around the circle's x position and drops the border. BG_Drawable is a stateful
 * drawable that tracks whether the pressed state is present.
 */
package jp.evnedor.netradio.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class AreaSelectItemView extends View {
    final Paint paint = new Paint();
    final Matrix image_matrix = new Matrix();
    /**
     * Name bounds at the 16 dp text size, relative to the baseline; setData fills them.
     */
    final Rect name_bound = new Rect();

    Bitmap image;
    int circle_color;
    String name;
    boolean isSelected;
    /**
     * Horizontal inset in pixels; all drawing is clipped to the band from pad_lr to width minus
     * pad_lr.
     */
    int pad_lr;

    static final int color_bg_normal = 0xffffffff;
    static final int color_border_normal = 0xffd4d3cf;
    static final int color_bg_selected = 0xfff9f8f4;
    static final int text_color = 0xff3c3636;

    public AreaSelectItemView(Context context)
    {
        super(context);
        init();
    }

    public AreaSelectItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public AreaSelectItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public AreaSelectItemView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    // -----------------------------------------------------------------------------

    void init() {
    }

    // -----------------------------------------------------------------------------

    public void setData(Bitmap image, int circle_color, String name, boolean selected, int pad_lr) {
        this.image = image;
        this.circle_color = circle_color;
        this.name = name;
        this.isSelected = selected;
        this.pad_lr = pad_lr;

        Resources resources = getResources();

        final float height_px = 16.0f * resources.getDisplayMetrics().density;
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setTextSize(height_px);
        // name must be non-null here, since its length is read.
        paint.getTextBounds(name, 0, name.length(), name_bound);

        invalidate();
    }

    // -----------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float view_w = (float) getWidth();
        float view_h = (float) getHeight();

        canvas.save();
        // The clip keeps the enlarged image and circle out of the side insets; save and restore
        // bracket it so it ends with this draw.
        canvas.clipRect((float)pad_lr, 0, view_w - pad_lr, view_h);

        final Paint p = paint;

        p.setStyle(Paint.Style.FILL);
        p.setColor(isSelected ? color_bg_selected : color_bg_normal);
        canvas.drawRect((float)pad_lr, 0.0f, view_w - pad_lr, view_h, p);

        final Bitmap bmp = image;

        // A recycled bitmap cannot be drawn, so it is skipped, and the circle with it.
        if (bmp != null && !bmp.isRecycled()) {
            final float image_w = (float) bmp.getWidth();
            final float image_h = (float) bmp.getHeight();

            final float circle_x = image_h * 0.8061224f;
            final float circle_y = 0.0f;
            final float circle_r = image_h * (60.0f / 56.0f);

            // Maps image height onto view height, e.g. a 56 px image in a 112 px row gives scale
            // 2.
            final float scale = view_h / image_h;

            final int color = circle_color;
            // A color value of 0 (fully transparent) turns the circle off.
            if (color != 0) {

                p.setColor(color);
                // The circle is vertically centered in the row while the image top stays at y 0;
                // with image height 56 and scale 2 the radius is 120 px, so the clip trims it.
                canvas.drawCircle((float)pad_lr + (circle_x * scale), view_h / 2.0f, circle_r * scale, p);
            }

            final Matrix matrix = image_matrix;

            matrix.reset();

            if (isSelected) {
                // Moves the circle's x to the origin, scales there, then moves it to pad_lr +
                // circle_x * scale, so the image grows 1.5 times around the circle's x and
                // downward from the top edge.
                matrix.postTranslate(-circle_x, circle_y);
                matrix.postScale(1.5f * scale, 1.5f * scale);
                matrix.postTranslate((float)pad_lr + (circle_x * scale), circle_y);
            }
            else {
                // Shifts the image left by an eighth of its width before scaling, so that slice
                // falls left of pad_lr and is clipped off.
                matrix.postTranslate(-(image_w / 4.0f) * 0.5f, circle_y);
                matrix.postScale(scale, scale);
                matrix.postTranslate((float)pad_lr, circle_y);
            }

            canvas.drawBitmap(bmp, matrix, p);
        }

        {
            final String name_s = name;

            if (name_s != null) {
                final Rect bound = name_bound;

                p.setColor(text_color);
                // Subtracting the bounds center from the view center centers the glyphs
                // themselves, not the text origin.
                canvas.drawText(name_s, view_w / 2.0f - bound.centerX(), view_h / 2.0f - bound.centerY(), p);
            }
        }
        if (!isSelected) {
            // Border thickness is 0.5 dp rounded, e.g. 1 px at density 2 and 2 px at density 3.
            final int border_px = (int)(getResources().getDisplayMetrics().density * 0.5f + 0.5f);


            p.setColor(color_border_normal);
            // Top, left, bottom and right strips, each border_px thick, all inside the inset area.
            canvas.drawRect((float)pad_lr, 0.0f, view_w - pad_lr, (float)border_px, p);
            canvas.drawRect((float)pad_lr, 0.0f, (float)pad_lr + border_px, view_h, p);
            canvas.drawRect((float)pad_lr, view_h - (float)border_px, view_w - pad_lr, view_h, p);
            canvas.drawRect(view_w - pad_lr - (float)border_px, 0.0f, view_w - pad_lr, view_h, p);
        }

        // Removes the clip set after save.
        canvas.restore();
    }

    class BG_Drawable extends Drawable
    {
        final android.graphics.Paint paint = new Paint();
        boolean is_pressed;

        BG_Drawable()
        {
            paint.setAntiAlias(true);
        }

        @Override
        public boolean setState(int[] stateSet)
        {
            // A null state set leaves the previous pressed flag as it was; otherwise the flag is
            // true only when state_pressed appears in the set.
            if (stateSet != null) {
                is_pressed = false;
                for (int st : stateSet) {
                    if (st == android.R.attr.state_pressed) {
                        is_pressed = true;
                    }
                }
            }
            invalidateSelf();
            // Returning true reports the appearance as changed on every state update.
            return true;
        }

        @Override
        public void draw(Canvas canvas)
        {
        }

        @Override
        public void setAlpha(int alpha)
        {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf)
        {
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public boolean isStateful()
        {
            // Returning true makes owners pass state changes on to setState.
            return true;
        }
    }
}
