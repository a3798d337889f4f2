package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's listener (the SDK can't be had here).
 * updateStatus: 0 an update exists, 1 no update, 3 timeout (the values the app's callers handle).
 */
public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
