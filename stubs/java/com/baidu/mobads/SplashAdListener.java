package com.baidu.mobads;

/**
 * Stand-in for the Baidu mobile ads SDK's splash listener (the SDK can't be had here).
 */
public interface SplashAdListener {

	void onAdDismissed();

	void onAdFailed(String reason);

	void onAdPresent();

	void onAdClick();
}
