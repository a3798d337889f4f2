package com.selvatix.core.analytics.v1.analyticer;

import android.content.Context;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.domain.LogBean;

/**
 * 统计行为
 *
 */
public interface Analyticer {
	
	/**
	 * startServices 应用激活后调用
	 * @param context
	 * @param policy 统计策略
	 */
	void start(Context context, AnalyticsPolicy policy);
	
	/**
	 * 应用退出后调用
	 * @param context
	 */
	void end(Context context);
	
	/**
	 * 某事件触发后调用
	 * @param logBean
	 */
	void onEvent(Context context, LogBean logBean);
	
	/**
	 * 某事件触发后调用
	 * @param logBean
	 * @param policy
	 */
	void onEvent(Context context, LogBean logBean, AnalyticsPolicy policy);

}
