/*
 * Holder that can be told to scroll and returns its Scrollable view.
 */
package com.selvatix.mobile.market.interfaces;

/**
 * Summary: 页面
 */
public interface ScrollHolder {
    void scroll();
    Scrollable getScrollView();
}
