/*
 * Keeps its own vertical scroll offset by summing each onScrolled delta, and forwards the running
 * total to the registered ScrollCallBack. As a Scrollable, it answers header-translation queries
 * in needTrans and catches up in scrollVerticallyTo when the header moves. scrollVerticallyTo also
 * records the header position that the next needTrans compares against.
 */
package com.selvatix.mobile.market.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.selvatix.mobile.market.interfaces.ScrollCallBack;
import com.selvatix.mobile.market.interfaces.Scrollable;
import com.selvatix.mobile.market.interfaces.Scroller;

/**
 * 报告自身滚动位置的RecyclerView：累计的纵向滚动量交给ScrollCallBack，
 * 共享头部的宿主据此移动头部，其他页签据此对齐。
 */
public class ObservableRecyclerView extends RecyclerView implements Scrollable {

	private ScrollCallBack mScrollCallBack;
	/** 自顶部起累计的纵向滚动量(px) */
	private int mScrollY;
	/** 宿主最近一次记录的头部位移 */
	private float mLastHeaderY;

	public ObservableRecyclerView(Context context) {
		super(context);
	}

	public ObservableRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onScrolled(int dx, int dy) {
		super.onScrolled(dx, dy);
		// The sum starts at 0, so it matches the real offset only if the list began at its top.
		// For example, scrolling down 120 then up 20 gives 100.
		mScrollY += dy;
		if (mScrollCallBack != null) {
			mScrollCallBack.onScroll(mScrollY);
		}
	}

	@Override
	public int getCurrentScrollY() {
		return mScrollY;
	}

	/**
	 * 头部上移量跟随列表的滚动量；头部已在该位置时返回null(不移动)。
	 */
	@Override
	public Scroller needTrans(float offset, float headerTransY) {
		// Both conditions must hold. With offset 80, headerTransY -80 and mLastHeaderY -60, a
		// Scroller is still returned.
		if (offset == -headerTransY && offset == -mLastHeaderY) {
			return null;
		}
		Scroller scroller = new Scroller();
		scroller.setTransY(offset);
		return scroller;
	}

	/**
	 * 非当前页签跟随头部：头部上移了多少，列表至少滚动多少，内容不留空隙。
	 */
	@Override
	public void scrollVerticallyTo(float headerTransY) {
		// Example: the header moved up 150 (headerTransY -150) while this list is at 100, so the
		// list scrolls by 50. A list already at 200 is not scrolled back.
		int target = (int) -headerTransY;
		if (mScrollY < target) {
			scrollBy(0, target - mScrollY);
		}
		mLastHeaderY = headerTransY;
	}

	@Override
	public void setLastHeaderY(float currentY) {
		mLastHeaderY = currentY;
	}

	@Override
	public void setHeaderHeight(float headerHeight) {
	}

	@Override
	public void setScrollCallBack(ScrollCallBack callBack) {
		mScrollCallBack = callBack;
	}
}
