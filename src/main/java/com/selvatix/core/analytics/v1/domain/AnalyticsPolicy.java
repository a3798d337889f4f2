/*
 * The two log-handling policies; sendLog passes the chosen one to LogService as an intent extra.
 */
package com.selvatix.core.analytics.v1.domain;

public enum AnalyticsPolicy {
	REALTIME,

	BATCH_LAUNCH_STOP,
}
