/*
 * Draws one dot per page, centred in a row or a column, using the focus drawable for currentPage.
 * setTotalPage and setHorizontal take effect at the next draw, while setCurrentPage redraws at
 * once.
 */
package com.evrirel.stroe.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.asappstore.noauth2.store.R;

/**
 * 页面指示器
 *
 */
public class PageIndicatorView extends View {

	/**
	 * -1 means that no dot is highlighted.
	 */
	private int currentPage = -1;

	private int pageCount = 0;

	private boolean horizontal = true;

	public PageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageIndicatorView(Context context) {
		super(context);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);

		Rect drawingRect = new Rect();
		this.getDrawingRect(drawingRect);

		if (this.horizontal) {
			// Dots are 9 px with 12 px gaps. For 3 pages in a 100 px wide view the run is 12*2 +
			// 9*3 = 51 px, so left = (100 - 51) / 2 = 24 and the dots start at 24, 45 and 66.
			final int left = (drawingRect.width() - (12 * (pageCount - 1) + 9 * pageCount)) / 2;
			final int top = (drawingRect.height() - 9) / 2;

			int nextLocation = left;
			for (int i = 0; i < pageCount; i++) {
				int resourceId = -1;
				if (i == currentPage) {
					resourceId = R.drawable.page_dot_focus;
				} else
					resourceId = R.drawable.page_dot;

				Rect rect = new Rect();

				rect.left = nextLocation;
				rect.top = top;
				rect.right = rect.left + 9;
				rect.bottom = rect.top + 9;
				// The dot bitmap is decoded from resources again on every draw.
				canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), resourceId), null, rect, paint);
				nextLocation += 9 + 12;
			}

		} else {
			final int left = (drawingRect.width() - (12 * (pageCount - 1) + 9 * pageCount)) / 2;
			final int top = (drawingRect.height() - (12 * (pageCount - 1) + 9 * pageCount)) / 2;

			int nextLocation = top;
			for (int i = 0; i < pageCount; i++) {
				int resourceId = -1;
				if (i == currentPage) {
					resourceId = R.drawable.page_dot_focus;
				} else
					resourceId = R.drawable.page_dot;

				Rect rect = new Rect();

				// Vertical dots sit at a fixed x of 5 and are 10 px wide.
				rect.left = 5;
				rect.top = nextLocation;
				rect.right = rect.left + 10;
				rect.bottom = rect.top + 9;
				canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), resourceId), null, rect, paint);
				nextLocation += 9 + 12;
			}

		}
	}

	public void setCurrentPage(int value) {
		// Accepts 0 to pageCount inclusive; pageCount itself matches no dot, so none is
		// highlighted.
		if (value < 0 || value > this.pageCount)
			return;
		this.currentPage = value;
		this.invalidate();
	}

	public void setHorizontal(boolean isHorizontal) {
		this.horizontal = isHorizontal;
	}

	public void setTotalPage(int value) {
		this.pageCount = value;
	}
}
