package com.selvatix.core.analytics.v1.domain;

import java.io.Serializable;

/**
 * Base of every log record: the record kind (an AnalyticsType number) and the event time, which
 * KyxAnalytics sets just before the record is turned into JSON. Serializable because records
 * travel to LogService as Intent extras.
 */
public class LogBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String number;

	/** 事件时间 (ms) */
	private long time;

	/** 事件时间文本 */
	private String timeStr;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setTimeStr(String timeStr) {
		this.timeStr = timeStr;
	}
}
