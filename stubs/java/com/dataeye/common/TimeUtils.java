package com.dataeye.common;

/**
 * Stand-in for the DataEye SDK's TimeUtils (the SDK can't be had here).
 * Only the member the app calls: the current time in milliseconds.
 */
public class TimeUtils {

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}
}
