/*
 * Sizes an empty View as a percentage of the screen plus a fixed adjustment, both read from XML
 * attributes. init computes preferred_width and preferred_height once, at construction. onMeasure
 * turns them into measure specs, so the parent's limits still apply. The single-argument
 * constructor skips init, which leaves both values at 0.
 */
package jp.galdenia.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import jp.galdenia.util.R;

public class ScreenPercentSpacer extends View {

    public ScreenPercentSpacer(Context context) {
        super(context);
    }

    public ScreenPercentSpacer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public ScreenPercentSpacer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    public ScreenPercentSpacer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context,attrs);
    }

    private int preferred_width;
    private int preferred_height;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(
                getPreferredMeasureSpec(widthMeasureSpec, preferred_width),
                getPreferredMeasureSpec(heightMeasureSpec, preferred_height)
        );
    }

    void init(Context context,AttributeSet attrs){
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,R.styleable.ScreenPercentSpacer, 0,0);
        try{
            Resources r = context.getResources();
            DisplayMetrics dm = r.getDisplayMetrics();
            int display_long = 0;
            int display_short = 0;

            // display_long は幅の基準、display_short は高さの基準
            if(Configuration.ORIENTATION_LANDSCAPE == r.getConfiguration().orientation){
                // In landscape display_long is the larger screen side, and in portrait it is the
                // smaller one. For example, 1080x1920 gives 1920 in landscape and 1080 in
                // portrait.
                display_long  = Math.max( dm.widthPixels , dm.heightPixels);
                display_short = Math.min( dm.widthPixels , dm.heightPixels);
            }else{
                // ORIENTATION_PORTRAIT  , ORIENTATION_SQUARE  , ORIENTATION_UNDEFINED
                display_long  = Math.min( dm.widthPixels , dm.heightPixels);
                display_short = Math.max( dm.widthPixels , dm.heightPixels);
            }
            {
                // getDimension returns pixels. With display_long 1080, widthPercent 50 and
                // widthAdjust 8 px, the result is 540 + 8 = 548. A negative sum becomes 0, and
                // adding 0.5 before truncation rounds to the nearest pixel.
                float wf = display_long * (a.getFloat(R.styleable.ScreenPercentSpacer_widthPercent,0f) / 100f);
                float wa = a.getDimension(R.styleable.ScreenPercentSpacer_widthAdjust,0f);
                float w = wf+wa;
                if(w<0f) w = 0f;
                preferred_width = (int) (0.5f+w);
            }
            {
                float hf = display_short * (a.getFloat(R.styleable.ScreenPercentSpacer_heightPercent,0f) / 100f);
                float ha = a.getDimension(R.styleable.ScreenPercentSpacer_heightAdjust,0f);
                float h = hf+ha;
                if(h<0f) h = 0f;
                preferred_height = (int) (0.5f+h);
            }
        }finally{
            a.recycle();
        }
    }


    /**
     * AT_MOST keeps the smaller of the parent limit and preferred, EXACTLY passes through
     * unchanged, and UNSPECIFIED becomes AT_MOST preferred. View's default measuring takes the
     * spec size for AT_MOST, so the view ends up at preferred unless the parent forces or caps it.
     */
    private static int getPreferredMeasureSpec(int spec, int preferred){
        final int specMode = MeasureSpec.getMode(spec);
        switch(specMode){
            case MeasureSpec.AT_MOST:
                return MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(spec) < preferred ? MeasureSpec.getSize(spec) : preferred, MeasureSpec.AT_MOST);
            case MeasureSpec.EXACTLY:
                return spec;
            default:
            case MeasureSpec.UNSPECIFIED:
                return  MeasureSpec.makeMeasureSpec(preferred, MeasureSpec.AT_MOST);
        }
    }

}
