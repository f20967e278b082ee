package jp.evnedor.netradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Station button of the player bars: one image centred in the view, plus the equaliser icon while
 * the station plays. Selection and press colours come from the background set in XML; the image
 * is dimmed while pressed.
 */
public class PlayerStationButton extends View {

	final GraEquDrawer graequ_drawer = new GraEquDrawer();

	Drawable image;
	float height_ratio;
	boolean is_playing;

	public PlayerStationButton(Context context) {
		super(context);
	}

	public PlayerStationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The image is drawn at height_ratio of the view height, keeping its aspect ratio.
	 */
	public void setImage(float height_ratio, Drawable image){
		this.height_ratio = height_ratio;
		this.image = image;
		if( image != null ){
			// Mutated so the alpha set while pressed does not reach other users of the image.
			this.image = image.mutate();
			this.image.setFilterBitmap(true);
		}
		invalidate();
	}

	public void setPlaying(boolean is_playing){
		if( this.is_playing == is_playing ) return;
		this.is_playing = is_playing;
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if( image == null ) return;
		int image_w = image.getIntrinsicWidth();
		int image_h = image.getIntrinsicHeight();
		if( image_w <= 0 || image_h <= 0 ) return;

		int dh = (int)( getHeight() * height_ratio + 0.5f );
		int dw = (int)( (float)dh * image_w / image_h + 0.5f );
		int left = ( getWidth() - dw ) / 2;
		int top = ( getHeight() - dh ) / 2;
		image.setBounds( left, top, left + dw, top + dh );
		image.setAlpha( isPressed() ? 153 : 255 );
		image.draw( canvas );

		if( is_playing ){
			// Same place as on the top screen tiles: lower right of the image.
			float r = dh / 2f;
			float cx = left + dw / 2f;
			float cy = top + r;
			graequ_drawer.setXYWH( cx + 0.864f * r, cy + 0.688f * r, 0.336f * r, 0.176f * r );
			graequ_drawer.draw( canvas );
			// Redraws every frame to animate the bars.
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
}
