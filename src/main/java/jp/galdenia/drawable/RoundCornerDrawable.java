/*
 * Fills a rounded rectangle with a shader, inset by padding inside the drawable's bounds. The
 * shader comes either from a decoded bitmap resource tiled in both directions or from one set
 * directly, and the most recent setter call wins. Padding and corner radii are read on every draw,
 * so the setters can be called in any order before drawing.
 */
package jp.galdenia.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundCornerDrawable extends Drawable {
	// 丸角の内側にビットマップを表示する
	// TileModeを指定してパターンを作る

	float pad_l;
	float pad_t;
	float pad_r;
	float pad_b;

	float rx;
	float ry;
	Shader shader;

	public void setBitmapResource( Resources res, int resid ){
		Bitmap bitmap = BitmapFactory.decodeResource(res,resid);
		// If decoding fails, the previously set shader is kept unchanged.
		if(bitmap == null ){
			// 何もしない
		}else{
			shader = new BitmapShader( bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
		}
	}

	public void setShader( Shader shader ){
		this.shader = shader;
	}
	
	public void setPadding( float l,float t,float r,float b ){
		pad_l = l;
		pad_t = t;
		pad_r = r;
		pad_b = b;
	}

	public void setCornerRadius( float rx, float ry ){
		this.rx = rx;
		this.ry =ry;
	}
	
	@Override
	public void draw( Canvas canvas ){
		// Nothing is drawn until a shader has been set.
		if( shader != null ){
			Paint paint = new Paint();
			paint.setAntiAlias( true );
			paint.setShader( shader );
			
			Rect b = getBounds();
			int w = b.width();
			int h = b.height();

			// Coordinates start at zero rather than at the bounds' left and top; e.g. width 100
			// with pad_l 10 and pad_r 5 spans x 10 to 95.
			rect_dst.set( pad_l, pad_t, w-pad_r, h-pad_b );
			canvas.drawRoundRect(rect_dst, rx, ry, paint );
		}
	}

	/**
	 * Reused across draw calls instead of allocating a new rectangle each time.
	 */
	final RectF rect_dst = new RectF();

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
