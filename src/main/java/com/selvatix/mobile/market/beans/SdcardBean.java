package com.selvatix.mobile.market.beans;

/**
 * One row of the download folder dialog: id 1..4, its title, its path, and whether it is the saved
 * choice.
 */
public class SdcardBean {
	private int id;
	private String title;
	private String value;
	private boolean select;

	public SdcardBean(int id, String title, String value) {
		this.id = id;
		this.title = title;
		this.value = value;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
