/*
 * Adds file type, default path, drive type and a URL-loading flag to the drive information of
 * Driveable.
 */
package com.selvatix.core.download.domain;

public interface DownloadPath extends Driveable {
	public String getFileType();
	public String getDefaultDownloadPath();
	public int getDriveType();
	public boolean needLoadUrl();
}
