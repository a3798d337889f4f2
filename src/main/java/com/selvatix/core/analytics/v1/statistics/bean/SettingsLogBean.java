package com.selvatix.core.analytics.v1.statistics.bean;

import com.selvatix.core.analytics.v1.domain.BaseLogBean;

/**
 * Settings log record. status is -1 when a dialog opens, 0 on cancel and 1 when the
 * action is done; path is the chosen folder.
 */
public class SettingsLogBean extends BaseLogBean{

	private static final long serialVersionUID = 1L;

	private int status;
	private String path;

	public SettingsLogBean(String softwareid) {
		super(softwareid);
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
