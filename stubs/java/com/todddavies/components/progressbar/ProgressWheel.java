// Stand-in for the ProgressWheel library view (not served by any registry): draws the upload
// progress of a list row as an arc with a text in the middle.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A circular progress view: a thin track, an arc of the progress in degrees and a centred text.
 */
public class ProgressWheel extends View {
	private int progress; // 0..360 degrees
	private String text = "";

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressWheel(Context context) {
		super(context);
		init();
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attrs are not read for colours or sizes, unlike the library view, which takes them
		// from its styled attributes.
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		float stroke = 3 * density;

		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(stroke);
		trackPaint.setColor(Color.LTGRAY);

		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(stroke);
		arcPaint.setColor(Color.rgb(0x33, 0x99, 0xDD));

		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
	}

	/** Stores the progress in degrees (0..360); the caller invalidates. */
	public void setProgress(int degrees) {
		// The library's setProgress also stops spinning and calls postInvalidate.
		progress = degrees;
	}

	/** Stores the text shown in the middle; the caller invalidates. */
	public void setText(String text) {
		this.text = text;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = trackPaint.getStrokeWidth() / 2;
		float left = getPaddingLeft() + half;
		float top = getPaddingTop() + half;
		float right = getWidth() - getPaddingRight() - half;
		float bottom = getHeight() - getPaddingBottom() - half;
		// Keep the circle round in a non-square view.
		float size = Math.min(right - left, bottom - top);
		float cx = (left + right) / 2;
		float cy = (top + bottom) / 2;
		bounds.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);

		canvas.drawArc(bounds, 0, 360, false, trackPaint);
		// Starts at the top (-90 degrees) and runs clockwise.
		canvas.drawArc(bounds, -90, progress, false, arcPaint);

		if (text != null) {
			float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2;
			// Drawn as one line; the library splits the text at line breaks.
			canvas.drawText(text, cx, baseline, textPaint);
		}
	}
}
