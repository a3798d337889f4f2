package com.selvatix.mobile.market.interfaces;

/**
 * General callback; the meaning and type of arg are set by each caller.
 */
public interface DoListener {
	
	/**
	 * 通用用途
	 * @param arg
	 */
	public void toDo(Object arg);
}
