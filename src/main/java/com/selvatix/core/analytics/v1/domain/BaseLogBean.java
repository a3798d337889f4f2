/*
 * Mutable, serializable record of one analytics event: an event id plus device details such as
 * screen size, hardware, versions and storage, on top of the number kept by LogBean.
 * StatisticsUtils.sendLog fills the device fields through baseLog, then puts the whole bean into
 * an Intent extra, which needs it to be Serializable.
 */
package com.selvatix.core.analytics.v1.domain;

import java.io.Serializable;

public class BaseLogBean extends LogBean implements Serializable {

	private String model;

	private String brand;

	private String mac;

	private int density;

	private String gpu;

	private int systemversion;

	private int softwareversion;

	private String cpu;

	private String firmwire;

	/**
	 * Holds 1 or 0; baseLog stores 1 when the device reports root access.
	 */
	private int rooted;

	private int width;

	private int height;

	private int eventid;
	
	/**
	 * baseLog fills this from the first element of the array returned by
	 * MobileUtils.getTotalMemory.
	 */
	private long memorysize;
	
	private long insdcardsize;
	
	/**
	 * Holds 1 when external storage is reported available and 0 otherwise, as set by baseLog.
	 */
	private int issupportexsdcard;

	/**
	 * Intent extras carry this bean in serialized form, and changing this value makes copies
	 * serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public int getRooted() {
		return rooted;
	}

	public void setRooted(int rooted) {
		this.rooted = rooted;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public int getDensity() {
		return density;
	}

	public void setDensity(int density) {
		this.density = density;
	}

	public String getGpu() {
		return gpu;
	}

	public void setGpu(String gpu) {
		this.gpu = gpu;
	}

	public int getSystemversion() {
		return systemversion;
	}

	public void setSystemversion(int systemversion) {
		this.systemversion = systemversion;
	}

	public int getSoftwareversion() {
		return softwareversion;
	}

	public void setSoftwareversion(int softwareversion) {
		this.softwareversion = softwareversion;
	}

	public String getCpu() {
		return cpu;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public String getFirmwire() {
		return firmwire;
	}

	public void setFirmwire(String firmwire) {
		this.firmwire = firmwire;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	/**
	 * The version given here is replaced when sendLog runs baseLog, which writes the app's version
	 * code over it.
	 */
	public BaseLogBean(String number, int softwareversion) {
		this.softwareversion = softwareversion;
		setNumber(number);
	}

	public BaseLogBean(String number) {
		setNumber(number);
	}

	public int getEventid() {
		return eventid;
	}

	public void setEventid(int eventid) {
		this.eventid = eventid;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public long getMemorysize() {
		return memorysize;
	}

	public void setMemorysize(long memorysize) {
		this.memorysize = memorysize;
	}

	public long getInsdcardsize() {
		return insdcardsize;
	}

	public void setInsdcardsize(long insdcardsize) {
		this.insdcardsize = insdcardsize;
	}

	public int getIssupportexsdcard() {
		return issupportexsdcard;
	}

	public void setIssupportexsdcard(int issupportexsdcard) {
		this.issupportexsdcard = issupportexsdcard;
	}
}
