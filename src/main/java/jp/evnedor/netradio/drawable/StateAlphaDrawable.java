/*
 * A bitmap drawable that fades itself to alpha 64 of 255 unless its state set contains
 * state_enabled, and it starts in the disabled state.
 */
package jp.evnedor.netradio.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;

public class StateAlphaDrawable extends BitmapDrawable {

	public StateAlphaDrawable(Resources res, int resId) {
		this(res, BitmapFactory.decodeResource(res, resId));
	}

	public StateAlphaDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
		init();
	}
	
	void init( ) {
        // 初期状態を disable にする。
		setState(new int[] { -android.R.attr.state_enabled });
	}

	@Override
	protected boolean onStateChange(int[] stateSet) {
		boolean enabled = false;

		// The negated state_enabled that init sets never equals state_enabled, so the initial
		// alpha is 64.
		for (int state : stateSet) {
			if (state == android.R.attr.state_enabled) {
				enabled = true;
			}
		}
		setAlpha(
			enabled ? 255 : 64
		);
		return true;
    }

	@Override
	public int getOpacity( ) {
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Returning true lets the hosting view pass its state changes into onStateChange.
	 */
	@Override
	public boolean isStateful( ) {
		return true;
	}
}
