package com.dataeye.channel;

import java.util.List;

/**
 * Stand-in for the DataEye channel SDK's DCResourceLocation (the SDK can't be had here).
 * Only the members the app calls; nothing is recorded or uploaded.
 */
public class DCResourceLocation {

	public static void onShow(DCResourcePair pair) {
	}

	public static void onClick(DCResourcePair pair) {
	}

	public static void onBatchShow(List<DCResourcePair> pairs) {
	}
}
