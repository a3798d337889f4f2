package com.selvatix.mobile.market.http;

/**
 * One market API request as URLConnectionDaoAPI runs it. The cache is on by default (callers that
 * only set a cache time or cacheAndRefresh rely on it), cacheTime 0 means always revalidate, and
 * bodies are encoded by default (see HttpUtils.decodeResponse).
 */
public class DaoRequest {

	public enum Mode {
		GET, POST
	}

	private String url;
	private boolean cache = true;
	private boolean cacheAndRefresh;
	private long cacheTime;
	private byte[] postContent;
	private boolean encypt = true;
	private volatile boolean stoped;
	private Mode mode = Mode.GET;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	public boolean isCacheAndRefresh() {
		return cacheAndRefresh;
	}

	public void setCacheAndRefresh(boolean cacheAndRefresh) {
		this.cacheAndRefresh = cacheAndRefresh;
	}

	public long getCacheTime() {
		return cacheTime;
	}

	public void setCacheTime(long cacheTime) {
		this.cacheTime = cacheTime;
	}

	public byte[] getPostContent() {
		return postContent;
	}

	public void setPostContent(byte[] postContent) {
		this.postContent = postContent;
	}

	public boolean isEncypt() {
		return encypt;
	}

	public boolean isStoped() {
		return stoped;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}
}
