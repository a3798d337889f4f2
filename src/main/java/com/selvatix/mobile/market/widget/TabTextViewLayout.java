package com.selvatix.mobile.market.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * HsTabPagerIndicator的页签条：横向排列各页签，记录ViewPager当前页及偏移后重绘。
 */
public class TabTextViewLayout extends LinearLayout {

	private int mSelectedPosition;
	private float mSelectionOffset;

	public TabTextViewLayout(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
	}

	void onViewPagerPageChanged(int position, float positionOffset) {
		mSelectedPosition = position;
		mSelectionOffset = positionOffset;
		invalidate();
	}
}
