/*
 * Builds a two-layer progress drawable for a volume bar: a thin horizontal strip across the full
 * width, and over it a colored strip up to the current level that ends in a white rectangular
 * thumb. The layers are tagged with the background and progress ids that ProgressBar looks for, so
 * the bar's level reaches Progress through onLevelChange. Instances come only from create, which
 * also keeps typed references to both layers so that setColor can recolor them.
 */
package jp.evnedor.netradio.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

public class VolumeProgress extends LayerDrawable {
	
	private VolumeProgress(Drawable [] layers) {
		super(layers);
	}
	
	Background background;
	Progress progress;
	
	/**
	 * Recolors the background strip and the filled strip; the thumb stays white.
	 */
	public void setColor(int bgColor, int color) {
		background.setColor(bgColor);
		progress.setColor(color);
	}
	
	public static VolumeProgress create(float bar_height, float thumb_width, float thumb_height) {
		
		Drawable [] layers = new Drawable[] {
			new Background(bar_height),
			new Progress(bar_height, thumb_width, thumb_height)
		};
		
		VolumeProgress selector = new VolumeProgress(layers);

		selector.setId(0, android.R.id.background);
		selector.setId(1, android.R.id.progress);
		
		selector.background = (Background)layers[0];
		selector.progress = (Progress)layers[1];
		
		return selector;
	}
	
	public static class Background extends Drawable {
		final Paint mPaint = new Paint();
		/**
		 * Half of the strip height, so that draw can center the strip vertically on the bounds.
		 */
		final float bar_height_half;
		
		public Background(float bar_height) {
			bar_height_half = bar_height / 2f;
		}

		@Override
		public void setAlpha(int alpha) {
			mPaint.setAlpha(alpha);
		}

		public void setColor(int color) {
			mPaint.setColor(color);
		}

		@Override
		public void setColorFilter(ColorFilter filter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			float center_y = bounds.centerY();
			
			canvas.drawRect(
					bounds.left,
					center_y - bar_height_half,
					bounds.right,
					center_y + bar_height_half,
					mPaint);
		}
		
	}

	public static class Progress extends ClipDrawable {
		final Paint mPaint = new Paint();
		private Paint mThumbPaint = new Paint();
		final float bar_height_half;
		final float thumb_width_half;
		final float thumb_height_half;
		private Rect mRect;

		int level;
		static final int MAX_LEVEL = 10000;

		public Progress(float bar_height, float thumb_width, float thumb_height) {
			// The wrapped drawable is transparent because draw is overridden and paints everything
			// itself.
			super(new ColorDrawable(Color.TRANSPARENT), Gravity.LEFT, ClipDrawable.HORIZONTAL);
			bar_height_half = bar_height / 2f;
			thumb_width_half = thumb_width / 2f;
			thumb_height_half = thumb_height / 2f;
			mThumbPaint.setColor(Color.WHITE);
			mThumbPaint.setAntiAlias(true);
		}

		@Override
		public void setAlpha(int alpha) {
			mPaint.setAlpha(alpha);
		}

		/**
		 * Color filters are ignored, and setAlpha changes only the strip paint, so the thumb keeps
		 * full opacity.
		 */
		@Override
		public void setColorFilter(ColorFilter filter) {
		}

		public void setColor(int color) {
			mPaint.setColor(color);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		/**
		 * Clamps the level to the range 0 to MAX_LEVEL and returns false when it has not changed,
		 * so no redraw is requested.
		 */
		@Override
		protected boolean onLevelChange(int level) {
			if (level < 0)
				level = 0;
			else if (level > MAX_LEVEL) {
				level = MAX_LEVEL;
			}
			if (level == this.level)
				return false;
			this.level = level;
			return true;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			float center_y = bounds.centerY();
			// Maps the level to an x position; with bounds from 0 to 200, level 5000 gives right =
			// 100.
			float right = (float)level / (float)MAX_LEVEL * (bounds.right -bounds.left) + (bounds.left);
			
			canvas.drawRect(
					bounds.left,
					center_y - bar_height_half,
					right,
					center_y + bar_height_half,
					mPaint);

			// The thumb is centered on that x, so at level 0 or MAX_LEVEL half of it lies outside
			// the bounds.
			canvas.drawRect(
					right - thumb_width_half,
					center_y - thumb_height_half,
					right + thumb_width_half,
					center_y + thumb_height_half,
					mThumbPaint);
		}
	}

}
