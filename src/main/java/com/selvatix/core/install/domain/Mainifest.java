/*
 * Holds values read from a gpk manifest; ParseUtils fills only packageName and copyPath, and
 * appSize and icon have setters but no getters here.
 */
package com.selvatix.core.install.domain;

import android.graphics.Bitmap;

/**
 * gpk 包中 mainifest.dat 的内容
 */
public class Mainifest {
	// 数据包的拷贝路径，其所在目录为数据解压目录
	private String copyPath;
	// 游戏包名
	private String packageName;
	// gpk 文件大小
	private long appSize;
	// gpk 中的 icon.png
	private Bitmap icon;

	public String getCopyPath() {
		return copyPath;
	}

	public void setCopyPath(String copyPath) {
		this.copyPath = copyPath;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setAppSize(long appSize) {
		this.appSize = appSize;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
}
