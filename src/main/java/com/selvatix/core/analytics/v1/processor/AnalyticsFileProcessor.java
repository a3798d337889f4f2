/*
 * Per-stream log storage: append, read back, close and delete, each given a Context.
 */
package com.selvatix.core.analytics.v1.processor;

import android.content.Context;

public interface AnalyticsFileProcessor {
	
	void write(Context context,String content);
	
	String read(Context context);
	
	void close(Context context);
	
	void delete(Context context);
}
