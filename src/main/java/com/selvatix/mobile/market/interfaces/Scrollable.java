/*
 * Contract for a vertically scrollable view: it reports its scroll Y, scrolls to a given Y,
 * records header values, accepts a ScrollCallBack, and answers needTrans with a Scroller that
 * carries a translation.
 */
package com.selvatix.mobile.market.interfaces;

/**
 * Summary: 可滚动的View（RecyclerView & ListView）交互的接口
 */
public interface Scrollable {
    int getCurrentScrollY();
    Scroller needTrans(float offset, float delta);
    void scrollVerticallyTo(float scrollY);
    void setLastHeaderY(float currentY);
    void setHeaderHeight(float currentY);
    void setScrollCallBack(ScrollCallBack callBack);
}
