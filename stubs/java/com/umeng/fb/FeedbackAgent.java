package com.umeng.fb;

import android.content.Context;

/**
 * Stand-in for the Umeng feedback SDK's FeedbackAgent (its service can't be had here).
 * Only the members the app calls; no feedback screen is opened.
 */
public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void startFeedbackActivity() {
	}
}
