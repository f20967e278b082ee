/*
 * Draws a station icon, supplied by a Callback for the stored station index, in the middle of the
 * view. For every station except INDEX_R2 it also draws the area name in gray below the icon,
 * centering icon and text together as one block. setStream must run before drawing: it stores the
 * index, name and callback, and measures the name's bounds at 10 dp into rect, which onDraw reuses
 * for layout.
 */
package jp.evnedor.netradio.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import jp.evnedor.netradio.common.RadiruStation;

public class AlarmListThumbnailView extends View {
    final Paint paint = new Paint();
    final Rect rect = new Rect();
    final Matrix matrix = new Matrix();
    int station_index;
    String area_name;
    Callback callback;
    /**
     * Gap in pixels between icon and text: 2.75 dp rounded to nearest, e.g. 8 at density 3 (8.25 +
     * 0.5, truncated).
     */
    int padding_icon_text;

    static final int text_color = 0xff797979;

    public AlarmListThumbnailView(Context context)
    {
        super(context);
    }

    public AlarmListThumbnailView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AlarmListThumbnailView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public AlarmListThumbnailView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    // -----------------------------------------------------------------------------

    public void setStream(int station_index, String area_name, Callback callback) {
        this.station_index = station_index;
        this.area_name = area_name;
        this.callback = callback;

        invalidate();

        Resources resource = getResources();

        // A null name is measured as empty, giving zero-size bounds, so only the icon's height
        // shapes the layout.
        final String name = area_name != null ? area_name : "";

        final float text_size_px = resource.getDisplayMetrics().density * 10.0f;
        final float pad = resource.getDisplayMetrics().density * 2.75f;

        padding_icon_text = (int) (pad + 0.5f);
        paint.setTextSize(text_size_px);
        // The bounds are relative to the baseline and top is negative, so onDraw subtracts
        // rect.left and rect.top to place the glyphs rather than the text origin.
        paint.getTextBounds(name, 0, name.length(), rect);

        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
    }

    // -----------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final Callback cb = callback;
        // Without a callback or an icon nothing is drawn and the view stays blank.
        if (cb == null) {
            return;
        }

        final Bitmap bmp = cb.getAlarmListThumbnailIcon(station_index);
        if (bmp == null) {
            return;
        }

        final int view_w = getWidth();
        final int view_h = getHeight();

        final int bmp_w = bmp.getWidth();
        final int bmp_h = bmp.getHeight();

        final int text_w = rect.width();
        final int text_h = rect.height();

        // The INDEX_R2 icon is centered alone and no name is drawn.
        if (station_index == RadiruStation.INDEX_R2) {
            final int bmp_x = (view_w - bmp_w) / 2;
            final int bmp_y = (view_h - bmp_h)/ 2;

            matrix.reset();
            matrix.postTranslate(bmp_x, bmp_y);

            // Opaque paint, because the paint's alpha scales what drawBitmap outputs.
            paint.setColor(0xffffffff);
            canvas.drawBitmap(bmp, matrix, paint);
        }
        else {
            final int bmp_x = (view_w - bmp_w) / 2;
            // Centers icon, gap and text height as one block, e.g. view 100, icon 40, text 14 and
            // gap 8 give bmp_y 19.
            final int bmp_y = (view_h - bmp_h - text_h - padding_icon_text)/ 2;

            matrix.reset();
            matrix.postTranslate(bmp_x, bmp_y);

            paint.setColor(0xffffffff);
            canvas.drawBitmap(bmp, matrix, paint);

            final int text_x = (view_w - text_w) / 2 - rect.left;
            // Puts the text top one gap below the icon: with bmp_y 19, icon 40, gap 8 and rect.top
            // -11, the baseline lands at 78.
            final int text_y = bmp_y + (bmp_h + padding_icon_text - rect.top);

            paint.setColor(text_color);
            canvas.drawText(area_name != null ? area_name : "", text_x, text_y, paint);
        }
    }

    // -----------------------------------------------------------------------------

    public interface Callback {
        /**
         * Returns the icon for a station index; null makes onDraw draw nothing.
         */
        Bitmap getAlarmListThumbnailIcon(int station_index);
    }
}
