/*
 * Carries the package name, app id, title and version of the game whose detail page was shown;
 * each setter only stores its argument.
 */
package com.selvatix.core.analytics.v1.statistics.bean;

import com.selvatix.core.analytics.v1.domain.BaseLogBean;

/**
 * Game detail log record (event 2001): the game whose detail page was shown.
 */
public class DetailLogBean extends BaseLogBean{

	private static final long serialVersionUID = 1L;

	private String packagename;
	/**
	 * Boxed Long, so appid stays null when never set, while the primitive versioncode defaults to
	 * 0.
	 */
	private Long appid;
	private String title;
	private int versioncode;
	private String versionname;

	public DetailLogBean(String softwareid) {
		super(softwareid);
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public void setAppid(Long appid) {
		this.appid = appid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}
}
