/*
 * Holds one sub-category's id and tab title; with no setters, both stay fixed once populated.
 */
package com.selvatix.mobile.market.beans;

import java.io.Serializable;

/**
 * A sub-category (tab) of a category.
 */
public class CategorySecond implements Serializable {
	private static final long serialVersionUID = 1L;

	private int sid;
	private String title;

	public int getSid() {
		return sid;
	}

	public String getTitle() {
		return title;
	}
}
