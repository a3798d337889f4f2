/*
 * Extends the BaseLogBean record with one hotWords string, which the getter and setter store and
 * return unchanged and which stays null until set.
 */
package com.selvatix.core.analytics.v1.statistics.bean;

import com.selvatix.core.analytics.v1.domain.BaseLogBean;

public class SearchLogBean extends BaseLogBean{
	
	private static final long serialVersionUID = 1L;
	private String hotWords;
	
	public SearchLogBean(String softwareid, int softwareversion) {
		super(softwareid, softwareversion);
	}

	public SearchLogBean(String softwareid) {
		super(softwareid);
	}

	public String getHotWords() {
		return hotWords;
	}

	public void setHotWords(String hotWords) {
		this.hotWords = hotWords;
	}
}
