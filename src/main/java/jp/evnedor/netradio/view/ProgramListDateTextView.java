package jp.evnedor.netradio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws text runs of mixed sizes on one line, left aligned inside the padding, such as "3" "月"
 * "15" "日(火)". All runs share one baseline, placed so that the large runs are centred vertically.
 */
public class ProgramListDateTextView extends View {

	static class Run {
		final TextPaint paint = new TextPaint();
		float spacing;
		boolean large;
		String text;
	}

	final ArrayList<Run> run_list = new ArrayList<>();

	public ProgramListDateTextView(Context context) {
		super(context);
	}

	public ProgramListDateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void resetText(){
		run_list.clear();
		invalidate();
	}

	/**
	 * spacing_px is the gap after the run.
	 */
	public void addText(float size_px, int color, float spacing_px, boolean large, String text){
		Run run = new Run();
		run.paint.setAntiAlias(true);
		run.paint.setTextAlign(Paint.Align.LEFT);
		run.paint.setTextSize(size_px);
		run.paint.setColor(color);
		run.spacing = spacing_px;
		run.large = large;
		run.text = text;
		run_list.add(run);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if( run_list.isEmpty() ) return;

		boolean has_large = false;
		for( Run run : run_list ) has_large |= run.large;

		// The tallest large run (or any run, if none is large) decides the baseline.
		float ascent = 0, descent = 0;
		for( Run run : run_list ){
			if( has_large && ! run.large ) continue;
			Paint.FontMetrics fm = run.paint.getFontMetrics();
			ascent = Math.min( ascent, fm.ascent );
			descent = Math.max( descent, fm.descent );
		}
		int top = getPaddingTop();
		int inner_h = getHeight() - top - getPaddingBottom();
		float baseline = top + inner_h / 2f - ( ascent + descent ) / 2;

		float x = getPaddingLeft();
		for( Run run : run_list ){
			canvas.drawText( run.text, x, baseline, run.paint );
			x += run.paint.measureText( run.text ) + run.spacing;
		}
	}
}
