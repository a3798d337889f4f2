package com.selvatix.mobile.market.interfaces;

/**
 * 弹框服务回调接口
 */
public interface DialogListener {

	/**
	 * 左按钮
	 * @param arg 外部需要的回调参数
	 */
	void leftButtonService(Object arg);

	/**
	 * 右按钮
	 * @param arg 外部需要的回调参数
	 */
	void rightButtonService(Object arg);

}
