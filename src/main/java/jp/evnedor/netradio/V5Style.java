package jp.evnedor.netradio;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

/**
 * Station colours and drawables of the V5 design, and small layout helpers.
 * The station tables are indexed 0 = on-demand, 1 = R1, 2 = R2, 3 = FM unless noted.
 */
public class V5Style {

	public static final int[] station_color_normal = new int[]{
		0xFF2A6FBD, 0xFFDD000E, 0xFF2BB049, 0xFFF28F2A
	};
	public static final int[] station_color_dark = new int[]{
		0xFF1D5596, 0xFFB0000B, 0xFF1D8A37, 0xFFD2711A
	};
	public static final int[] station_color_light = new int[]{
		0xFF7AA7DB, 0xFFF0646C, 0xFF86D39A, 0xFFF7BC80
	};
	// Text in the station colour on a white background.
	public static final int[] station_color_text = new int[]{
		0xFF22609F, 0xFFC3000A, 0xFF1D9135, 0xFFF18F2C
	};

	public static final int[] play_button_bg = new int[]{
		R.drawable.v5style_play_bg_ondemand
		,R.drawable.v5style_play_bg_r1
		,R.drawable.v5style_play_bg_r2
		,R.drawable.v5style_play_bg_fm
	};

	// [0] is a normal row, [station index + 1] the row of the programme on air.
	public static final int[] program_list_item_bg_current = new int[]{
		R.drawable.v5style_program_list_item_bg
		,R.drawable.v5style_program_list_item_bg_r1
		,R.drawable.v5style_program_list_item_bg_r2
		,R.drawable.v5style_program_list_item_bg_fm
	};

	// Indexed by the 0-based station index: R1, R2, FM.
	public static final int[] program_list_item_text_current = new int[]{
		0xFFC3000A, 0xFF1D9135, 0xFFF18F2C
	};

	public static void setHeight(View v,int h){
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.height = h;
		v.setLayoutParams( lp );
	}

	public static void setWidth(View v,int w){
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = w;
		v.setLayoutParams( lp );
	}

	public static void setWH(View v,int w,int h){
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.width = w;
		lp.height = h;
		v.setLayoutParams( lp );
	}

	public static void setMarginLRB(View v,int left_right,int bottom){
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		lp.leftMargin = left_right;
		lp.rightMargin = left_right;
		lp.bottomMargin = bottom;
		v.setLayoutParams( lp );
	}

	/**
	 * Returns a new, down-scaled and blurred copy of src; src is left as it is.
	 * mode 0 is the programme image behind the player, mode 1 a screen capture under a dialog.
	 * Both keep the aspect ratio, so callers can map coordinates by the width ratio.
	 */
	public static Bitmap blur(Context context,Bitmap src,int mode){
		int scale = ( mode == 1 ? 4 : 2 );
		int radius = ( mode == 1 ? 5 : 6 );
		int w = Math.max( 1, src.getWidth() / scale );
		int h = Math.max( 1, src.getHeight() / scale );

		Bitmap small = Bitmap.createScaledBitmap( src, w, h, true );
		int[] pixels = new int[ w * h ];
		small.getPixels( pixels, 0, w, 0, 0, w, h );
		if( small != src ) small.recycle();

		// Three box passes in each direction come close to a gaussian blur.
		int[] tmp = new int[ w * h ];
		for( int i = 0; i < 3; ++i ){
			boxPass( pixels, tmp, w, h, radius );
			boxPass( tmp, pixels, h, w, radius );
		}

		Bitmap dst = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		dst.setPixels( pixels, 0, w, 0, 0, w, h );
		return dst;
	}

	/**
	 * Blurs each row of src (w x h) with a box of 2r+1 pixels and writes the result transposed
	 * (h x w) to dst, so two calls blur both directions. Edge pixels are repeated.
	 */
	private static void boxPass(int[] src,int[] dst,int w,int h,int r){
		int div = r * 2 + 1;
		for( int y = 0; y < h; ++y ){
			int row = y * w;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for( int i = -r; i <= r; ++i ){
				int c = src[ row + Math.min( Math.max( i, 0 ), w - 1 ) ];
				sa += c >>> 24;
				sr += ( c >> 16 ) & 255;
				sg += ( c >> 8 ) & 255;
				sb += c & 255;
			}
			for( int x = 0; x < w; ++x ){
				dst[ x * h + y ] = ( sa / div ) << 24 | ( sr / div ) << 16 | ( sg / div ) << 8 | ( sb / div );
				int c_in = src[ row + Math.min( x + r + 1, w - 1 ) ];
				int c_out = src[ row + Math.max( x - r, 0 ) ];
				sa += ( c_in >>> 24 ) - ( c_out >>> 24 );
				sr += ( ( c_in >> 16 ) & 255 ) - ( ( c_out >> 16 ) & 255 );
				sg += ( ( c_in >> 8 ) & 255 ) - ( ( c_out >> 8 ) & 255 );
				sb += ( c_in & 255 ) - ( c_out & 255 );
			}
		}
	}
}
