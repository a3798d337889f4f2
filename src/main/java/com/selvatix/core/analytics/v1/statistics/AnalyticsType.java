/*
 * String codes for the app's top-level modules, from install (70001) through settings (70011),
 * numbered consecutively.
 */
package com.selvatix.core.analytics.v1.statistics;

public interface AnalyticsType {

	/**
	 * These are strings, so compare them with equals, not ==.
	 */
	public static final String ROOT_INSTALL_MODULE = "70001";

	public static final String ROOT_DOWNLOAD_MODULE = "70002";

	public static final String ROOT_UNINSTALL_MODULE = "70003";

	public static final String ROOT_INDEX_MODULE = "70004";

	public static final String ROOT_CATEGORY_MODULE = "70005";

	public static final String ROOT_DETAIL_MODULE = "70006";

	public static final String ROOT_RANK_MODULE = "70007";

	public static final String ROOT_MANAGE_MODULE = "70008";

	public static final String ROOT_SEARCH_MODULE = "70009";

	public static final String ROOT_UPDATE_MODULE = "70010";
	
	public static final String ROOT_SETTINGS_MODULE = "70011";
}
