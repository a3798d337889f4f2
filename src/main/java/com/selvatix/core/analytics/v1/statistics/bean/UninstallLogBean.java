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
	private int versioncode;
	private long installDate;

	public UninstallLogBean(String softwareid, int softwareversion) {
		super(softwareid, softwareversion);
	}

	public UninstallLogBean(String softwareid) {
		super(softwareid);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public long getInstallDate() {
		return installDate;
	}

	public void setInstallDate(long installDate) {
		this.installDate = installDate;
	}
}
