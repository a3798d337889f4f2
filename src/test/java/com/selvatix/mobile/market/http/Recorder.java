package com.selvatix.mobile.market.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the DAO callbacks in order ("prepare", "loaded", "refresh", "empty", "noneupdate",
 * "error:<code>"). Use as an anonymous subclass so the DAO can read T.
 */
abstract class Recorder<T> implements DaoListener<T> {
	final List<String> events = new ArrayList<String>();
	T result;

	public void onPrepare() {
		events.add("prepare");
	}

	public void onPrepareRefresh() {
		events.add("refresh");
	}

	public void onError(int error) {
		events.add("error:" + error);
	}

	public void onEmpty() {
		events.add("empty");
	}

	public void onNoneUpdate() {
		events.add("noneupdate");
	}

	public void onLoaded(T t) {
		events.add("loaded");
		result = t;
	}
}
