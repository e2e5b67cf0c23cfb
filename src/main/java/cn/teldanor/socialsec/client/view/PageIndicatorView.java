/*
 * Draws one dot per page in a horizontal row centred in the view, with the current page in a
 * stronger colour. setTotalPage and setCurrentPage store the state and call invalidate, so the
 * next onDraw reflects them. A current page outside 0 to totalPage - 1 leaves every dot in the
 * other colour.
 */
package cn.teldanor.socialsec.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of page dots for the introduction pages; the current page's dot is drawn stronger.
 */
public class PageIndicatorView extends View {

	private static final int CURRENT_COLOR = 0xFF3A7BD5;

	private static final int OTHER_COLOR = 0xFFC8C8C8;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int totalPage = 0;

	private int currentPage = 0;

	public PageIndicatorView(Context context) {
		super(context);
	}

	public PageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With zero or a negative count there are no dots, so nothing is drawn.
		if (totalPage <= 0) {
			return;
		}
		// Dots of 8dp, 16dp apart centre to centre, in a row centred in the view.
		float density = getResources().getDisplayMetrics().density;
		float radius = 4 * density;
		float spacing = 16 * density;
		// The first dot sits half the row's span left of centre. For 3 pages at density 1 in a 100
		// px view: 50 - 2 * 16 / 2 = 34, so the dots are at 34, 50 and 66.
		float startX = getWidth() / 2f - (totalPage - 1) * spacing / 2f;
		float y = getHeight() / 2f;
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < totalPage; i++) {
			paint.setColor(i == currentPage ? CURRENT_COLOR : OTHER_COLOR);
			canvas.drawCircle(startX + i * spacing, y, radius, paint);
		}
	}
}
