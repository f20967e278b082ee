/*
 * Draws a button as a vertical stack of text and image nodes, each with a top margin and height
 * given as fractions of the view height. Nodes are drawn in the order they were added, each
 * starting where the previous node's margin plus height ended. Pixel geometry is cached in the
 * nodes and recomputed only in the draw pass after bDirty is set; bDirty is set on creation, size
 * changes and node additions, and that same pass clears it. The pressed state selects each image
 * node's pressed drawable.
 */
package jp.evnedor.netradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.LinkedList;

public class FooterMenuButton extends View {
    final LinkedList<NodeBase> node_list = new LinkedList<>();
    /**
     * When true, the next onDraw recomputes every node's pixel margin, height and placement.
     */
    boolean bDirty;

    /**
     * Reference text size in pixels for measuring TEXT_TEST before the font is scaled to fit.
     */
    static final float TEXT_SIZE_CHECK = 48.0f;
    /**
     * Its bounds height at TEXT_SIZE_CHECK is the line height NodeText scales from; it mixes
     * capitals, descenders, quotes and Japanese characters.
     */
    static final String TEXT_TEST = "ABCDWTpqbdjgkyZ!()`'\"日本語";

    public FooterMenuButton(Context context)
    {
        super(context);
        init();
    }

    public FooterMenuButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public FooterMenuButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public FooterMenuButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    // -----------------------------------------------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // A new size changes every pixel value derived from the height.
        bDirty = true;
    }

    // -----------------------------------------------------------------------------

    void init()
    {
        bDirty = true;
    }

    // -----------------------------------------------------------------------------

    public void reset()
    {
        // Drops the click listener together with all nodes, so the button can be filled again from
        // scratch.
        setOnClickListener(null);

        for (NodeBase node : node_list) {
            // Image nodes drop their drawables before the list is cleared.
            node.reset();
        }
        node_list.clear();
    }

    /**
     * top and height are fractions of the view height; res_id_pressed names the drawable shown
     * while the button is pressed.
     */
    public void addImage(float top, float height, int res_id, int res_id_pressed)
    {
        bDirty = true;
        node_list.add(new NodeImage(top, height, res_id, res_id_pressed, getContext()));

        invalidate();
    }

    /**
     * lines splits the node height into that many line heights for font sizing; only one line of
     * text is drawn.
     */
    public void addText(float top, float height, int lines, int color, String text)
    {
        bDirty = true;

        node_list.add(new NodeText(top, height, lines, color, text));

        invalidate();
    }

    // -----------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final int w = getWidth();
        final int h = getHeight();
        final boolean pressed = isPressed();
        // Running y offset: the sum of margins and heights of the nodes already drawn.
        int top = 0;

        for (NodeBase node : node_list) {
            node.draw(canvas, w, h, top, bDirty, pressed);
            // Uses the pixel values the node just recomputed, e.g. with h 200 a node with margin
            // 0.1 and height 0.4 moves the next node's start to 100.
            top += node.margin_top_px + node.height_px;
        }

        // Cleared only after every node has recomputed in this pass.
        bDirty = false;
    }

    // -----------------------------------------------------------------------------

    abstract static class NodeBase {
        float margin_top_ratio;
        float height_ratio;

        int margin_top_px;
        int height_px;

        NodeBase(float top, float height)
        {
            margin_top_ratio = top;
            height_ratio = height;
        }

        void draw(Canvas canvas, int w, int h, int top, boolean redraw, boolean pressed)
        {
            if (redraw) {
                // Rounded to the nearest pixel, e.g. 0.1 of 200 gives 20 and 0.35 of 150 gives 53.
                margin_top_px = (int)(margin_top_ratio * (float)h + 0.5f);
                height_px = (int)(height_ratio * (float)h + 0.5f);
            }
        }

        abstract void reset();
    }

    static class NodeText extends NodeBase {
        int lines;
        String text;
        int draw_x;
        int draw_y;
        TextPaint paint = new TextPaint();
        Rect rect = new Rect();

        public NodeText(float top, float height, int lines, int color, String text)
        {
            super(top, height);

            this.lines = lines;
            this.text = text;

            paint.setColor(color);
            paint.setTextAlign(android.graphics.Paint.Align.CENTER);
            paint.setAntiAlias(true);
        }

        void reset()
        {
        }

        void draw(Canvas canvas, int w, int h, int top, boolean redraw, boolean pressed)
        {
            super.draw(canvas, w, h, top, redraw, pressed);

            if (TextUtils.isEmpty(text)) {
                return;
            }

            if (redraw) {
                // scale the font so that one line fills height_px / lines
                paint.setTextSize(TEXT_SIZE_CHECK);
                paint.getTextBounds(TEXT_TEST, 0, TEXT_TEST.length(), rect);

                // Integer division per line, so lines must be positive or an ArithmeticException
                // is thrown; e.g. 60 px over 2 lines gives 30, and if TEXT_TEST is 60 px tall at
                // 48 px the font becomes 24 px.
                float ratio = (float)(height_px / lines) / (float)rect.height();
                float fontsize_px = TEXT_SIZE_CHECK * ratio;

                paint.setTextSize(fontsize_px);
                paint.getTextBounds(text, 0, text.length(), rect);

                // Middle of this node's slot; the measured bounds of the text are centered there
                // vertically.
                int y2 = top + margin_top_px + height_px / 2;
                // Align.CENTER makes x the horizontal center of the text.
                draw_x = w / 2;
                draw_y = y2 - rect.centerY();
            }
            // Positions are cached, so passes without redraw only draw.
            canvas.drawText(text, draw_x, draw_y, paint);
        }
    }


    static class NodeImage extends NodeBase {
        Drawable image;
        Drawable image_pressed;
        int res_id;
        int left, top, right, bottom;
        int image_w, image_h;

        /**
         * The pressed drawable is loaded only when the normal one exists.
         */
        NodeImage(float top, float height, int res_id, int res_id_pressed, Context context)
        {
            super(top, height);

            this.res_id = res_id;
            image = ContextCompat.getDrawable(context, res_id);
            if (image != null) {
                image.setFilterBitmap(true);
                image_w = image.getIntrinsicWidth();
                image_h = image.getIntrinsicHeight();

                image_pressed = ContextCompat.getDrawable(context, res_id_pressed);
                if (image_pressed != null) {
                    image_pressed.setFilterBitmap(true);
                }
            }
        }

        void reset()
        {
            image = null;
            image_pressed = null;
            // A zero height makes draw skip this node.
            image_h = image_w = 0;
        }

        void draw(Canvas canvas, int w, int h, int top, boolean redraw, boolean pressed)
        {
            super.draw(canvas, w, h, top, redraw, pressed);

            // Skips nodes whose drawable failed to load or was reset, and avoids dividing by a
            // zero height.
            if (image_h > 0) {
                if (redraw) {
                    // Width keeps the image's aspect ratio at height_px, e.g. a 48 by 32 image
                    // drawn 64 px tall becomes 96 wide, then is centered horizontally.
                    int image_w_resized = (int)(((float)(height_px * image_w) / (float)image_h) + 0.5f);

                    // The field top, not the parameter, holds the drawable's cached top edge.
                    this.top = top + margin_top_px;
                    this.bottom = this.top + height_px;
                    this.left = w / 2 - image_w_resized / 2;
                    this.right = this.left + image_w_resized;
                }
                // Falls back to the normal drawable when no pressed one was loaded.
                if (pressed && image_pressed != null) {
                    image_pressed.setBounds(left, this.top, right, bottom);
                    image_pressed.draw(canvas);
                } else {
                    image.setBounds(left, this.top, right, bottom);
                    image.draw(canvas);
                }
            }
        }
    }
}
