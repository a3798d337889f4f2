package com.selvatix.mobile.market.beans;

import java.io.Serializable;
import java.util.List;

/**
 * A game category. type 1 opens the tabbed screen of its sub-categories (sdatas). img is an icon URL
 * from the server; drawable is a local icon for the built-in entries, never read from JSON.
 */
public class Category implements Serializable {
	private static final long serialVersionUID = 1L;

	private int tid;
	private String title;
	private int type;
	private String img;
	private List<CategorySecond> sdatas;
	private transient int drawable;

	public Category() {
	}

	public Category(int tid, String title, int type, int drawable) {
		this.tid = tid;
		this.title = title;
		this.type = type;
		this.drawable = drawable;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public String getImg() {
		return img;
	}

	public int getDrawable() {
		return drawable;
	}

	public List<CategorySecond> getSdatas() {
		return sdatas;
	}

	public void setSdatas(List<CategorySecond> sdatas) {
		this.sdatas = sdatas;
	}
}
