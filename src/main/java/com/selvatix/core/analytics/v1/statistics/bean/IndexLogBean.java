package com.selvatix.core.analytics.v1.statistics.bean;

import com.selvatix.core.analytics.v1.domain.BaseLogBean;

/**
 * Home and search screen log record. type is 1 for a game banner, 2 for an album banner
 * and -1 for a section's "more"; appid holds the game, album or section id.
 */
public class IndexLogBean extends BaseLogBean{

	private static final long serialVersionUID = 1L;

	private int type;
	private String title;
	private long appid;

	public IndexLogBean(String softwareid, int softwareversion) {
		super(softwareid, softwareversion);
	}

	public IndexLogBean(String softwareid) {
		super(softwareid);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getAppid() {
		return appid;
	}

	public void setAppid(long appid) {
		this.appid = appid;
	}
}
