/*
 * Draws a button as a list of image and text nodes: in portrait they stack top to bottom, and in
 * landscape the image sits at the left while the text lines are centered vertically to its right.
 * Each node stores its size as a fraction of the view height, and onDraw turns those fractions
 * into pixels only while bDirty is set. A size change and each setter or add method set bDirty,
 * and onDraw clears it at the end. While playing, the image node also draws an indicator through
 * the shared GraEquDrawer, and the view keeps asking for animation frames. The spoken description
 * is built from the base description, a playing marker and the text of each text node.
 */
package jp.evnedor.netradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Pattern;

public class TopStationButton extends View {

	/**
	 * All image nodes share this drawer, so the last image node laid out in a dirty pass sets
	 * where the indicator appears.
	 */
	final GraEquDrawer graequ_drawer = new GraEquDrawer();

	boolean isPortrait;
	float pad_lr_ratio_portrait;
	float pad_lr_ratio_landscape;
	int pad_lr_px;
	
	/**
	 * When true, the next draw recomputes pixel sizes, positions and text wrapping; otherwise the
	 * cached values are reused.
	 */
	boolean bDirty;
	
	boolean is_playing;

	public TopStationButton(Context context) {
		super(context);
		init();
	}

	public TopStationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TopStationButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public TopStationButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		bDirty = true;
	}

	public void setOrientation( boolean is_portrait ){
		isPortrait = is_portrait;
		bDirty = true;
		invalidate();
	}

	public void setPaddingLR( float portrait_lr_percent, float landscape_lr_percent ){
		pad_lr_ratio_portrait = portrait_lr_percent;
		pad_lr_ratio_landscape = landscape_lr_percent;
		bDirty = true;
		invalidate();
	}

	void init(){
		bDirty = true;
	}

	final LinkedList<NodeBase> node_list = new LinkedList<>();

	/**
	 * The nodes are released and dropped, but bDirty is not set here; the add methods set it.
	 */
	public void reset(){
		setOnClickListener( null );
		for(NodeBase c : node_list) c.reset();
		node_list.clear();
	}

	public void addImage(float margin_top_ratio, float height_ratio, int image_id){
		bDirty = true;
		node_list.add( new NodeImage( margin_top_ratio , height_ratio, image_id, getContext() ));
		invalidate();
	}

	public void addText(float margin_top_ratio, float height_ratio, float landscape_margin_top_ratio, float landscape_height_ratio,int lines_portrait, int text_color, String text ){
		bDirty = true;
		node_list.add( new NodeText( margin_top_ratio, height_ratio, landscape_margin_top_ratio, landscape_height_ratio, lines_portrait,text_color, text) );
		invalidate();
	}
	
	public void setPlaying(boolean is_playing ){
		bDirty = true;
		this.is_playing =is_playing;
		invalidate();
	}
	
	/**
	 * For example, with a base description "A", playing, and one text node "X", the result is
	 * "A(再生中)ボタン(X)".
	 */
	@Override
	public CharSequence getContentDescription(){
		StringBuilder sb = new StringBuilder();
		if( super.getContentDescription() != null ) sb.append( super.getContentDescription() );
		if(is_playing) sb.append( "(再生中)" );
		sb.append( "ボタン" );
		for(NodeBase c : node_list ){
			if(!(c instanceof NodeText)) continue;
			NodeText nt = (NodeText) c;
			sb.append( "(" ).append(nt.text).append( ")" );
		}
		return sb;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();

		// For example, a width of 360 and a ratio of 0.05 gives 18 + 0.5, which truncates to 18
		// px.
		if(bDirty) pad_lr_px = (int)(width * (isPortrait ? pad_lr_ratio_portrait : pad_lr_ratio_landscape) + 0.5f);

		if(isPortrait){
			int y = 0;
			for(NodeBase c :node_list){
				// Each node calculates its pixel margin and height inside draw, so y can only be
				// advanced after the draw call.
				c.draw(canvas,width,height,y);
				y += c.margin_top_px + c.height_px;
			}
		}else{
			// 横幅が狭いので左はアルバムジャケット、右は各要素を縦に並べてセンタリング
			
			// アルバムジャケットを左に寄せて、右辺の位置を調べる
			int text_left = 0;
			// Images are drawn first because the text column starts at the right edge of the
			// rightmost image.
			for(NodeBase c : node_list){
				if(!( c instanceof NodeImage )) continue;
				NodeImage ni = (NodeImage) c;
				ni.drawLandscape(canvas,height);
				if(text_left < ni.right ) text_left = ni.right;
			}
			
			// テキストエリアは左辺をアルバムジャケットから一定の余白を開けた場所、右辺は余白
			text_left += pad_lr_px;
			float text_width = width - text_left - pad_lr_px;
			
			// テキスト要素の高さを計算
			float total_text_height = 0;
			for(NodeBase c : node_list ) {
				if(!( c instanceof NodeText)) continue;
				float h = ((NodeText)c).getHeight( height, text_width);
				// Empty text nodes take no space, and a margin is added only between nodes, so the
				// first visible text has no top margin.
				if( h <= 0 ) continue;
				if(total_text_height > 0) total_text_height += c.margin_top_px;
				total_text_height += h;
			}
			
			// テキストエリアを縦方向にセンタリングして描画
			float y_top = (height - total_text_height) / 2;
			float y = 0;
			for(NodeBase c : node_list ) {
				if(!( c instanceof NodeText)) continue;
				NodeText ct = (NodeText)c;
				// landscape_height comes from getHeight in the previous loop, so the measuring
				// loop must run before this one.
				if( ct.landscape_height <= 0 ) continue;
				if(y > 0) y += c.margin_top_px;
				y += ct.drawLandscape( canvas, text_left, y_top + y);
			}
		}

		bDirty = false;
		// A playing view keeps redrawing every frame so the indicator can animate, while bDirty
		// stays false and the layout is reused.
		if(is_playing) ViewCompat.postInvalidateOnAnimation(this);
	}

	/**
	 * Matches runs of CR and LF, so several line breaks in a row count as one split.
	 */
	static final Pattern reLineFeed = Pattern.compile("[\\x0d\\x0a]+");

	/**
	 * Font metrics are measured at this size and then scaled linearly to the target size.
	 */
	static final float TEXT_SIZE_CHECK = 48;

	abstract class NodeBase {
		float margin_top_ratio;
		float height_ratio;
		int margin_top_px;
		int height_px;
		NodeBase(float margin_top_ratio, float height_ratio){
			this.margin_top_ratio = margin_top_ratio;
			this.height_ratio = height_ratio;
		}

		/**
		 * For example, a ratio of 0.1 and a height of 250 gives 25.5, which truncates to 25 px.
		 */
		void calcPixelHeight(float height){
			this.margin_top_px = (int) (this.margin_top_ratio * height + 0.5f);
			this.height_px = (int) (this.height_ratio * height + 0.5f);
		}

		abstract void draw( Canvas canvas, int width, int height,float y_start );
		abstract void reset();
	}

	class NodeImage extends NodeBase{
		Drawable image;
		int image_id;
		int image_w = 0;
		int image_h = 0;
		NodeImage( float margin_top_ratio, float height_ratio, int image_id  , Context context){
			super(margin_top_ratio,height_ratio);
			this.image_id = image_id;
			image = ContextCompat.getDrawable(context,image_id);
			if( image !=null) {
				image.setFilterBitmap(true);
				image_w = image.getIntrinsicWidth();
				image_h = image.getIntrinsicHeight();
			}
		}

		@Override
		void reset(){
			image = null;
			image_h = image_w = 0;
		}

		@Override
		void draw(Canvas canvas, int width, int height,float y_start) {
			// Pixel sizes are set before the missing-image check so that onDraw can still advance
			// y by this node's margin and height.
			if(bDirty) calcPixelHeight(height);
			if( image_h <= 0 ) return;

			if(bDirty) {
				// Width follows the aspect ratio: height_px 100 with a 300x200 image gives 150.
				int dw = (int)((float) (this.height_px * image_w) / image_h + 0.5f);

				this.top = (int)(y_start + 0.5f  + this.margin_top_px);
				this.bottom = this.top + this.height_px;
				this.left = width / 2 - dw / 2;
				this.right = this.left + dw;

				float iconX = (this.left + this.right)/2f;
				float iconY = (this.top + this.bottom)/2f;
				// 再生中アイコンの位置とサイズをジャケット画像の高さから決める
				float mgsize = this.height_px / 2f;
				// The indicator's offset and size scale with half the image height.
				graequ_drawer.setXYWH( iconX + 0.864f * mgsize, iconY + 0.688f * mgsize, 0.336f * mgsize, mgsize * 0.176f);
			}
			image.setBounds(left, top, right, bottom);
			image.draw(canvas);

			if(is_playing) graequ_drawer.draw(canvas);
		}

		// 横幅の足りない場合(スマホの横向き）に左寄せでアルバムジャケットを描画する
		int top;
		int bottom;
		int left;
		int right;
		/**
		 * right is set here and read by onDraw to place the text column.
		 */
		public void drawLandscape(Canvas canvas, int height) {
			if(bDirty) calcPixelHeight( height);
			if( image == null) return;

			if(bDirty){
				// The image fills the height minus top and bottom margins: height 200 and margin
				// 10 give dh 180, and a 100x100 image then gets dw 180.
				int dh = height - this.margin_top_px * 2;
				int dw = (int)((float) (image_w * dh) / image_h + 0.5f);

				this.top = 0 + this.margin_top_px;
				this.bottom = this.top + height - this.margin_top_px * 2;
				// The image is inset by the same padding that is later added between the image and
				// the text.
				this.left = 0 + pad_lr_px;
				this.right = this.left + dw;
				
				float iconX = (this.left + this.right)/2f;
				float iconY = (this.top + this.bottom)/2f;
				// 再生中アイコンの位置とサイズをジャケット画像の高さから決める
				float mgsize = dh / 2f;
				graequ_drawer.setXYWH( iconX + 0.864f * mgsize, iconY + 0.688f * mgsize, 0.336f * mgsize, mgsize * 0.176f);
			}

			image.setBounds(left, top, right, bottom);
			image.draw(canvas);
			
			if(is_playing) graequ_drawer.draw(canvas);

		}
	}

	class NodeText extends NodeBase{
		int lines_portrait;
		int lines_landscape;
		float margin_top_ratio_landscape;
		float height_ratio_landscape;
		String text;
		ArrayList<String> text_list;
		TextPaint paint = new TextPaint();
		float landscape_height;

		public NodeText(float margin_top_ratio, float height_ratio, float landscape_margin_top_ratio, float landscape_height_ratio,int lines_portrait, int text_color, String text) {
			super(margin_top_ratio, height_ratio);
			this.margin_top_ratio_landscape = landscape_margin_top_ratio;
			this.height_ratio_landscape = landscape_height_ratio;
			this.lines_portrait = lines_portrait;
			// Two portrait lines become three in landscape; any other count stays the same.
			this.lines_landscape = (lines_portrait == 2 ? 3 : lines_portrait);
			this.text = text;
			paint.setColor(text_color);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setAntiAlias(true);
		}
		@Override
		void reset() {}
		
		
		/**
		 * Picks a font size so that max_lines lines fill height_px, wraps each explicit line to
		 * text_width, then keeps at most max_lines lines and ends the last kept line with an
		 * ellipsis when lines were dropped.
		 */
		void splitText(float text_width, int max_lines){
			paint.setTextSize(TEXT_SIZE_CHECK);
			
			// 指定した行数のテキストがnode_height内に収まるようなフォントサイズを計算
			Paint.FontMetrics fm = paint.getFontMetrics();
			float text_height = ( fm.bottom - fm.top ) * max_lines;
			if(max_lines > 1 ) text_height += fm.leading * (max_lines-1);
			// For example, if one line measures 56 px at size 48, max_lines is 1 and height_px is
			// 28, the size becomes 28 / 56 * 48 = 24.
			float text_size =  height_px / text_height * TEXT_SIZE_CHECK;
			paint.setTextSize(text_size);
			
			text_list =new ArrayList<>();
			if(text != null){
				String[] items = TextUtils.split( text , reLineFeed );
				if(items != null && items.length  != 0 ){
					// 明示的に改行を含む場合は改行要素で区切る
					for(String item : items ){
						int start,width,width_remain;
						start = 0;
						width = item.length();
						while(start < width) {
							// 幅を設定してテキストを取得(空白文字で切っても改行にならん)
							width_remain = paint.breakText(item, start, width, true, text_width, null); // 何文字はいった？
							// breakText returns 0 when not even one character fits; stopping
							// avoids an endless loop, and the rest of that item is dropped.
							if( width_remain <= 0 ) break; // 幅に文字が入らない(text_width が小さすぎる)
							text_list.add( item.substring( start,start+width_remain ));
							start += width_remain;	// 抜き取った部分より後ろの文字列で再計算
						}
					}
					
					boolean truncated = false;
					for(;;){
						int line_count = text_list.size();
						if(line_count <= max_lines) break;
						// 最大行数を超えた行を削除する
						text_list.remove( line_count-1 );
						truncated = true;
					}

					if(truncated){
						// 最下行の末尾を"…"にする
						int last_index = text_list.size() - 1;
						String last_line = text_list.get( last_index );
						// The loop appends "…" and stops once the whole string fits; otherwise it
						// removes the ellipsis and one more character and tries again.
						for(;;){
							last_line += "…";
							int width_remain = paint.breakText(last_line, true, text_width, null); // 何文字はいった？
							if( width_remain <= 0 ) break; // 幅に文字が入らない(text_width が小さすぎる)
							if( width_remain == last_line.length() ) break; // ３点リーダーまで収まれば終了
							last_line = last_line.substring( 0, last_line.length()-2 );   // ３点リーダと末尾の１文字を削って縮めていく
						}
						text_list.set( last_index ,last_line );
					}
				}
			}
		}
		
		@Override
		void draw(Canvas canvas, int width, int height,float y_start) {
			if(bDirty) calcPixelHeight( height);
			if(TextUtils.isEmpty(text) ) return;
			if(bDirty){
				// In portrait the text spans the full width minus padding on both sides.
				int text_width = width - pad_lr_px*2;
				splitText(text_width,lines_portrait);
			}
			Paint.FontMetrics fm = paint.getFontMetrics();
			float line_height=fm.bottom - fm.top + fm.leading;
			
			// fm.top is negative, so subtracting it moves the baseline down until the glyph tops
			// line up with y_start plus the margin.
			float y = y_start + (this.margin_top_px - fm.top );
			for(String line : text_list ){
				canvas.drawText(line,pad_lr_px,y,paint);
				y += line_height;
			}
		}

		/**
		 * Overwrites margin_top_px and height_px with the landscape ratios, and sets the font size
		 * and lines that drawLandscape uses later. It returns 0 for empty text or when no line
		 * fits.
		 */
		public float getHeight(float height, float text_width ) {
			if(bDirty){
				margin_top_px  = (int)(margin_top_ratio_landscape * height + 0.5f);
				height_px = (int)(height_ratio_landscape * height + 0.5f);
				
				if(TextUtils.isEmpty(text) ){
					landscape_height = 0;
				}else{
					splitText(text_width,lines_landscape);
					if(text_list.size() == 0){
						landscape_height = 0;
					}else{
						Paint.FontMetrics fm = paint.getFontMetrics();
						// For example, if bottom minus top is 26 and leading is 4, three lines
						// give 90 - 4 = 86.
						landscape_height = (fm.bottom - fm.top + fm.leading) * text_list.size();
						// 末尾のlineにはleading(行間)は要らない
						if(landscape_height > 0) landscape_height -= fm.leading;
					}
				}
			}
			return landscape_height;
		}

		public float drawLandscape( Canvas canvas, float x, float y_start ) {
			// Empty text draws nothing and returns the 0 that getHeight stored.
			if(TextUtils.isEmpty(text) ) return landscape_height;
			
			Paint.FontMetrics fm = paint.getFontMetrics();
			float line_height=fm.bottom - fm.top + fm.leading;
			
			// No margin is added here because onDraw already includes it in y_start.
			float y = y_start - fm.top;
			for(String line : text_list ){
				canvas.drawText(line,x,y,paint);
				y += line_height;
			}
			return landscape_height;
		}
	}
}
