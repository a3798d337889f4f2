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

	public IndexLogBean(String softwareid) {
		super(softwareid);
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAppid(long appid) {
		this.appid = appid;
	}
}
