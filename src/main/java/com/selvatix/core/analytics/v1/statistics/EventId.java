/*
 * Integer event ids grouped in blocks of a hundred per area: 11xx index, 12xx category, 13xx rank,
 * 14xx manage, 15xx search, 16xx download, 17xx install, 18xx uninstall, 19xx settings and 2001
 * detail. No two constants share a value, and each fits BaseLogBean's int eventid.
 */
package com.selvatix.core.analytics.v1.statistics;

public class EventId {
	public static final int EVENT_INDEX_PV = 1101;
	public static final int EVENT_INDEX_AD = 1102;
	public static final int EVENT_QR_PV = 1103;
	public static final int EVENT_INDEX_CLICK_MORE_AD = 1104;
	
	public static final int EVENT_CATEGORY_PV = 1201;
	public static final int EVENT_CATEGORY_ITEM_CLICK = 1202;
	public static final int EVENT_CATEGORY_UPDATE_ORDER_CLICK = 1203;
	public static final int EVENT_CATEGORY_DOWNLOAD_ORDER_CLICK = 1204;
	public static final int EVENT_CATEGORY_SECOND_ITEM_CLICK = 1205;
	
	/**
	 * Declared before the 13xx rank block; file order does not follow the numbering, so check
	 * values, not neighbours, when adding an id.
	 */
	public static final int EVENT_MANAGE_PV = 1401;
	
	public static final int EVENT_RANK_PV = 1301;
	public static final int EVENT_RANK_WEEK_ORDER_CLICK = 1302;
	public static final int EVENT_RANK_MONTH_ORDER_CLICK = 1303;
	public static final int EVENT_RANK_TOTAL_ORDER_CLICK = 1304;
	
	public static final int EVENT_SEARCH_PV = 1501;
	public static final int EVENT_SEARCH_HOT_WORDS = 1502;
	
	
	public static final int EVENT_DOWNLOAD_SUCCESS = 1601;
	public static final int EVENT_DOWNLOAD_FAIL = 1602;
	/**
	 * 1603 appears further down, after 1614, and no constant takes 1608.
	 */
	public static final int EVENT_FIRST_DOWNLOAD_MODE_BAIDU = 1604;
	public static final int EVENT_FIRST_DOWNLOAD_MODE_DEFAULT = 1605;
	public static final int EVENT_DOWNLOAD_PAUSE = 1606;
	public static final int EVENT_DOWNLOAD_CANCEL = 1607;
	public static final int EVENT_DOWNLOAD_RESUME = 1609;
	public static final int EVENT_CLICK_REDOWNLOAD = 1610;
	public static final int EVENT_DOWNLOAD_FIRST_DATA = 1611;
	public static final int EVENT_DOWNLOAD_REDIRECT = 1612;
	public static final int EVENT_DOWNLOAD_CLICK_RESUME = 1613;
	public static final int EVENT_DM_PV = 1614;
	/**
	 * Declared out of numeric order; it belongs with the 1601-1614 download ids.
	 */
	public static final int EVENT_CLICK_DOWNLOAD = 1603;
	public static final int EVENT_INSTALL_SUCCESS = 1701;
	public static final int EVENT_INSTALL_FAIL = 1702;
	public static final int EVENT_CLICK_INSTALL = 1703;
	public static final int EVENT_CLICK_UNINSTALL = 1801;
	/**
	 * Detail views use 2001, outside the 11xx-19xx range of the other areas.
	 */
	public static final int EVENT_DETAIL_PV = 2001;
	
	public static final int EVENT_SETTINGS_DOWNLOAD_AUTO_INSTALL = 1901;
	public static final int EVENT_SETTINGS_DOWNLOAD_AUTO_CLEAN = 1902;
	public static final int EVENT_SETTINGS_DOWNLOAD_UNFINISH_TASK = 1903;
	public static final int EVENT_SETTINGS_CHECK_UPDATE = 1904;
	public static final int EVENT_SETTINGS_CLEAR_CACHE = 1905;
	public static final int EVENT_SETTINGS_FB = 1906;
	public static final int EVENT_SETTINGS_DOWNLOAD_MODE_DEFAULT = 1907;
	public static final int EVENT_SETTINGS_DOWNLOAD_MODE_BAIDU = 1908;
	public static final int EVENT_SETTINGS_SAVE_PATH = 1909;
	/**
	 * No constant takes 1910; the settings block skips from 1909 to 1911.
	 */
	public static final int EVENT_SETTINGS_DOWNLOAD_ONLY_WIFI = 1911;
}
