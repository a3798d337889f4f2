/*
 * Supplies empty defaults for every DaoListener callback except onLoaded, which subclasses must
 * implement.
 */
package com.selvatix.mobile.market.http;

public abstract class DaoListenerAdapter<T> implements DaoListener<T> {

	public void onPrepare() {
	};

	public void onError(int error) {
	};

	public void onEmpty() {
	};

	public void onPrepareRefresh() {
	};

	public void onNoneUpdate() {
	};
}
