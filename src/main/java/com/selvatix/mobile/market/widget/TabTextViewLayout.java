/*
 * A horizontal LinearLayout that holds the tab views. Its package-private page-change hook takes a
 * position and an offset but has an empty body.
 */
package com.selvatix.mobile.market.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * HsTabPagerIndicator的页签条：横向排列各页签。
 */
public class TabTextViewLayout extends LinearLayout {

	public TabTextViewLayout(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	void onViewPagerPageChanged(int position, float positionOffset) {
	}
}
