package com.selvatix.core.install;

import com.selvatix.core.install.domain.Mainifest;

/**
 * 安装过程的回调。InstallTask 在安装线程中调用，InstallManagerImpl 再转发给注册的监听
 * @param <T> 安装对象
 */
public interface InstallListener<T> {

	/** 安装完成（已交给系统安装） */
	void onSuccess(T t, Boolean silent);

	void onError(Integer code, Throwable throwable, T t);

	/** 数据包解压进度 */
	void onProgress(Long progress, Long totalSize, Long currentItemSize, Long currentItemLoadedLength, T t);

	/** gpk 验证完成，开始解压数据 */
	void verifyComplete(T t);

	void onPrepare(Boolean silent, T t);

	void onCancel(T t);

	/** gpk 包的 mainifest 已读取 */
	void onLoadAttributes(T t, Mainifest mainifest, String path);

	/** 读取属性后是否继续安装 */
	boolean continueProcess();

	/** 数据已解压，开始安装 apk */
	void onInstallApk(T t);

	void notifyData();

	/** 调起系统安装界面 */
	void onLaunchSystemInstall(T t);

	/** 数据包的存放路径已确定 */
	void onConfirmDataPath(String dataPath, T t, String packageName);
}
