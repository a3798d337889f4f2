package com.selvatix.core.analytics.v1.statistics.bean;

import com.selvatix.core.analytics.v1.domain.BaseLogBean;

/**
 * Install log record (events 1701 success, 1702 error, 1703 start). code is 1 on
 * success, 0 at the start and the installer's error code on failure.
 */
public class InstallLogBean extends BaseLogBean{

	private static final long serialVersionUID = 1L;

	private int code;
	private String title;
	private String packagename;
	private String versionname;
	private int versioncode;
	private String path;

	public InstallLogBean(String softwareid) {
		super(softwareid);
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
