package com.baidu.mobads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Stand-in for the Baidu mobile ads SDK's SplashAd (the SDK and its ad service can't be had here).
 * It shows no ad: like a failed ad request, it reports the failure to the listener on the main
 * thread, so the splash screen moves on.
 */
public class SplashAd {

	public SplashAd(Activity activity, ViewGroup adsParent, final SplashAdListener listener,
			String adPlaceId, boolean canClick) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdFailed("no ad");
			}
		});
	}
}
