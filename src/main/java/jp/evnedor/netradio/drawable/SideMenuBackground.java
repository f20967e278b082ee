/*
 * Paints a side menu background as a vertical gradient, with an optional illustration drawn over
 * it at the bottom centre. setGradationLeft gives a gradient over the full height, while
 * setGradationRight also takes the illustration and ends the gradient higher up so it finishes
 * above the picture. The gradient is cached and rebuilt only when the bounds' top or bottom move
 * or a setter has cleared it.
 */
package jp.evnedor.netradio.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * サイドメニュー背景
 */
public class SideMenuBackground extends Drawable
{
	final Paint paint = new Paint();
	final Matrix matrix = new Matrix();
	Bitmap illust;
	boolean isLeft;
	
	@Override public void setAlpha(int alpha){}
	@Override public void setColorFilter(ColorFilter cf){}
	@Override public int getOpacity(){ return PixelFormat.OPAQUE; }
	
	public SideMenuBackground(){
		paint.setColor(0xffffffff);
		paint.setFilterBitmap(true );
		paint.setStyle(Paint.Style.FILL);
	}
	
	public void setGradationLeft(int top,int bottom){
		this.isLeft = true;
		this.grade = null;
		this.grade_top = top;
		this.grade_bottom = bottom;
	}
	public void setGradationRight(int top,int bottom,Bitmap illust){
		this.isLeft = false;
		this.grade_top = top;
		this.grade_bottom = bottom;
		this.illust = illust;
		this.grade = null;
	}
	
	int grade_top;
	int grade_bottom;
	LinearGradient grade;
	int last_ys;
	int last_ye;
	@Override
	public void draw(Canvas canvas){
		Rect r = this.getBounds();
		
		final float grade_scaling;
		
		// Without a usable bitmap, the right-side gradient ends at 62% of the height.
		if( illust == null || illust.isRecycled()){
			grade_scaling = 0.62f;
		}else{
			int width = r.width();
			int height = r.height();

			matrix.reset();
			// The first translate moves the bitmap's bottom centre to the origin, so the scale and
			// the final translate keep that point anchored.
			matrix.postTranslate(-illust.getWidth() /2f , -illust.getHeight()  );
			
			float bitmap_scaling ;

			// 縮小したイラストが画面から溢れないように
			bitmap_scaling = r.bottom * 0.36f / illust.getHeight(); // 画面下端からタイトル文字の上端に下げるための大きさ（ピクセル）
			float scaling_min = (float)width / illust.getWidth();
			if( bitmap_scaling < scaling_min ) bitmap_scaling = scaling_min;
			// イラストの縮小を行う
			matrix.postScale( bitmap_scaling , bitmap_scaling );
			
			// イラストの下端中央を画面下端中央に合わせる
			matrix.postTranslate(r.right/2f ,r.bottom );
			
			// The gradient stops where the scaled illustration begins, capped at 62%: in the
			// example (1000 - 375) / 1000 = 0.625, so 0.62 is used.
			final float grade_scaling2 = ( height - illust.getHeight() * bitmap_scaling ) / height;
			grade_scaling = 0.62f > grade_scaling2 ? grade_scaling2 : 0.62f;
		}
		
		if( last_ys != r.top || last_ye != r.bottom || grade == null ){
			Log.d("SideMenuBackground",String.format("make gradation: #%08x-#%08x %s-%s",grade_top,grade_bottom, r.top,r.bottom));
			last_ys = r.top;
			last_ye = r.bottom;

			if(isLeft){
				grade = new LinearGradient(0f, r.top, 0f, r.bottom, grade_top,grade_bottom, Shader.TileMode.CLAMP);
			}else{
				// CLAMP fills everything below the gradient's end with the bottom colour.
				grade = new LinearGradient(0f, r.top, 0f, (int) (r.top+ r.height() * grade_scaling), grade_top,grade_bottom, Shader.TileMode.CLAMP);
			}
		}
		paint.setShader(grade);
			
		canvas.drawRect(r, paint);
		// Clearing the shader lets the bitmap be drawn with a plain white paint.
		paint.setShader(null);

		if( illust == null || illust.isRecycled() ){
		}else{
			paint.setColor(0xffffffff);
			canvas.drawBitmap(illust,matrix, paint);
		}
	}
}
