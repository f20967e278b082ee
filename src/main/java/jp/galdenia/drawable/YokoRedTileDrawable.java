/*
 * Tiles two bitmaps over the drawable's area: one strip of src1 along the top, then rows of src2
 * below it until the height is covered. Each tile is drawn at its own pixel size, so the last
 * column or row can extend past the bounds. Bitmap sizes are read once in the constructor.
 */
package jp.galdenia.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class YokoRedTileDrawable extends Drawable {
	Bitmap src1;
	int src1_w;
	int src1_h;
	
	Bitmap src2;
	int src2_w;
	int src2_h;
	
	
	// 1行目はsrc1、それ以降の行はsrc2をタイル状に並べて描画する
	public YokoRedTileDrawable( Bitmap src1, Bitmap src2 ){
		this.src1 = src1;
		this.src1_w = src1.getWidth();
		this.src1_h = src1.getHeight();
		
		this.src2 = src2;
		this.src2_w = src2.getWidth();
		this.src2_h = src2.getHeight();
	}
	
	static void log(String fmt,Object...args){
		
	}
	
	@Override
	public void draw( Canvas canvas ){
		
		Rect b = this.getBounds();
		int w = b.width();
		int h = b.height();
		int x,y;

		y = 0;
		// E.g. width 100 with src1 width 30 draws at x 0, 30, 60 and 90, the last tile spanning 90
		// to 120.
		for( x=0;x<w;x+= src1_w ){
			rect_dst.set(x ,y, x + src1_w , y + src1_h );
			canvas.drawBitmap( src1, null, rect_dst, null );
		}
		
		
		// Rows start below the top strip; if the height is not more than src1's height, only the
		// top strip is drawn.
		for( y=src1_h;y< h;y+= src2_h ){
			for( x=0;x<w;x+= src2_w ){
				rect_dst.set(x ,y, x + src2_w , y + src2_h );
				canvas.drawBitmap( src2, null, rect_dst, null );
			}
		}
		
	}

	final Rect rect_dst = new Rect();

	@Override
	public void setAlpha( int alpha ){ 
		// 何もしない
	}

	@Override
	public void setColorFilter(ColorFilter cf){
		// 何もしない
	}

	@Override
	public int getOpacity(){
		return PixelFormat.UNKNOWN;
	}

}
