package com.dataeye.channel;

import android.content.Context;

/**
 * Stand-in for the DataEye channel SDK's DCChannelAgent (the SDK can't be had here).
 * Only the members the app calls; nothing is recorded or uploaded.
 */
public class DCChannelAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onKillProcessOrExit() {
	}

	public static void setDebugMode(boolean mode) {
	}
}
