/*
 * Adds no fields of its own and only gives the BaseLogBean record a separate type, built from a
 * software id and an optional version.
 */
package com.selvatix.core.analytics.v1.statistics.bean;

import com.selvatix.core.analytics.v1.domain.BaseLogBean;

public class ManageLogBean extends BaseLogBean{

	private static final long serialVersionUID = 1L;

	public ManageLogBean(String softwareid, int softwareversion) {
		super(softwareid, softwareversion);
	}

	public ManageLogBean(String softwareid) {
		super(softwareid);
	}
}
