/*
 * A rotary control that draws a knob bitmap, chosen by pressed state, and an indicator bitmap
 * rotated by level times 270 degrees. It turns circular drags around the indicator's center into a
 * level from 0 to 1. setup loads the bitmaps and fixes the center, so touches only track correctly
 * after it runs; draw skips bitmaps that are still null. Each touch move becomes an angle change
 * via atan2, wrapped by trim_rotate and scaled so a 270-degree turn covers the whole range. A
 * Callback hears start, progress and end of a drag; setLevel changes the level silently.
 */
package jp.galdenia.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VolumeController extends View {
    public VolumeController(Context context) {
		super(context);
	}
    public VolumeController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    public VolumeController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
    
    boolean bPressed = false;
    Bitmap bitmap_indicator;
    Bitmap bitmap_knob_normal;
    Bitmap bitmap_knob_pressed;

    /**
     * Range 0 to 1. 0 leaves the indicator unrotated, 1 turns it 270 degrees clockwise on the
     * y-down canvas.
     */
    float level = 1f;
       
    float indicator_left;
    float indicator_top;
    float indicator_center_x;
    float indicator_center_y;
    float knob_left;
    float knob_top;


    
    public void setup( Resources res, int indicator_res_id, int knob_res_id, int knob_pressed_res_id,float indicator_left,float indicator_top, float knob_left,float knob_top ){
    	bitmap_indicator  = BitmapFactory.decodeResource(res,indicator_res_id);
    	bitmap_knob_normal = BitmapFactory.decodeResource(res,knob_res_id);
    	bitmap_knob_pressed = BitmapFactory.decodeResource(res,knob_pressed_res_id);
    	this.indicator_left = indicator_left;
        this.indicator_top = indicator_top;
        this.knob_left = knob_left;
        this.knob_top = knob_top;
        // Center in view coordinates; every touch angle is measured around this point.
        indicator_center_x = indicator_left + bitmap_indicator.getWidth()/2f;
        indicator_center_y = indicator_top + bitmap_indicator.getHeight()/2f;
    }
    
    final RectF rect = new RectF(); 
    final Matrix matrix = new Matrix();
    
    @Override public void draw(Canvas canvas) {
    	super.draw(canvas);
    	Bitmap bitmap_knob = bPressed ? bitmap_knob_pressed : bitmap_knob_normal;
    	if( bitmap_knob != null ){
    		rect.set(knob_left,knob_top, knob_left +bitmap_knob.getWidth(), knob_top +bitmap_knob.getHeight());
    		canvas.drawBitmap(bitmap_knob, null, rect, null);
    	}
    	if( bitmap_indicator != null ){
    		matrix.reset();
    		// Rotating about the bitmap's own center before translating spins it in place; in the
    		// other order it would swing around the view origin. Level 0.5 gives 135 degrees.
    		matrix.postRotate(level * 270f,bitmap_indicator.getWidth()/2f,bitmap_indicator.getHeight()/2f);
    		matrix.postTranslate(indicator_left,indicator_top);
    		canvas.drawBitmap(bitmap_indicator, matrix, null);
    	}
    }

    
    public interface Callback{
		void onStartTrackingTouch(VolumeController seekVolume);
		void onProgressTracking(VolumeController seekVolume,float level);
		void onEndTrackingTouch(VolumeController seekVolume);
	}
    Callback listener;
    public void setCallback(Callback listener ){ this.listener = listener; }
    
    /**
     * Angle of the last handled touch point. Each move adds only the change since then, so turning
     * past ±π causes no jump.
     */
    double tracking_initial_angle;
    
    @Override public boolean onTouchEvent(MotionEvent event) {
    	final int action = event.getActionMasked();
        if( action == MotionEvent.ACTION_DOWN ){
    		double radian = Math.atan2(event.getY()-indicator_center_y, event.getX()-indicator_center_x);
			if( ! Double.isNaN(radian) ){
				bPressed = true;
				tracking_initial_angle = radian;
				invalidate();// ノブの見た目がかわる
				if( listener != null ) listener.onStartTrackingTouch(this);
			}
	        // True claims the gesture. If no angle was taken, bPressed stays false and later
	        // events are refused below.
	        return true;
        }
        if( ! bPressed ) return false;
        if( action == MotionEvent.ACTION_CANCEL ){
    		bPressed = false;
    		invalidate();// ノブの見た目がかわる
    		if( listener != null ) listener.onEndTrackingTouch(this);
            return true;
        }
		double radian = Math.atan2(event.getY()-indicator_center_y, event.getX()-indicator_center_x);
		if( ! Double.isNaN(radian) ){
			// Previous angle 3.0 and new -3.0 give a raw change of -6.0, which wraps to about
			// 0.283. The level rises by 0.283/4.712 ≈ 0.06 instead of jumping.
			double v = trim_rotate( radian - tracking_initial_angle );
			level += (float)( v/(3f * Math.PI/2f) );
			if( level < 0f ) level = 0f; else if( level > 1f ) level = 1f;
			tracking_initial_angle = radian;
			invalidate();// インジケータの位置が変わる
			if( listener != null ) listener.onProgressTracking(this,level);
		}
    	// An UP event first applies its final move above, then releases.
    	if( action == MotionEvent.ACTION_UP ){
    		bPressed = false;
    		invalidate();// ノブの見た目がかわる
    		if( listener != null ) listener.onEndTrackingTouch(this);
    	}
        return true;
    }

	public void setLevel( float v ){
		// Clamped like drag input; no Callback method is called.
		if( v < 0f ) v = 0f; else if( v > 1f ) v = 1f;
		level = v;
		invalidate(); // インジケータの角度が変わる
	}

	/**
	 * Reports drag state from bPressed rather than the View's own pressed state.
	 */
	@Override public boolean isPressed(){
		return bPressed;
	}

	public float getLevel(){ return level; }
    
    static final double PI = Math.PI;
    static final double PI2 = PI * 2.;
    /**
     * Adds or subtracts 2π until r lies within [-π, π], so a step across the atan2 seam counts as
     * the short way round.
     */
    static double trim_rotate( double r ){
        while( r > PI ) r -= PI2;
        while( r < - PI ) r += PI2;
        return r;
    }

}
