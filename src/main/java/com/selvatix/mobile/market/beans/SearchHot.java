package com.selvatix.mobile.market.beans;

/**
 * One recommended search word. type "1" opens the game gv_id, "2" searches for title.
 */
public class SearchHot {
	private String title;
	private String type;
	private String gv_id;

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getGv_id() {
		return gv_id;
	}
}
