package com.dataeye.common;

import java.util.HashMap;

/**
 * Stand-in for the DataEye SDK's EventReporter (the SDK can't be had here).
 * Only the member the app calls; nothing is uploaded.
 */
public class EventReporter {

	public static void reportEvent(String eventId, HashMap<String, String> props) {
	}
}
