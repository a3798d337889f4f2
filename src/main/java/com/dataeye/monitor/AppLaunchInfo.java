package com.dataeye.monitor;

/**
 * One app launch as reported by AppPackageUtils.reportAppLaunch. Empty text fields and a zero
 * launchTime are filled in there from the installed package and the current time.
 */
public class AppLaunchInfo {

	public String appName;

	public String appVer;

	public String verCode;

	/** 启动时间 (ms) */
	public long launchTime;

	/** 使用时长 (ms) */
	public long duration;
}
