/*
 * Exposes a header translation Y and reacts to a target Y with a where code.
 */
package com.selvatix.mobile.market.interfaces;

/**
 * Summary: 控制可滚动的View
 */

public interface ScrollController {
	float getHeaderTransY();
    void onScroll(float targetY, int where);
}
