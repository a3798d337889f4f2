/*
 * Mutable holder for a single float translation Y, returned from Scrollable.needTrans.
 */
package com.selvatix.mobile.market.interfaces;

public class Scroller {
	private float transY;

	public float getTransY() {
		return transY;
	}

	public void setTransY(float transY) {
		this.transY = transY;
	}

}
