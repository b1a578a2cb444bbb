package com.evrirel.stroe.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 
 * 可禁止滑动的ViewPager
 * 
 */
public class CustomViewPager extends ViewPager {
	/**
	 * 是否可以滑动
	 */
	private boolean scrollEnabled = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomViewPager(Context context) {
		super(context);
	}

	/**
	 * While scrollEnabled is false every scrollTo call is dropped, so the pager's content offset
	 * stays put whatever asks it to move.
	 */
	public void scrollTo(int x, int y) {
		if (this.scrollEnabled) {
			super.scrollTo(x, y);
		}
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}

	public void setScrollEnabled(boolean enabled) {
		this.scrollEnabled = enabled;
	}

}
