/*
 * Replaces the height spec with AT_MOST of a very large size. ListView then measures every row and
 * reports their total height, so a ScrollView parent does the scrolling.
 */
package com.selvatix.mobile.market.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在ScrollView里的ListView：按全部行的高度测量，不自己滚动。
 */
public class KyxListView extends ListView {

	public KyxListView(Context context) {
		super(context);
	}

	public KyxListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KyxListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A MeasureSpec keeps its mode in the top two bits, so MAX_VALUE is shifted right by 2 to
		// fit the size into the remaining 30 bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
