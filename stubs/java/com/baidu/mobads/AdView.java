package com.baidu.mobads;

import android.content.Context;

/**
 * Stand-in for the Baidu mobile ads SDK's AdView (the SDK and its ad service can't be had here).
 * Only the member the app calls.
 */
public class AdView {

	public static void setAppSid(Context context, String appSid) {
	}
}
