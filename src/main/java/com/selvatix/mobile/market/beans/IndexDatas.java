/*
 * Mutable data holder that pairs a category title with a list of CategorySecond entries and a list
 * of GameItem rows, plus the int fields type, tid, iscategory and sid; each field has a plain
 * getter and setter, and nothing is checked or defaulted beyond Java's null and zero.
 */
package com.selvatix.mobile.market.beans;

import com.selvatix.core.manager.domain.GameItem;

import java.util.List;

public class IndexDatas {

	private String category_title;

	private List<CategorySecond> sdatas;

	private int type;

	private String type_title;

	/**
	 * getRow returns null until setRow is called, so code that iterates it needs a null check.
	 */
	private List<GameItem> row;

	private int tid;

	private int iscategory;

	private int sid;

	public String getCategory_title() {
		return category_title;
	}

	public void setCategory_title(String category_title) {
		this.category_title = category_title;
	}

	public List<CategorySecond> getSdatas() {
		return sdatas;
	}

	public void setSdatas(List<CategorySecond> sdatas) {
		this.sdatas = sdatas;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getType_title() {
		return type_title;
	}

	public void setType_title(String type_title) {
		this.type_title = type_title;
	}

	public List<GameItem> getRow() {
		return row;
	}

	public void setRow(List<GameItem> row) {
		this.row = row;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public int getIscategory() {
		return iscategory;
	}

	public void setIscategory(int iscategory) {
		this.iscategory = iscategory;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}
}
