package com.selvatix.tv.market.domain;

import java.io.Serializable;

/**
 * One file of a download point, as the server sends it (filled by Gson, so the field names are
 * the JSON keys). fileType: 1 apk, 2/3 obb data, 4 gpk (or update diff). path is the save
 * directory (ending with a separator) once the download manager has set it.
 */
public class FilePath implements Serializable {

	private static final long serialVersionUID = 1L;

	private int fileType;
	private String path;
	private String fileName;
	private String url;
	private String backup;
	private long totalLength;
	private String packageName;

	public int getFileType() {
		return fileType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUrl() {
		return url;
	}

	public String getBackup() {
		return backup;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
