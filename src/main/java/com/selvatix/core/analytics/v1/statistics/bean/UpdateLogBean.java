/*
 * Adds no fields of its own and only gives the BaseLogBean record a separate type, built from a
 * software id and an optional version.
 */
package com.selvatix.core.analytics.v1.statistics.bean;

import com.selvatix.core.analytics.v1.domain.BaseLogBean;

public class UpdateLogBean extends BaseLogBean{
	
	private static final long serialVersionUID = 1L;
	
	public UpdateLogBean(String softwareid, int softwareversion) {
		super(softwareid, softwareversion);
	}

	public UpdateLogBean(String softwareid) {
		super(softwareid);
	}
}
