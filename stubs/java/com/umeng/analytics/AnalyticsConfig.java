package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK's AnalyticsConfig (its service can't be had here).
 * Only the members the app calls: it keeps the channel the splash sets.
 */
public class AnalyticsConfig {

	private static String channel;

	public static void setChannel(String name) {
		channel = name;
	}

	public static String getChannel(Context context) {
		return channel;
	}
}
