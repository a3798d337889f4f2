/*
 * Holds the details of one download event as a log record on top of the BaseLogBean fields:
 * package identity, the addresses involved, sizes, status and error text. Every field is read and
 * written only through a plain getter and setter with no checks or derived values, so the code
 * that fills a record decides which fields it carries.
 */
package com.selvatix.core.analytics.v1.statistics.bean;

import com.selvatix.core.analytics.v1.domain.BaseLogBean;

public class DownloadLogBean extends BaseLogBean{
	
	private static final long serialVersionUID = 1L;

	/**
	 * The int and long fields read as 0 until set, so a stored 0 cannot be told apart from a value
	 * never set; the String fields read as null instead.
	 */
	private int code;
	private String url;
	private String logSessionId;
	private String packagename;
	private String versionname;
	private int versioncode;
	private String title;
	private String downloadPath;
	private int downloadPoint;	//下载点
	/**
	 * Kept apart from url, so a record can hold both the requested address and the one finally
	 * downloaded from.
	 */
	private String downloadUrl;	//最终下载路径
	private long storageSize;	//存储空间
	private long gameSize;		//apk大小
	private int statusCode;	//状态码
	private String serverIp;
	/**
	 * A plain stored value with no link to url or downloadUrl; the bean never picks between them.
	 */
	private String backupUrl;
	private String errorMsg;
	
	
	/**
	 * Both constructors hand the identifier straight to BaseLogBean; the one-argument form leaves
	 * the version to BaseLogBean's own constructor.
	 */
	public DownloadLogBean(String softwareid, int softwareversion) {
		super(softwareid, softwareversion);
	}

	public DownloadLogBean(String softwareid) {
		super(softwareid);
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getLogSessionId() {
		return logSessionId;
	}

	public void setLogSessionId(String logSessionId) {
		this.logSessionId = logSessionId;
	}
	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}
	
	public int getDownloadPoint() {
		return downloadPoint;
	}

	public void setDownloadPoint(int downloadPoint) {
		this.downloadPoint = downloadPoint;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getBackupUrl() {
		return backupUrl;
	}

	public void setBackupUrl(String backupUrl) {
		this.backupUrl = backupUrl;
	}

	public long getStorageSize() {
		return storageSize;
	}

	public void setStorageSize(long storageSize) {
		this.storageSize = storageSize;
	}

	public long getGameSize() {
		return gameSize;
	}

	public void setGameSize(long gameSize) {
		this.gameSize = gameSize;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
