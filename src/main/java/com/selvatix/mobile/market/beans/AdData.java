package com.selvatix.mobile.market.beans;

/**
 * One home banner: image URL, title and a link "t=1,id=<appid>" (game) or "t=2,id=<albumid>" (album).
 */
public class AdData {
	private String title;
	private String img;
	private String href;

	public String getTitle() {
		return title;
	}

	public String getImg() {
		return img;
	}

	public String getHref() {
		return href;
	}
}
