/*
 * Draws a string as a row of bitmaps, one per character, instead of rendering glyphs. setup
 * decodes resources into the src map, keyed by character code, and records the widest bitmap as
 * the advance for spaces. setText stores the string and requests a redraw. draw then walks the
 * characters from pad_l, placing each bitmap at its own size with its top at pad_t.
 */
package jp.galdenia.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

public class DigitalTextView extends View {

    public DigitalTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }
    public DigitalTextView(Context context, AttributeSet attrs){
        super(context,attrs);
    }
    public DigitalTextView(Context context){
        super(context);
    }

    /**
     * Keyed by the char value. setup adds or replaces entries but does not clear ones left from
     * earlier calls.
     */
    final SparseArray<Bitmap> src = new SparseArray<Bitmap>();

    float pad_l, pad_t;
    float space_width = 0f;
    public void setup(Resources rsrc, float pad_l, float pad_t,int...args){
        this.pad_l = pad_l;
        this.pad_t = pad_t;
        space_width = 0f;
        // args is read as (character, drawable id) pairs. Because ie is length-1, a trailing
        // unpaired value is ignored, so five values load two bitmaps.
        for( int i=0,ie=args.length-1;i<ie;i+=2){
            int resid = args[i+1];
            Bitmap bitmap =  BitmapFactory.decodeResource(rsrc, resid);
            int bw = bitmap.getWidth();
            // A space advances by the widest bitmap loaded in this call, since space_width was
            // reset to 0 above.
            if(space_width < bw) space_width = bw;
            src.put(args[i], bitmap);
        }
    }

    String text;

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    final RectF rect = new RectF();
    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        if(text != null){
            float x = this.pad_l;
            int canvasWidth   = canvas.getWidth();
            int textLength    = text.length();
            // The loop stops once the pen passes the canvas's right edge. A character with no
            // bitmap is skipped without advancing.
            for( int idx = 0 ; idx < textLength && x < canvasWidth ; ++idx ){
                final char c = text.charAt( idx );
                if( c == ' ' ){
                    x += space_width;
                }else{
                    Bitmap src = this.src.get(c);
                    if( src != null ){
                        int dst_w = src.getWidth();
                        int dst_h = src.getHeight();
                        float x2 = x + dst_w;
                        rect.set(x, pad_t, x2, pad_t + dst_h);
                        canvas.drawBitmap(src, null, rect,null);
                        x = x2;
                    }
                }
            }
        }
    }
}
