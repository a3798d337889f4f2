/*
 * Describes one downloadable item: a key plus session, type, save path, content length, downloader
 * version, elapsed time and operate time, all settable, on top of the path and drive data it
 * inherits.
 */
package com.selvatix.core.download.domain;

public interface Downloadable extends DownloadPath {
	
	public Object getKey();
	
	public String getDownloadPath();
	public String getSession();
	public void setSession(String session);
	public int getType();
	public void setType(int type);
	public String getSavePath();
	public void setSavePath(String savePath);
	public long getContentlength();
	public void setContentlength(long contentlength);
	public void setDownloaderVersion(long version);
	public long getDownloaderVersion();
	public void setDownloadUseTime(long use);
	public long getDownloadUseTime();
	
	public long getOperateTime();
	public void setOperateTime(long operateTime);
	public String getPackagename();
}
