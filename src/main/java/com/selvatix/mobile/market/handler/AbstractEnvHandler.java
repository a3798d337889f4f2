package com.selvatix.mobile.market.handler;

import android.content.Context;

/**
 * Base for one step of a check chain: handler is the next step, listener gets the result code.
 */
public abstract class AbstractEnvHandler {
	protected EnvHandlerListener listener;
	/**
	 * When null, a step that passes reports PERFECT to the listener instead.
	 */
	protected IEnvHandler handler;
	protected Context mContext;
	
	public AbstractEnvHandler(EnvHandlerListener listener,Context mContext) {
		this.listener = listener;
		this.mContext = mContext;
	}

	public IEnvHandler getHandler() {
		return handler;
	}

	public void setHandler(IEnvHandler handler) {
		this.handler = handler;
	}
}
