/*
 * Shared string key constants; each value is the lowercase spelling of its constant's name.
 */
package com.selvatix.mobile.market.utils;

public class Keys {

	public static final String APPID = "appid";
	public static final String MID = "mid";
	public static final String TID = "tid";
	
	public static final String TITLE = "title";
	
	public static final String GAME_ITEM = "game_item";
	
	public static final String INDEX = "index";
}
