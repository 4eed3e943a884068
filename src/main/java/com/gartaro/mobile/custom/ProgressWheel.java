/*
 * Draws a ring indicator. The constructor prepares three density-scaled paints once. Each setter
 * stores a new value and calls invalidate so that onDraw runs again. onDraw paints the grey full
 * ring, then the coloured arc over it, then the centred text.
 */
package com.gartaro.mobile.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: the progress (0 to 360) is drawn as an arc, the text in its middle.
 */
public class ProgressWheel extends View {
	private int progress = 0;
	private String text = "";

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);

		float density = getResources().getDisplayMetrics().density;
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(6 * density);
		rimPaint.setColor(Color.LTGRAY);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(6 * density);
		barPaint.setColor(0xff209dbd);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(20 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A stroke straddles its path, so pulling the oval in by half its width keeps the ring
		// inside the view: at density 2 the 12 px stroke needs a 6 px inset.
		float inset = rimPaint.getStrokeWidth() / 2;
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		// Starts at -90 degrees, the top, and sweeps clockwise by progress degrees, so 180 fills
		// the right half.
		canvas.drawArc(bounds, -90, progress, false, barPaint);
		// ascent is negative and descent positive, so subtracting their mean from the middle
		// centres the glyphs vertically.
		float baseline = getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, getWidth() / 2, baseline, textPaint);
	}
}
