/*
 * Holds the name and id of the opened category for one log record; the softwareid given to the
 * constructor is passed unchanged to BaseLogBean.
 */
package com.selvatix.core.analytics.v1.statistics.bean;

import com.selvatix.core.analytics.v1.domain.BaseLogBean;

/**
 * Category log record: the category or sub-category that was opened.
 */
public class CategoryLogBean extends BaseLogBean{

	private static final long serialVersionUID = 1L;

	private String categoryName;
	private int categoryId;

	public CategoryLogBean(String softwareid) {
		super(softwareid);
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
}
