/*
 * Fills a bar from the left edge whose width is the view width times segment/max; each setter
 * stores its value and calls invalidate so onDraw repaints.
 */
package com.jalvebex.paiku.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jalvebex.paiku.R;

public class EnergyLineView extends View {
	private Paint paint = new Paint();
	private int segmentColor = getResources().getColor(R.color.color_kas_energy_segment);
	private int max = 8;
	private int segment = 0;

	public EnergyLineView(Context context) {
		super(context);
	}

	public EnergyLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EnergyLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws nothing when max is not positive or segment lies outside 0..max, which avoids
		// dividing by zero and overfilling; width 200, segment 3, max 8 gives a 75-pixel bar.
		if (max > 0 && segment >= 0 && segment <= max) {
			paint.setColor(segmentColor);
			canvas.drawRect(0, 0, getWidth() * ((float) segment / max), getHeight(), paint);
		}
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setSegment(int segment) {
		this.segment = segment;
		invalidate();
	}
}
