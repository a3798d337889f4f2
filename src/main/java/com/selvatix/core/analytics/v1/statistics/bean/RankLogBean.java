/*
 * Adds no fields and only gives the BaseLogBean record its own type, built from a software id and
 * an optional version.
 */
package com.selvatix.core.analytics.v1.statistics.bean;

import com.selvatix.core.analytics.v1.domain.BaseLogBean;

public class RankLogBean extends BaseLogBean{

	private static final long serialVersionUID = 1L;

	public RankLogBean(String softwareid, int softwareversion) {
		super(softwareid, softwareversion);
	}

	public RankLogBean(String softwareid) {
		super(softwareid);
	}
}
