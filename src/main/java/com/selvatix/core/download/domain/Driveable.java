/*
 * Gives an item its list of drives, a drive URL, and a settable real URL.
 */
package com.selvatix.core.download.domain;

public interface Driveable {
	public String[] getDrives();
	public String getDriveUrl();
	public String getRealurl();
	public void setRealurl(String realpath);
}
