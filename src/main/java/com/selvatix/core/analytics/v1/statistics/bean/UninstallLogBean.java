/*
 * Describes the removed package for one uninstall record; the constructor hands softwareid to
 * BaseLogBean and each setter only stores its argument.
 */
package com.selvatix.core.analytics.v1.statistics.bean;

import com.selvatix.core.analytics.v1.domain.BaseLogBean;

/**
 * Uninstall log record (event 1801), filled from the removed package's info.
 */
public class UninstallLogBean extends BaseLogBean{

	private static final long serialVersionUID = 1L;

	private String title;
	private String packagename;
	private String versionname;
	/**
	 * A primitive int, so a record whose versioncode is never set carries 0, while the String
	 * fields stay null.
	 */
	private int versioncode;
	private long installDate;

	public UninstallLogBean(String softwareid) {
		super(softwareid);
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

	public void setInstallDate(long installDate) {
		this.installDate = installDate;
	}
}
