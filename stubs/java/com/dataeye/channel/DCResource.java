package com.dataeye.channel;

/**
 * Stand-in for the DataEye channel SDK's DCResource (the SDK can't be had here).
 * Only the members the app calls; nothing is recorded or uploaded.
 */
public class DCResource {

	public static void onSearch(String content) {
	}

	public static void onDownloadFromResourceLocation(String resourceId, String locationId) {
	}

	public static void onDownloadFromSearch(String resourceId, String searchWord) {
	}

	public static void onDownloadSuccess(String resourceId) {
	}
}
