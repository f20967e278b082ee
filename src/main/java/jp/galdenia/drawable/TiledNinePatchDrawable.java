/*
 * Draws a nine-patch bitmap into its bounds by copying the outer left and right columns at their
 * source width and tiling the source's middle column horizontally between them. Rows are handled
 * the same way, except that the middle row is stretched vertically instead of tiled. The
 * constructor reads the edge-padding values and the stretch-division offsets from the bitmap's
 * nine-patch chunk. draw() derives edge sizes from the first and last division segments and reuses
 * two shared Rect fields for every copy.
 */
package jp.galdenia.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.NinePatch;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class TiledNinePatchDrawable extends Drawable {
	static final boolean debug = false;

	/**
	 * 中央部のタイルを右端に揃えるかどうか
	 */
	boolean align_right = true;
	
	boolean align_top = false;
	
	/**
	 * Both rects are allocated once and rewritten by every drawBitmap call in draw(), so draw() is
	 * not reentrant.
	 */
	final Rect rect_src;
	final Rect rect_dst;

	Bitmap src;
	int src_w;
	int src_h;

	/**
	 * ViewのPaddingに使う値。正確な計算はできない
	 */
	int pad_l;
	
	/**
	 * ViewのPaddingに使う値。正確な計算はできない
	 */
	int pad_r;
	
	/**
	 * ViewのPaddingに使う値。正確な計算はできない
	 */
	int pad_t;
	
	/**
	 * ViewのPaddingに使う値。正確な計算はできない
	 */
	int pad_b;
	
	/**
	 * 水平方向の分割線のオフセット
	 */
	int[] xdiv;
	
	/**
	 * 垂直方向の分割線のオフセット
	 */
	int[] ydiv;
	
	/**
	 * Assembles four bytes as a little-endian int, so the bytes 0x10,0,0,0 give 16.
	 */
	static int read32bit(byte[] data, int offset) {
		return (data[offset ] & 0xff)
            | ((data[offset+1] & 0xff) << 8)
            | ((data[offset+2] & 0xff) <<16)
            | ((data[offset+3] & 0xff) <<24);
	}

	
	public TiledNinePatchDrawable(Bitmap bitmap) {
		rect_src= new Rect();
		rect_dst= new Rect();
		
		this.src = bitmap;
		this.src_w = bitmap.getWidth();
		this.src_h = bitmap.getHeight();
		
		// Without a valid chunk, xdiv and ydiv stay null and the padding stays 0, so draw() tiles
		// the whole bitmap width across the bounds.
		final byte[] chunk = bitmap.getNinePatchChunk();
		if(chunk != null) {
			final boolean is9patch = NinePatch.isNinePatchChunk(chunk);
			if(is9patch) {
				this.pad_l = read32bit(chunk,12);
				this.pad_r = read32bit(chunk,16);
				this.pad_t = read32bit(chunk,20);
				this.pad_b = read32bit(chunk,24);
				
				// The counts are taken as signed bytes, and the x offsets are read first, followed
				// immediately by the y offsets, four bytes each from offset 32.
				final int num_xdiv = chunk[1];
				final int num_ydiv = chunk[2];
				
				this.xdiv = new int[num_xdiv];
				this.ydiv = new int[num_ydiv];
				
				int ptr = 32;
				for(int i=0,ie=num_xdiv;i<ie;++i) {
					xdiv[i] = read32bit(chunk,ptr);
					ptr += 4;
				}
				for(int i=0,ie=num_ydiv;i<ie;++i) {
					ydiv[i] = read32bit(chunk,ptr);
					ptr += 4;
				}
			}
		}
	}
	
	
	
	void log(String fmt,Object...args) {
		Log.d("TEST",String.format(fmt, args));
	}
	
	@Override
	public void draw(Canvas canvas) {
		final Rect bounds = getBounds();
		final int dst_w = bounds.width();
		final int dst_h = bounds.height();
		
		int div_l = 0;
		int div_r = 0;
		int div_t = 0;
		int div_b = 0;
		
		// Only the segment before the first division and the one after the last are kept;
		// everything between is treated as the middle. With src_w=30 and xdiv={10,20}, div_l=10
		// and div_r=10.
		if(xdiv!=null && xdiv.length>0) {
			for(int i=0,ie=xdiv.length;i<=ie;++i) {
				final int xdiv_start;
				final int xdiv_end;
				if(i<=0) {
					xdiv_start = 0;
				}else{
					xdiv_start = xdiv[i-1];
				}
				if(i<ie) {
					xdiv_end = xdiv[i];
				}else{
					xdiv_end = src_w;
				}
				if( i == 0 ) {
					div_l = xdiv_end - xdiv_start;
				}else
				if( i == ie ) {
					div_r = xdiv_end - xdiv_start;
				}
			}
		}
		if(ydiv!=null && ydiv.length>0) {
			for(int i=0,ie=ydiv.length;i<=ie;++i) {
				final int ydiv_start;
				final int ydiv_end;
				if(i<=0) {
					ydiv_start = 0;
				}else{
					ydiv_start = ydiv[i-1];
				}
				if(i<ie) {
					ydiv_end = ydiv[i];
				}else{
					ydiv_end = src_h;
				}
				if( i == 0 ) {
					div_t = ydiv_end - ydiv_start;
				}else
				if( i == ie ) {
					div_b = ydiv_end - ydiv_start;
				}
			}
		}
		
		final int src_div_r = src_w - div_r;
		final int dst_div_r = dst_w - div_r;
		final int src_div_b = src_h - div_b;
		final int dst_div_b = dst_h - div_b;
		
		// Clamping to 0 keeps the middle and right-edge cells inside the bounds when they are
		// narrower than both edges together.
		final int dst_div_r2 = dst_div_r < 0 ? 0 : dst_div_r;
		final int dst_div_b2 = dst_div_b < 0 ? 0 : dst_div_b;

		for(int i=0;i<3;++i) {
			
			switch(i) {
			default:
			case 0:
				if( div_t ==0 ) {
					continue;
				}
				this.rect_src.top 	   = 0;
				this.rect_dst.top 	   = 0;
				this.rect_src.bottom = div_t;
				this.rect_dst.bottom = div_t;
				break;
			// The middle row maps src div_t..src_div_b onto div_t..dst_div_b2, so it is scaled
			// rather than tiled.
			case 1:	
				if( div_t >= dst_div_b2 ) {
					continue;
				}
				this.rect_src.top 	 = div_t;
				this.rect_dst.top 	 = div_t;
				this.rect_src.bottom = src_div_b ;
				this.rect_dst.bottom = dst_div_b2;
				break;
			case 2:
				if( div_b ==0 ) {
					continue;
				}
				this.rect_src.top    = src_div_b;
				this.rect_dst.top    = dst_div_b2;
				this.rect_src.bottom = src_h;
				this.rect_dst.bottom = dst_h;
				break;
			}
			// 左端
			if(div_l>0){
				this.rect_src.left 	 = 0;
				this.rect_dst.left 	 = 0;
				this.rect_src.right  = div_l;
				this.rect_dst.right  = div_l;
				if(debug) log("copy left edge");
				canvas.drawBitmap(src, rect_src, rect_dst,null);
			}
			
			// 中央
			if( div_l< dst_div_r2 )  {
				this.rect_src.left 	 = div_l;
				this.rect_dst.left 	 = div_l;
				this.rect_src.right  = src_div_r ;
				this.rect_dst.right  = dst_div_r2;
				if(debug) log("copy middle src=(%d,%d),dst=(%d,%d)",div_l,src_div_r,div_l,dst_div_r2);

				// The clip limits the tiles to the middle cell, and restore() drops it before the
				// right edge is drawn.
				canvas.save();
				canvas.clipRect(this.rect_dst);
				final int patch_w = this.rect_src.width();
				if(align_right) {
					// 右端から左へ敷き詰める。左端のはみ出しはクリップされる
					int xoff = dst_div_r2 - patch_w;
					while(true) {
						this.rect_dst.left  = xoff;
						this.rect_dst.right = xoff+ patch_w;
						if(debug) log("copy patch %d %d",xoff,xoff+ patch_w);
						canvas.drawBitmap(src, rect_src, rect_dst,null);
						if(xoff <= div_l) break;
						xoff -= patch_w;
					}
				}else{
					for(int xoff = div_l ;xoff<dst_div_r2;xoff += patch_w) {
						this.rect_dst.left  = xoff;
						this.rect_dst.right = xoff + patch_w;

						if(debug) log("copy patch %d %d",xoff,xoff+patch_w);
						canvas.drawBitmap(src, rect_src, rect_dst,null);
					}
				}
				canvas.restore();
			}
			
			// 右端
			if( dst_div_r2 < dst_w)
			{
				// The right edge also runs when div_r is 0 but the bounds are narrower than the
				// left edge, squeezing the src_div_r..src_w strip into dst_div_r2..dst_w.
				this.rect_src.left   = src_div_r;
				this.rect_src.right  = src_w;
				this.rect_dst.left   = dst_div_r2;
				this.rect_dst.right  = dst_w;
				if(debug) log("copy right edge");
				canvas.drawBitmap(src, rect_src, rect_dst,null);
			}
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	
	@Override
	public boolean getPadding(Rect padding) {
		// The values come straight from the chunk, and true is returned when any side is non-zero.
		if(padding!=null) padding.set(pad_l, pad_t, pad_r, pad_b);
		return (pad_l!=0 || pad_r!=0 || pad_t!=0 || pad_b!=0);
	}
	
}
