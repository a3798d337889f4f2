package com.selvatix.mobile.market.handler;

/**
 * Receives the result code that ends a check chain.
 */
public interface EnvHandlerListener {
	/**
	 * A value of IEnvHandler.PERFECT means every check passed.
	 */
	public void interrupt(int highByte);
}
