/*
 * Builds new ARGB bitmaps that show a source image stretched into a rounded rectangle, optionally
 * framed by a solid colored border. Both methods first paint a rounded shape as a mask and then
 * draw the image with SRC_IN, so image pixels survive only where the mask has alpha.
 */
package jp.galdenia.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtil {

	/**
	 *  bitmapの内容を変形し、丸角矩形の内側に描画する
	 * @param bitmap
	 * 			変形する画像オブジェクト
	 * @param w,h
	 * 			出力する画像の幅と高さ(px)
	 * @param rx,ry
	 * 			丸角の半径
	 * @return 変形された画像
	 */
	public static Bitmap clip_radius(Bitmap bitmap, int w ,int h, float rx, float ry ){
		Rect rect_src = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
		RectF rect_dst = new RectF(0,0,w,h);

		Bitmap output = Bitmap.createBitmap( w,h, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		// 背景を透明にしておく
		canvas.drawARGB(0, 0, 0, 0);

		// 丸角をAndroidのAPIで描画する
		paint.setColor(0xffffffff);
		// Only the alpha of this white shape matters; it becomes the mask for the next draw.
		canvas.drawRoundRect( rect_dst, rx, ry, paint);

		// 丸角の描画領域と元画像の重なり範囲にのみ画像を描画する
		paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ));

		// SRC_IN keeps the stretched image only inside the rounded shape; corners stay transparent
		// and the antialiased edge is partly transparent.
		canvas.drawBitmap(bitmap, rect_src, rect_dst, paint);

		return output;
	}
	/**
	 * 指定された色の丸角矩形の内側にbitmapを描画する。
	 * この際bitmapは伸び縮みする。
	 * 
	 * @param bitmap
	 * 			描画元
	 * @param w,h
	 * 			出力するbitmapのサイズ
	 * @param rx,ry
	 * 			丸角の半径（幅と高さ）
	 * @param left,top,right,bottom
	 * 			図形を描く範囲。right,bottomはw,hから引き算する値
	 * @param bgc
	 * 			角の部分を描画する背景色
	 * @return 変形済bitmap
	 */
	public static Bitmap clip_radius_with_border(Bitmap bitmap, int w ,int h, float rx, float ry, float left,float top,float right, float bottom,int bgc ){
		Rect rect_src = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
		Rect rect_dst = new Rect(0,0,w,h);

		// Right and bottom are subtracted from the size; e.g. w 100 with left 4 and right 4 spans
		// 4 to 96.
		RectF rect_dst2 = new RectF(left,top,w-right,h-bottom);	// bitmapを描画する範囲
		RectF rect_dst3 = new RectF(0,0,w,h);					// 角を描画する範囲

		Paint paint;
		Canvas canvas;
		Bitmap output;

		// bitmapを描画する範囲の丸角付きビットマップを作る
		output = Bitmap.createBitmap( w,h, Bitmap.Config.ARGB_8888 );
		canvas = new Canvas(output);

		paint = new Paint();
		paint.setAntiAlias(true); // 丸角
		paint.setFilterBitmap(true); 

		// 背景を透明にしておく
		canvas.drawARGB(0, 0, 0, 0);

		// 丸角をAndroidのAPIで描画する
		paint.setColor(0xff000000|bgc);
		// Alpha is forced to 0xff so the mask is fully opaque whatever alpha bgc carries.
		canvas.drawRoundRect( rect_dst2, rx, ry, paint);

		// 丸角の描画領域と元画像の重なり範囲にのみ画像を描画する
		paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ));
		canvas.drawBitmap(bitmap, rect_src, rect_dst2, paint);

		Bitmap inner = output;

		// 角の部分を描画する
		output = Bitmap.createBitmap( w,h, Bitmap.Config.ARGB_8888 );
		canvas = new Canvas(output);

		paint = new Paint();
		paint.setAntiAlias(true); // 丸角
		paint.setFilterBitmap(true);

		// 角を描画する
		paint.setColor(0xff000000|bgc);
		// The full-size rounded shape in bgc forms the border; outside its corners stays
		// transparent.
		canvas.drawRoundRect( rect_dst3, rx, ry, paint);

		// その後、先に作った丸角付きビットマップを重ねて描画する
		canvas.drawBitmap(inner, rect_dst, rect_dst3, paint );

		// Only the intermediate bitmap is recycled; the caller's source bitmap is left alone.
		inner.recycle();
		return output;
	}
}
