/*
 * Checks connectivity as one link of a handler chain: no network reports NETWORK_NONE, a non-Wi-Fi
 * network reports NETWORK_UNWIFI, and Wi-Fi hands control to the next handler, or reports PERFECT
 * when there is none.
 */
package com.selvatix.mobile.market.handler;

import android.content.Context;

import com.selvatix.core.utils.MobileUtils;

public class NetworkEnvHandler extends AbstractEnvHandler implements IEnvHandler{

	public NetworkEnvHandler(EnvHandlerListener listener, Context mContext) {
		super(listener, mContext);
	}

	@Override
	public void operator() {
		
		boolean networkEable = MobileUtils.isNetworkEnable(mContext);
		if(!networkEable){
			listener.interrupt(NETWORK_NONE);
			return;
		}
		boolean wifi = MobileUtils.isWifi(mContext);
		if(!wifi){
			listener.interrupt(NETWORK_UNWIFI);
			return;
		}
		
		if(getHandler() != null){
			getHandler().operator();
		}else{
			listener.interrupt(PERFECT);
		}
		
	}



}
