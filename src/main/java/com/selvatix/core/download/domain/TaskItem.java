package com.selvatix.core.download.domain;

/**
 * One file of a download task: where it comes from (url, backupUrl) and where it is saved.
 */
public class TaskItem {

	private String url;
	private String backupUrl;
	private String savePath;
	private long contentLenght;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBackupUrl() {
		return backupUrl;
	}

	public void setBackupUrl(String backupUrl) {
		this.backupUrl = backupUrl;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public long getContentLenght() {
		return contentLenght;
	}

	public void setContentLenght(long contentLenght) {
		this.contentLenght = contentLenght;
	}
}
