/*
 * Receives a current Y value; registered through Scrollable.setScrollCallBack.
 */
package com.selvatix.mobile.market.interfaces;

public interface ScrollCallBack {
    void onScroll(float currentY);
}
