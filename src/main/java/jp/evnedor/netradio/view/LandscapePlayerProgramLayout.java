/*
 * Lays out the landscape player by stacking children top to bottom, each centered horizontally.
 * With two or more children, onMeasure gives the first the largest 16:9 box that fits the width
 * and the height left after reserving 90dp. The second child gets the same width and all the
 * remaining height. With fewer children it falls back to measureChildWithMargins, which relies on
 * the margin-aware LayoutParams declared at the end. onLayout then places children using only
 * their measured sizes.
 */
package jp.evnedor.netradio.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

// 横画面時のプレイヤーUIを
// 16:9の画像、チェックボタン、番組表
// 画面サイズの縦横比に応じて、サイズを決める
public class LandscapePlayerProgramLayout extends ViewGroup{

	public LandscapePlayerProgramLayout(Context context) {
		super(context);
	}

	public LandscapePlayerProgramLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public LandscapePlayerProgramLayout(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LandscapePlayerProgramLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

    /**
     * Inside this class LayoutParams resolves to the nested MarginLayoutParams subclass, not
     * ViewGroup.LayoutParams; children added without params fill the parent.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
    
    @Override
    protected ViewGroup.LayoutParams  generateLayoutParams(ViewGroup.LayoutParams p) {
    	return new LayoutParams(p);
    }

    /**
     * Params of any other type get replaced through generateLayoutParams, so
     * measureChildWithMargins can treat them as margin params.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    	return (p instanceof LayoutParams);
    }

	/**
	 * Approximately 16/9.
	 */
	static final float image_aspect = 1.77778f;
    @Override
    protected void onMeasure(int spec_width, int spec_height) {
    	// レイアウトを求める
        int spec_mode_width = View.MeasureSpec.getMode(spec_width);
        int spec_size_width = View.MeasureSpec.getSize(spec_width);
        int spec_mode_height = View.MeasureSpec.getMode(spec_height);
        int spec_size_height = View.MeasureSpec.getSize(spec_height);

        // 計測を完了する
        int measured_width = makeMeasuredSize(spec_mode_width, spec_size_width, 0xffff);
        int measured_height = makeMeasuredSize(spec_mode_height, spec_size_height, 0xffff);
        setMeasuredDimension(measured_width, measured_height);

        // パネルには画像とチェックボタン(90)をくっつける
        int image_width = measured_width;
        int image_height = measured_height;
        int image_area_width = measured_width;
        // 90dp converted to pixels with rounding is reserved below the image for the check button
        // row. Example: density 2 gives 180 px, so an 800 px tall view leaves 620 px for the
        // image.
        int image_area_height = measured_height - (int)(0.5f + getResources().getDisplayMetrics().density * 90);
        // If the reserve takes the whole height, the image keeps the full measured size and the
        // second child gets height 0.
        if(image_area_height > 0) {
            float area_aspect = (float)image_area_width / (float)image_area_height;
            // An area wider than 16:9 is fitted by height, otherwise by width. Example: 1280x620
            // has aspect about 2.06, so the image is 1102x620; 800x620 has about 1.29, so it is
            // 800x450.
            if(area_aspect >= image_aspect) {
                image_width = (int)(0.5f + image_aspect * image_area_height);
                image_height = image_area_height;
            } else {
                image_width = image_area_width;
                image_height = (int)(0.5f + image_area_width / image_aspect);
            }
        }

        int count = getChildCount();
        if(count >= 2) {
            getChildAt(0).measure(
                View.MeasureSpec.makeMeasureSpec(image_width, View.MeasureSpec.EXACTLY)
                ,View.MeasureSpec.makeMeasureSpec(image_height, View.MeasureSpec.EXACTLY)
            );
            // The second child spans the image width and whatever height remains, e.g. 800 - 620 =
            // 180 px. Children past the second are not measured in this branch.
            getChildAt(1).measure(
                View.MeasureSpec.makeMeasureSpec(image_width, View.MeasureSpec.EXACTLY)
                ,View.MeasureSpec.makeMeasureSpec(measured_height-image_height, View.MeasureSpec.EXACTLY)
            );
        } else {
            // 想定外
            for(int i=0;i<count;++i) {
                View child = getChildAt(i);
                // GONE children are skipped; the others get this view's own specs, less their
                // margins.
                if (child.getVisibility() != View.GONE) {
                	measureChildWithMargins(child, spec_width, 0, spec_height, 0);
                }
            }
        }
    }



    
    /**
     * Follows the MeasureSpec modes: EXACTLY takes the spec size, AT_MOST the smaller of spec size
     * and size, and UNSPECIFIED keeps size as given.
     */
    int makeMeasuredSize(int spec_mode,int spec_size,int size) {
        switch(spec_mode) {
        case View.MeasureSpec.EXACTLY: return spec_size;
        case View.MeasureSpec.AT_MOST: size=Math.min(spec_size, size); break;
        }
        return size;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = 0;
        final int width = r - l;

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

        		// Centers horizontally without applying margins. Example: width 1280 and a 1102 px
        		// child give left 89.
        		int child_left = (width - childWidth) / 2;

                child.layout(child_left, y, child_left + childWidth, y + childHeight);

                // Children stack with no gap, so the second starts right below the image.
                y += childHeight;
            }
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super(source);
        }
    }

}
